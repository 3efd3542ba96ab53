// Stand-in for Android Market's in-app billing service: billing supported, restores find nothing, every purchase is cancelled unless a test signs one.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.PrivateKey;
import java.security.Signature;

public class MarketBillingService {
	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	private static final int RESULT_DEVELOPER_ERROR = 5;
	private static final int PURCHASED = 0;

	private static long sRequestId;
	private static PrivateKey sBuyerKey;

	private final Context mContext;

	public MarketBillingService(Context context) {
		mContext = context;
	}

	/**
	 * A test's own call: the next purchase request is answered as bought, and its purchase data is
	 * signed with this key.
	 */
	public static void buyNextPurchase(PrivateKey key) {
		sBuyerKey = key;
	}

	/**
	 * Answers at once whether a request is taken; its outcome follows as broadcasts to the app.
	 */
	public Bundle sendBillingRequest(Bundle request) {
		String method = request.getString("BILLING_REQUEST");
		String packageName = request.getString("PACKAGE_NAME");
		Bundle response = new Bundle();
		response.putInt("RESPONSE_CODE", RESULT_OK);
		// Billing is always reported as supported here; the Market can answer that billing is
		// unavailable.
		if ("CHECK_BILLING_SUPPORTED".equals(method)) {
			return response;
		}
		long requestId = ++sRequestId;
		response.putLong("REQUEST_ID", requestId);
		if ("RESTORE_TRANSACTIONS".equals(method)) {
			// A restore broadcasts only its response code and no PURCHASE_STATE_CHANGED, so no
			// earlier purchase is ever restored, unlike the Market.
			sendResponseCode(packageName, requestId, RESULT_OK);
		} else if ("REQUEST_PURCHASE".equals(method)) {
			String itemId = request.getString("ITEM_ID");
			Intent buyPage = new Intent("com.android.vending.billing.PURCHASE")
					.putExtra("ITEM_ID", itemId).putExtra("PACKAGE_NAME", packageName);
			response.putParcelable("PURCHASE_INTENT", PendingIntent.getActivity(mContext,
					(int) requestId, buyPage, PendingIntent.FLAG_IMMUTABLE));
			PrivateKey key = sBuyerKey;
			sBuyerKey = null;
			if (key != null) {
				// The outcome is broadcast at once, without the PURCHASE_INTENT being launched and
				// without the IN_APP_NOTIFY step the Market uses, and it is signed with the test's
				// key.
				sendPurchase(key, packageName, requestId, itemId,
						request.getString("DEVELOPER_PAYLOAD"));
				sendResponseCode(packageName, requestId, RESULT_OK);
			} else {
				sendResponseCode(packageName, requestId, RESULT_USER_CANCELED);
			}
		} else {
			// GET_PURCHASE_INFORMATION and CONFIRM_NOTIFICATIONS also land here and get
			// DEVELOPER_ERROR, although the Market accepts them.
			response.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
		}
		return response;
	}

	private void sendResponseCode(String packageName, long requestId, int responseCode) {
		mContext.sendBroadcast(new Intent("com.android.vending.billing.RESPONSE_CODE")
				.setPackage(packageName).putExtra("request_id", requestId)
				.putExtra("response_code", responseCode));
	}

	private void sendPurchase(PrivateKey key, String packageName, long requestId, String itemId,
			String developerPayload) {
		try {
			JSONObject order = new JSONObject().put("orderId", "order." + requestId)
					.put("packageName", packageName).put("productId", itemId)
					.put("purchaseTime", System.currentTimeMillis())
					.put("purchaseState", PURCHASED);
			if (developerPayload != null) {
				order.put("developerPayload", developerPayload);
			}
			String signedData = new JSONObject().put("orders", new JSONArray().put(order)).toString();
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initSign(key);
			sig.update(signedData.getBytes("UTF-8"));
			mContext.sendBroadcast(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
					.setPackage(packageName).putExtra("inapp_signed_data", signedData)
					.putExtra("inapp_signature", Base64.encodeToString(sig.sign(), Base64.NO_WRAP)));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
