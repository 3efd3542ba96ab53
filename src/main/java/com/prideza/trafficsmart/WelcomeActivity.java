/*
 * Runs the splash-screen startup as a numbered state machine. runState acts on the current state,
 * and each step moves on through nextState or jumpState, either at once or from a later callback:
 * an async task's done method, a billing callback, a dialog handler, or onResume after another
 * activity returns. The steps check expiry, restore billing, load data and fetch a system message,
 * show that message, offer to import settings from an older app, refresh cameras and ask for a
 * city. The last step opens MainActivity and finishes.
 */
package com.prideza.trafficsmart;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.prideza.trafficsmart.billing.BillingService;
import com.prideza.trafficsmart.billing.Consts;
import com.prideza.trafficsmart.framework.Async;
import com.prideza.trafficsmart.framework.ContentView;
import com.prideza.trafficsmart.framework.Inject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.Collections;

@ContentView(R.layout.splash)
public class WelcomeActivity extends BaseActivity implements DialogInterfaceHandler.OnDialogListener {
	private static final String TAG = "WelcomeActivity";

	private static final int REQUEST_CHOOSE_CITY = 1;

	/**
	 * States run in numeric order because nextState just increments state. STATE_SYSMSG_WAIT has
	 * no case in runState, so the sequence idles there until the message dialog is answered.
	 */
	private static final int STATE_CHECK_SPECIAL_EXPIRY = 0;
	private static final int STATE_RESTORE_BILLING = 1;
	private static final int STATE_INIT_DATA = 2;
	private static final int STATE_SYSMSG = 3;
	private static final int STATE_SYSMSG_WAIT = 4;
	private static final int STATE_IMPORT_SETTING = 5;
	private static final int STATE_REFRESH_CAMERA = 6;
	private static final int STATE_SELECT_CITY = 7;
	private static final int STATE_DONE = 8;

	private static final int DIALOG_SYSMSG = 1;
	private static final int DIALOG_IMPORT = 2;

	@Inject
	TrafficSmartApplication app;

	@Inject
	CameraAdapter camera;

	int state;

	/**
	 * The billing check or import question that runState started last. A pause cancels the
	 * tasks, which onResume then starts again, but not these two.
	 */
	int startedState = -1;

	String oldAppPackage;

	String sysMsgURL;
	File sysMsgFile;
	File sysMsgDoneFile;

	boolean expired;

	/**
	 * Downloads the message into a .tmp file and returns true only when it differs from the .done
	 * copy of the last shown message. In that case the .done file is deleted and the download
	 * becomes sysMsgFile for STATE_SYSMSG to show. An identical download is discarded, so each
	 * message is shown once. A FileNotFoundException is logged only at debug level, and any
	 * failure returns false.
	 */
	private final boolean downloadSysMsg() {
		boolean rc = false;
		InputStream in = null;
		OutputStream out = null;
		File tmpfile = new File(sysMsgFile.getAbsolutePath() + ".tmp");
		try {
			URLConnection conn = Util.getURLConnection(sysMsgURL);
			in = conn.getInputStream();
			out = new FileOutputStream(tmpfile);
			Util.copyStream(in, out);
			// Both streams are closed and nulled before comparing, so the file is complete and the
			// finally block does not close them twice.
			in.close();
			in = null;
			out.close();
			out = null;
			{
				// check if file changed
				if (!Util.sameFile(tmpfile, sysMsgDoneFile)) {
					sysMsgDoneFile.delete();
					tmpfile.renameTo(sysMsgFile);
					rc = true;
				} else {
					tmpfile.delete();
				}
			}
		} catch (FileNotFoundException e) {
			MyLog.d(TAG, "Exception in downloadSysMsg", e);
		} catch (Exception e) {
			MyLog.e(TAG, "Exception in downloadSysMsg", e);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (Exception e) {
			}
		}
		return rc;
	}

