/*
 * Builds the app's customization, cloud configuration and controller once and keeps them for App.
 * initController creates them in dependency order, then gives the configuration a back-reference
 * to the controller. The getters return null until init has run.
 */
package ru.belnotra.atlas.android;

import android.content.Context;

import ru.belnotra.atlas.android.activities.AndroidActivitiesFactory;
import ru.belnotra.cardsdk.client.customization.Customization;

public class AppInitializer {
	public static final String TAG_LOG = "AppInitializer";
	private CloudConfiguration configuration;
	private AndroidController controller;
	private Customization customization;
	private boolean initialized = false;
	private Context context;

	public AppInitializer(Context context) {
		this.context = context;
	}

	public AndroidController getController() {
		return controller;
	}

	public AndroidConfiguration getConfiguration() {
		return configuration;
	}

	public Customization getCustomization() {
		return customization;
	}
	
	public synchronized void init() {
		// The flag makes repeat calls do nothing, and the lock keeps two threads from building
		// twice.
		if (!initialized) {
			initController();
			initialized = true;
		}
	}

	public synchronized void initController() {
		if (controller == null) {
			customization = AndroidCustomization.initCustomization(context);
			configuration = CloudConfiguration.getInstance(context);
			// App.i() must already be set, which holds once the App constructor has run.
			controller = AndroidController.getInstance(context, new AndroidActivitiesFactory(), configuration, customization, App.i());
			configuration.setController(controller);
		}
	}

}
