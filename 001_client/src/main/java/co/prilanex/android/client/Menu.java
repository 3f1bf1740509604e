package co.prilanex.android.client;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import co.prilanex.android.imagefromurl.ImageLoader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Slide-in side menu. It starts off-screen to the left and is moved by animating the left margin
 * of its RelativeLayout params, so its parent has to be a RelativeLayout.
 */
public class Menu extends ScrollView
	implements android.view.GestureDetector.OnGestureListener,
	View.OnClickListener
{
	static final String TAG = "PrilaNexMenu";
	public String _loggedInUsername = "";
	
	ImageLoader _imageLoader;

	// Context this menu appears in.
	private Context	_context;
	private MenuEventsListener _eventsListener;

	private RelativeLayout.LayoutParams _layoutParams;
	private LinearLayout _itemsLayoutsContainer;
	private LinearLayout _itemsLayout;
	private LinearLayout _itemsLayout2;
	private GestureDetector _gestureDetector;

	// True from the start of show() until the start of hide()
	private boolean _visible;
	
	private ImageButton _menuButton;
	private ImageView _logo;
	private ImageView _userAvatar;
	private TextView _titleLabel;
	private TextView _subTitleLabel;
	
	private String _title;
	private String _subTitle;
	private String _avatarURL;
	private String _nickname;
	private String _editAvatarLink;
	
	/**
	 * One row of the menu: an optional icon followed by a label. A tap passes the row's link to
	 * followLink.
	 */
	private abstract class Item
		extends LinearLayout
	{
	    private ImageView _icon;
	    private TextView _text;
	    private String _link;
	    private String _column;
	    
	    public void setLink(String link)
	    {
	    	_link = link;
	    }
	    
	    public void setText(String text)
	    {
	    	_text.setText(text);
	    }
	    
	    /**
	     * A null url clears the icon. Anything else, including an empty string, is handed to the
	     * image loader.
	     */
	    public void setIcon(String url) {
	    	if(url == null)
	    		_icon.setImageDrawable(null);
	    	else
	    		_imageLoader.displayImage(url, 0, _icon);
	    }
	    
	    public void setColumn(String column)
	    {
	    	_column = column;
	    }
	    
	    protected abstract void followLink(String link);
	    
	    /**
	     * Row height in dip. The constructor uses it for both the row and its text container, so
	     * the two stay the same height.
	     */
	    public int height()
	    {
	    	return 32;
	    }
	    /**
	     * skin may be null. In that case the row keeps a transparent background and white text.
	     */
	    public Item(Context context, Skin skin)
	    {
	        super(context);
	        
	        setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dip(height())));
	        ((LinearLayout.LayoutParams)getLayoutParams()).bottomMargin = dip(2);
	        
	        LinearLayout.LayoutParams layoutParams;
	        
	        layoutParams = new LinearLayout.LayoutParams(dip(20), dip(20));
	        layoutParams.gravity = Gravity.CENTER;
	        layoutParams.leftMargin = dip(10);
	        _icon = new ImageView(context);
	        _icon.setLayoutParams(layoutParams);
	        _icon.setBackgroundColor(0);
	        addView(_icon);

	        RelativeLayout textContainer = new RelativeLayout(context);
	        textContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, dip(height())));
	        textContainer.setBackgroundColor(0);
	        
	        _text = new TextView(context);
	        _text.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
	        _text.setTextColor(0xffffffff);
	        _text.setBackgroundColor(0);
	        _text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
	        _text.setText("Menu Item");
	        ((RelativeLayout.LayoutParams) _text.getLayoutParams()).leftMargin = dip(10);
	        ((RelativeLayout.LayoutParams) _text.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
	        ((RelativeLayout.LayoutParams) _text.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
	    	textContainer.addView(_text);
	    	
	        addView(textContainer);
	        
	        setClickable(true);
	        
	        // The link is read when the row is tapped, not when it is built, so a row that is
	        // reused shows the link set most recently.
	        setOnClickListener(new OnClickListener() {
	        	public void onClick(View v) {
	        		followLink(_link);
	        	}
	        });
	        
	        if(skin != null) {
	        	skin.menuItemBackground.applyToView(this);
	        	_text.setTextColor(skin.menuItemTextColor);
	        }
	    }
	}
	
	/**
	 * Returns the orientation the device has at rotation 0. Example: a rotation of 90 while the
	 * configuration reports portrait means the natural orientation is landscape.
	 */
	public int getDeviceDefaultOrientation() {
	    WindowManager windowManager =  (WindowManager) _context.getSystemService(_context.WINDOW_SERVICE);
	    
	    Configuration config = getResources().getConfiguration();

	    int rotation = windowManager.getDefaultDisplay().getRotation();

	    if ( ((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) &&
	            config.orientation == Configuration.ORIENTATION_LANDSCAPE)
	        || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) &&
	            config.orientation == Configuration.ORIENTATION_PORTRAIT)){
	      return Configuration.ORIENTATION_LANDSCAPE;
	    }
	    else {
	      return Configuration.ORIENTATION_PORTRAIT;
	    }
	}


	private int dip(float size) {
		return Ui.dip(_context, size);
	}
	
	private boolean screenIsLandscape(){
		if (_context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
			return true;
		}
		return false;
	}
	
	/**
	 * Landscape uses the full screen width in pixels, and portrait uses 270. Both results are
	 * passed through dip() afterwards, so in landscape the pixel width gets scaled again by the
	 * display density.
	 */
	private int width()
	{
		if( screenIsLandscape() ){
			//this gets the width of the screen
			return _context.getResources().getDisplayMetrics().widthPixels;
		}
		else {
			return 270;
		}
	}
	
	public boolean visible() { return _visible; }
    
	private ArrayList<Item> _items = new ArrayList<Item>();
	
    // Graphical menu
    public Menu(Context context, MenuEventsListener eventsListener)
    {
        super(context);
        _context = context;
        _imageLoader = new ImageLoader(_context);
        _eventsListener = eventsListener;
        
    	// Every touch reaches this detector through dispatchTouchEvent, which is what makes
    	// swipe-to-close work.
    	_gestureDetector = new GestureDetector(this);
        
        setOnClickListener(this);
    	
    	if(screenIsLandscape()){
    		displayLandscapeMenu();
    	}else{
    		displayPortraitMenu();
    	}
    	
    }
    
    /**
     * Rebuilds the whole view tree and leaves the menu hidden. Items go into one column, and
     * _itemsLayout2 is not recreated here.
     */
    public void displayPortraitMenu(){
        // Initialize an empty content to display
        // lets define background
        removeAllViews();

        setBackgroundColor(0xff000000 | Color.DKGRAY);

        _visible = false;
                
    	_layoutParams = new RelativeLayout.LayoutParams(dip(width()), LayoutParams.MATCH_PARENT);
        // A negative margin equal to the width keeps the menu just off the left edge until show()
        // is called.
        _layoutParams.leftMargin = -dip(width());

        setLayoutParams(_layoutParams);
        	
        LinearLayout mainLayout = new LinearLayout(_context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        LinearLayout headerLayout = new LinearLayout(_context);
        headerLayout.setOrientation(LinearLayout.HORIZONTAL);
        headerLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        
        _logo = new ImageView(_context);
        _imageLoader.displayImage("CP_PrilanexLogo", 0, _logo);
        _logo.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, .5f));
        _logo.setPadding(0, 10, 0, 0);
        ((LinearLayout.LayoutParams) _logo.getLayoutParams()).gravity = Gravity.CENTER;
        headerLayout.addView( _logo );

        _menuButton = new ImageButton( _context );
        // This is a raw resource id, so it refers to a framework drawable and not one from the app
        // package.
        _menuButton.setImageResource(17301661);
        _menuButton.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, .5f));
        ((LinearLayout.LayoutParams) _menuButton.getLayoutParams()).gravity = Gravity.RIGHT;
        ((LinearLayout.LayoutParams) _menuButton.getLayoutParams()).rightMargin = dip(10);
        _menuButton.setBackgroundColor(0);
        _menuButton.setClickable(true);
        _menuButton.setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View v) {
				hide();
			}
		});
        headerLayout.addView( _menuButton );
        
        mainLayout.addView(headerLayout);
        
        LinearLayout userDataLayout = new LinearLayout(_context);
        userDataLayout.setOrientation(LinearLayout.HORIZONTAL);
        userDataLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        userDataLayout.setPadding(0, 0, 0, 20);
        userDataLayout.setGravity(Gravity.CENTER_VERTICAL);
        
        _userAvatar = new ImageView( _context );
        _imageLoader.displayImage("CP_Menu_EditProfile", 0, _userAvatar);
        _userAvatar.setLayoutParams(new LinearLayout.LayoutParams(dip(40), dip(40), .5f));
        _userAvatar.setScaleType(ImageView.ScaleType.FIT_END);
        _userAvatar.setPadding(0,0,35,0);
        
        userDataLayout.addView( _userAvatar );
        
        LinearLayout userDataLayoutRight = new LinearLayout(_context);
        userDataLayoutRight.setOrientation(LinearLayout.VERTICAL);
        userDataLayoutRight.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, .5f));
        
        _titleLabel = new TextView(_context);
        _titleLabel.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        _titleLabel.setGravity(Gravity.CENTER);
        _titleLabel.setTextColor(0xffffffff);
        _titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
        _titleLabel.setText( "" );
        userDataLayoutRight.addView( _titleLabel );
        
        _subTitleLabel = new TextView(_context);
        _subTitleLabel.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        _subTitleLabel.setGravity(Gravity.CENTER);
        _subTitleLabel.setTextColor(0xffffffff);
        _subTitleLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        _subTitleLabel.setText( "" );
        // The subtitle label is created GONE and nothing below makes it visible, so it stays
        // hidden even when text is set.
        _subTitleLabel.setVisibility(View.GONE);
        userDataLayoutRight.addView( _subTitleLabel );
        
        userDataLayout.addView( userDataLayoutRight );
        
        mainLayout.addView( userDataLayout );

        _itemsLayout = new LinearLayout(_context);
         _itemsLayout.setOrientation(LinearLayout.VERTICAL);

         _itemsLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
         _itemsLayout.setBackgroundColor(0);
         _itemsLayout.setLayoutParams(new FrameLayout.LayoutParams(dip(width()), LayoutParams.WRAP_CONTENT));
         _itemsLayout.setPadding(0, 0, 0, 10);

     	mainLayout.addView(_itemsLayout);

        addView(mainLayout);
        
        // Builds with empty content so the labels, logo and avatar visibility all start in a
        // defined state.
        updateContent(new JSONObject(), new Skin((Activity) _context));
    }
    
    /**
     * Same build as portrait, except that items are split between two columns by their "column"
     * value.
     */
    public void displayLandscapeMenu(){
    	 // Initialize an empty content to display
        // lets define background
        removeAllViews();

        setBackgroundColor(0xff000000 | Color.DKGRAY);

        _visible = false;
        
    	_layoutParams = new RelativeLayout.LayoutParams(dip(width()), LayoutParams.MATCH_PARENT);
        _layoutParams.leftMargin = -dip(width());

        setLayoutParams(_layoutParams);
        
        LinearLayout mainLayout = new LinearLayout(_context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        LinearLayout headerLayout = new LinearLayout(_context);
        headerLayout.setOrientation(LinearLayout.HORIZONTAL);
        headerLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        
        _logo = new ImageView(_context);
        _imageLoader.displayImage("CP_PrilanexLogo", 0, _logo);
        _logo.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, .5f));
        _logo.setPadding(0, 10, 0, 0);
        ((LinearLayout.LayoutParams) _logo.getLayoutParams()).gravity = Gravity.CENTER;
        ((LinearLayout.LayoutParams) _logo.getLayoutParams()).leftMargin = dip(35);
        headerLayout.addView( _logo );

        _menuButton = new ImageButton( _context );
        _menuButton.setImageResource(17301661);
        _menuButton.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, .5f));
        ((LinearLayout.LayoutParams) _menuButton.getLayoutParams()).gravity = Gravity.RIGHT;
        ((LinearLayout.LayoutParams) _menuButton.getLayoutParams()).rightMargin = dip(10);
        _menuButton.setBackgroundColor(0);
        _menuButton.setClickable(true);
        _menuButton.setOnClickListener( new OnClickListener() {
			@Override
			public void onClick(View v) {
				hide();
			}
		});
        headerLayout.addView( _menuButton );
        
        mainLayout.addView(headerLayout);
        
        LinearLayout userDataLayout = new LinearLayout(_context);
        userDataLayout.setOrientation(LinearLayout.HORIZONTAL);
        userDataLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        userDataLayout.setPadding(0, 0, 0, 20);
        userDataLayout.setGravity(Gravity.CENTER_VERTICAL);
        
        _userAvatar = new ImageView( _context );
        _imageLoader.displayImage("CP_Menu_EditProfile", 0, _userAvatar);
        _userAvatar.setLayoutParams(new LinearLayout.LayoutParams(dip(40), dip(40), .5f));
        _userAvatar.setScaleType(ImageView.ScaleType.FIT_END);
        _userAvatar.setPadding(0,0,35,0);
        
        userDataLayout.addView( _userAvatar );
        
        LinearLayout userDataLayoutRight = new LinearLayout(_context);
        userDataLayoutRight.setOrientation(LinearLayout.VERTICAL);
        userDataLayoutRight.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, .5f));
        
        _titleLabel = new TextView(_context);
        _titleLabel.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        _titleLabel.setGravity(Gravity.CENTER);
        _titleLabel.setTextColor(0xffffffff);
        _titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
        _titleLabel.setText( "" );
        userDataLayoutRight.addView( _titleLabel );
        
        _subTitleLabel = new TextView(_context);
        _subTitleLabel.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        _subTitleLabel.setGravity(Gravity.CENTER);
        _subTitleLabel.setTextColor(0xffffffff);
        _subTitleLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        _subTitleLabel.setText( "" );
        _subTitleLabel.setVisibility(View.GONE);
        userDataLayoutRight.addView( _subTitleLabel );
        
        userDataLayout.addView( userDataLayoutRight );
        
        mainLayout.addView( userDataLayout );
        
        _itemsLayoutsContainer = new LinearLayout(_context);
    	_itemsLayoutsContainer.setOrientation(LinearLayout.HORIZONTAL);
    	_itemsLayoutsContainer.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    	_itemsLayoutsContainer.setBackgroundColor(0);
    	
    	mainLayout.addView(_itemsLayoutsContainer);
        
        _itemsLayout = new LinearLayout(_context);
       _itemsLayout.setOrientation(LinearLayout.VERTICAL);
       _itemsLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, .5f));
       _itemsLayout.setBackgroundColor(0);
       ((LinearLayout.LayoutParams) _itemsLayout.getLayoutParams()).setMargins(150, 10, 25, 10);	
       _itemsLayout.setPadding(0, 0, 0, 10);
       
       _itemsLayoutsContainer.addView(_itemsLayout);
       
       _itemsLayout2 = new LinearLayout(_context);
       _itemsLayout2.setOrientation(LinearLayout.VERTICAL);
       _itemsLayout2.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, .5f));
       _itemsLayout2.setBackgroundColor(0);
       ((LinearLayout.LayoutParams) _itemsLayout2.getLayoutParams()).setMargins(25, 10, 150, 10);
       
       _itemsLayoutsContainer.addView(_itemsLayout2);

        addView(mainLayout);
        
        updateContent(new JSONObject(), new Skin((Activity) _context));
    }
    
    /**
     * Calling this while already hidden does nothing. _visible is cleared before the animation
     * starts, so a second call during the slide does not restart it.
     */
    public void hide() {
    	if(!_visible) {
    		Log.d(TAG, "Not hiding, already invisible");
    		return;
    	}
    	Log.d(TAG, "Hiding animated");
    	
    	_visible = false;
    	
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
            	// Moves the margin from 0 to minus the width over 300 ms. Example: with a width of
            	// 270 dip at interpolatedTime 0.5, the margin is -135 dip before density scaling.
            	_layoutParams.leftMargin = (int)(-dip(width()) * interpolatedTime);
                setLayoutParams(_layoutParams);
            }
            
          };
          a.setDuration(300);
          // Cancels any slide that is still running so the two animations do not both write to
          // _layoutParams.
          clearAnimation();
          startAnimation(a);
          
        ((View)getParent()).invalidate();
    }
    
    /**
     * Calling this while already visible does nothing. The margin goes from minus the width back
     * to 0.
     */
    public void show() {
    	if(_visible) {
    		Log.d(TAG, "Not showing, already visible");
    		return;
    	}
    	Log.d(TAG, "Showing animated");

    	_visible = true;

        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
            	_layoutParams.leftMargin = (int)(-dip(width()) * (1 - interpolatedTime));
                setLayoutParams(_layoutParams);
            }
        };
        a.setDuration(300);
        clearAnimation();
        startAnimation(a);
        
        ((View)getParent()).invalidate();
    }
    
    /**
     * Hides the menu at once with no animation. The margin rule is the same one hide() ends on.
     */
    public void setHiden() {
    	_visible = false;
    	_layoutParams.leftMargin = -dip(width());
    	requestLayout();
    }
    
    public void setVisible() {
    	_visible = true;
    	_layoutParams.leftMargin = 0;
       	requestLayout();
    }
    
    /**
     * Missing keys are handled as empty content. An item that fails to parse is still added, as an
     * empty row with no link, text or icon.
     */
    public void updateContent(JSONObject content, Skin skin) {
    	_title = Skin.getString(content, "title");
    	_subTitle = Skin.getString(content, "subTitle");
    	_nickname = Skin.getString(content, "nickname");
    	_avatarURL = Skin.getString(content, "avatar");
    	_editAvatarLink = Skin.getString(content,"editLink");
    	
        // The avatar becomes tappable only when both an avatar URL and an edit link are present.
        // Once set, that listener is never removed by later updates.
        if(_avatarURL != null && _avatarURL.equals("") == false ) {
        	_imageLoader.displayImage(_avatarURL, 0, _userAvatar);
        	if(_editAvatarLink != null && _editAvatarLink.equals("") == false ) {
        		_userAvatar.setClickable(true);
        		_userAvatar.setOnClickListener( new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (Menu.this._eventsListener != null)
		                {
		                    Menu.this._eventsListener.followLink(_editAvatarLink);
		                }
					}
				});
        	}
        }
        
        // The title takes priority over the nickname. When both are empty, the label keeps its
        // previous text.
        if(_title != null && _title.equals("") == false) {
        	_titleLabel.setText( _title );
        }else if(_nickname != null && _nickname.equals("") == false){
        	_titleLabel.setText( _nickname );
        	_loggedInUsername = _nickname;
        }
        _subTitleLabel.setText( _subTitle );
        
        // The subtitle, when present, replaces the nickname as _loggedInUsername, so the nickname
        // set above survives only when there is no subtitle.
        if(_subTitle != null && _subTitle.equals("") == false){
        	_loggedInUsername = _subTitle;
        } else {
        	_loggedInUsername = "";
        }
        
        // A non-empty title swaps the logo out for the avatar. Both views stay INVISIBLE rather
        // than GONE, so the header keeps its size.
        if(!_titleLabel.getText().equals("") ){
        	_logo.setVisibility(View.INVISIBLE);
        	_userAvatar.setVisibility(View.VISIBLE);
        }else{
        	_logo.setVisibility(View.VISIBLE);
        	_userAvatar.setVisibility(View.INVISIBLE);
        }
        

        // Get the menu items from the content
        JSONArray items;

        try {
            items = content.getJSONArray("menuItems");
        } catch(Exception e) {
            items = new JSONArray();
        }
        

        // The list is cleared before the loop runs, so the reuse branch below is never taken and
        // every update creates new rows.
        _items.clear();
        _itemsLayout.removeAllViews();
        if (_itemsLayout2 != null){
        	_itemsLayout2.removeAllViews();
        }        

        for(int i = 0; i < items.length(); i++) {
            Item item;

            if(i < _items.size()) {
                item = _items.get(i);
            } else {
                item = new Item(_context, skin) {
                    @Override
                    protected void followLink(String link) {
                        if (Menu.this._eventsListener != null)
                        {
                            Menu.this._eventsListener.followLink(link);
                        }
                    }
                };
                _items.add(item);
            }

            try {
                JSONArray it = items.getJSONArray(i);
                String text = it.getString(0);
                String link = it.getString(1);
                String icon = it.getString(2);
                String column = it.getString(3);
                item.setLink(link);
                item.setText(text);
                item.setIcon(icon);
                item.setColumn(column);
            } catch(JSONException e) {
                // Any row whose array is short or malformed falls back to blank values. This also
                // keeps _column non-null for the landscape check below.
                item.setLink("");
                item.setText("");
                item.setIcon(null);
                item.setColumn("");
            }
            
            // In landscape, any column value other than "left" goes to the second column. This
            // depends on _itemsLayout2 having been created by the landscape build.
            if( screenIsLandscape() ){
            	if(item._column.equals("left")){
            		_itemsLayout.addView(item);
            	}else{
            		_itemsLayout2.addView(item);
            	}
            }else{
            	_itemsLayout.addView(item);
            }
        		
            
        }
        
        if(skin != null) {
        	_titleLabel.setTextColor(skin.menuTitleColor);
        	_subTitleLabel.setTextColor(skin.menuSubTitleColor);
        	skin.menuBackground.applyToView(this);
        }
    }
    
    // Gesture support
    
    public boolean onDown(MotionEvent e)
    {
    	return true;
    }
    
    public void onShowPress(MotionEvent e)
    {
    	
    }
    
    public boolean onSingleTapUp(MotionEvent event)
    {		
    	//If event not consumed, propagate it!
    	return false;
    }
    
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
    {
    	return false;
    }
    
    public void onLongPress(MotionEvent e)
    {
    	
    }
    
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
    		float velocityY) {//Swipe support
		// Thresholds are in raw pixels and pixels per second. A fling counts when it moves more
		// than 100 horizontally and less than 100 vertically.
		final int SWIPE_MIN_DISTANCE = 100;
		final int SWIPE_THRESHOLD_VELOCITY = 100;
		
		float distanceX=e2.getX()-e1.getX();
		float distanceY=e2.getY()-e1.getY();
		if (Math.abs(distanceX)>Math.abs(SWIPE_MIN_DISTANCE) && Math.abs(distanceY)<Math.abs(SWIPE_MIN_DISTANCE))
		{
			
			if (distanceX>0 && velocityX>SWIPE_THRESHOLD_VELOCITY) 
            {
              onSwipeRight();
            }
            
            if (distanceX<0 && velocityX<-SWIPE_THRESHOLD_VELOCITY)
            {
              onSwipeLeft();
            }
       }
       
       // Always reports the fling as consumed, whether or not it counted as a swipe.
       return true;
    }

	@Override
	public void onClick(View v) {
	}
	
	@Override
    public boolean dispatchTouchEvent(MotionEvent me) {
		// Feeds the detector first, then lets normal dispatch continue, so child rows still
		// receive their clicks.
		_gestureDetector.onTouchEvent(me);
        return super.dispatchTouchEvent(me);
    }
	
	private void onSwipeRight()
    {
    }
	
    /**
     * A leftward swipe closes the menu.
     */
    private void onSwipeLeft()
    {
    	hide();
    }
}
