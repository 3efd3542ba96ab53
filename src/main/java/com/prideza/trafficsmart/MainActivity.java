/*
 * Hosts the app's four tabs: the camera map, the camera list, route management (inside a
 * `BaseActivityGroup`) and a "more" tab that opens `MoreActivity` instead. Each resume refreshes
 * cameras and then shows the first applicable prompt: app expiry, free-trial upgrade, or welcome.
 * The upgrade prompts are managed dialogs chained through `onDialogClick`. Declining at each step
 * leads to the expiry notice, and its OK button finishes the activity. `currentTab` remembers the
 * last real tab, so the map default and the "more" shortcut can bounce back.
 */
package com.prideza.trafficsmart;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.prideza.trafficsmart.framework.ContentView;
import com.prideza.trafficsmart.framework.Inject;

@ContentView(R.layout.main)
public class MainActivity extends BaseTabActivity implements TabHost.OnTabChangeListener,
		DialogInterfaceHandler.OnDialogListener {

	private static final String TAG = "MainActivity";

	// TAB NUMBER
	private static final int DEFAULT_TAB = 0;

	// DIALOG ID
	private static final int DIALOG_EXIT = 1;
	/**
	 * Each id serves both as the `showDialog` id and as the `DialogInterfaceHandler` type, so ids
	 * must stay distinct.
	 */
	private static final int DIALOG_UPGRADE_EXPIRY = 2;
	private static final int DIALOG_EXPIRY = 3;
	private static final int DIALOG_UPGRADE_EXPIRY2 = 4;
	private static final int DIALOG_UPGRADE_EXPIRY3 = 5;
	private static final int DIALOG_WELCOME = 6;
	private static final int DIALOG_APP_EXPIRY = 7;

	@Inject
	TrafficSmartApplication app;
	@Inject
	CameraAdapter camera;

	/**
	 * Last tab the user actually stayed on; the "more" tab returns here after launching its
	 * activity.
	 */
	private int currentTab;
	private int resumeTab;

	/**
	 * Inflated without a parent because the tab host attaches the indicator itself.
	 */
	private static View createTabView(final Context context, final String text, Drawable drawable) {
		View view = LayoutInflater.from(context).inflate(R.layout.tabview, null);
		TextView tv = (TextView) view.findViewById(R.id.tabsText);
		tv.setText(text);
		ImageView imageview = (ImageView) view.findViewById(R.id.tabsIcon);
		imageview.setImageDrawable(drawable);
		return view;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final Resources res = getResources();
		final TabHost tabHost = getTabHost();

		tabHost.setOnTabChangedListener(this);

		tabHost.addTab(tabHost
				.newTabSpec("map")
				.setIndicator(createTabView(tabHost.getContext(), getString(R.string.map), res.getDrawable(R.drawable.tab_cameras)))
				.setContent(
						new Intent(getApplicationContext(), CameraActivity.class)));

		tabHost.addTab(tabHost
				.newTabSpec("gallery")
				.setIndicator(createTabView(tabHost.getContext(), getString(R.string.gallery), res.getDrawable(R.drawable.tab_list)))
				.setContent(
						new Intent(getApplicationContext(), ListModeActivity.class)));

		tabHost.addTab(tabHost
				.newTabSpec("myroutes")
				.setIndicator(createTabView(tabHost.getContext(), getString(R.string.myroutes), res.getDrawable(R.drawable.tab_myroute)))
				.setContent(
						new Intent(getApplicationContext(), BaseActivityGroup.class).putExtra("activity",
								RouteManageActivity.class)));

		tabHost.addTab(tabHost
				.newTabSpec("more")
				.setIndicator(createTabView(tabHost.getContext(), getString(R.string.more), res.getDrawable(R.drawable.tab_more)))
				.setContent(
						new Intent(getApplicationContext(), EmptyActivity.class)));

		tabHost.setCurrentTab(DEFAULT_TAB);
	}

	@Override
	public void onBackPressed() {
		// Back asks before leaving; only the positive button finishes.
		DialogInterfaceHandler listener = new DialogInterfaceHandler(DIALOG_EXIT,
				null, this);
		new AlertDialog.Builder(this).setTitle(R.string.exit_dialog_title)
				.setMessage(R.string.exit_dialog_message)
				.setPositiveButton(R.string.button_yes, listener)
				.setNegativeButton(R.string.button_no, listener).show();
	}

	@Override
	public void onDialogClick(int type, Object tag, DialogInterface dialog, int whichButton) {
		switch (type) {
		case DIALOG_EXIT:
			if (whichButton == Dialog.BUTTON_POSITIVE) {
				finish();
			}
			break;
		case DIALOG_EXPIRY:
			if (whichButton == Dialog.BUTTON_POSITIVE) {
				finish();
			}
			break;
		// "Buy" leads to the first product list; "not now" goes to the expiry notice.
		case DIALOG_UPGRADE_EXPIRY:
			if (whichButton == Dialog.BUTTON_POSITIVE) {
				showDialog(DIALOG_UPGRADE_EXPIRY2);
			} else if (whichButton == Dialog.BUTTON_NEGATIVE) {
				showDialog(DIALOG_EXPIRY);
			}
			break;
		case DIALOG_UPGRADE_EXPIRY2:
			// List item indexes 0–2 come from `upgradeFreeTrialMenu`. The negative button reports
			// `BUTTON_NEGATIVE`, a negative constant, so it cannot clash with an item index.
			switch (whichButton) {
			case 0:
				app.buyProduct(2);
				break;
			case 1:
				app.buyProduct(8);
				break;
			case 2:
				app.buyProduct(10);
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				// show upgrade 3
				showDialog(DIALOG_UPGRADE_EXPIRY3);
				break;
			}
			break;
		case DIALOG_UPGRADE_EXPIRY3:
			switch (whichButton) {
			case 0:
				app.buyProduct(1);
				break;
			case 1:
				app.buyProduct(4);
				break;
			case 2:
				app.buyProduct(5);
				break;
			// Declining the second list ends at the expiry notice, whose OK finishes the activity.
			case DialogInterface.BUTTON_NEGATIVE:
				// quit
				showDialog(DIALOG_EXPIRY);
				break;
			}
			break;
		}
		// Types without a case here, such as welcome and app expiry, are just dismissed.
		dialog.dismiss();
	}

	@Override
	public void onDialogCancel(int type, Object tag, DialogInterface dialog) {
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Runs before any expiry check, on every resume.
		app.checkRefreshCamera();

		// App expiry takes precedence over the free-trial check, which in turn precedes the
		// welcome dialog, so at most one of these prompts is started per resume.
		if (app.isAppExpired()) {
			MyLog.v(TAG, "app expired");
			showDialog(DIALOG_APP_EXPIRY);
		} else if (app.isFreeTrialExpired()) {
			MyLog.v(TAG, "free trial expired");

			// try to dismiss these modal dialogs
			try {
				// `dismissDialog` throws `IllegalArgumentException` for an id never shown, so each
				// attempt is guarded separately. The upgrade chain then restarts from its first
				// dialog.
				dismissDialog(DIALOG_EXPIRY);
			} catch (IllegalArgumentException err) {
			}
			try {
				dismissDialog(DIALOG_UPGRADE_EXPIRY2);
			} catch (IllegalArgumentException err) {
			}
			try {
				dismissDialog(DIALOG_UPGRADE_EXPIRY3);
			} catch (IllegalArgumentException err) {
			}
			showDialog(DIALOG_UPGRADE_EXPIRY);
			// Also returns the user to the map tab while the trial is expired.
			getTabHost().setCurrentTab(DEFAULT_TAB);
		} else if (app.shouldShowWelcome()) {
			showDialog(DIALOG_WELCOME);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Called by `showDialog` the first time an id is shown; the activity then reuses that
		// dialog. Unknown ids return null.
		AlertDialog dialog = null;
		if (id == DIALOG_UPGRADE_EXPIRY) {
			DialogInterfaceHandler listener = new DialogInterfaceHandler(DIALOG_UPGRADE_EXPIRY,
					null, this);
			// Non-cancelable, so back cannot skip the upgrade prompts; only their buttons or list
			// items move on.
			dialog = new AlertDialog.Builder(this).setMessage(R.string.upgradefreetrial)
					.setPositiveButton(R.string.buy, listener)
					.setNegativeButton(R.string.notnow, listener)
					.setCancelable(false)
					.create();
		} else if (id == DIALOG_EXPIRY) {
			DialogInterfaceHandler listener = new DialogInterfaceHandler(DIALOG_EXPIRY,
					null, this);
			dialog = new AlertDialog.Builder(this).setMessage(R.string.exitfreetrial)
					.setPositiveButton(R.string.button_ok, listener)
					.setCancelable(false)
					.create();
		} else if (id == DIALOG_UPGRADE_EXPIRY2) {
			DialogInterfaceHandler listener = new DialogInterfaceHandler(DIALOG_UPGRADE_EXPIRY2,
					null, this);
			TextView tv = (TextView) LayoutInflater.from(this).inflate(R.layout.dialogtitle, null);
			tv.setText(R.string.upgradefreetrial2);
			dialog = new AlertDialog.Builder(this).setCustomTitle(tv)
					.setItems(R.array.upgradeFreeTrialMenu, listener)
					.setNegativeButton(R.string.button_nothanks, listener)
					.setCancelable(false)
					.create();
		} else if (id == DIALOG_UPGRADE_EXPIRY3) {
			DialogInterfaceHandler listener = new DialogInterfaceHandler(DIALOG_UPGRADE_EXPIRY3,
					null, this);
			TextView tv = (TextView) LayoutInflater.from(this).inflate(R.layout.dialogtitle, null);
			tv.setText(R.string.upgradefreetrial3);
			dialog = new AlertDialog.Builder(this).setCustomTitle(tv)
					.setItems(R.array.upgradeFreeTrialMenu, listener)
					.setNegativeButton(R.string.button_nothanks, listener)
					.setCancelable(false)
					.create();
		} else if (id == DIALOG_WELCOME) {
			// Marked done when the dialog is built, before the user presses OK.
			app.showWelcomeDone();
			DialogInterfaceHandler listener = new DialogInterfaceHandler(DIALOG_WELCOME,
					null, this);
			dialog = new AlertDialog.Builder(this).setTitle(R.string.welcome_title)
					.setMessage(R.string.welcome_content)
					.setPositiveButton(R.string.button_ok, listener)
					.create();
		} else if (id == DIALOG_APP_EXPIRY) {
			DialogInterfaceHandler listener = new DialogInterfaceHandler(DIALOG_APP_EXPIRY,
					null, this);
			dialog = new AlertDialog.Builder(this).setMessage(R.string.exitappexpired)
					.setPositiveButton(R.string.button_ok, listener)
					.setCancelable(false)
					.create();
		}
		return dialog;
	}

	// city-only tabs fall back to the default tab; "more" opens its own activity
	@Override
	public void onTabChanged(String tabId) {
		// Setting the tab inside this listener fires it again with the new tab. That second call
		// reaches the last branch, which updates `currentTab`.
		MyLog.v(TAG, "onTabChanged: " + tabId);
		TabHost tabHost = getTabHost();
		if (!app.hasCity() && ("gallery".equals(tabId) || "myroutes".equals(tabId))) {
			app.promptUpgradeCity();
			tabHost.setCurrentTab(DEFAULT_TAB);
		}
		else if ("more".equals(tabId)) {
			startActivity(new Intent(getApplicationContext(), MoreActivity.class));
			// Restores the previous tab so "more" never stays selected.
			tabHost.setCurrentTab(currentTab);
		} else {
			if (currentTab != tabHost.getCurrentTab()) {
				currentTab = tabHost.getCurrentTab();
			}
		}
	}
}
