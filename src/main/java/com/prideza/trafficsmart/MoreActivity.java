/*
 * Shows the app's "more" screen: onCreate marks which features the application reports as owned,
 * then builds a WebView that loads the configured like page into the likewebview container. When
 * that page opens a new window, the page's chrome client puts the popup in an FbDialog. That
 * dialog's FbWebViewClient works out the login outcome from the URLs it loads, logs it on dismiss
 * and reloads the like page. WebView timers follow onResume and onPause, and the WebView is torn
 * down in onDestroy. The remaining public methods take a View, the shape of layout onClick
 * handlers, and start other screens or share, link and email actions.
 */
package com.prideza.trafficsmart;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.FbDialog;
import com.prideza.trafficsmart.framework.ContentView;
import com.prideza.trafficsmart.framework.Inject;
import com.prideza.trafficsmart.framework.InjectView;

@ContentView(R.layout.more)
public class MoreActivity extends BaseActivity {
	private static final String TAG = "MoreActivity";
	private static final ViewGroup.LayoutParams FILL = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
	@Inject
	TrafficSmartApplication app;
	@InjectView(R.id.featuretrial)
	View featureTrial;
	@InjectView(R.id.featurecity)
	TextView featureCity;
	@InjectView(R.id.featureflow)
	TextView featureFlow;
	@InjectView(R.id.featureusa)
	TextView featureUSA;
	@InjectView(R.id.featurefastvideo)
	TextView featureVideo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// likeUrl must be set before setupLikeWebView, whose refreshLikeWebView call loads it.
		likeUrl = getString(R.string.config_facebook_like_url);
		featureTrial.setVisibility(app.isFreeTrial() ? View.VISIBLE : View.GONE);
		if (app.getCurrentCity() != null) {
			featureCity.setVisibility(View.VISIBLE);
			featureCity.setText(app.getCurrentCity().getName());
			// A right-hand check drawable marks an owned feature; resource id 0 means no drawable,
			// so unowned rows show plain text.
			featureCity.setCompoundDrawablesWithIntrinsicBounds(0, 0, app.hasCity() ? R.drawable.btn_check_on : 0, 0);
		} else
			featureCity.setVisibility(View.GONE);
		featureFlow.setCompoundDrawablesWithIntrinsicBounds(0, 0, app.hasFlow() ? R.drawable.btn_check_on : 0, 0);
		featureUSA.setCompoundDrawablesWithIntrinsicBounds(0, 0, app.hasWholeCountry() ? R.drawable.btn_check_on : 0, 0);
		featureVideo.setCompoundDrawablesWithIntrinsicBounds(0, 0, app.hasFastVideo() ? R.drawable.btn_check_on : 0, 0);

