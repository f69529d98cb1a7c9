package ru.belnotra.atlas.android.activities;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewFragment;

/**
 * Shows the help page given by the "url" argument; links open in the same WebView.
 */
public class HelpFragment extends WebViewFragment {

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		WebView webView = getWebView();
		// A WebViewClient keeps followed links inside this view, so its history serves Up.
		webView.setWebViewClient(new WebViewClient());
		if (savedInstanceState == null || webView.restoreState(savedInstanceState) == null)
			webView.loadUrl(getArguments().getString("url"));
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (getWebView() != null)
			getWebView().saveState(outState);
	}
}
