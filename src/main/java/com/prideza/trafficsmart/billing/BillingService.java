package com.prideza.trafficsmart.billing;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.billing.MarketBillingService;
import com.prideza.trafficsmart.MyLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * Sends the app's billing requests to the market. Each request method returns whether the request
 * was sent; the market's answer comes later, on the main thread, through ResponseHandler.
 */
public class BillingService {
	private static final String TAG = "BillingService";

	private Context mContext;
	private MarketBillingService mService;
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * Requests the market took and has not answered yet, by the market's request id.
	 */
	private final HashMap<Long, BillingRequest> mSentRequests = new HashMap<Long, BillingRequest>();

	abstract static class BillingRequest {
		abstract void responseCodeReceived(Consts.ResponseCode responseCode);
	}

	public static class RequestPurchase extends BillingRequest {
		public final String mProductId;
		public final String mDeveloperPayload;

		RequestPurchase(String productId, String developerPayload) {
			mProductId = productId;
			mDeveloperPayload = developerPayload;
		}

		@Override
		void responseCodeReceived(Consts.ResponseCode responseCode) {
			ResponseHandler.responseCodeReceived(this, responseCode);
		}
	}

	public static class RestoreTransactions extends BillingRequest {
		@Override
		void responseCodeReceived(Consts.ResponseCode responseCode) {
			ResponseHandler.responseCodeReceived(this, responseCode);
		}
	}

	public void setContext(Context context) {
		mContext = context;
		// The market's later answers come as broadcasts. They are received for as long as the app
		// runs, also after unbind, since an answer may come while the buy page is in front.
		IntentFilter filter = new IntentFilter(Consts.ACTION_RESPONSE_CODE);
		filter.addAction(Consts.ACTION_PURCHASE_STATE_CHANGED);
		context.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (Consts.ACTION_RESPONSE_CODE.equals(intent.getAction())) {
					BillingRequest request = mSentRequests.remove(
							intent.getLongExtra(Consts.INAPP_REQUEST_ID, -1));
					if (request != null) {
						request.responseCodeReceived(Consts.ResponseCode.valueOf(
								intent.getIntExtra(Consts.INAPP_RESPONSE_CODE, -1)));
					}
				} else {
					purchaseStateChanged(intent.getStringExtra(Consts.INAPP_SIGNED_DATA),
							intent.getStringExtra(Consts.INAPP_SIGNATURE));
				}
			}
		}, filter);
	}

	public boolean checkBillingSupported() {
		final boolean supported = getResponseCode(sendBillingRequest(
				makeRequestBundle(Consts.CHECK_BILLING_SUPPORTED))) == Consts.ResponseCode.RESULT_OK;
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				ResponseHandler.checkBillingSupportedResponse(supported);
			}
		});
		return true;
	}

	public boolean requestPurchase(String productId, String developerPayload, boolean fake) {
		Bundle request = makeRequestBundle(Consts.REQUEST_PURCHASE);
		// A fake purchase asks the market for its reserved test item, while the request the
		// answer comes back with still names the product.
		request.putString(Consts.BILLING_REQUEST_ITEM_ID, fake ? Consts.FAKE_ITEM_ID : productId);
		if (developerPayload != null) {
			request.putString(Consts.BILLING_REQUEST_DEVELOPER_PAYLOAD, developerPayload);
		}
		Bundle response = sendBillingRequest(request);
		if (!sent(response, new RequestPurchase(productId, developerPayload))) {
			return false;
		}
		final PendingIntent pendingIntent = response
				.getParcelable(Consts.BILLING_RESPONSE_PURCHASE_INTENT);
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				ResponseHandler.buyPageIntentResponse(pendingIntent, new Intent());
			}
		});
		return true;
	}

	public boolean restoreTransactions() {
		return sent(sendBillingRequest(makeRequestBundle(Consts.RESTORE_TRANSACTIONS)),
				new RestoreTransactions());
	}

	/**
	 * The connection is made again by the next request.
	 */
	public void unbind() {
		mService = null;
	}

	private Bundle makeRequestBundle(String method) {
		Bundle request = new Bundle();
		request.putString(Consts.BILLING_REQUEST_METHOD, method);
		request.putString(Consts.BILLING_REQUEST_PACKAGE_NAME, mContext.getPackageName());
		return request;
	}

	private Bundle sendBillingRequest(Bundle request) {
		if (mService == null) {
			mService = new MarketBillingService(mContext);
		}
		return mService.sendBillingRequest(request);
	}

	private static Consts.ResponseCode getResponseCode(Bundle response) {
		return Consts.ResponseCode.valueOf(
				response.getInt(Consts.BILLING_RESPONSE_RESPONSE_CODE, -1));
	}

	/**
	 * A request the market took waits for its answer under its request id.
	 */
	private boolean sent(Bundle response, BillingRequest request) {
		Consts.ResponseCode responseCode = getResponseCode(response);
		if (responseCode != Consts.ResponseCode.RESULT_OK) {
			MyLog.w(TAG, "request not sent: " + responseCode);
			return false;
		}
		mSentRequests.put(response.getLong(Consts.BILLING_RESPONSE_REQUEST_ID), request);
		return true;
	}

	/**
	 * Hands each order of purchase data that verifies against the market's key to ResponseHandler.
	 * Data that does not verify changes nothing.
	 */
	private void purchaseStateChanged(String signedData, String signature) {
		if (!BillingSecurity.verify(signedData, signature)) {
			MyLog.w(TAG, "purchase data does not verify");
			return;
		}
		try {
			JSONArray orders = new JSONObject(signedData).getJSONArray("orders");
			for (int i = 0; i < orders.length(); i++) {
				JSONObject order = orders.getJSONObject(i);
				ResponseHandler.purchaseResponse(mContext,
						Consts.PurchaseState.valueOf(order.getInt("purchaseState")),
						order.getString("productId"), order.getString("orderId"),
						order.getLong("purchaseTime"), order.optString("developerPayload", null));
			}
		} catch (JSONException e) {
			MyLog.e(TAG, "bad purchase data", e);
		}
	}
}
