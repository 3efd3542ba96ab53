// Stand-in for the Facebook Android SDK's FbDialog: a dialog holding a WebView, with a spinner over it while pages load.
package com.facebook.android;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class FbDialog extends Dialog {
	private final WebView webView;
	private final ProgressBar spinner;

	/** Loads url when it is not null; otherwise the WebView waits for whoever is handed it. */
	public FbDialog(Context context, String url, WebViewClient client) {
		super(context);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		webView = new WebView(context);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(client);
		spinner = new ProgressBar(context);
		spinner.setVisibility(View.GONE);
		FrameLayout content = new FrameLayout(context);
		content.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		content.addView(spinner, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		setContentView(content);
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		if (url != null)
			webView.loadUrl(url);
	}

	public WebView getWebView() {
		return webView;
	}

	public void setWebViewClient(WebViewClient client) {
		webView.setWebViewClient(client);
	}

	public void showSpinner() {
		spinner.setVisibility(View.VISIBLE);
	}

	public void hideSpinner() {
		spinner.setVisibility(View.GONE);
	}
}
