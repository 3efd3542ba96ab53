package com.prideza.trafficsmart.billing;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashSet;
import java.util.Set;

/**
 * The orders the market has told of, one row per order with its latest state, kept in SQLite so
 * they last across starts.
 */
public class PurchaseDatabase {
	private static final String DATABASE_NAME = "purchase.db";
	private static final int DATABASE_VERSION = 1;

	private static final String PURCHASE_TABLE_NAME = "history";
	private static final String ORDER_ID_COL = "_id";
	private static final String STATE_COL = "state";
	private static final String PRODUCT_ID_COL = "productId";
	private static final String PURCHASE_TIME_COL = "purchaseTime";
	private static final String DEVELOPER_PAYLOAD_COL = "developerPayload";

	private final DatabaseHelper mDatabaseHelper;

	public PurchaseDatabase(Context context) {
		mDatabaseHelper = new DatabaseHelper(context);
	}

	/**
	 * Records the latest state of an order; a later state of the same order replaces the earlier.
	 */
	void updatePurchase(String orderId, String productId, Consts.PurchaseState state,
			long purchaseTime, String developerPayload) {
		ContentValues values = new ContentValues();
		values.put(ORDER_ID_COL, orderId);
		values.put(PRODUCT_ID_COL, productId);
		values.put(STATE_COL, state.ordinal());
		values.put(PURCHASE_TIME_COL, purchaseTime);
		values.put(DEVELOPER_PAYLOAD_COL, developerPayload);
		mDatabaseHelper.getWritableDatabase().replace(PURCHASE_TABLE_NAME, null, values);
	}

	/**
	 * The product ids of all orders that stand as purchased.
	 */
	public Set<String> queryAllPurchasedItems() {
		Set<String> items = new HashSet<String>();
		Cursor cursor = mDatabaseHelper.getReadableDatabase().query(PURCHASE_TABLE_NAME,
				new String[] { PRODUCT_ID_COL }, STATE_COL + " = ?",
				new String[] { String.valueOf(Consts.PurchaseState.PURCHASED.ordinal()) },
				null, null, null);
		try {
			while (cursor.moveToNext()) {
				items.add(cursor.getString(0));
			}
		} finally {
			cursor.close();
		}
		return items;
	}

	void close() {
		mDatabaseHelper.close();
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + PURCHASE_TABLE_NAME + " ("
					+ ORDER_ID_COL + " TEXT PRIMARY KEY, "
					+ STATE_COL + " INTEGER, "
					+ PRODUCT_ID_COL + " TEXT, "
					+ PURCHASE_TIME_COL + " INTEGER, "
					+ DEVELOPER_PAYLOAD_COL + " TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// only one version so far
		}
	}
}
