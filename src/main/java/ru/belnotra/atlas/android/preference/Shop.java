/*
 * Prices paid content in credits and sells it from a dialog. Prices come from a string array
 * resource of "id;price" entries, parsed on the first getPrice call into a static map that every
 * later Shop shares. acquired treats content missing from that map or priced 0 as owned, and
 * otherwise asks the configuration. showPaidDialog compares the player's credits with the price.
 * When the credits cover it, confirming deducts the price, records the content as acquired,
 * unlocks the menu item and refreshes the settings fragment.
 */
package ru.belnotra.atlas.android.preference;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;

import java.util.HashMap;
import java.util.Map;

import ru.belnotra.atlas.android.R;
import ru.belnotra.cardsdk.client.configuration.Configuration;
import ru.belnotra.cardsdk.client.controller.GameScreenController;
import ru.belnotra.cardsdk.client.customization.GameCustom;
import ru.belnotra.cardsdk.client.ui.ListMenuItem;
import ru.belnotra.cardsdk.util.Utilites;

public final class Shop {

	private Context mCtx;
	private Configuration mConfiguration;
	private PreferenceBaseFragment mSettingsFragment; 
	private GameScreenController mGameScreenController;
	/**
	 * Static, so the table parsed with the first instance's context serves every instance; it
	 * stays null until getPrice first runs.
	 */
	private static Map<String, Integer> sPrice;
	
	/**
	 * Only this constructor sets mSettingsFragment, which showPaidDialog refreshes.
	 */
	public Shop(PreferenceBaseFragment settingsFragment, GameScreenController gameScreenController) {
		this(settingsFragment.getActivity(), gameScreenController);
		mSettingsFragment = settingsFragment;
	}
	
	public Shop(Context ctx, GameScreenController gameScreenController) {
		mCtx = ctx; 
		mGameScreenController = gameScreenController;
		mConfiguration = mGameScreenController.getController().getConfiguration();
	}
	
	public Map<String, Integer> getPrice() {
		if (sPrice == null) sPrice = parsePrice();
		return sPrice;
	}
	
	/**
	 * For example, an id priced 0, or one absent from the table, returns true without consulting
	 * the configuration.
	 */
	public boolean acquired(String contentId) {
		Integer price = getPrice().get(contentId);
		if (price == null || price == 0) return true;
		return mConfiguration.getAcquiredContent(contentId);
	}
	
	/**
	 * sPrice must already be loaded through getPrice or acquired before this runs, since it is
	 * read directly here.
	 */
	public void showPaidDialog(Activity activity, final ListMenuItem item) {
		Resources res = activity.getResources();
		
		final Content content = (Content) item.getTag();
		Integer value = sPrice.get(content.contentId);
		final int credits = mConfiguration.getCredits();
		
		// Content with no price entry is treated as free: the item is unlocked and the list
		// refreshed with no dialog.
		if (value == null) {
			item.lock = false;
			mSettingsFragment.invalidate();
			return;
		}
		
		final int price = value;
		
		SpannableStringBuilder buf = new SpannableStringBuilder();
		
		String creditsStr = String.valueOf(credits + " " + res.getQuantityString(R.plurals.credits, credits));
		String priceStr = price + " " + res.getQuantityString(R.plurals.credits, price);
		
		String sResource = credits >= price ? res.getString(R.string.shop_dialog_accessibly_item, creditsStr, priceStr) : 
			res.getString(R.string.shop_dialog_inaccessible_item, creditsStr, priceStr);
		
		buf.append(sResource);
		buf.append("\n\n");
		
		GameCustom gameCustom = mGameScreenController.getGameCustom();
		
		int bonus = gameCustom.getAchievementScoreTimeGameNet();
		String bonusStr = bonus + " " + res.getQuantityString(R.plurals.credits, bonus);
		
		// The span covers the note's full length, shrinking it to 80% of the message text size.
		SpannableString buf2 = new SpannableString(res.getString(R.string.shop_dialog_note, gameCustom.getGameName(), bonusStr));
		int len = buf2.length();
		buf2.setSpan(new RelativeSizeSpan(0.8f), 0 , len, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		buf.append(buf2);
		
		final Spannable buf_ = buf;
		
		final DialogInterface.OnClickListener yesActoin = new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// With 5 credits and a price of 3, adding -3 leaves 2 credits.
				mConfiguration.addCredits(price * -1);
				mConfiguration.setAcquiredContent(content.contentId, true);
				item.lock = false;
				mSettingsFragment.invalidate();
			}
		};
		
		// A plain dialog, as the platform refuses to show anonymous dialog fragments. Only an
		// affordable item gets the Open button. Otherwise the dialog only shows the message and
		// offers no way to buy.
		AlertDialog.Builder builder = new AlertDialog.Builder(activity).setMessage(buf_);
		if (credits >= price) {
			builder.setPositiveButton(R.string.dialog_open, yesActoin)
					.setNegativeButton(R.string.dialog_cancel, null);
		}
		builder.show();
	}
	
	/**
	 * Each entry is split on ";" into id and price, so "a;10" maps a to 10. A repeated id keeps
	 * the last value, and a non-numeric price throws NumberFormatException.
	 */
	private Map<String, Integer> parsePrice() {
	    String[] strings = mCtx.getResources().getStringArray(R.array.content_price_0);
	    Map<String, Integer> price = new HashMap<String, Integer>();

	    for (String s : strings) {
	      String[] data = Utilites.split(s, ";");
	      price.put(data[0], Integer.parseInt(data[1]));
	    }
	    return price;
	}
	
	public static class Content {
	    public String contentId;

	    public Content(String contentId) {
	      this.contentId = contentId;
	    }
	}
}
