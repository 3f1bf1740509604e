/*
 * Holds the colors, gradient fills and image references used to style a navigation bar, a side
 * menu and balance text, starting from built-in defaults. A WebView page calls parseHtml through
 * the JavaScript bridge with its HTML; two meta tags carry URL-encoded JSON, which is cached in
 * SharedPreferences and in memory and then read back by the two content getters. Only when both
 * JSON blocks are available are the public style fields overwritten, key by key, after which
 * onParsed runs on the UI thread. The static JSON helpers return a default instead of throwing, so
 * missing or mistyped keys never abort parsing.
 */
package co.prilanex.android.client;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.webkit.JavascriptInterface;

import co.prilanex.android.imagefromurl.ImageLoader;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Skin {
	/**
	 * Selects the drawable built by Fill.applyToView; the constructors shown here set only the two
	 * gradient kinds.
	 */
	public enum FillType {
		SolidColor,
		VerticalGradient,
		HorizontalGradient,
		Image
	}
	/**
	 * Background description holding two colors and a direction; fields start as a dark gray
	 * vertical gradient, which is what a Fill keeps if its JSON is missing.
	 */
	public class Fill {
		private int _firstColor=Color.DKGRAY;
		private int _secondColor=Color.DKGRAY;
		private FillType _type=FillType.VerticalGradient;
		private int _halign;
		private int _valign;
		
		public Fill(int firstColor,int secondColor){
			_firstColor=firstColor;
			_secondColor=secondColor;
			_type=FillType.VerticalGradient;
		}
		
		public Fill(int color){
			_firstColor=color;
			_secondColor=color;
			_type=FillType.VerticalGradient;
		}
		
		/**
		 * Reads the sub-object called name; keys are applied in order, so "rightColor" overrides
		 * "bottomColor" and turns the fill horizontal. For example
		 * {"color":"FF0000","rightColor":"0000FF"} gives a left-to-right red-to-blue gradient.
		 */
		public Fill(JSONObject content,String name){
			JSONObject skinData=getJson(content,name);
			if(skinData==null){
				return;
			}
			
			if(skinData.has("halign")){
				_halign=getInt(skinData,"halign");
			}
			if(skinData.has("valign")){
				_valign=getInt(skinData,"valign");
			}
			if(skinData.has("color")){
				_firstColor=_secondColor=getColor(skinData,"color",Color.DKGRAY);
				_type=FillType.VerticalGradient;
			}
			if(skinData.has("bottomColor")){
				_secondColor=getColor(skinData,"bottomColor",Color.DKGRAY);
				_type=FillType.VerticalGradient;
			}
			if(skinData.has("rightColor")){
				_secondColor=getColor(skinData,"rightColor",Color.DKGRAY);
				_type=FillType.HorizontalGradient;
			}			

		}
		
		/**
		 * Replaces the view's background with a new GradientDrawable on each call; the Image case
		 * leaves the existing background untouched.
		 */
		public void applyToView(View view){
	          
			switch(_type){
			case SolidColor:				
				view.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[] {_firstColor,_firstColor}));
				break;
			case VerticalGradient:				
				view.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[] {_firstColor,_secondColor}));
				break;
			case HorizontalGradient:
				view.setBackgroundDrawable(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,new int[] {_firstColor,_secondColor}));
				break;
			case Image:				
				break;
			}			
		}
	}
	
	/**
	 * Holds only a string reference; with the JSON constructor it is null when the key is absent
	 * or unreadable.
	 */
	class Image {
		private String _url;
		
		public Image(JSONObject content,String name){
			this._url=getString(content,name);
		}
		public Image(String url){
			this._url=url;
		}
		
		String url(){
			return this._url;
		}
	}
	
	ImageLoader _imageLoader;
	
	private Activity _context;
	private SharedPreferences _prefs;
	
	/**
	 * Each of these helpers treats a null object, a missing key and a wrong type alike, returning
	 * null, false or 0, so callers cannot tell an absent value from a real false or 0.
	 */
	public static String getString(JSONObject json,String name){
		if(json==null || !json.has(name)){
			return null;
		}
		
		try {
			return json.getString(name);
		} catch (JSONException e) {
			return null;
		}

	}
	
	public static boolean getBoolean(JSONObject json,String name){
		if(json==null || !json.has(name)){
			return false;
		}
		
		try {
			return json.getBoolean(name);
		} catch (JSONException e) {
			return false;
		}

	}	

	public static int getInt(JSONObject json,String name){
		if(json==null || !json.has(name)){
			return 0;
		}
		
		try {
			return json.getInt(name);
		} catch (JSONException e) {
			return 0;
		}

	}	

	
	public static JSONObject getJson(JSONObject json,String name){
		if(json==null || !json.has(name)){
			return null;
		}
		
		try {
			return json.getJSONObject(name);
		} catch (JSONException e) {
			return null;
		}

	}
	
	/**
	 * Hex digits without '#'. Six or fewer digits get an opaque alpha: "FF8000" gives 0xFFFF8000,
	 * while "80FF8000" keeps alpha 0x80. A string that is not hex gives dfl.
	 */
	public static int getColor(JSONObject json,String name,int dfl) {
		if(json==null || !json.has(name)){
			return dfl;
		}
		
		try {
			String c=json.getString(name);					
			// Parsing as long lets eight-digit values above 7FFFFFFF pass; the cast keeps the low
			// 32 bits as ARGB.
			int v=(int)Long.parseLong(c,16);
			
			// Colors without an alpha component are fully opaque
			if(c.length()<=6){
				v|=0xFF000000;
			}
			
			return v;
		} catch (JSONException e) {
			return dfl;
		} catch (NumberFormatException e) {
			return dfl;
		}		
	}

	public Fill navBarBackground;
	public Fill navBarWebViewBackground;
	public Image navBarLockImage;
	public Image navBarCloseButtonImage;
	public Image navBarMenuButtonImage;
	public Image navBarBackButtonImage;
	public Image navBarTopUpButtonImage;
	public Image navBarInitialTopUpButtonImage;
	public Fill menuBackground;
	public Image menuLogo;
	public Fill menuItemBackground;
	public int menuItemTextColor;
	public int menuTitleColor;
	public int menuSubTitleColor;
	
	public int balanceColor;
	public int lowBalanceColor;
	public int lockedBalanceColor;
	
	public Skin(Activity context){
		
		_context=context;
		
		// Same file as Ui.PRILANEX_MATCH_IN_PROGRESS_PREFS, so the cached skin JSON sits beside
		// the match state.
		_prefs = context.getSharedPreferences(
				"PrilaNexMatchInProgressPrefs", Activity.MODE_PRIVATE);
		
		
		// Defaults used until parseHtml finds both JSON blocks; keys absent from the JSON keep
		// these values.
		menuBackground=new Fill(Color.rgb(0x52,0x4E,0x5B),Color.rgb(0x52,0x4E,0x5B));
		menuLogo=null;
		menuItemBackground=new Fill(Color.argb(0x19, 224, 178, 255));
		menuItemTextColor=Color.WHITE;
		menuTitleColor=Color.WHITE;
		menuSubTitleColor=Color.WHITE;
		
		navBarWebViewBackground=new Fill(Color.rgb(0x52,0x4E,0x5B));
		navBarBackground=new Fill(Color.rgb(0x52,0x4E,0x5B));
		navBarCloseButtonImage=new Image("CP_NavBar_Close");
		navBarMenuButtonImage=new Image("CP_NavBar_Menu");
		navBarBackButtonImage=new Image("CP_NavBar_Back");
		navBarTopUpButtonImage=new Image("CP_NavBar_TopUp");
		navBarInitialTopUpButtonImage=new Image("CP_NavBar_InitialTopUp");
		navBarLockImage=new Image("CP_NavBar_Lock");
		
		
		balanceColor=Color.WHITE;
		lowBalanceColor=Color.rgb(0xff,0x80,0);
		lockedBalanceColor=Color.WHITE;
	}
	
	/**
	 * Drops cached JSON from disk and memory but leaves the current style fields as they are;
	 * callers must parse again to restyle.
	 */
	public void resetCache(){
		SharedPreferences.Editor editor = _prefs.edit();
		editor.remove(Skin.TOP_BAR_CONTENT_META);
		editor.remove(Skin.SIDE_MENU_CONTENT_META);
		editor.apply();
		meta.clear();
	}
	
	/**
	 * Looks for the first occurrence of post, then the last pre before it, so the nearest opening
	 * attribute is matched. The text in between is URL-decoded and "&quot;" is turned back into
	 * quotes before it is parsed as JSON.
	 */
	private String getMeta(String html,String pre,String post){
		
		int end=html.indexOf(post);
		if(end<0){
			return null;
		}
		// Search for pre only in the text before post, so an earlier meta tag's attribute cannot
		// be picked up.
		String s=html.substring(0,end);
		
		int start=s.lastIndexOf(pre);
		if(start<0){
			return null;
		}		
				
		try {
			s=URLDecoder.decode(s.substring(start+pre.length()), "UTF-8");
			s=s.replace("&quot;", "\"");
			return s;
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}
	
	
	/**
	 * In-memory copy of the parsed JSON for the current page, keyed by the meta tag names; it
	 * takes precedence over the preference copy.
	 */
	private Map<String,JSONObject> meta=new HashMap<String,JSONObject>();

	
	@JavascriptInterface
	public void showHTML(String html) {
		
	}
	
	/**
	 * Called from page JavaScript, so it runs off the main thread; the UI callback is therefore
	 * posted with runOnUiThread.
	 */
	@JavascriptInterface
	public void parseHtml(String html) {
		// Cleared first so a page lacking a tag falls back to the copy saved in preferences rather
		// than an older in-memory one.
		meta.clear();
		
		String pre="<meta content=\"";
		String topbar="\" name=\"Prilanex-Top-Bar-Content\">";
		String menu="\" name=\"Prilanex-Side-Menu-Content\">";
		
		try {
			String s=getMeta(html,pre,topbar);
			if(s!=null && s.length()>0){
				// Parsing before saving keeps malformed JSON out of preferences; a parse error
				// here skips the side menu block as well, since both share one try.
				JSONObject o=new JSONObject(s);
				SharedPreferences.Editor editor = _prefs.edit();
				editor.putString(Skin.TOP_BAR_CONTENT_META, s);
				editor.apply();
				meta.put(Skin.TOP_BAR_CONTENT_META, o);
			}

			s=getMeta(html,pre,menu);
			if(s!=null && s.length()>0){
				JSONObject o=new JSONObject(s);
				SharedPreferences.Editor editor = _prefs.edit();
				editor.putString(Skin.SIDE_MENU_CONTENT_META, s);
				editor.apply();
				meta.put(Skin.SIDE_MENU_CONTENT_META, o);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} 
        
        JSONObject menuContent=this.getSideMenuContent();
        JSONObject navBarContent=this.getTopBarContent();
        
        // Both blocks are required; if either is unavailable, no field changes and onParsed is not
        // called.
        if(menuContent==null || navBarContent==null){        	
            return;
        }              
              
        if(menuContent.has("background")){
        	menuBackground=new Fill(menuContent,"background");
        }
        if(menuContent.has("itemBackground")){
        	menuItemBackground=new Fill(menuContent,"itemBackground");
        }
        // Color keys are read unconditionally because getColor returns the current value when the
        // key is absent or not hex.
        menuItemTextColor=getColor(menuContent,"itemTextColor",menuItemTextColor);
        if(menuContent.has("logoImage")){
        	menuLogo=new Image(menuContent,"logoImage");
        }
        menuTitleColor=getColor(menuContent,"titleColor",menuTitleColor);
        menuSubTitleColor=getColor(menuContent,"subTitleColor",menuSubTitleColor);
        
        if(navBarContent.has("webViewBackground")){
        	navBarWebViewBackground=new Fill(navBarContent,"webViewBackground");
        }
        if(navBarContent.has("background")){
    		navBarBackground=new Fill(navBarContent,"background");
        }        
        if(navBarContent.has("closeButtonImage")){
        	navBarCloseButtonImage=new Image(navBarContent,"closeButtonImage");
        }
        if(navBarContent.has("menuButtonImage")){
        	navBarMenuButtonImage=new Image(navBarContent,"menuButtonImage");
        }
        if(navBarContent.has("backButtonImage")){
        	navBarBackButtonImage=new Image(navBarContent,"backButtonImage");
        }
        if(navBarContent.has("topUpButtonImage")){
        	navBarTopUpButtonImage=new Image(navBarContent,"topUpButtonImage");
        }
        if(navBarContent.has("initialTopUpButtonImage")){
        	navBarInitialTopUpButtonImage=new Image(navBarContent,"initialTopUpButtonImage");
        }
        if(navBarContent.has("lockButtonImage")){
        	navBarLockImage=new Image(navBarContent,"lockButtonImage");
        }
        
        balanceColor=getColor(navBarContent,"balanceColor",balanceColor);
        lowBalanceColor=getColor(navBarContent,"lowBalanceColor",lowBalanceColor);
        lockedBalanceColor=getColor(navBarContent,"lockedBalanceColor",lockedBalanceColor);
        
        // Style fields are written on the calling thread before this post, so onParsed sees the
        // updated values.
        _context.runOnUiThread(new Runnable(){
    		public void run() {
    			onParsed();
    		}    	
        });
	}
	
	/**
	 * Used as map keys, preference keys and, matching the name attributes in parseHtml, the meta
	 * tag names.
	 */
	public static final String TOP_BAR_CONTENT_META="Prilanex-Top-Bar-Content";
	public static final String SIDE_MENU_CONTENT_META="Prilanex-Side-Menu-Content";
	
	/**
	 * Re-parses the stored string on every call when the memory map lacks it; returns null if
	 * neither source has it or the stored text is not valid JSON.
	 */
	public JSONObject getTopBarContent(){
		if(meta.containsKey(Skin.TOP_BAR_CONTENT_META)){
			return meta.get(Skin.TOP_BAR_CONTENT_META);
		}else if(_prefs.contains(Skin.TOP_BAR_CONTENT_META)){
			try {
				String s=_prefs.getString(Skin.TOP_BAR_CONTENT_META, "{}");
				return new JSONObject(s);
			} catch (JSONException e) {
				return null;
			}
		}
		return null;
	}
	public JSONObject getSideMenuContent(){
		if(meta.containsKey(Skin.SIDE_MENU_CONTENT_META)){
			return meta.get(Skin.SIDE_MENU_CONTENT_META);
		}else if(_prefs.contains(Skin.SIDE_MENU_CONTENT_META)){
			try {
				String s=_prefs.getString(Skin.SIDE_MENU_CONTENT_META, "{}");
				return new JSONObject(s);
			} catch (JSONException e) {
				return null;
			}
		}
		return null;
	}
	
	/**
	 * Hook for subclasses, invoked on the UI thread after a successful parseHtml; empty here.
	 */
	protected void onParsed(){
		
	}    
	
}
