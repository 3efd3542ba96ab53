package com.prideza.trafficsmart;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.prideza.trafficsmart.billing.BillingService;
import com.prideza.trafficsmart.billing.Consts;

/**
 * Base for the screens without a map, the twin of BaseMapActivity. It hands each lifecycle step to
 * the application, which sets the @ContentView layout, fills the @Inject and @InjectView fields and
 * runs the @Async work. Inside a BaseActivityGroup, screens are started, dialogs are built and Back
 * is handled through the group.
 */
public abstract class BaseActivity extends Activity implements
		BaseActivityResult,
		BaseTabHost.OnTabPreChangeListener,
		MarketEventListener {

	private TrafficSmartApplication app;

	private int resultCode = RESULT_CANCELED;
	private Intent resultIntent;

	@Override
	public void startActivity(Intent intent) {
		// Inside a BaseActivityGroup the group starts the activity, so the new screen stays
		// embedded in the group.
		if (getParent() instanceof BaseActivityGroup) {
			getParent().startActivity(intent);
		} else {
			super.startActivity(intent);
		}
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		if (getParent() instanceof BaseActivityGroup) {
			getParent().startActivityForResult(intent, requestCode);
		} else {
			super.startActivityForResult(intent, requestCode);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		app = (TrafficSmartApplication) getApplicationContext();
		super.onCreate(savedInstanceState);
		app.onActivityCreated(this, savedInstanceState);
	}

	@Override
	protected void onStart() {
		super.onStart();
		app.onActivityStarted(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		app.onActivityResumed(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		app.onActivityPaused(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		app.onActivityStopped(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		app.onActivityDestroyed(this);
	}

	Context getDialogContext() {
		// When embedded in a BaseActivityGroup, dialogs are built against the group rather than
		// this child.
		return getParent() instanceof BaseActivityGroup ? getParent() : this;
	}

	//Start a child activity through the parent activity group
	void startChildActivity(Intent i) {
		((BaseActivityGroup) getParent()).startChildActivity(i);
	}

	//Start a child activity for a result through the parent activity group
	void startChildActivityForResult(Intent i, int requestCode) {
		((BaseActivityGroup) getParent()).startChildActivityForResult(i, requestCode);
	}

	/**
	 * Sets the result this child finishes with, and keeps it for getResultCode and
	 * getResultIntent.
	 */
	void setChildResult(int resultCode, Intent data) {
		setResult(resultCode, data);
		this.resultCode = resultCode;
		this.resultIntent = data;
	}

	public int getResultCode() {
		return resultCode;
	}

	public Intent getResultIntent() {
		return resultIntent;
	}

	public void sendActivityResult(int requestCode, int resultCode, Intent data) {
		onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// Inside an ActivityGroup, back handling is delegated to the group.
		if (getParent() instanceof ActivityGroup) {
			getParent().onBackPressed();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Walks up the parent chain to the nearest TabActivity. Nothing happens if there is none. A
	 * BaseTabHost listener may still veto the switch.
	 */
	public void setParentTab(int idx_tab) {
		Activity parent = getParent();

		while (parent != null) {
			if (parent instanceof TabActivity) {
				((TabActivity) parent).getTabHost().setCurrentTab(idx_tab);
				break;
			}
			parent = parent.getParent();
		}
	}

	@Override
	public boolean onTabPreChanged(int fromIndex, int toIndex) {
		// By default a tab change is allowed. Subclasses return false to block it.
		return true;
	}

	/**
	 * The billing callbacks default to no-ops. Subclasses override the ones they need.
	 */
	@Override
	public void onBillingSupported(boolean supported) {
	}

	@Override
	public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, int quantity,
			long purchaseTime, String developerPayload) {
	}

	@Override
	public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
	}

	@Override
	public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
			Consts.ResponseCode responseCode) {
	}
}
