package com.prideza.trafficsmart.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Handler;

import com.prideza.trafficsmart.MyLog;

import java.lang.reflect.Method;

/**
 * Represents an observer that participates in in-app billing operations.
 * 
 * Activities and other classes that want to observe transaction information
 * typically extend this class. Purchase state changes are posted to the
 * observer through the Handler given at construction.
 */
public abstract class PurchaseObserver {

	private static final String TAG = "PurchaseObserver";

	/**
	 * Matches Activity.startIntentSender(IntentSender, Intent, int, int, int). getMethod needs the
	 * exact parameter types, so the int slots must be int.class and not Integer.class.
	 */
	private static final Class[] START_INTENT_SENDER_SIG = new Class[] {
			IntentSender.class, Intent.class, int.class, int.class,
			int.class };

	private Method mStartIntentSender;

	/**
	 * One argument array is reused for every call. Its slots are refilled in signature order
	 * before each invoke.
	 */
	private Object[] mStartIntentSenderArgs = new Object[5];

	private final Handler mHandler;

	public PurchaseObserver(Handler handler) {
		mHandler = handler;
		// The reflective lookup runs once per observer, at construction, and not on each purchase.
		initCompatibilityLayer();
	}

	/**
	 * Looks up {@link Activity#startIntentSender} by reflection, since it is
	 * not available on every platform version. If it is missing, the purchase
	 * page is started through {@link PendingIntent#send} instead.
	 */
	private void initCompatibilityLayer() {
		try {
			mStartIntentSender = Activity.class.getMethod(
					"startIntentSender", START_INTENT_SENDER_SIG);
		} catch (SecurityException | NoSuchMethodException e) {
			// A null method makes startBuyPageActivity fall back to PendingIntent.send.
			mStartIntentSender = null;
		}
	}

	/**
	 * Returns the activity used to start the purchase page.
	 */
	public abstract Activity getActivity();

	/**
	 * This is the callback that is invoked when a purchase state changes.
	 * 
	 * @param purchaseState
	 * @param productId
	 * @param quantity
	 * @param purchaseTime
	 * @param developerPayload
	 */
	public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState,
			String productId, int quantity, long purchaseTime,
			String developerPayload);

	/**
	 * This is the callback that is invoked with the result of the billing
	 * support check.
	 */
	public abstract void onBillingSupported(boolean supported);

	/**
	 * This is the callback that is invoked when the response to a purchase
	 * request arrives.
	 */
	public abstract void onRequestPurchaseResponse(
			BillingService.RequestPurchase request, Consts.ResponseCode responseCode);

	/**
	 * This is the callback that is invoked when the response to a restore
	 * transactions request arrives.
	 */
	public abstract void onRestoreTransactionsResponse(
			BillingService.RestoreTransactions request, Consts.ResponseCode responseCode);

	/**
	 * Starts a purchase page activity for an in-app billing request. The result
	 * of the request can be retrieved with the onActivityResult method of the
	 * specified Activity. The request has a request ID which can be obtained
	 * from the specified intent.
	 * 
	 * @param pendingIntent
	 *            the PendingIntent for the purchase page
	 * @param intent
	 *            the result Intent that will be sent when the purchase page
	 *            activity finishes
	 */
	void startBuyPageActivity(PendingIntent pendingIntent, Intent intent) {
		Activity activity = getActivity();
		// With no activity, nothing is started and nothing is logged.
		if (activity != null) {
			if (mStartIntentSender != null) {
				try {
					mStartIntentSenderArgs[0] = pendingIntent.getIntentSender();
					mStartIntentSenderArgs[1] = intent;
					// A zero flags mask and zero flag values leave the intent's flags unchanged.
					// Extra flags are also zero.
					mStartIntentSenderArgs[2] = Integer.valueOf(0);
					mStartIntentSenderArgs[3] = Integer.valueOf(0);
					mStartIntentSenderArgs[4] = Integer.valueOf(0);
					mStartIntentSender.invoke(activity, mStartIntentSenderArgs);
				} catch (Exception e) {
					// Failures are only logged, so the caller gets no signal that the page did not
					// open.
					MyLog.e(TAG, "error starting activity", e);
				}
			}
			else {
				try {
					// The given intent is merged into the pending intent as fill-in data, with
					// result code 0.
					pendingIntent.send(activity, 0 /* code */, intent);
				} catch (PendingIntent.CanceledException e) {
					MyLog.e(TAG, "error starting activity", e);
				}
			}
		}
	}

	/**
	 * Posts a purchase state change to the observer through the handler.
	 */
	void postPurchaseStateChange(final Consts.PurchaseState purchaseState, final String productId,
			final int quantity, final long purchaseTime,
			final String developerPayload) {
		// The callback runs on the handler's thread, not the caller's. All arguments are captured
		// as finals for the Runnable.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				onPurchaseStateChange(purchaseState, productId, quantity,
						purchaseTime, developerPayload);
			}
		});
	}
}
