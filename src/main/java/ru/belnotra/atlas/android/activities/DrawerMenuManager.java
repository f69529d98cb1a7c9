/*
 * Builds and keeps in step the drawer's app menu and the on-screen action bar, both filled from
 * item lists that the activity controller supplies. onCreate finds the bar containers and the
 * drawer, makes a tap on the game area close the menu or toggle the bar, and keeps the drawer
 * locked closed unless it is already open. updateConfiguration then builds the menu once and fills
 * the bar once per orientation. The views built for each item are kept in SparseArrays keyed by
 * item id, so later updates can reach them again. The drawer callbacks keep mOpenMenu and the lock
 * mode in step and report each change to the controller.
 */
package ru.belnotra.atlas.android.activities;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.common.SignInButton;
import com.google.android.gms.plus.PlusOneButton;

import java.util.List;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.R;
import ru.belnotra.cardsdk.client.customization.GameCustom;
import ru.belnotra.cardsdk.client.ui.ListMenuItem;
import ru.belnotra.cardsdk.client.ui.MenuItemClickListener;
import ru.belnotra.cardsdk.client.ui.MenuViewsItem;
import ru.belnotra.cardsdk.util.Utilites;

public class DrawerMenuManager implements View.OnClickListener, IMenuManager, DrawerLayout.DrawerListener {

    private static final String TAG = "DrawerMenuManager";

    /**
     * Initial capacity of the app menu's view map only; a SparseArray grows, so longer item lists
     * still fit.
     */
    private static final int MENU_MAXITEMS = 16;

    /**
     * Initial capacity of each orientation's action bar view map; more items still fit.
     */
    private static final int SCREEN_MENU_MAXITEMS = 5;

    /**
     * Passed with the URL when the plus-one button is initialised.
     */
    private static final int PLUS_ONE_REQUEST_CODE = 0;

    /**
     * Outer keys of mActionBarViewsGroup, so each orientation's bar has its own map of views.
     */
    private static final int PORTRAIT_ID = 0;
    private static final int LANDSCAPE_ID = 1;

    /**
     * Set once the portrait bar has been filled, and cleared in onCreate so the next
     * updateConfiguration fills it again.
     */
    private boolean mIsCreatePortraitActionBar;

    private boolean mIsCreateLandscapeActionBar;

    private ViewGroup mAppMenuCont;

    private ViewGroup mPortraitActionBarCont;

    private ViewGroup mLandscapeActionBarCont;

    /**
     * Bar views by orientation: the outer key is PORTRAIT_ID or LANDSCAPE_ID and the inner key is
     * the item id.
     */
    private SparseArray<SparseArray<MenuViewsItem>> mActionBarViewsGroup = new SparseArray<SparseArray<MenuViewsItem>>(2);

    /**
     * App menu views are kept only under outer key 0, with the item id as inner key.
     */
    private SparseArray<SparseArray<MenuViewsItem>> mMenuViewsGroup = new SparseArray<SparseArray<MenuViewsItem>>(2);

    /**
     * Fetched from the controller on the first build and cleared by destroyMenu, so the next build
     * asks for the items again.
     */
    private List<ListMenuItem> mMenuItems;

    /**
     * Fetched lazily in initActionBar; clearActionBarItems drops it so the next fill asks the
     * controller again.
     */
    private List<ListMenuItem> mActionBarItems;

    private AndroidActivityController mAc;

    /**
     * True once initAppMenu has run; updateConfiguration and onDrawerStateChanged check it so the
     * menu is built only when needed.
     */
    private boolean mIsCreatePortraitMenu;

    private DrawerLayout mDrawer;

    /**
     * The bar starts shown; openActionBar and initActionBar use this flag to set the visibility of
     * the current orientation's container.
     */
    private boolean mOpenActionBar = true;

    /**
     * Changed only by the drawer callbacks, not by openMenu, so it follows the drawer's actual
     * state.
     */
    private boolean mOpenMenu;

