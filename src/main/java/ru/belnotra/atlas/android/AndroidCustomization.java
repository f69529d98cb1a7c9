/*
 * Android-side Customization singleton. It reads ad support from resources and version data from
 * the package manager, and it builds one GameCustom per game id on demand. initCustomization
 * creates and registers the instance through the base class's setInstance. Later calls keep the
 * first instance and its context. Per-game customizations are cached in the base class, so each
 * known id is built once.
 */
package ru.belnotra.atlas.android;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.Log;

import ru.belnotra.atlas.client.customization.DurakCustom;
import ru.belnotra.atlas.client.customization.FreeCellCustom;
import ru.belnotra.atlas.client.customization.NineCustom;
import ru.belnotra.atlas.client.customization.PyramidCustom;
import ru.belnotra.atlas.client.customization.SolitaireCustom;
import ru.belnotra.atlas.client.customization.SpiderCustom;
import ru.belnotra.atlas.client.customization.ThousandCustom;
import ru.belnotra.cardsdk.client.customization.Customization;
import ru.belnotra.cardsdk.client.customization.GameCustom;

public class AndroidCustomization extends Customization {
	
	public final static String APPLICATION_NAME="Thousand+";
	private static final String TAG="AndroidCustomization";
	private Context context;
	protected final String SUPPORT_EMAIL_ADDRESS="support@cardgames.example";
	
	/**
	 * The constructor is private, so instances come only from initCustomization. The res field is
	 * declared below; where a field is declared has no effect on this assignment.
	 */
	private AndroidCustomization(Context context) {
		this.context=context;
		res=context.getResources();
	}
	
	protected Resources res;

	/**
	 * An existing instance is returned even if it was created with a different context.
	 */
	public static AndroidCustomization initCustomization(Context context) {
		if (getInstance()==null) {
			setInstance(new AndroidCustomization(context));
		}
		// The cast expects the registered instance to be an AndroidCustomization; if another
		// Customization subclass was registered first, it throws ClassCastException.
		return (AndroidCustomization) getInstance();
	}
	


	@Override
	public boolean isSupportAds() {
		return res.getBoolean(R.bool.support_ad);
	}

	@Override
	public int getVersion() {
		// Falls back to 1 when the package lookup fails. The GET_GIDS flag only adds group ids to
		// the returned info and does not change versionCode.
		int version=1;
		try {
			PackageInfo info=context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_GIDS);
			version=info.versionCode;
		}
		catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG,e.getMessage());
		}
		return version;
	}

	@Override
	public String getVersionName() {
		// Uses the same lookup as getVersion, falling back to "1" on failure.
		String versionName="1";
		try {
			PackageInfo info=context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_GIDS);
			versionName=info.versionName;
		}
		catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG,e.getMessage());
		}
		return versionName;
	}
	


	@Override
	public GameCustom getGameCustom(int id) {
		// This follows the same cache-first pattern as AndroidConfiguration.getGameConfig, and
		// each custom receives this customization along with the context. An unrecognised id
		// stores and returns null.
		GameCustom custom=super.getGameCustom(id);
		if (custom!=null) {
			return custom;
		}
		switch (id) {
			case AndroidController.GAME_ID_NINE:
				custom=new NineCustom(context, this);
				break;
				
			case AndroidController.GAME_ID_THOUSAND:
				custom=new ThousandCustom(context, this);
				break;
				
			case AndroidController.GAME_ID_SOLITAIRE:
				custom=new SolitaireCustom(context, this);
				break;
				
			case AndroidController.GAME_ID_DURAK:
				custom=new DurakCustom(context, this);
				break;
			
			case AndroidController.GAME_ID_SPIDER:
				custom=new SpiderCustom(context, this);
				break;
				
			case AndroidController.GAME_ID_FREECELL:
				custom=new FreeCellCustom(context, this);
				break;
				
			case AndroidController.GAME_ID_PYRAMID:
				custom=new PyramidCustom(context, this);
				break;

			default:
				break;

		}	
		super.putGameCustom(id, custom);
		return custom;
	}	

	
	
}
