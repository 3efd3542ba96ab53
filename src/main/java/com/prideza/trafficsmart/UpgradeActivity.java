/*
 * Runs one purchase flow for the product id passed in the "buyproduct" extra, finishing at once
 * when it is 0. On the first resume it asks the app to check billing support, and the app's
 * onBillingSupported callback then either starts the purchase or shows an error dialog. A purchase
 * response the app maps to a message resource shows a result dialog; closing it turns on the map
 * layers requested by the "extra" string. Other outcomes finish, except that when the fake-buy
 * config is "true" one retry is made with the fake flag. The market listener is registered in
 * onCreate and removed in onDestroy.
 */
package com.prideza.trafficsmart;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.prideza.trafficsmart.billing.BillingService;
import com.prideza.trafficsmart.billing.Consts;
import com.prideza.trafficsmart.framework.ContentView;
import com.prideza.trafficsmart.framework.Inject;

@ContentView(R.layout.upgrade)
public class UpgradeActivity extends BaseActivity implements DialogInterfaceHandler.OnDialogListener {
	private static final String TAG = "UpgradeActivity";

	private static final int DIALOG_MARKET_ERROR = 1;
	private static final int DIALOG_MARKET_RESULT = 2;

	@Inject TrafficSmartApplication app;

	private int feature;
	/**
	 * Makes the billing check run only on the first resume, even when the activity resumes again
	 * after a dialog or the market screen.
	 */
	private boolean buying;
	/**
	 * Cleared after its first use so the fake retry happens at most once.
	 */
	private boolean fakebuy;
	private boolean showflow;
	private boolean showcam;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		app.registerMarketEventListener(this);
		Intent intent = getIntent();
		feature = intent.getIntExtra("buyproduct", 0);
		String s = intent.getStringExtra("extra");
		// Substring checks, so one string such as "showflow,showcam" sets both flags.
		showflow = s != null && s.indexOf("showflow") >= 0;
		showcam = s != null && s.indexOf("showcam") >= 0;
		buying = false;
		fakebuy = "true".equals(getString(R.string.config_fake_buy));
		// finish does not end onCreate, but the listener registered above is still removed in
		// onDestroy.
		if (feature == 0) {
			finish();
		}
	}

	@Override
    protected void onDestroy() {
    	super.onDestroy();
    	app.unregisterMarketEventListener(this);
    }

	@Override
	protected void onResume() {
		super.onResume();
		if (!buying) {
			if (!app.checkBillingSupported()) {
				MyLog.v(TAG, "failed to connect to market");
				showMarketError(R.string.cannot_connect_title, R.string.cannot_connect_message);
			}
			// Set even after an error so the error dialog is not shown again on the next resume.
			buying = true;
		}
	}

	@Override
	public void onBillingSupported(boolean supported) {
		MyLog.v(TAG, "onBillingSupported: " + supported);
		if (!supported) {
			showMarketError(R.string.billing_not_supported_title, R.string.billing_not_supported_message);
		} else if (!app.doBuyProduct(feature, false)) {
			finish();
		}
	}

	@Override
    public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
		MyLog.v(TAG, "onRestoreTransactionsResponse: " + responseCode);
		finish();
    }

    @Override
    public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
            int quantity, long purchaseTime, String developerPayload) {
    	MyLog.v(TAG, "onPurchaseStateChange: " + purchaseState + ", " + itemId + ", " + quantity + ", " + purchaseTime + ", " + developerPayload);
    }

    @Override
    public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
    	MyLog.v(TAG, "onRequestPurchaseResponse: " + request.mProductId + ", " + request.mDeveloperPayload + ", " + responseCode);
    	int resID = app.getBuyResult(request, responseCode);
    	// A positive value is a message resource to show; zero or less means no result dialog.
    	if (resID > 0) {
			showMarketResult(R.string.upgrades, resID);
		} else if (fakebuy) {
			// Cleared before retrying so a second failed response finishes instead of retrying
			// again.
			fakebuy = false;
			if (!app.doBuyProduct(feature, true)) {
				finish();
			}
		} else {
			finish();
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onDialogClick(int type, Object tag, DialogInterface dialog, int whichButton) {
		switch (type) {
		case DIALOG_MARKET_ERROR:
			// The negative button is "learn more": it opens the help URL, and the screen finishes
			// either way.
			if (whichButton == DialogInterface.BUTTON_NEGATIVE) {
				String helpUrl = Util.replaceLanguageAndRegion(getString(R.string.market_help_url));
	            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(helpUrl));
	            startActivity(intent);
			}
			finish();
			break;
		case DIALOG_MARKET_RESULT:
			MyLog.v(TAG, "showflow: " + showflow);
			MyLog.v(TAG, "showcam: " + showcam);
			if (showflow) {
				app.setShowTrafficLayer(true);
			}
			if (showcam) {
				app.setShowCameraLayer(true);
			}
			finish();
			break;
		default:
			break;
		}
		// Dismissed for every type, including unknown ones.
		dialog.dismiss();
	}

	@Override
	public void onDialogCancel(int type, Object tag, DialogInterface dialog) {
		switch (type) {
		case DIALOG_MARKET_ERROR:
		// Cancelling a dialog finishes without enabling any layers.
		case DIALOG_MARKET_RESULT:
			finish();
			break;
		default:
			break;
		}
	}

	@SuppressWarnings("deprecation")
	private final void showMarketError(int titleId, int msgId) {
		// One handler serves both buttons and cancel; the type passed here tells the callbacks
		// which dialog fired.
		DialogInterfaceHandler listener = new DialogInterfaceHandler(DIALOG_MARKET_ERROR, null, this);
		new AlertDialog.Builder(getDialogContext())
			.setTitle(titleId)
			.setIcon(android.R.drawable.stat_sys_warning)
			.setMessage(msgId)
			.setPositiveButton(R.string.button_ok, listener)
			.setNegativeButton(R.string.learn_more, listener)
			.setOnCancelListener(listener)
			.show();
	}

	@SuppressWarnings("deprecation")
	private final void showMarketResult(int titleId, int msgId) {
		DialogInterfaceHandler listener = new DialogInterfaceHandler(DIALOG_MARKET_RESULT, null, this);
		new AlertDialog.Builder(getDialogContext())
			.setTitle(titleId)
			.setMessage(msgId)
			.setPositiveButton(R.string.button_ok, listener)
			.setOnCancelListener(listener)
			.show();
	}

}