		setupLikeWebView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// resumeTimers and pauseTimers act on every WebView in the process, not just this one, so
		// the like page's JavaScript timers stop while the screen is paused.
		webview.resumeTimers();
	}

	@Override
	protected void onPause() {
		super.onPause();
		webview.pauseTimers();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// destroyLikeWebView nulls webview when done, so any later refresh or destroy call does
		// nothing.
		destroyLikeWebView();
	}

	/**
	 * Web client for the popup dialog: it records the login outcome in result as pages finish,
	 * then on dismiss logs it once and reloads the like page so it reflects the new login state.
	 */
	class FbWebViewClient extends WebViewClient implements DialogInterface.OnDismissListener {
		static final int RESULT_CANCEL=0;
		static final int RESULT_SUCCESS=1;
		static final int RESULT_FAILED=2;
		/**
		 * Starts as cancel, so closing the dialog before any recognised page finishes logs a
		 * cancel.
		 */
		int result = RESULT_CANCEL;
		boolean lastpage;
		FbDialog fbdialog;

		FbWebViewClient(FbDialog dialog) {
			fbdialog = dialog;
			// Also installs the chrome client that answers JavaScript confirms and window.close
			// for the dialog's WebView.
			dialog.getWebView().setWebChromeClient(new FbWebChromeClient(dialog));
		}

		@Override
		public void onDismiss(DialogInterface dialog) {
			MyLog.v(TAG, "ondismiss");
			switch (result) {
			case RESULT_SUCCESS:
				app.log("action", "fbLikeLoginSuccess");
				break;
			case RESULT_CANCEL:
				app.log("action", "fbLikeLoginCancel");
				break;
			case RESULT_FAILED:
				app.log("action", "fbLikeLoginFail");
				break;
			}

			fbdialog.hideSpinner();
			refreshLikeWebView();
			// Cleared last so the page callbacks below, which check fbdialog, ignore any events
			// arriving after dismissal.
			fbdialog = null;
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			MyLog.d(TAG, "Redirect URL: " + url);
			// Returning false lets the dialog's WebView load every redirect itself; the URL is
			// only logged.
			return false;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			if (fbdialog==null)
				return;
			MyLog.v(TAG, "Webview loading URL: " + errorCode+", "+description+", "+failingUrl);
			super.onReceivedError(view, errorCode, description, failingUrl);
			// A load error closes the dialog and shows a download error toast; the outcome is
			// recorded as cancel rather than fail.
			fbdialog.dismiss();
			Context context = view.getContext();
            Toast.makeText(context, context.getResources().getString(R.string.download_error), Toast.LENGTH_SHORT).show();
			result = RESULT_CANCEL;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (fbdialog==null)
				return;
			MyLog.v(TAG, "Webview loading URL: " + url);
			super.onPageStarted(view, url, favicon);
			fbdialog.showSpinner();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			if (fbdialog==null)
				return;
			MyLog.v(TAG, "Webview onPageFinished: " + url);
			super.onPageFinished(view, url);
			fbdialog.hideSpinner();
			// The outcome comes from substrings of the finished URL: a login_attempt page means
			// fail, the logged-in widget page means success, and any other URL keeps the earlier
			// value, so the last matching page decides.
			if (url.indexOf("login_attempt")>=0) {
				result = RESULT_FAILED;
			} else if (url.indexOf("connect_to_external_page_widget_loggedin.php")>=0) {
				result = RESULT_SUCCESS;
			}
		}
	}

	class FbWebChromeClient extends WebChromeClient {
		FbDialog fbdialog;

		FbWebChromeClient(FbDialog dialog) {
			fbdialog = dialog;
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
			MyLog.v(TAG, "onJsConfirm: " + url);
			// Every JavaScript confirm is cancelled without showing a prompt; returning true tells
			// the WebView the call was handled.
			result.cancel();
			return true;
		}

		@Override
		public void onCloseWindow(WebView window) {
			// Script calling window.close dismisses the dialog, which in turn runs
			// FbWebViewClient.onDismiss.
			fbdialog.dismiss();
		}
	}

	private WebView webview;
	private String likeUrl;
	@InjectView(R.id.likewebview)
	ViewGroup vgLikeWebView;

	/**
	 * Builds the like WebView, attaches it to vgLikeWebView and loads the page; attaching must
	 * come first because refreshLikeWebView does nothing while the view has no parent.
	 */
	final void setupLikeWebView() {
		webview = new WebView(this);
		WebSettings webSettings = webview.getSettings();
		webSettings.setSavePassword(false);
		webSettings.setSaveFormData(false);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(false);
		webSettings.setSupportZoom(false);
		// Multiple-window support makes the page's popups arrive through onCreateWindow below
		// instead of replacing this page.
		webSettings.setSupportMultipleWindows(true);
		webview.setFocusable(false);
		webview.setBackgroundColor(0);
		webview.setVerticalScrollBarEnabled(false);
		webview.setHorizontalScrollBarEnabled(false);
		webview.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Consuming only move events stops the small like view from scrolling while taps
				// still reach the page.
				return (event.getAction() == MotionEvent.ACTION_MOVE);
			}

		});
		WebChromeClient webChromeClient = new WebChromeClient() {
			@Override
			public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg) {
				MyLog.v(TAG, "onCreateWindow: " + dialog);
				view.scrollTo(0, 0);
				Context context = ((View)view.getParent()).getContext();
				// Each popup gets its own FbDialog; its WebView is handed back through the
				// WebViewTransport and sendToTarget, which makes the engine load the new window
				// there, and returning true accepts the window.
				FbDialog d = new FbDialog(context, null, (WebViewClient) null);
				FbWebViewClient client = new FbWebViewClient(d);
				d.setWebViewClient(client);
				d.setOnDismissListener(client);
				d.show();
				WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
				transport.setWebView(d.getWebView());
				resultMsg.sendToTarget();
				return true;
			}
		};
		webview.setWebChromeClient(webChromeClient);
		vgLikeWebView.addView(webview, FILL);

		refreshLikeWebView();
	}

	final void refreshLikeWebView() {
		// Requires the view to be attached; before setup or after removal this does nothing.
		if (webview!=null && webview.getParent()!=null) {
			// A view hidden by an earlier failed load is cleared so stale content is not shown
			// when it becomes visible again.
			if (webview.getVisibility()!=View.VISIBLE)
				webview.clearView();
			// A fresh client per refresh resets err to 0; the view turns visible only if the load
			// finishes with no error reported.
			webview.setWebViewClient(new WebViewClient() {
				int err;

				@Override
				public void onPageStarted(WebView view, String url, Bitmap favicon) {
					MyLog.v(TAG, "Webview loading URL: " + url);
					super.onPageStarted(view, url, favicon);
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					MyLog.v(TAG, "Webview onPageFinished: " + url+", errorCode: "+err);
					super.onPageFinished(view, url);
					if (err==0)
						view.setVisibility(View.VISIBLE);
				}

				@Override
				public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
					MyLog.v(TAG, "onReceivedError: "+errorCode+", "+description+", "+failingUrl);
					err = errorCode;
					view.setVisibility(View.INVISIBLE);
				}
			});
			webview.loadUrl(likeUrl);
		}
	}

	final void destroyLikeWebView() {
		if (webview!=null) {
			webview.clearCache(true);
			// Removes every cookie in the app's shared WebView cookie store, not only the like
			// page's.
			CookieManager.getInstance().removeAllCookie();
			// Detached from its parent before destroy is called on it.
			removeLikeWebView();
			webview.destroy();
			webview = null;
		}
	}

	final void removeLikeWebView() {
		if (webview!=null) {
			ViewGroup vg = (ViewGroup)webview.getParent();
			if (vg!=null)
				vg.removeView(webview);
		}
	}

	public void upgrade(View v) {
		startActivity(new Intent(getApplicationContext(), UpgradeActivity.class));
	}
	
	public void tellAFriend(View v) {
		Util.share(this, getString(R.string.tellafriend_subject), getString(R.string.tellafriend_content));
	}
	
	public void writeReview(View v) {
		// Falls back to the second review link when showLink reports the first could not be
		// opened.
		if (!Util.showLink(this, getString(R.string.share_about_applink)))
			Util.showLink(this, getString(R.string.share_about_applink2));
	}

	public void sendFeedback(View v) {
		String email = getString(R.string.sendfeedback_email);
		// The subject is formatted with the current version name; the body is left empty.
		String subject = getString(R.string.sendfeedback_subject, Util.getVersionName(this));
		Util.email(this, email, subject, "");
	}

	public void showAbout(View v) {
		startActivity(new Intent(getApplicationContext(), AboutActivity.class));
	}
}
