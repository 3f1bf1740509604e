/*
 * Draws a fixed-height, dark-gray horizontal bar holding a menu or back button on the left, a
 * weighted middle area with balance, bonus and top-up controls, and a close button on the right.
 * The constructor builds every view once, and updateContent re-adds only the ones the current JSON
 * data calls for. Each call to updateContent stores the back, top-up and campaigns links, and the
 * click handlers read them later to pass them to the listener's followLink. The constructor casts
 * its context to Activity to build a default Skin, so it needs an Activity context.
 */
package co.prilanex.android.client;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.prilanex.android.imagefromurl.ImageLoader;

import org.json.JSONObject;

public class ActionBar extends LinearLayout {
	private Context _context;
	private ActionBarEventsListener _eventsListener;
	private ImageLoader _imageLoader;
	
	private ImageButton _menuButton;
	private ImageButton _closeButton;
	private ImageButton _topUpButton;
	private ImageButton _initialTopUpButton;
	private ImageButton _backButton;
	private ImageButton _lockButton;
	private TextView _balanceLabel;
	private TextView _bonusBalanceLabel;
	
	private String _balance;
	private String _bonusBalance;
	private String _backLink;
	private String _topUpLink;
	private String _campaignsLink;
	private boolean _lowBalance;
	
	private LinearLayout _barContent;
	
	/**
	 * Every size in this class goes through here, so the buttons and the bar share one dip-based
	 * scale.
	 */
	private int dip(float size) {
		return Ui.dip(_context, size);
	}
	
	/**
	 * Used both as the bar height and as the side of each square button, in dip.
	 */
	private final int HEIGHT = 44;
	
