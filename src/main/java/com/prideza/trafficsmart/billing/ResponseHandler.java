package com.prideza.trafficsmart.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the market's answers, which BillingService receives on the main thread, to the one
 * registered PurchaseObserver.
 */
public class ResponseHandler {

	private static PurchaseObserver sPurchaseObserver;

	public static void register(PurchaseObserver observer) {
		sPurchaseObserver = observer;
	}

	static void checkBillingSupportedResponse(boolean supported) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.onBillingSupported(supported);
		}
	}

	/**
	 * Starts the market's buy page for a purchase request.
	 */
	static void buyPageIntentResponse(PendingIntent pendingIntent, Intent intent) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.startBuyPageActivity(pendingIntent, intent);
		}
	}

	/**
	 * Records the new state of an order first, so the observer that is told of it already finds
	 * it in the database.
	 */
	static void purchaseResponse(Context context, Consts.PurchaseState purchaseState,
			String productId, String orderId, long purchaseTime, String developerPayload) {
		PurchaseDatabase db = new PurchaseDatabase(context);
		try {
			db.updatePurchase(orderId, productId, purchaseState, purchaseTime, developerPayload);
		} finally {
			db.close();
		}
		if (sPurchaseObserver != null) {
			sPurchaseObserver.postPurchaseStateChange(purchaseState, productId, 1,
					purchaseTime, developerPayload);
		}
	}

	static void responseCodeReceived(BillingService.RequestPurchase request,
			Consts.ResponseCode responseCode) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.onRequestPurchaseResponse(request, responseCode);
		}
	}

	static void responseCodeReceived(BillingService.RestoreTransactions request,
			Consts.ResponseCode responseCode) {
		if (sPurchaseObserver != null) {
			sPurchaseObserver.onRestoreTransactionsResponse(request, responseCode);
		}
	}
}