	/**
	 * Starts the work for the current state. Steps that finish at once call nextState themselves,
	 * so several states can run in one call. The others leave state unchanged and wait for their
	 * callback.
	 */
	private final void runState() {
		switch (state) {
		case STATE_CHECK_SPECIAL_EXPIRY:
			app.startAsyncTask("checkSpecialExpiry");
			break;
		case STATE_RESTORE_BILLING:
			// Recorded so that onResume does not start the billing check again while its callbacks
			// are pending. When checkBillingSupported returns true, onBillingSupported continues
			// the sequence.
			startedState = state;
			if (!app.checkBillingSupported()) {
				MyLog.v(TAG, "failed to connect to market");
				nextState();
			}
			break;
		case STATE_INIT_DATA:
			app.startAsyncTask("initData");
			break;
		case STATE_SYSMSG:
			// A shown message is renamed to .done so the same download is not shown again, and
			// state moves to STATE_SYSMSG_WAIT to await the dialog. When nothing is shown, the
			// wait state is skipped.
			if (app.showSysMsg(this, DIALOG_SYSMSG, sysMsgFile, this)) {
				sysMsgFile.renameTo(sysMsgDoneFile);
				nextState();
			} else {
				jumpState(STATE_IMPORT_SETTING);
			}
			break;
		case STATE_IMPORT_SETTING:
			startedState = state;
			if (app.isCheckImport()) {
				importSettings();
			} else {
				nextState();
			}
			break;
		case STATE_REFRESH_CAMERA:
			if (app.getCurrentCity() != null) {
				app.startAsyncTask("refreshCamera");
			} else {
				nextState();
			}
			break;
		case STATE_SELECT_CITY:
			if (app.getCurrentCity() == null) {
				selectCity();
			} else {
				nextState();
			}
			break;
		case STATE_DONE:
			startMainActivity();
			break;
		}
	}

	private final void nextState() {
		state++;
		runState();
	}

	private final void nextStateNoRun() {
		state++;
	}

	private final void jumpState(int newstate) {
		state = newstate;
		runState();
	}

	@Async(post = "checkSpecialExpiryDone")
	boolean checkSpecialExpiry() {
		return !app.tryToShowExpiredMsg(this);
	}

	/**
	 * When the expired message was shown, rc is false and the sequence stops here.
	 */
	void checkSpecialExpiryDone(boolean rc) {
		if (rc) {
			nextState();
		}
	}

	/**
	 * Only failures in initFreeTrialExpiryDate, initCameraData or checkRefreshCityCamera return
	 * false, which initDone turns into an error toast and finish. A failed city refresh is only
	 * logged, and the download result is ignored.
	 */
	@Async(post = "initDone")
	boolean initData() {
		boolean rc = false;
		try {
			app.initFreeTrialExpiryDate();
			camera.initCameraData();
			try {
				camera.refreshCity();
			} catch (Exception e) {
				MyLog.e(TAG, "failed to refresh city file", e);
			}
			if (app.getCurrentCity() != null) {
				camera.checkRefreshCityCamera(Collections.singletonList(app.getCurrentCity().getCode()), false);
			}
			// download sysmsg
			downloadSysMsg();
			rc = true;
		} catch (Exception e) {
			MyLog.e(TAG, "init data failed", e);
		}
		return rc;
	}

	void initDone(boolean rc) {
		if (!rc) {
			Toast.makeText(this, R.string.download_error, Toast.LENGTH_LONG).show();
			finish();
		} else {
			nextState();
		}
	}

	@Async(post = "refreshCameraDone")
	void refreshCamera() {
		try {
			camera.checkRefreshCityCamera(Collections.singletonList(app.getCurrentCity().getCode()), false);
		} catch (Exception e) {
			MyLog.e(TAG, "refreshCamera failed", e);
		}
	}

	void refreshCameraDone() {
		nextState();
	}

	@Override
	public void onBillingSupported(boolean supported) {
		MyLog.v(TAG, "onBillingSupported: " + supported);
		// Continues when billing is unsupported or restoreBillingDatabase returns true. Otherwise
		// it waits for onRestoreTransactionsResponse.
		if (!supported || app.restoreBillingDatabase()) {
			nextState();
		}
	}

