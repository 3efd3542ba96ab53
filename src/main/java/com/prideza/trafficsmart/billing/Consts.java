package com.prideza.trafficsmart.billing;

/**
 * The market's answer codes and purchase states, and the names of its billing requests, answers
 * and broadcasts.
 */
public class Consts {

	/**
	 * The market's answer to a request, in the order of its numeric codes.
	 */
	public enum ResponseCode {
		RESULT_OK,
		RESULT_USER_CANCELED,
		RESULT_SERVICE_UNAVAILABLE,
		RESULT_BILLING_UNAVAILABLE,
		RESULT_ITEM_UNAVAILABLE,
		RESULT_DEVELOPER_ERROR,
		RESULT_ERROR;

		/**
		 * An unknown code reads as RESULT_ERROR.
		 */
		public static ResponseCode valueOf(int index) {
			ResponseCode[] values = ResponseCode.values();
			if (index < 0 || index >= values.length) {
				return RESULT_ERROR;
			}
			return values[index];
		}
	}

	/**
	 * The state of one order, in the order of the market's numeric states.
	 */
	public enum PurchaseState {
		PURCHASED,
		CANCELED,
		REFUNDED;

		/**
		 * An unknown state reads as CANCELED, so it never counts as bought.
		 */
		public static PurchaseState valueOf(int index) {
			PurchaseState[] values = PurchaseState.values();
			if (index < 0 || index >= values.length) {
				return CANCELED;
			}
			return values[index];
		}
	}

	// billing requests and their bundle keys
	static final String BILLING_REQUEST_METHOD = "BILLING_REQUEST";
	static final String BILLING_REQUEST_PACKAGE_NAME = "PACKAGE_NAME";
	static final String BILLING_REQUEST_ITEM_ID = "ITEM_ID";
	static final String BILLING_REQUEST_DEVELOPER_PAYLOAD = "DEVELOPER_PAYLOAD";
	static final String CHECK_BILLING_SUPPORTED = "CHECK_BILLING_SUPPORTED";
	static final String REQUEST_PURCHASE = "REQUEST_PURCHASE";
	static final String RESTORE_TRANSACTIONS = "RESTORE_TRANSACTIONS";

	// keys of the bundle the market answers a request with
	static final String BILLING_RESPONSE_RESPONSE_CODE = "RESPONSE_CODE";
	static final String BILLING_RESPONSE_REQUEST_ID = "REQUEST_ID";
	static final String BILLING_RESPONSE_PURCHASE_INTENT = "PURCHASE_INTENT";

	/**
	 * The market's reserved item that a fake purchase asks for instead of the product.
	 */
	static final String FAKE_ITEM_ID = "android.test.purchased";

	// broadcasts the market sends later, and their extras
	static final String ACTION_RESPONSE_CODE = "com.android.vending.billing.RESPONSE_CODE";
	static final String ACTION_PURCHASE_STATE_CHANGED = "com.android.vending.billing.PURCHASE_STATE_CHANGED";
	static final String INAPP_REQUEST_ID = "request_id";
	static final String INAPP_RESPONSE_CODE = "response_code";
	static final String INAPP_SIGNED_DATA = "inapp_signed_data";
	static final String INAPP_SIGNATURE = "inapp_signature";
}
