/*
 * Works with an external companion package whose name is a fixed prefix plus the app's getSw()
 * value. It checks that package's installed version, builds dialogs that send the user to the
 * store to install or update it, builds pick intents for decks and backgrounds, and loads its
 * resources. The package name is a static field set only by init, so init must run before any
 * other method here. getCurrentResources chooses between the app's own resources and the
 * package's, and uses the app's own when the package cannot be found.
 */
package ru.belnotra.cardsdk.android.atlas_market;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import ru.belnotra.cardsdk.android.R;
import ru.belnotra.cardsdk.client.controller.IApp;

public class AtlasServicesUtil {

	/** Atlas Market is up to date, and its API is available. */
	public static final int SUCCESS = 0;

	/** Market is missing on the device. */
	public static final int ATLAS_SERVICES_MISSING = 1;

	/** Market is out of date. */
	public static final int ATLAS_SERVICES_VERSION_UPDATE_REQUIRED = 2;

	/** Market is disabled. */
	public static final int ATLAS_MARKET_DISABLED = 3;

	/**
	 * Lowest installed versionCode that isAtlasServicesAvailable accepts; for example, 1514013
	 * yields ATLAS_SERVICES_VERSION_UPDATE_REQUIRED, while 1514014 yields SUCCESS.
	 */
	public static final int ATLAS_SERVICES_VERSION_CODE = 1514014;

	private static final String TAG = "AtlasServicesUtil";

	private static final String PREFIX_ATLAS_SERVICES_PACKAGE_NAME = "com.belnotra.atlas_services.android.";

	/**
	 * Shared by every method in this class and by the store URLs. It stays null until init runs.
	 */
	private static String atlasServicesPackageName;

	/**
	 * Appended to the package name to form the Intent action built in getSelectIntent.
	 */
	private static final String ATLAS_SERVICES_ACTION = ".ACTION_PICK";

	public static void init(IApp app) {
		atlasServicesPackageName = PREFIX_ATLAS_SERVICES_PACKAGE_NAME
				+ app.getSw();
	}

