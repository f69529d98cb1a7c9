/*
 * Declares what a menu manager must offer its activity: lifecycle callbacks, player name and image
 * display, sign-in button visibility, opening of the action bar and menu, and access to action bar
 * items by group index.
 */
package ru.belnotra.atlas.android.activities;

import android.net.Uri;

import ru.belnotra.cardsdk.client.ui.ListMenuItem;

public interface IMenuManager {

	void onCreate();

	void onDestroyActivity();

	void updateConfiguration(int newConfig);

	void setPlayerInfo(String playerName, Uri imageUri);

	void setShowSignInButton(boolean showSignIn);

	void openActionBar(boolean animated);

	boolean isOpenActionBar();

	boolean isOpenMenu();

	void openMenu(boolean animated, int duration, boolean force);

	void destroyMenu();

	void onResumeActivity();

	void updateActionBarOnUiThread(int... ids);

	void onEnabledActionBarItem(boolean enabled);

	void clearActionBarItems();

	ListMenuItem getActionBarItem(int indexGroup);
}