    private PlusOneButton mPlusOneButton;

    /**
     * While true, initPlusOneButton hides the plus-one button; setShowSignInButton changes it.
     */
    private boolean mShowSignIn = true;

    private String mUrl_plusOne = "";

    private String mDisplayName;

    public DrawerMenuManager(AndroidActivityController gameScreenController) {
        mAc = gameScreenController;
    }

    @Override
    public void onCreate() {
        Log.v(TAG, "onCreateView");
        // Clearing the flags makes the next updateConfiguration build the menu and both bars
        // again, rather than relying on views from an earlier creation.
        resetCreateFlags();
        initActionBarCont();

        final View mainView = mAc.getGameMainView();
        mainView.setClickable(false);
        mainView.setFocusable(true);
        mainView.setFocusableInTouchMode(true);
        mainView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A tap first closes an open drawer; the bar toggles only when no menu is open and
                // the game config hides the screen menu.
                if (isOpenMenu()) {
                    mAc.openMenu(false);
                } else if (mAc.getGameConfig().isHiddenScreenMenu()) {
                    openActionBar(isOpenActionBar() ? false : true);
                    mAc.onOpenActionBar(isOpenActionBar());
                    // Posted so the cards view is laid out again after the bar's visibility change
                    // has taken effect.
                    mainView.post(new Runnable() {

                        @Override
                        public void run() {
                            final View cardsView = mAc.getCardsView(mainView);
                            if (cardsView != null) {
                                cardsView.requestLayout();

                            }
                        }
                    });
                }
            }
        });

        final Activity activity = mAc.getActivity();
        mUrl_plusOne = activity.getResources().getString(R.string.url_plus1);

        mDrawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        mDrawer.setDrawerListener(this);
        // Posted so the drawer's open state is read after layout; the drawer stays locked closed
        // to swipes unless it is already open.
        mDrawer.post(new Runnable() {

            @Override
            public void run() {
                final View view = activity.findViewById(R.id.drawer_menu);
                if (mDrawer != null && view != null && mDrawer.isDrawerOpen(view)) {
                    mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                } else if (mDrawer != null) {
                    mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                }
            }
        });

    }

    @Override
    public void onResumeActivity() {
        Log.v(TAG, "onResumeActivity");
        initPlusOneButton();
    }

    @Override
    public void onDestroyActivity() {

    }

    @Override
    public boolean isOpenActionBar() {
        return mOpenActionBar;
    }

    @Override
    public void openActionBar(boolean open) {
        // Orientation comes from the live configuration, so the container shown matches the
        // current screen.
        boolean isPortrait;
        Resources res = mAc.getActivity().getResources();
        if (res.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            isPortrait = true;
        } else {
            isPortrait = false;
        }
        // Hiding the bar also closes an open drawer.
        if (isOpenMenu() && !open) {
            openMenu(false, res.getConfiguration().orientation, false);
        }

        // Only the current orientation's container can be visible; the other one is always set to
        // GONE.
        if (isPortrait) {
            mLandscapeActionBarCont.setVisibility(View.GONE);
            mPortraitActionBarCont.setVisibility(open ? View.VISIBLE : View.GONE);
        } else {
            mPortraitActionBarCont.setVisibility(View.GONE);
            mLandscapeActionBarCont.setVisibility(open ? View.VISIBLE : View.GONE);
        }
        mOpenActionBar = open;
    }

    @Override
    public boolean isOpenMenu() {
        return mOpenMenu;
    }

    @Override
    public void openMenu(boolean open, int orientation, boolean anim) {
        // Looks the drawer up again; mOpenMenu is updated later by onDrawerOpened and
        // onDrawerClosed, not here.
        DrawerLayout mDrawerLayout = (DrawerLayout) mAc.getActivity().findViewById(R.id.drawer_layout);
        if (open) {
            mDrawerLayout.openDrawer(Gravity.START);
        } else {
            mDrawerLayout.closeDrawer(Gravity.START);
        }
    }

    /**
     * Fills the drawer's button table row by row: each inflated row offers as many cells as it has
     * children, and items take those cells in order until the list runs out. For example, with 7
     * items and rows of 3 cells, the rows hold 3, 3 and 1 items. Views are reused from
     * mMenuViewsGroup by item id, so a later update for an id reaches the current cells.
     */
    void initAppMenu() {
        final Activity activity = mAc.getActivity();
        final int resourceRowId = R.layout.app_menu_portrait_row;
        mAppMenuCont = (ViewGroup) activity.findViewById(R.id.portraitAppMenuCont);
        final TableLayout appMenuButtonCont = (TableLayout) mAppMenuCont.findViewById(R.id.portraitAppMenuButtonCont);
        mPlusOneButton = (PlusOneButton) mAppMenuCont.findViewById(R.id.plus_one_standard_ann_button);

        final SignInButton signInButton = (SignInButton) mAppMenuCont.findViewById(R.id.sign_in_button);
        signInButton.setOnClickListener(this);

        final Button signOutButton = (Button) mAppMenuCont.findViewById(R.id.sign_out_button);
        signOutButton.setOnClickListener(this);
        updateSignBar();

        initTitle();

        final LayoutInflater mInflater = LayoutInflater.from(activity);
        if (mMenuItems == null) {
            mMenuItems = mAc.getAppMenuItems();
        }
        final MenuItemClickListener clickListener = new MenuItemClickListener(mAc);
        // Cleared first so that a rebuild does not add a second set of rows.
        appMenuButtonCont.removeAllViews();
        int ixMenuItem = 0;
        final int menuItemSize = mMenuItems.size();

        SparseArray<MenuViewsItem> menuViewsItems = mMenuViewsGroup.get(0);
        if (menuViewsItems == null) {
            menuViewsItems = new SparseArray<MenuViewsItem>(MENU_MAXITEMS);
            mMenuViewsGroup.put(0, menuViewsItems);
        }

        while (ixMenuItem < menuItemSize) {
            final TableRow row = (TableRow) mInflater.inflate(resourceRowId, null);
            // column and ixMenuItem advance together; the break stops partway through the last row
            // once the items run out.
            for (int column = 0; column < row.getChildCount(); column++, ixMenuItem++) {
                if (ixMenuItem >= menuItemSize) {
                    break;
                }
                final ListMenuItem menuItem = mMenuItems.get(ixMenuItem);
                MenuViewsItem menuViewsItem = menuViewsItems.get(menuItem.getItemId());
                if (menuViewsItem == null) {
                    menuViewsItem = new MenuViewsItem();
                    menuViewsItems.put(menuItem.getItemId(), menuViewsItem);
                }

                menuViewsItem.menuItem = menuItem;
                //cell view
                menuViewsItem.itemCont = (ViewGroup) row.getVirtualChildAt(column);
                //icon view
                menuViewsItem.itemIcon = (ImageView) menuViewsItem.itemCont.findViewWithTag("itemIcon_" + column);
                //text view
                menuViewsItem.itemText = (TextView) menuViewsItem.itemCont.findViewWithTag("itemText_" + column);
                // The icon and text views are found through tags ending in the column index, so
                // each cell's views are located by position.
                final CharSequence text = menuItem.getDisplayName();
                // Text is shown only when it is non-empty and the item is visible; INVISIBLE keeps
                // the cell's space in the row.
                if (text != null && text.length() != 0 && menuItem.isVisible()) {
                    menuViewsItem.itemText.setText(text);
                    menuViewsItem.itemText.setVisibility(View.VISIBLE);
                } else {
                    menuViewsItem.itemText.setVisibility(View.INVISIBLE);
                }
                //icon
                final int iconId = menuItem.getIcon();
                // With icon id 0 the cell keeps whatever image the inflated layout already has.
                if (iconId != 0) {
                    menuViewsItem.itemIcon.setImageResource(menuItem.getIcon());
                }
                //visibility and enable
                menuViewsItem.setVisibilityMenuItem(menuItem.isVisible());
                menuViewsItem.setEnableMenuItem(menuItem.isEnable());
                //add to cell
                menuViewsItem.itemCont.setTag(menuViewsItem);
                // The shared listener receives the cell, whose tag was just set to its
                // MenuViewsItem.
                menuViewsItem.itemCont.setOnClickListener(clickListener);
            }
            //add row to table layout
            appMenuButtonCont.addView(row);
            // Weight is set after addView, when the row has table layout params, so every row gets
            // an equal share of the table.
            final TableLayout.LayoutParams params = (TableLayout.LayoutParams) row.getLayoutParams();
            params.weight = 1;
        }
        mAppMenuCont.setVisibility(View.VISIBLE);
        mIsCreatePortraitMenu = true;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.sign_in_button:
            mAc.onSignInButtonClicked();
            break;
        case R.id.sign_out_button:
            // Sign-out is ignored while isMPClient or isMPServer is true.
            if (!mAc.isMPClient() && !mAc.isMPServer()) {
                mAc.onSignOutButtonClicked();
            }
            break;
        }
    }

    @Override
    public void clearActionBarItems() {
        mActionBarItems = null;
    }

    @Override
    public void destroyMenu() {
        // Dropping the list and the flag makes the next updateConfiguration or drawer state change
        // build the menu again from fresh items.
        mMenuItems = null;
        mIsCreatePortraitMenu = false;
    }

    @Override
    public void updateConfiguration(int orientation) {
        // The menu is built only once, but the bar is refreshed on every call for the given
        // orientation.
        if (!mIsCreatePortraitMenu) {
            initAppMenu();
        }
        initActionBar(orientation);
    }

    /**
     * Shows the given orientation's container as mOpenActionBar allows and hides the other one. On
     * the first fill for that orientation, it binds bar item i to child i of the button container.
     * If either container is missing, the method does nothing.
     */
    void initActionBar(int orientation) {
        Log.v(TAG, "initActionBar");

        if (mActionBarItems == null) {
            mActionBarItems = mAc.getActionBarItems();
        }
        final boolean isPortrait;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            isPortrait = true;
        } else {
            isPortrait = false;
        }
        initActionBarCont();
        if (mPortraitActionBarCont == null || mLandscapeActionBarCont == null) {
            return;
        }
        ViewGroup screenMenuButtonCont;
        if (isPortrait) {
            screenMenuButtonCont = (ViewGroup) mPortraitActionBarCont.findViewById(R.id.portraitScreenMenuButtonCont);
            mPortraitActionBarCont.setVisibility(mOpenActionBar ? View.VISIBLE : View.GONE);
            mLandscapeActionBarCont.setVisibility(View.GONE);
        } else {
            screenMenuButtonCont = (ViewGroup) mLandscapeActionBarCont.findViewById(R.id.landscapeScreenMenuButtonCont);
            mLandscapeActionBarCont.setVisibility(mOpenActionBar ? View.VISIBLE : View.GONE);
            mPortraitActionBarCont.setVisibility(View.GONE);
        }

        // Each orientation has its own container and views, so each one is filled separately.
        final boolean isCreated = isPortrait ? mIsCreatePortraitActionBar : mIsCreateLandscapeActionBar;

        if (!isCreated) {
            final MenuItemClickListener clickListener = new MenuItemClickListener(mAc);
            SparseArray<MenuViewsItem> screenMenuViews;

            final int orientationId = isPortrait ? PORTRAIT_ID : LANDSCAPE_ID;
            screenMenuViews = mActionBarViewsGroup.get(orientationId);
            if (screenMenuViews == null) {
                screenMenuViews = new SparseArray<MenuViewsItem>(SCREEN_MENU_MAXITEMS);
                mActionBarViewsGroup.put(orientationId, screenMenuViews);
            }

            // Item i takes child i, so the container needs at least as many children as there are
            // bar items.
            for (int i = 0; i < mActionBarItems.size(); i++) {
                final ListMenuItem menuItem = mActionBarItems.get(i);
                MenuViewsItem menuViews = screenMenuViews.get(menuItem.getItemId());
                if (menuViews == null) {
                    menuViews = new MenuViewsItem();
                    screenMenuViews.put(menuItem.getItemId(), menuViews);
                }

                menuViews.menuItem = menuItem;
                menuViews.itemCont = (ViewGroup) screenMenuButtonCont.getChildAt(i);

                // Forced visible before setVisibilityMenuItem applies the item's own state.
                menuViews.itemCont.setVisibility(View.VISIBLE);
                menuViews.itemIcon = (ImageView) menuViews.itemCont.findViewWithTag("itemIcon_" + i);
                final int iconId = menuItem.getIcon();
                if (iconId != 0) {
                    menuViews.itemIcon.setImageResource(menuItem.getIcon());
                } else {
                    // Unlike the app menu, a missing icon here clears the image.
                    menuViews.itemIcon.setImageDrawable(null);
                }
                menuViews.setVisibilityMenuItem(menuItem.isVisible());
                menuViews.setEnableMenuItem(menuItem.isEnable());
                menuViews.itemCont.setTag(menuViews);
                menuViews.itemCont.setOnClickListener(clickListener);

                // Set inside the loop, so an empty item list leaves the orientation unmarked and
                // it is tried again on the next call.
                if (isPortrait) {
                    mIsCreatePortraitActionBar = true;
                } else {
                    mIsCreateLandscapeActionBar = true;
                }
            }
        }
    }

    /**
     * Runs on every resume. mPlusOneButton is set only by initAppMenu, so nothing happens until
     * the menu has been built, and the button is initialised only when it is shown.
     */
    void initPlusOneButton() {
        if (!Utilites.isEmptyOrNull(mUrl_plusOne)) {
            if (mPlusOneButton != null) {
                if (mShowSignIn) {
                    mPlusOneButton.setVisibility(View.GONE);
                } else {
                    mPlusOneButton.setVisibility(View.VISIBLE);
                    mPlusOneButton.initialize(mUrl_plusOne, PLUS_ONE_REQUEST_CODE);
                }

            }
        }
    }

    /**
     * The title is the game name, with the server or client label in brackets when isMPServer or
     * isMPClient is true, for example "Name (label)". Server takes precedence if both are true.
     */
    void initTitle() {
        final GameCustom gameCustom = mAc.getGameCustom();
        final Resources res = mAc.getActivity().getResources();
        final ImageView titleIcon = (ImageView) mAppMenuCont.findViewById(R.id.portraitAppMenuTitleIcon);
        final TextView titleText = (TextView) mAppMenuCont.findViewById(R.id.portraitAppMenuTitleText);
        titleIcon.setImageResource(gameCustom.getGameIcon());

        final StringBuilder titleBuff = new StringBuilder(gameCustom.getGameName());
        if (mAc.isMPServer() || mAc.isMPClient()) {
            titleBuff.append(" (");
            titleBuff.append(res.getText(mAc.isMPServer() ? R.string.mp_server : R.string.mp_client));
            titleBuff.append(")");
        }

        titleText.setText(titleBuff.toString());
    }

    /**
     * Looks only in the map at index 0, which is the lowest orientation key present. It returns
     * null with a warning when no bar has been built.
     */
    @Override
    public ListMenuItem getActionBarItem(int itemId) {
        ListMenuItem menuItem = null;

        if (mActionBarViewsGroup.size() > 0) {
            menuItem = mActionBarViewsGroup.valueAt(0).get(itemId).menuItem;
        } else {
            Log.w(TAG, "screenMenuViewsGroup size = 0");
        }

        return menuItem;
    }

    @Override
    public void updateActionBarOnUiThread(final int... itemsId) {
        // View setters must run on the UI thread; the runnable captures the ids array.
        mAc.getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                updateActionBar(itemsId);
            }
        });
    }

    /**
     * Refreshes each id's views in every built orientation, so both bars stay current. Each id
     * must have views in every map. Visibility is left unchanged while the drawer is open.
     */
    private void updateActionBar(int... itemsId) {
        for (int key : itemsId) {
            for (int i = 0; i < mActionBarViewsGroup.size(); i++) {
                final SparseArray<MenuViewsItem> screenMenuViews = mActionBarViewsGroup.valueAt(i);
                final MenuViewsItem views = screenMenuViews.get(key);
                final ListMenuItem menuItem = views.menuItem;
                views.setEnableMenuItem(menuItem.isEnable());
                if (!isOpenMenu()) {
                    views.setVisibilityMenuItem(menuItem.isVisible());
                }
                if (views.itemText != null) {
                    views.itemText.setText(menuItem.getDisplayName());
                }
                if (views.itemIcon != null && menuItem.getIcon() != 0) {
                    views.itemIcon.setImageResource(menuItem.getIcon());
                }
                // Invalidated so the cell redraws with the new enabled state, text and icon.
                views.itemCont.invalidate();
            }
        }
    }

    @Override
    public void onEnabledActionBarItem(boolean enable) {
        if (App.i().DEBUG) {
            Log.d(TAG, "onEnabledActionBarItem " + enable);
        }
        for (int i = 0; i < mActionBarViewsGroup.size(); i++) {
            final SparseArray<MenuViewsItem> screenMenuViews = mActionBarViewsGroup.valueAt(i);
            for (int j = 0; j < screenMenuViews.size(); j++) {
                final MenuViewsItem barViews = screenMenuViews.valueAt(j);
                final ListMenuItem menuItem = barViews.menuItem;
                // item 12 is left untouched
                if (menuItem.getItemId() == 12) {
                    continue;
                }
                // Disabling overrides the item's own state. Enabling restores isEnable and
                // isVisible, and INVISIBLE keeps the icon's space.
                barViews.itemCont.setEnabled(enable ? menuItem.isEnable() : false);
                barViews.itemIcon.setVisibility(enable ? (menuItem.isVisible() ? View.VISIBLE : View.INVISIBLE) : View.INVISIBLE);
            }
        }
    }

    private void resetCreateFlags() {
        mIsCreatePortraitMenu = false;
        mIsCreatePortraitActionBar = false;
        mIsCreateLandscapeActionBar = false;
    }

    @Override
    public void setPlayerInfo(String displayName, Uri imageUri) {
        mDisplayName = displayName;
        updateSignBar();
    }

    @Override
    public void setShowSignInButton(boolean show) {
        mShowSignIn = show;
        updateSignBar();
    }

    private void updateSignBar() {
    }

    /**
     * Both containers are looked up under the main view; if it is null, they keep their earlier
     * values.
     */
    private void initActionBarCont() {
        final View mainView = mAc.getGameMainView();
        if (mainView != null) {
            mPortraitActionBarCont = (ViewGroup) mainView.findViewById(R.id.portraitScreenMenuCont);
            mLandscapeActionBarCont = (ViewGroup) mainView.findViewById(R.id.landscapeScreenMenuCont);
        }
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        // The title is rebuilt on every open so the label reflects the current session; the drawer
        // is unlocked so it can be swiped shut.
        initTitle();
        mOpenMenu = true;
        mAc.onMenu(mOpenMenu);
        if (mDrawer != null) {
            mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        }
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        mOpenMenu = false;
        mAc.onMenu(mOpenMenu);
        if (mDrawer != null) {
            // Locked closed again so a swipe cannot reopen the drawer; only openMenu can.
            mDrawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    @Override
    public void onDrawerStateChanged(int newState) {
        // Any drag or settle builds the menu first if it is missing, so the content exists before
        // the drawer shows.
        if (!mIsCreatePortraitMenu) {
            initAppMenu();
        }
    }
}
