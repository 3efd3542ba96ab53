/*
 * Shows whether the fast video upgrade is owned and lets the user start buying it. The buy text
 * reads from app.hasFastVideo() each time the activity resumes and after each purchase state
 * change. The billing callbacks hide the progress view and show the text again. Billing problems
 * open a warning dialog whose "learn more" button opens a localized help page.
 */
package com.prideza.trafficsmart;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.prideza.trafficsmart.billing.BillingService;
import com.prideza.trafficsmart.billing.Consts;
import com.prideza.trafficsmart.framework.ContentView;
import com.prideza.trafficsmart.framework.Inject;
import com.prideza.trafficsmart.framework.InjectView;

@ContentView(R.layout.upgradefastvideo)
public class UpgradeFastVideoActivity extends BaseActivity implements DialogInterfaceHandler.OnDialogListener {

	private static final String TAG = "UpgradeFastVideoActivity";

    @Inject
    TrafficSmartApplication app;
    
    @InjectView(R.id.buytext)
    TextView txtBuy;

    @InjectView(R.id.buyprogress)
    View viewBuying;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Progress starts hidden; the purchase callbacks return the views to this same state.
		viewBuying.setVisibility(View.GONE);
		txtBuy.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Refreshing on every resume picks up any ownership change made while the activity was not
		// in front.
		refreshBuyText();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

    private final void refreshBuyText() {
    	// Only the label changes; after an upgrade a tap still reaches buyNow, which then does
    	// nothing.
    	txtBuy.setText(app.hasFastVideo() ? R.string.upgraded : R.string.buynow);
    }
    
	@Override
	public void onBillingSupported(boolean supported) {
		MyLog.v(TAG, "onBillingSupported: " + supported);
		if (!supported) {
			// A supported result is only logged; the dialog appears just for the unsupported case.
			showMarketError(R.string.billing_not_supported_title, R.string.billing_not_supported_message);
		}
	}

	@Override
	public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, int quantity, long purchaseTime, String developerPayload) {
		MyLog.v(TAG, "onPurchaseStateChange: " + purchaseState + ", " + itemId + ", " + quantity + ", " + purchaseTime + ", " + developerPayload);
		// Every state change refreshes from app.hasFastVideo(), whatever the item or state, so the
		// label follows the app's stored result rather than this event.
		refreshBuyText();
		viewBuying.setVisibility(View.GONE);
		txtBuy.setVisibility(View.VISIBLE);
	}

	@Override
	public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
		MyLog.v(TAG, "onRequestPurchaseResponse: " + request + ", " + responseCode);
		// Any other response code leaves the progress and text views as they are.
		if (responseCode == Consts.ResponseCode.RESULT_OK) {
			viewBuying.setVisibility(View.GONE);
			txtBuy.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Type id passed to each DialogInterfaceHandler and matched again in onDialogClick to tell
	 * which dialog a click came from.
	 */
	private static final int DIALOG_MARKET_ERROR = 1;

	@Override
	public void onDialogClick(int type, Object tag, DialogInterface dialog, int whichButton) {
		switch (type) {
		case DIALOG_MARKET_ERROR:
			// The negative button is "learn more"; the OK button falls through to the dismiss
			// below.
			if (whichButton == DialogInterface.BUTTON_NEGATIVE) {
                String helpUrl = Util.replaceLanguageAndRegion(getString(R.string.market_help_url));
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                        .parse(helpUrl));
                startActivity(intent);
			}
			break;
		default:
			break;
		}
		// Reached for every dialog type and button, so each click closes the dialog.
		dialog.dismiss();
	}

	@Override
	public void onDialogCancel(int type, Object tag, DialogInterface dialog) {

	}

	private final void showMarketError(int title, int message) {
		// The type alone identifies this dialog; no tag is needed.
		DialogInterfaceHandler listener = new DialogInterfaceHandler(DIALOG_MARKET_ERROR, null, this);
        AlertDialog.Builder builder = new AlertDialog.Builder(getDialogContext())
                .setTitle(title)
                .setIcon(android.R.drawable.stat_sys_warning)
                .setMessage(message)
                .setPositiveButton(R.string.button_ok, listener)
                .setNegativeButton(R.string.learn_more, listener);
        builder.show();
	}

	public void buyNow(View v) {
		// When billing cannot be checked, the user gets a connect error; otherwise nothing happens
		// here.
		if (!app.hasFastVideo()) {
            if (!app.checkBillingSupported()) {
    			MyLog.v(TAG, "failed to connect to market");
            	showMarketError(R.string.cannot_connect_title, R.string.cannot_connect_message);
            }
		}
	}

}
