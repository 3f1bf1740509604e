/*
 * Builds a slide-in side menu as a ScrollView whose content is rebuilt from JSON. The top is a
 * header with a logo, a close button, an avatar, a title and a subtitle. Below it is a list of
 * tappable rows: one column in portrait, or two columns in landscape chosen by each row's "side"
 * value. The constructor picks the layout from the current orientation, and each display*Menu
 * method builds the header and then calls updateContent with an empty object. The menu sits
 * off-screen through a negative left margin equal to its width. show and hide animate that margin
 * over 300 ms, while setVisible and setHiden jump it; taps on rows, the avatar or the title reach
 * the MenuEventsListener.
 */
package co.prilanex.android.client;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.DisplayMetrics;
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
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import co.prilanex.android.imagefromurl.ImageLoader;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Menu extends ScrollView implements GestureDetector.OnGestureListener, View.OnClickListener {

    /**
     * Reset on each updateContent, set to the nickname when the nickname fills the title, and then
     * replaced by a non-empty subTitle.
     */
    public String _loggedInUsername = "";

    static final String TAG = "PrilaNexMenu";

    /**
     * Created in the constructor before any Item exists, because each Item's constructor loads its
     * arrow image through this loader.
     */
    ImageLoader _imageLoader;
    private Context _context;
    /**
     * Tracks the target state rather than the animation: show and hide flip it before animating,
     * so a repeated call returns early.
     */
    private boolean _visible;
    private ImageView _userAvatar;
    private String _avatarURL;
    /**
     * One params object that the animations, setVisible and setHiden all mutate in place; a
     * leftMargin of 0 means fully shown and -dip(width()) fully hidden.
     */
    private RelativeLayout.LayoutParams _layoutParams;
    private LinearLayout _mainLayout;
    private LinearLayout _itemsLayoutsContainer;
    /**
     * _itemsLayout holds every row in portrait and the "left" rows in landscape; _itemsLayout2 is
     * created only by displayLandscapeMenu and stays null otherwise.
     */
    private LinearLayout _itemsLayout;
    private LinearLayout _itemsLayout2;
    private ImageButton _menuButton;
    private TextView _titleLabel;
    private TextView _subTitleLabel;
    private ImageView _logo;
    private String _title;
    private String _subTitle;
    private String _nickname;
    private String _email;
    private String _editAvatarLink;

    /**
     * Shorthand for Ui.dip with this menu's context; every size written in dp below goes through
     * it.
     */
    private int dip(float v) {
        return Ui.dip(_context, v);
    }

    private MenuEventsListener _eventsListener;

    /**
     * One tappable row made of an icon, a label and a right-aligned arrow that appears once a
     * submenu is attached. Tapping a row with a submenu toggles the submenu and swaps the arrow
     * between right and down; tapping a row without one passes its link to followLink. Every
     * subclass here forwards followLink to the events listener.
     */
    private abstract class Item extends LinearLayout {
        private ImageView _icon;
        private TextView _text;
        private String _link;
        /**
         * Holds the row's "side" value; updateContent compares it to "left" in landscape, so it
         * must be set to a non-null value before the row is placed.
         */
        private String _column;
        private LinearLayout _subMenu = null;

        private ImageView _submenuTrigger;

        public Item(Context context, Skin skin, int verticalMargin) {
            super(context);
            // Row height is height() dp, which is 32, with verticalMargin dp above it; top-level
            // rows pass 2 and submenu rows pass 0.
            setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dip(height())));
            ((LinearLayout.LayoutParams) getLayoutParams()).topMargin = dip(verticalMargin);
            // These 20x20 dp centered params with a 20 dp left margin are reused below for the
            // arrow image.
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(dip(20), dip(20));
            p.gravity = Gravity.CENTER;
            p.leftMargin = dip(20);
            _icon = new ImageView(context);
            _icon.setLayoutParams(p);
            _icon.setBackgroundColor(Color.TRANSPARENT);
            addView(_icon);
            RelativeLayout textContainer = new RelativeLayout(context);
            textContainer.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, dip(height())));
            textContainer.setBackgroundColor(Color.TRANSPARENT);
            _text = new TextView(context);
            _text.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            _text.setTextColor(Color.WHITE);
            _text.setBackgroundColor(Color.TRANSPARENT);
            _text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            _text.setText("Menu Item");
            ((RelativeLayout.LayoutParams) _text.getLayoutParams()).leftMargin = dip(10);
            ((RelativeLayout.LayoutParams) _text.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            ((RelativeLayout.LayoutParams) _text.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            textContainer.addView(_text);
            addView(textContainer);
            //Submenu indicator
            LinearLayout lytSubmenu = new LinearLayout(context);
            lytSubmenu.setOrientation(HORIZONTAL);
            lytSubmenu.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            lytSubmenu.setGravity(Gravity.RIGHT);
            lytSubmenu.setVerticalGravity(Gravity.CENTER_VERTICAL);
            LinearLayout.LayoutParams lytSubmenuParams = ((LinearLayout.LayoutParams) lytSubmenu.getLayoutParams());
            lytSubmenuParams.gravity = Gravity.CENTER_VERTICAL;
            lytSubmenuParams.rightMargin = dip(10);
            lytSubmenu.setLayoutParams(lytSubmenuParams);
            _submenuTrigger = new ImageView(context);
            _submenuTrigger.setLayoutParams(p);
            _submenuTrigger.setBackgroundColor(Color.TRANSPARENT);
            // Stays hidden until setSubMenu attaches a submenu.
            _submenuTrigger.setVisibility(GONE);
            _imageLoader.displayImage("CP_Menu_ArrowRight", 0, _submenuTrigger);
            lytSubmenu.addView(_submenuTrigger);
            addView(lytSubmenu);
            setClickable(true);
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A row built from JSON with "nesting" has an empty link, so it only ever
                    // toggles and never follows a link.
                    if (_subMenu != null) {
                        if (_subMenu.getVisibility() == View.VISIBLE) {
                            _subMenu.setVisibility(GONE);
                            _imageLoader.displayImage("CP_Menu_ArrowRight", 0, _submenuTrigger);
                        } else {
                            _subMenu.setVisibility(VISIBLE);
                            _imageLoader.displayImage("CP_Menu_ArrowDown", 0, _submenuTrigger);
                        }
                    } else {
                        followLink(_link);
                    }
                }
            });
            // With a skin, the skin's row background and text color replace the white default
            // text; a null skin leaves the defaults.
            if (skin != null) {
                skin.menuItemBackground.applyToView(this);
                _text.setTextColor(skin.menuItemTextColor);
            }
        }


        public void setLink(String link) {
            _link = link;
        }

        public void setText(String text) {
            _text.setText(text);
        }

        public void setIcon(String iconResourceName) {
            // null clears the icon; the parse-error paths in updateContent and createSubmenu pass
            // null.
            if (iconResourceName == null)
                _icon.setImageDrawable(null);
            else
                _imageLoader.displayImage(iconResourceName, 0, _icon);
        }

        public void setColumn(String columnName) {
            _column = columnName;
        }

        public void displaySubmenuTrigger(boolean visible) {
            if (visible)
                _submenuTrigger.setVisibility(VISIBLE);
            else
                _submenuTrigger.setVisibility(GONE);
        }

        public int height() {
            return 32;
        }

        protected abstract void followLink(String link);

        /**
         * Shows the arrow only; the submenu itself was built GONE and stays hidden until the row
         * is tapped.
         */
        public void setSubMenu(LinearLayout subMenu) {
            _subMenu = subMenu;
            displaySubmenuTrigger(true);
        }
    }

    /**
     * Infers the device's natural orientation from the current rotation and configuration. For
     * example, ROTATION_90 with ORIENTATION_PORTRAIT returns landscape, while ROTATION_0 with
     * portrait returns portrait.
     */
    public int getDeviceDefaultOrientation() {

        WindowManager windowManager = (WindowManager) _context.getSystemService(Context.WINDOW_SERVICE);

        Configuration config = getResources().getConfiguration();

        int rotation = windowManager.getDefaultDisplay().getRotation();

        if (((rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180) && config.orientation == Configuration.ORIENTATION_LANDSCAPE) || ((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && config.orientation == Configuration.ORIENTATION_PORTRAIT)) {
            return Configuration.ORIENTATION_LANDSCAPE;
        } else {
            return Configuration.ORIENTATION_PORTRAIT;
        }
    }

    private boolean screenIsLandscape() {
        if (_context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return true;
        }
        return false;
    }

    /**
     * Returns a value in dp that callers pass through dip(). In landscape it is the screen's
     * width, so the menu spans the screen.
     */
    private int width() {
        if (screenIsLandscape()) {
            DisplayMetrics dm = _context.getResources().getDisplayMetrics();
            // Pixels divided by density gives dp; for example, 1920 px at density 3.0 gives 640
            // dp, which callers pass back through dip().
            return (int) (dm.widthPixels / dm.density);
        }
        // Portrait menus are a fixed 270 dp wide.
        return 270;
    }

    /**
     * Top-level rows built by the last updateContent, in JSON order; submenu rows are not
     * included.
     */
    private ArrayList<Item> _items = new ArrayList<Menu.Item>();

    public boolean visible() {
        return _visible;
    }

    /**
     * The loader and listener are assigned before the layout is built, because building calls
     * updateContent and creates rows. Orientation is sampled once here to choose the layout;
     * calling a display*Menu method again rebuilds it.
     */
    public Menu(final Context context, MenuEventsListener eventsListener) {
        super(context);

        _context = context;
        _imageLoader = new ImageLoader(_context);
        _eventsListener = eventsListener;
        _gestureDetector = new GestureDetector(this);
        setOnClickListener(this);


        if (screenIsLandscape()) {
            displayLandscapeMenu();
        } else {
            displayPortraitMenu();
        }

    }

    /**
     * Empties the scroll view and builds the header into a new _mainLayout, which it does not
     * attach; the caller adds its row containers and then adds _mainLayout. It also resets the
     * menu to hidden with a fresh _layoutParams object.
     */
    public void displaySideMenuHeader() {

        removeAllViews();
        setBackgroundColor(Color.DKGRAY);

        _visible = false;
        // A width of dip(width()) and a left margin of minus that width put the whole menu just
        // past the left edge; these RelativeLayout params position it this way inside a
        // RelativeLayout parent.
        _layoutParams = new RelativeLayout.LayoutParams(dip(width()), LayoutParams.MATCH_PARENT);
        _layoutParams.leftMargin = -dip(width());
        setLayoutParams(_layoutParams);

        _mainLayout = new LinearLayout(_context);
        _mainLayout.setOrientation(LinearLayout.VERTICAL);
        _mainLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        LinearLayout headerLayout = new LinearLayout(_context);
        headerLayout.setOrientation(LinearLayout.HORIZONTAL);
        headerLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        _logo = new ImageView(_context);

        // The logo shows while the title label is empty; updateContent swaps it with the avatar.
        _imageLoader.displayImage("CP_PrilanexLogo", 0, _logo);

        _logo.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 0.5f));
        _logo.setPadding(0, 10, 0, 0);
        ((LinearLayout.LayoutParams) _logo.getLayoutParams()).gravity = Gravity.CENTER;

        headerLayout.addView(_logo);

        _menuButton = new ImageButton(_context);
        _menuButton.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.5f));
        ((LinearLayout.LayoutParams) _menuButton.getLayoutParams()).gravity = Gravity.RIGHT;
        ((LinearLayout.LayoutParams) _menuButton.getLayoutParams()).rightMargin = dip(20);
        ((LinearLayout.LayoutParams) _menuButton.getLayoutParams()).topMargin = dip(20);
        _imageLoader.displayImage("CP_NavBar_Menu", 0, _menuButton);
        // These params replace the weighted ones set just above, so the button ends up a plain
        // 44x44 dp.
        _menuButton.setLayoutParams(new LinearLayout.LayoutParams(dip(44), dip(44)));
        _menuButton.setBackgroundColor(Color.TRANSPARENT);


        _menuButton.setClickable(true);
        _menuButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The header button only closes the menu, with the same animation as a left swipe.
                hide();
            }
        });
        headerLayout.addView(_menuButton);

        _mainLayout.addView(headerLayout);

        LinearLayout userDataLayout = new LinearLayout(_context);
        userDataLayout.setOrientation(LinearLayout.HORIZONTAL);
        userDataLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        userDataLayout.setPadding(0, 0, 0, 20);
        userDataLayout.setGravity(Gravity.CENTER_VERTICAL);

        _userAvatar = new ImageView(_context);
        _userAvatar.setLayoutParams(new LinearLayout.LayoutParams(dip(40), dip(40), 0.5f));
        _userAvatar.setPadding(0, 0, 35, 0);
        _userAvatar.setScaleType(ScaleType.FIT_END);
        // Loads the "AVATAR" image at 40 dp; updateContent replaces it when the data carries a
        // non-empty avatar URL.
        _imageLoader.displayImage("AVATAR", 0, _userAvatar, dip(40));

        userDataLayout.addView(_userAvatar);

        LinearLayout userDataLayoutRight = new LinearLayout(_context);
        userDataLayoutRight.setOrientation(LinearLayout.VERTICAL);
        userDataLayoutRight.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.5f));

        _titleLabel = new TextView(_context);
        _titleLabel.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        _titleLabel.setGravity(Gravity.CENTER);
        _titleLabel.setTextColor(Color.WHITE);
        _titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
        _titleLabel.setText("");
        userDataLayoutRight.addView(_titleLabel);

        _subTitleLabel = new TextView(_context);
        _subTitleLabel.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        _subTitleLabel.setGravity(Gravity.CENTER);
        _subTitleLabel.setTextColor(Color.WHITE);
        _subTitleLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        _subTitleLabel.setText("");
        _subTitleLabel.setVisibility(View.GONE);
        userDataLayoutRight.addView(_subTitleLabel);

        userDataLayout.addView(userDataLayoutRight);

        _mainLayout.addView(userDataLayout);

    }

    /**
     * Builds the single full-width column and fills it through an initial updateContent.
     */
    public void displayPortraitMenu() {

        displaySideMenuHeader();

        _itemsLayout = new LinearLayout(_context);
        _itemsLayout.setOrientation(LinearLayout.VERTICAL);
        _itemsLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        _itemsLayout.setBackgroundColor(Color.TRANSPARENT);
        _itemsLayout.setLayoutParams(new FrameLayout.LayoutParams(dip(width()), LayoutParams.WRAP_CONTENT));
        _itemsLayout.setPadding(0, 0, 0, 10);

        _mainLayout.addView(_itemsLayout);

        addView(_mainLayout);

        // An empty object has no "menuItems", so this first pass shows no rows; the context must
        // be an Activity or the cast throws.
        updateContent(new JSONObject(), new Skin((Activity) _context));

    }

    /**
     * Builds two weighted side-by-side columns that split the width evenly, then fills them
     * through an initial updateContent.
     */
    public void displayLandscapeMenu() {

        displaySideMenuHeader();

        _itemsLayoutsContainer = new LinearLayout(_context);
        _itemsLayoutsContainer.setOrientation(LinearLayout.HORIZONTAL);
        _itemsLayoutsContainer.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        _itemsLayoutsContainer.setBackgroundColor(Color.TRANSPARENT);

        _mainLayout.addView(_itemsLayoutsContainer);

        _itemsLayout = new LinearLayout(_context);
        _itemsLayout.setOrientation(LinearLayout.VERTICAL);
        _itemsLayout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.5f));
        _itemsLayout.setBackgroundColor(Color.TRANSPARENT);
        ((LinearLayout.LayoutParams) _itemsLayout.getLayoutParams()).setMargins(150, 10, 25, 10);
        _itemsLayout.setPadding(0, 0, 0, 10);
        _itemsLayoutsContainer.addView(_itemsLayout);

        _itemsLayout2 = new LinearLayout(_context);
        _itemsLayout2.setOrientation(LinearLayout.VERTICAL);
        _itemsLayout2.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.5f));
        _itemsLayout2.setBackgroundColor(Color.TRANSPARENT);
        ((LinearLayout.LayoutParams) _itemsLayout2.getLayoutParams()).setMargins(25, 10, 150, 10);
        _itemsLayoutsContainer.addView(_itemsLayout2);

        addView(_mainLayout);

        updateContent(new JSONObject(), new Skin((Activity) _context));

    }

    /**
     * Animates the left margin from 0 to -dip(width()) over 300 ms by rewriting the shared params
     * on each frame.
     */
    public void hide() {

        if (!_visible) {
            Log.d(TAG, "Not hiding, already invisible");
            return;
        }
        Log.d(TAG, "Hiding animated");

        _visible = false;


        Animation anim = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {

                // If dip(width()) is 540 px, time 0.5 gives a margin of -270 and time 1 gives
                // -540; the start point is always 0, not the current margin.
                int leftMargin = (int) (-dip(width()) * interpolatedTime);
                _layoutParams.leftMargin = leftMargin;
                setLayoutParams(_layoutParams);
            }

        };


        anim.setDuration(300);

        // Cancels any running show or hide, so only this animation drives the margin.
        this.clearAnimation();

        this.startAnimation(anim);
        ((View) getParent()).invalidate();
    }

    public void show() {

        if (_visible) {
            Log.d(TAG, "Not showing, already visible");
            return;
        }

        Log.d(TAG, "Showing animated");
        _visible = true;

        Animation anim = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {

                // The reverse of hide: time 0 gives -dip(width()) and time 1 gives 0.
                int leftMargin = (int) (-dip(width()) * (1.0f - interpolatedTime));
                _layoutParams.leftMargin = leftMargin;
                setLayoutParams(_layoutParams);
            }

        };

        anim.setDuration(300);

        this.clearAnimation();

        this.startAnimation(anim);
        ((View) getParent()).invalidate();
    }

    /**
     * Jumps without animation; requestLayout is enough because _layoutParams is the object already
     * attached to this view.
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
     * Refreshes the header, then rebuilds every row. The title shows the title, else the nickname,
     * else nothing; the subtitle shows the email, else subTitle. Each entry in "menuItems" is
     * either an object with title, url, image, side and an optional "nesting" array, or an array
     * of [title, url, image, side]. Entries that match neither form are blanked but still placed.
     */
    public void updateContent(JSONObject menuData, Skin skin) {

        _title = Skin.getString(menuData, "title");
        _subTitle = Skin.getString(menuData, "subTitle");
        _nickname = Skin.getString(menuData, "nickname");
        _avatarURL = Skin.getString(menuData, "avatar");
        _email = Skin.getString(menuData, "email");
        _editAvatarLink = Skin.getString(menuData, "editLink");

        _loggedInUsername = "";

        if (_avatarURL != null && !_avatarURL.equals("")) {

            _imageLoader.displayImage(_avatarURL, 0, _userAvatar, dip(40));

            _userAvatar.getLayoutParams().height = dip(40);
            _userAvatar.getLayoutParams().width = dip(40);

            // The tap listener reads the _editAvatarLink field when tapped, so a later
            // updateContent with a new link changes where the tap goes.
            if (_editAvatarLink != null && !_editAvatarLink.equals("")) {

                _userAvatar.setClickable(true);
                _userAvatar.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (_eventsListener != null)
                            _eventsListener.followLink(_editAvatarLink);
                    }
                });
            }
        }

        if (_title != null && !_title.equals("")) {
            _titleLabel.setText(_title);
        } else {
            if (_nickname != null && !_nickname.equals("")) {
                _titleLabel.setText(_nickname);
                _loggedInUsername = _nickname;
            } else {
                _titleLabel.setText("");
            }
        }

        if (_editAvatarLink != null && !_editAvatarLink.equals("")) {

            _titleLabel.setClickable(true);
            _titleLabel.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (_eventsListener != null)
                        _eventsListener.followLink(_editAvatarLink);
                }
            });
        }

        if (_email != null && !_email.equals("")) {
            _subTitleLabel.setText(_email);
        } else {
            _subTitleLabel.setText(_subTitle);
        }

        if (_subTitle != null && !_subTitle.equals("")) {
            _loggedInUsername = _subTitle;
        }


        // For example, an empty title with the nickname "ann" sets the label to "ann", so the
        // avatar shows and the logo hides.
        if (!_titleLabel.getText().equals("")) {
            _logo.setVisibility(INVISIBLE);
            _userAvatar.setVisibility(VISIBLE);
        } else {
            _logo.setVisibility(VISIBLE);
            _userAvatar.setVisibility(INVISIBLE);
        }


        JSONArray menuItems;

        try {
            // getJSONArray throws when the key is missing or is not an array; both cases fall back
            // to an empty list, which gives no rows.
            menuItems = menuData.getJSONArray("menuItems");
        } catch (Exception e) {
            menuItems = new JSONArray();
        }

        _items.clear();

        // Both columns are emptied, and the null check covers the portrait layout, where there is
        // no second column.
        _itemsLayout.removeAllViews();

        if (_itemsLayout2 != null)
            _itemsLayout2.removeAllViews();

        for (int i = 0; i < menuItems.length(); i++) {

            Item item;

            // _items was cleared above, so each entry gets a new Item here, which is appended to
            // _items.
            if (i < _items.size()) {

                item = _items.get(i);

            } else {

                item = new Menu.Item(_context, skin, 2) {

                    @Override
                    protected void followLink(String link) {
                        if (_eventsListener != null)
                            _eventsListener.followLink(link);
                    }

                };

                _items.add(item);

            }

            LinearLayout subMenu =null;

            try {

                JSONObject menuItem = menuItems.getJSONObject(i);

                // A nested row gets its submenu before its other fields are read, so it keeps that
                // submenu even if a later getString throws.
                if (menuItem.has("nesting")) {

                    subMenu = createSubmenu(menuItem.getJSONArray("nesting"), skin);
                    item.setSubMenu(subMenu);
                }

              String link = "";

              // getString throws on a missing key, so lacking title, image, side or (for a
              // non-nested row) url sends the entry to the array form below.
              String title = menuItem.getString("title");

              if (!menuItem.has("nesting"))
                 link = menuItem.getString("url");

              String icon = menuItem.getString("image");
              String column = menuItem.getString("side");

              item.setLink(link);
              item.setText(title);
              item.setIcon(icon);
              item.setColumn(column);

            } catch (JSONException e) {

               try {

                  // The array form is positional: index 0 is the title, 1 the link, 2 the icon and
                  // 3 the column.
                  JSONArray menuItem = menuItems.getJSONArray(i);

                  String title = menuItem.getString(0);
                  String link = menuItem.getString(1);
                  String icon = menuItem.getString(2);
                  String column = menuItem.getString(3);

                  item.setLink(link);
                  item.setText(title);
                  item.setIcon(icon);
                  item.setColumn(column);

               } catch (JSONException ee) {

                  //Error, scrap
                  item.setLink("");
                  item.setText("");
                  item.setIcon(null);
                  // An empty column rather than null keeps the "left" check below from throwing;
                  // in landscape such a row goes to the second column.
                  item.setColumn("");

               }

            }

            // In landscape only the exact value "left" selects the first column and anything else
            // the second. Each submenu is added right after its row so it expands beneath that
            // row.
            if (screenIsLandscape()) {
                if (item._column.equals("left")) {
                    _itemsLayout.addView(item);
                    if (subMenu!=null)
                        _itemsLayout.addView(subMenu);
                } else {
                    if (_itemsLayout2 != null)
                        _itemsLayout2.addView(item);
                    if (subMenu!=null && _itemsLayout2 != null)
                        _itemsLayout2.addView(subMenu);
                }
            } else {
                _itemsLayout.addView(item);
                if (subMenu!=null)
                    _itemsLayout.addView(subMenu);
            }

        }

        // A null skin keeps the default header colors and background.
        if (skin != null) {

            _titleLabel.setTextColor(skin.menuTitleColor);
            _subTitleLabel.setTextColor(skin.menuSubTitleColor);
            skin.menuBackground.applyToView(this);

        }

    }
   /**
    * Builds a hidden vertical list of rows with no top margin and a 50 px left indent, from
    * objects with title, url and image. An entry missing any of these is blanked but still added.
    * Submenu rows never get submenus of their own and are not added to _items.
    */
   public LinearLayout createSubmenu(JSONArray menuItems, Skin skin) {

      LinearLayout layout = new LinearLayout(_context);
      layout.setOrientation(LinearLayout.VERTICAL);
      layout.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
      layout.setBackgroundColor(Color.TRANSPARENT);
      layout.setVisibility(GONE);

      for (int i = 0; i < menuItems.length(); i++) {

            Item item = new Menu.Item(_context, skin, 0) {

               @Override
               protected void followLink(String link) {
                  if (_eventsListener != null)
                     _eventsListener.followLink(link);
               }

            };

         item.setPadding(50,0,0,0);

         try {

            JSONObject menuItem = menuItems.getJSONObject(i);

            String title = menuItem.getString("title");
            String link = menuItem.getString("url");
            String icon = menuItem.getString("image");

            item.setLink(link);
            item.setText(title);
            item.setIcon(icon);

         } catch (JSONException e) {

            //Error, scrap
            item.setLink("");
            item.setText("");
            item.setIcon(null);

         }

         layout.addView(item);
      }

      return layout;
   }
    /**
     * Thresholds are in raw pixels and pixels per second. For example, a fling 150 px to the left
     * with 40 px vertical drift at -500 px/s counts as a left swipe.
     */
    private static final int SWIPE_MIN_DISTANCE = 100;
    private static final int SWIPE_MAX_OFF_PATH = 100;
    private static final int SWIPE_THRESHOLD_VELOCITY = 100;
    private GestureDetector _gestureDetector;

    @Override
    public boolean onDown(MotionEvent e) {
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    // Horizontal swipes: a left swipe hides the menu
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        float yDistance = Math.abs(e1.getY() - e2.getY());

        float swipe = e2.getX() - e1.getX();

        if (Math.abs(swipe) > SWIPE_MIN_DISTANCE && yDistance < SWIPE_MAX_OFF_PATH) {

            if (swipe > 0 && velocityX > SWIPE_THRESHOLD_VELOCITY) {
                onSwipeRight();
            }

            // A left swipe needs both leftward travel and a leftward velocity beyond the
            // threshold.
            if (swipe < 0 && velocityX < -SWIPE_THRESHOLD_VELOCITY) {
                onSwipeLeft();
            }
        }
        return true;
    }

    private void onSwipeRight() {
    }

    private void onSwipeLeft() {
        hide();
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        // Each event reaches the gesture detector before normal dispatch, so a fling is seen even
        // when a child row consumes the touch.
        this._gestureDetector.onTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }
}