	/**
	 * Builds the dialog without showing it. Only the MISSING and UPDATE_REQUIRED codes get an
	 * install or update button.
	 */
	public static Dialog getErrorDialog(int errorCode, final Activity activity,
			int requestCode) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		Configuration config = activity.getResources().getConfiguration();
		// Screens whose smallest width is at least 600dp get the tablet wording of the install
		// text.
		boolean tablet = config.smallestScreenWidthDp >= 600;
		switch (errorCode) {
		case ATLAS_SERVICES_MISSING: {

			builder.setTitle(R.string.common_atlas_market_install_title);
			if (tablet)
				builder.setMessage(activity
						.getString(R.string.common_atlas_market_install_text_tablet));
			else
				builder.setMessage(activity
						.getString(R.string.common_atlas_market_install_text_phone));
			builder.setNegativeButton(android.R.string.cancel, null)
					.setPositiveButton(
							R.string.common_atlas_market_install_button,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Tries the market: scheme first. If no activity can handle
									// it, falls back to the web store URL for the same package.
									try {
										activity.startActivity(new Intent(
												Intent.ACTION_VIEW, Uri
														.parse("market://details?id="
																+ atlasServicesPackageName)));
									} catch (android.content.ActivityNotFoundException anfe) {
										activity.startActivity(new Intent(
												Intent.ACTION_VIEW,
												Uri.parse("http://play.google.com/store/apps/details?id="
														+ atlasServicesPackageName)));
									}
								}
							});
			break;
		}
		case ATLAS_SERVICES_VERSION_UPDATE_REQUIRED: {
			builder.setTitle(R.string.common_atlas_market_update_title)
					.setMessage(
							activity.getString(R.string.common_atlas_market_update_text))
					.setNegativeButton(android.R.string.cancel, null)
					.setPositiveButton(
							R.string.common_atlas_market_update_button,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									try {
										activity.startActivity(new Intent(
												Intent.ACTION_VIEW, Uri
														.parse("market://details?id="
																+ atlasServicesPackageName)));
									} catch (ActivityNotFoundException anfe) {
										activity.startActivity(new Intent(
												Intent.ACTION_VIEW,
												Uri.parse("http://play.google.com/store/apps/details?id="
														+ atlasServicesPackageName)));
									}
								}
							});
			break;
		}
		// Any other code, including SUCCESS, gets a generic message with a single OK button.
		default: {
			builder.setMessage(activity
					.getString(R.string.gms_game_helper_unknown_error));
			builder.setNeutralButton(android.R.string.ok, null);
		}
		}
		return builder.create();
	}

	/**
	 * Returns null after logging when the package is not installed. The context is created with
	 * CONTEXT_RESTRICTED.
	 */
	public static Context getRemoteContext(Context context) {
		Context c = null;
		try {
			c = context.createPackageContext(atlasServicesPackageName,
					Context.CONTEXT_RESTRICTED);
		} catch (NameNotFoundException e) {
			Log.e(TAG, "Package name " + atlasServicesPackageName
					+ " not found");
		}
		return c;
	}

	/**
	 * Returns null after logging when the package is not installed. getCurrentResources relies on
	 * this null to fall back to local resources.
	 */
	public static Resources getRemoteResources(Context context) {
		PackageManager packageManager = context.getPackageManager();
		Resources r = null;
		try {
			r = packageManager
					.getResourcesForApplication(atlasServicesPackageName);
		} catch (NameNotFoundException e) {
			Log.e(TAG, "Package name " + atlasServicesPackageName
					+ " not found");
		}
		return r;
	}

	/**
	 * Returns SUCCESS when the installed versionCode reaches ATLAS_SERVICES_VERSION_CODE,
	 * UPDATE_REQUIRED when it is lower, and MISSING when the package is not found.
	 */
	public static int isAtlasServicesAvailable(Context context) {
		PackageManager packageManager = context.getPackageManager();
		try {
			PackageInfo atlasMarketPackageInfo = packageManager
					.getPackageInfo(atlasServicesPackageName, 256);

			boolean result = atlasMarketPackageInfo.versionCode >= ATLAS_SERVICES_VERSION_CODE;
			if (result)
				return SUCCESS;
			return ATLAS_SERVICES_VERSION_UPDATE_REQUIRED;
		} catch (NameNotFoundException e) {
			Log.e(TAG, "Package name " + atlasServicesPackageName
					+ " not found");
		}
		return ATLAS_SERVICES_MISSING;
	}

	/**
	 * Sets contentType to "decks"; getSelectBackgroundIntent differs only in using "backgrounds".
	 */
	public static Intent getSelectDeckIntent(int credits, int design,
			Bundle acquiredContents) {
		return getSelectIntent(credits, design, acquiredContents, "decks");
	}

	public static Intent getSelectBackgroundIntent(int credits, int design,
			Bundle acquiredContents) {
		return getSelectIntent(credits, design, acquiredContents, "backgrounds");
	}

	/**
	 * Every argument, including the caller's acquiredContents bundle, travels inside one nested
	 * "args" extra, not as top-level extras.
	 */
	static Intent getSelectIntent(int credits, int design,
			Bundle acquiredContents, String contentType) {
		Intent intent = new Intent(atlasServicesPackageName
				+ ATLAS_SERVICES_ACTION);
		Bundle args = new Bundle();
		args.putString("contentType", contentType);
		args.putInt("design", design);
		args.putInt("credits", credits);
		args.putBundle("acquiredContents", acquiredContents);
		intent.putExtra("args", args);
		return intent;
	}

	/**
	 * Pairs a Resources object with the package name needed to look up identifiers in it.
	 */
	public static class CurrentResources {
		public String packageName;
		public Resources res;
	}

	/**
	 * Design 0 always means the app's own resources. Any other design tries the companion package
	 * and falls back to the app's resources and package name when the package is missing, so res
	 * is never null here.
	 */
	public static CurrentResources getCurrentResources(Context context,
			int design) {
		CurrentResources cardResources = new CurrentResources();
		if (design == 0) {
			cardResources.res = context.getResources();
			cardResources.packageName = context.getPackageName();
		} else {
			cardResources.res = getRemoteResources(context);
			cardResources.packageName = atlasServicesPackageName;
			if (null == cardResources.res) {
				cardResources.res = context.getResources();
				cardResources.packageName = context.getPackageName();
			}
		}
		return cardResources;
	}

}