	public ActionBar(Context context, ActionBarEventsListener eventsListener) {
		super(context);
		
		_context = context;
		_imageLoader = new ImageLoader(_context);
		_eventsListener = eventsListener;
		
		setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dip(HEIGHT)));
		setOrientation(LinearLayout.HORIZONTAL);
		
		setGravity(Gravity.FILL_HORIZONTAL);
		setBackgroundColor(Color.DKGRAY);
		
		_barContent = new LinearLayout(_context);
		_barContent.setBackgroundColor(Color.TRANSPARENT);
		_barContent.setOrientation(LinearLayout.HORIZONTAL);
		// A weight of 1.0 lets the middle area take all the width left between the left button and
		// the close button, so the close button stays at the right edge.
		_barContent.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 
				LinearLayout.LayoutParams.MATCH_PARENT, 
				1.0f));
		
		_barContent.setGravity(Gravity.CENTER);
		
		_menuButton = new ImageButton(_context);
		_menuButton.setImageResource(android.R.drawable.ic_menu_sort_by_size);
		_menuButton.setLayoutParams(new LinearLayout.LayoutParams(dip(HEIGHT), dip(HEIGHT)));
		_menuButton.setBackgroundColor(Color.TRANSPARENT);
		_menuButton.setClickable(true);
		_menuButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (_eventsListener != null) _eventsListener.toggleMenu();
			}
		});
		
		_topUpButton = new ImageButton(_context);
		_topUpButton.setImageResource(android.R.drawable.ic_menu_add);
		_topUpButton.setLayoutParams(new RelativeLayout.LayoutParams(dip(HEIGHT), dip(HEIGHT)));
		((RelativeLayout.LayoutParams) _topUpButton.getLayoutParams()).addRule(RelativeLayout.ALIGN_RIGHT, RelativeLayout.TRUE);
		((RelativeLayout.LayoutParams) _topUpButton.getLayoutParams()).alignWithParent = true;
		_topUpButton.setBackgroundColor(Color.TRANSPARENT);
		_topUpButton.setClickable(true);
		_topUpButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				topUp();
			}
		});
		
		_initialTopUpButton = new ImageButton(_context);
		_initialTopUpButton.setImageResource(android.R.drawable.ic_menu_add);
		_initialTopUpButton.setLayoutParams(new RelativeLayout.LayoutParams(dip(HEIGHT), dip(HEIGHT)));
		((RelativeLayout.LayoutParams) _initialTopUpButton.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		_initialTopUpButton.setBackgroundColor(Color.TRANSPARENT);
		_initialTopUpButton.setClickable(true);
		_initialTopUpButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				topUp();
			}
		});
		
		_backButton = new ImageButton(_context);
		_backButton.setImageResource(android.R.drawable.ic_menu_revert);
		_backButton.setLayoutParams(new LinearLayout.LayoutParams(dip(HEIGHT), dip(HEIGHT)));
		_backButton.setBackgroundColor(Color.TRANSPARENT);
		_backButton.setClickable(true);
		_backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				goBack();
			}
		});
		
		_lockButton = new ImageButton(_context);
		_lockButton.setImageResource(android.R.drawable.ic_lock_lock);
		_lockButton.setLayoutParams(new LinearLayout.LayoutParams(dip(HEIGHT), dip(HEIGHT)));
		_lockButton.setBackgroundColor(Color.TRANSPARENT);
		_lockButton.setClickable(true);
		_lockButton.setPadding(30, 0, 0, 0);
		// Starts hidden; updateContent shows it only when the bonus balance is nonzero.
		_lockButton.setVisibility(GONE);
		((LinearLayout.LayoutParams) _lockButton.getLayoutParams()).gravity = Gravity.CENTER; 
		_lockButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				openCampaigns();
			}
		});
		
		_closeButton = new ImageButton(_context);
		_closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
		_closeButton.setLayoutParams(new LinearLayout.LayoutParams(dip(HEIGHT), dip(HEIGHT)));
		_closeButton.setBackgroundColor(Color.TRANSPARENT);
		_closeButton.setClickable(true);
		_closeButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (_eventsListener != null) _eventsListener.close();
			}
		});
		
		_balanceLabel = new TextView(_context);
		_balanceLabel.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT));
		_balanceLabel.setTextColor(Color.WHITE);
		_balanceLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20.0f);
		_balanceLabel.setText("");
		
		_bonusBalanceLabel = new TextView(_context);
		_bonusBalanceLabel.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, 
				LinearLayout.LayoutParams.WRAP_CONTENT));
		_bonusBalanceLabel.setTextColor(Color.WHITE);
		_bonusBalanceLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20.0f);
		_bonusBalanceLabel.setText("");
		_bonusBalanceLabel.setVisibility(GONE);
		
		// An empty JSONObject gives the bar its starting layout before any real data arrives.
		updateContent(new JSONObject(), new Skin((Activity) _context));
	}
	
	/**
	 * Passes the link saved by the latest updateContent, which may be null; the same holds for
	 * topUp and openCampaigns.
	 */
	void goBack() {
		if (_eventsListener != null) _eventsListener.followLink(_backLink);
	}
	
	void topUp() {
		if (_eventsListener != null) _eventsListener.followLink(_topUpLink);
	}
	
	void openCampaigns() {
		if (_eventsListener != null) _eventsListener.followLink(_campaignsLink);
	}
	
	/**
	 * Called again for every data change; the same view objects are reused, so the bar must be
	 * emptied first, because adding a view that already has a parent throws IllegalStateException.
	 */
	public void updateContent(JSONObject data, Skin skin) {
		removeAllViews();
		
		_campaignsLink = Skin.getString(data, "bonusesPath");
		_backLink = Skin.getString(data, "backButton");
		_topUpLink = Skin.getString(data, "topUpButton");
		
		int balance = Skin.getInt(data, "balance");
		// The balance is read as cents, so 1234 becomes "$12.34"; String.format uses the default
		// locale, which can change the decimal separator.
		_balance = String.format("$%.2f", balance / 100.0f);
		
		int bonusBalance = Skin.getInt(data, "bonusBalance");
		_bonusBalance = String.format("$%.2f", bonusBalance / 100.0f);
		
		_lowBalance = Skin.getBoolean(data, "lowBalance");
		
		// A back link replaces the menu button, so only one of the two ever sits on the left.
		if (_backLink == null) 
			addView(_menuButton);
		else 
			addView(_backButton);
		
		_barContent.removeAllViews();
		// Children are added left to right: a nonzero balance shows its label, while a zero
		// balance shows the centered top-up button only if a top-up link exists, and otherwise
		// shows nothing.
		if (balance != 0) {
			_balanceLabel.setText(_balance);
			_barContent.addView(_balanceLabel);
		} else 
			if (_topUpLink != null) 
				_barContent.addView(_initialTopUpButton);
		
		// The lock button and bonus label follow the balance only for a nonzero bonus; when the
		// bonus is zero they are simply not re-added, because the middle area was just cleared.
		if (bonusBalance != 0) {
			_bonusBalanceLabel.setText(_bonusBalance);
			_imageLoader.displayImage("CP_NavBar_Lock", 0, _lockButton);
			_lockButton.setVisibility(VISIBLE);
			_bonusBalanceLabel.setVisibility(VISIBLE);
			_barContent.addView(_lockButton);
			_barContent.addView(_bonusBalanceLabel);
		}
		
		// The small top-up button needs a nonzero balance, so it never appears together with the
		// centered initial top-up button.
		if (_topUpLink != null && balance != 0)
			_barContent.addView(_topUpButton);
		
		// Added after the left button, so the order on screen is left button, middle area, close
		// button.
		addView(_barContent);
		addView(_closeButton);
		
		// With a null skin the labels keep their earlier colors (white at first) and the
		// background is not restyled.
		if (skin != null) {
			_balanceLabel.setTextColor(_lowBalance ? skin.lowBalanceColor : skin.balanceColor);
			_bonusBalanceLabel.setTextColor(skin.lockedBalanceColor);
			skin.navBarBackground.applyToView(this);
		}
	}
}