	@Override
	public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
		MyLog.v(TAG, "onRestoreTransactionsResponse: " + responseCode);
		if (responseCode != Consts.ResponseCode.RESULT_OK) {
			MyLog.e(TAG, "onRestoreTransactionsResponse failed: " + responseCode);
			Toast.makeText(this, R.string.restore_transactions_error, Toast.LENGTH_LONG).show();
		}
		// A failed restore only shows a toast and then continues.
		nextState();
	}

	private final void startMainActivity() {
		MyLog.v(TAG, "hasFastVideo: " + app.hasFastVideo());
		startActivity(new Intent(getApplicationContext(), MainActivity.class));
		finish();
	}

	/**
	 * Shows the import dialog when an older app is found, and otherwise moves on. The check flag
	 * is cleared either way, so the question is asked once.
	 */
	private final void importSettings() {
		MyLog.v(TAG, "importSettings");
		Context c = app.checkOldApp();
		if (c != null) {
			// The package name is kept, and saved with the instance state, because onCreateDialog
			// and onDialogClick look the old app up again from it.
			oldAppPackage = c.getPackageName();
			MyLog.v(TAG, "old app found: " + oldAppPackage);
			showDialog(DIALOG_IMPORT);
		} else {
			nextState();
		}
		app.setCheckImport(false);
	}
	
	private final void selectCity() {
		MyLog.v(TAG, "selectCity");
		Intent intent = new Intent(getApplicationContext(), SelectCityActivity.class);
		startActivityForResult(intent, REQUEST_CHOOSE_CITY);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app.registerMarketEventListener(this);

		// The message file names come from the URL's last path segment, with the extension
		// replaced by .done for the shown copy: a URL ending in /msg.txt gives msg.txt and
		// msg.done. The name must contain a dot, or substring(0, -1) throws.
		sysMsgURL = getString(R.string.config_sysmsg_url, Util.getVersionName(getApplicationContext()));
		String filename = sysMsgURL.substring(sysMsgURL.lastIndexOf("/") + 1);
		sysMsgFile = getFileStreamPath(filename);
		sysMsgDoneFile = getFileStreamPath(filename.substring(0, filename.lastIndexOf(".")) + ".done");

		// Starts from the first state. When the activity is recreated, onRestoreInstanceState runs
		// after onCreate and replaces this value.
		state = STATE_CHECK_SPECIAL_EXPIRY;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		app.unregisterMarketEventListener(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("state", state);
		outState.putString("oldAppPackage", oldAppPackage);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// startedState is not saved, so after recreation onResume runs the restored state again,
		// even if it was the billing or import step.
		state = savedInstanceState.getInt("state");
		oldAppPackage = savedInstanceState.getString("oldAppPackage");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Also resumes the sequence after the city picker or a link returns, since those paths
		// leave the next state unrun.
		if (state != startedState) {
			runState();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_IMPORT: {
			// When the old app's context cannot be obtained, this returns null and no dialog
			// appears. The dialog is not cancelable, so the yes or no button continues the
			// sequence.
			Context c = Util.getAppContext(this, oldAppPackage);
			if (c != null) {
				DialogInterfaceHandler handler = new DialogInterfaceHandler(DIALOG_IMPORT, null, this);
				// The old app's own app_name resource is looked up by name in its package, so the
				// message shows that app's label.
				String appname = c.getString(c.getResources().getIdentifier("app_name", "string", c.getPackageName()));
				dialog = new AlertDialog.Builder(this).setTitle(R.string.import_title).setMessage(getString(R.string.import_message, appname))
						.setPositiveButton(R.string.button_yes, handler).setNegativeButton(R.string.button_no, handler).setCancelable(false).create();
			}
			break;
		}
		}
		return dialog;
	}

	@Override
	public void onDialogClick(int type, Object cookie, DialogInterface dialog, int which) {
		switch (type) {
		case DIALOG_SYSMSG: {
			if (which == AlertDialog.BUTTON_POSITIVE) {
				// show link
				if (Util.showLink(this, (String) cookie)) {
					// advance the state without running it; onResume runs it
					nextStateNoRun();
				} else {
					nextState();
				}
			} else {
				nextState();
			}
			break;
		}
		case DIALOG_IMPORT:
			if (which == AlertDialog.BUTTON_POSITIVE) {
				Context c = Util.getAppContext(this, oldAppPackage);
				if (c != null) {
					app.importSettings(c);
				}
			}
			nextState();
			break;
		}
		// Dismissed here for every type, after the state change.
		dialog.dismiss();
	}

	@Override
	public void onDialogCancel(int type, Object cookie, DialogInterface dialog) {
		switch (type) {
		case DIALOG_SYSMSG:
		case DIALOG_IMPORT:
			// Cancelling either dialog continues just as No would.
			nextState();
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		MyLog.v(TAG, "onActivityResult: " + requestCode + ", " + resultCode);

		switch (requestCode) {
			case REQUEST_CHOOSE_CITY:
				// The state stays at STATE_SELECT_CITY, and onResume, which follows this call,
				// runs it again. A chosen city therefore moves on to STATE_DONE, while a cancel or
				// an unknown city opens the picker again.
				if (resultCode == Activity.RESULT_OK) {
					City newcity = camera.findCity(data.getStringExtra("selectedcity"));
					if (newcity != null) {
						app.setCurrentCity(newcity);
					}
				}
				break;
		}
	}
}
