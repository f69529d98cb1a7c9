/*
 * Unpacks the "result" bundle carried by a returned Intent into final fields: id, design, name
 * reference, credit count and a list of acquired content names. The constructor needs that bundle
 * to be present in the Intent.
 */
package ru.belnotra.cardsdk.android.atlas_market;

import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;

public class AtlasMarketResult {
	public final String id;
	public final int design;
	public final String nameRef;
	public final int outCredits;
	public final ArrayList<String> outAcquiredContents;
	
	public AtlasMarketResult(Intent data) {
		Bundle result = data.getBundleExtra("result");
		id = result.getString("id");
		design = result.getInt("design");
		nameRef = result.getString("nameRef");
		outCredits = result.getInt("outCredits");
		outAcquiredContents = result.getStringArrayList("outAcquiredContents");
	}
}
