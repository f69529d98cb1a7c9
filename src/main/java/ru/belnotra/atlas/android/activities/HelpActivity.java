package ru.belnotra.atlas.android.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.webkit.WebView;

import java.io.IOException;

import ru.belnotra.atlas.android.App;
import ru.belnotra.atlas.android.R;
import ru.belnotra.cardsdk.client.configuration.Configuration;
import ru.belnotra.cardsdk.client.controller.Controller;
import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.client.customization.GameCustom;

/**
 * Ativity для отображения помощи.
 * 
 */
public class HelpActivity extends Activity {

	/**
	 * Тег логера.
	 */
	private final static String TAG = "HelpActivity";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Controller controller = App.i().getAppInitializer().getController();

		final Configuration configuration = controller.getConfiguration();
		// The theme has to be set before super.onCreate so that the views created from then on use
		// it.
		setTheme(configuration.getThemeId());

		super.onCreate(savedInstanceState);

		final int selectedGame = controller.getConfiguration().getSelectedGame();

		GameScreenController gsc = controller.getGameScreenController(selectedGame);
		// Without a controller for the selected game there is no help file name to load, so the
		// activity logs the configuration and closes; the return keeps the rest of onCreate from
		// running.
		if (gsc == null) {
			Log.e(TAG, "GameScreenController is null. Configuration=" + configuration + " selectedGame =" + selectedGame);
			finish();
			return;
		}

		final boolean isFullScreen = gsc.getGameConfig().isFullScreen();
		ActivityControllerTools.setFullScreen(this, isFullScreen);

		setTitle(R.string.menu_help);
		String language = configuration.getLanguage();

		String list[] = null;

		try {
			// If listing throws, list stays null and is treated the same as an empty folder.
			list = getAssets().list("atlas_" + language);
		} catch (IOException e) {
			Log.e(TAG, "Assets list error ", e);
		}

		// A missing or empty language folder falls back to "en"; whether the "atlas_en" folder
		// exists is not checked.
		if (list == null || list.length == 0) {
			Log.w(TAG, "Directory atlas_" + language + " not found");
			language = "en";
		}

		final GameCustom gameCustom = gsc.getGameCustom();

		final StringBuilder path = new StringBuilder("file:///android_asset/atlas_");
		path.append(language).append("/").append(gameCustom.getHelpFileName());

		Bundle data = new Bundle();
		data.putString("url", path.toString());

		Fragment fragment = new HelpFragment();
		fragment.setArguments(data);

		FragmentManager fragmentManager = getFragmentManager();
		// After a recreation such as a rotation, the fragment manager restores the existing
		// HelpFragment, so a second one is added only when none carries the tag.
		if (fragmentManager.findFragmentByTag("HelpFragment") == null) {
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

			fragmentTransaction.add(android.R.id.content, fragment, "HelpFragment");
			fragmentTransaction.commit();
		}

		ActionBar actionBar = getActionBar();
		if (actionBar != null)
			actionBar.setDisplayHomeAsUpEnabled(true);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home: {
				FragmentManager fragmentManager = getFragmentManager();
				WebView webView = null;
				HelpFragment helpFragment = (HelpFragment) fragmentManager.findFragmentByTag("HelpFragment");
				if (helpFragment != null)
					webView = helpFragment.getWebView();

				// Pages the user followed inside the help are undone first, one per Up press.
				if (webView != null && webView.canGoBack())
					webView.goBack();
				else {
					// popBackStackImmediate returns false when there is nothing to pop, and the
					// activity then closes.
					if (!fragmentManager.popBackStackImmediate())
						finish();
				}
				break;
			}
		}
		// The super result is returned even after Up has been handled here.
		return super.onOptionsItemSelected(item);
	}
}
