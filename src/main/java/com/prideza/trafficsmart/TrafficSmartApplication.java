/*
 * Acts as the process-wide hub of a traffic camera app, building in onCreate the preferences,
 * camera adapter, server logger, analytics tracker, billing service and a main-thread handler that
 * the rest of the app reaches through it. Its onActivity* methods keep a count of started
 * activities that opens and closes the logging, analytics and billing session. The resumed
 * activity is the target for dialogs, toasts, annotation-driven view and object injection, and
 * reflectively run @Async background tasks. Purchased product ids are parsed into a feature bit
 * mask that decides free trial state, allowed cities, visible layers and refresh rates.
 * Favourites, history and named camera routes are cached in memory and persisted to preferences or
 * a line-based file, and each change is reported to the backup manager.
 */
package com.prideza.trafficsmart;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.prideza.trafficsmart.billing.BillingSecurity;
import com.prideza.trafficsmart.billing.BillingService;
import com.prideza.trafficsmart.billing.Consts;
import com.prideza.trafficsmart.billing.PurchaseDatabase;
import com.prideza.trafficsmart.billing.PurchaseObserver;
import com.prideza.trafficsmart.billing.ResponseHandler;
import com.prideza.trafficsmart.framework.Async;
import com.prideza.trafficsmart.framework.ContentView;
import com.prideza.trafficsmart.framework.Inject;
import com.prideza.trafficsmart.framework.InjectView;
import com.prideza.trafficsmart.overlay.CameraOverlayItem;
import com.prideza.trafficsmart.overlay.CityOverlayItem;
import com.prideza.trafficsmart.overlay.RouteOverlayItem;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Receives button and cancel events from DialogInterfaceHandler, tagged with one of the DIALOG_
 * constants below and, for the expiry message, a link string.
 */
public class TrafficSmartApplication extends Application implements
		DialogInterfaceHandler.OnDialogListener {
	public static final boolean DEBUG = false;

	/**
	 * Feature bits for the purchase mask; bit i matches FEATURE_STRING[i], so 0x04 is bit 2 and
	 * maps to "city". The same table builds product ids in getProductFeatureString and parses them
	 * in refreshProduct, so the order must stay in step.
	 */
	public static final int FEATURE_FLOWCITY = 0x01;
	public static final int FEATURE_FLOWUSA = 0x02;
	public static final int FEATURE_CITY = 0x04;
	public static final int FEATURE_USA = 0x08;
	public static final int FEATURE_FASTVIDEO = 0x10;

	/**
	 * Event types handed to DialogInterfaceHandler and switched on in onDialogClick.
	 */
	static final int DIALOG_EXPIRYMSG = 1;
	static final int DIALOG_UPGRADE_COUNTRY = 2;
	static final int DIALOG_UPGRADE_CITY = 3;
	static final int DIALOG_UPGRADE_FLOW = 4;
	static final int DIALOG_UPGRADE_CITY2 = 5;

	/**
	 * Index i names the feature whose bit is 1 << i.
	 */
	private static final String[] FEATURE_STRING = new String[] { "flowcity",
			"flowusa", "city", "usa", "video" };

	private static final String TAG = "TrafficSmartApplication";

	private static final Package OUR_PACKAGE = TrafficSmartApplication.class
			.getPackage();

	/**
	 * Keys in the main preferences file, which is the one offered for backup.
	 */
	private static final String PREFS_VERSION_KEY  = "version";
	private static final String PREFS_NAME_PREFIX  = "prefs";
	private static final String PREFS_CURRENT_CITY_KEY  = "current_city";
	private static final String PREFS_FAVOURITE_KEY  = "favourites";
	private static final String PREFS_HISTORY_KEY  = "history";
	private static final String PREFS_SOUND_KEY = "sound";
	private static final String PREFS_WELCOME_KEY = "welcome";
	private static final String PREFS_SHOWTRAFFIC_KEY = "showtraffic";
	private static final String PREFS_SHOWCAMERA_KEY = "showcamera";

	/**
	 * Device-bound preferences in a separate file that getBackupPrefs does not list, so the trial
	 * expiry, the billing-restore flag and the device id read through Util.getDeviceId are not
	 * carried to another device.
	 */
	private static final String DEVPREFS_NAME_PREFIX = "devprefs";
	private static final String DEVPREFS_EXPIRY_KEY = "expiry";
	private static final String DEVPREFS_BILLINGDB_KEY = "billingdb";
	/**
	 * 7 days in milliseconds: 7 * 24 * 3600 * 1000 = 604,800,000.
	 */
	private static final long FREE_TRIAL_PERIOD = 7 * 24 * 3600 * 1000L;

	/**
	 * Saved routes, stored in the app files directory and listed for backup by getBackupFiles.
	 */
	private static final String MYROUTE_FILE = "myroute.dat";

	/**
	 * A byte order mark may start the first line of a downloaded system message; showSysMsg strips
	 * it before reading the type digit.
	 */
	static final String UTF8_BOM = "\uFEFF";

	private static final String getPrefName(Context ctx) {
		return PREFS_NAME_PREFIX + "-" + ctx.getPackageName();
	}

	private static final String getDevPrefName(Context ctx) {
		return DEVPREFS_NAME_PREFIX + "-" + ctx.getPackageName();
	}
	
	/**
	 * Only the main preferences file is returned; the devprefs file stays out of backup.
	 */
	public static final String[] getBackupPrefs(Context ctx) {
		return new String[] { getPrefName(ctx) };
	}
	
	public static final String[] getBackupFiles(Context ctx) {
		return new String[] { MYROUTE_FILE };
	}

	/**
	 * Told of every write to the main preferences or the route file through dataChanged.
	 */
	private MyBackupManager backupManager;
	private SharedPreferences prefs;
	private SharedPreferences devprefs;
	private ServerLogger logger;
	private GoogleAnalyticsTracker tracker;
	private CameraAdapter camadapter;
	private Handler handler;

	/**
	 * Activity last passed to onActivityResumed and not yet paused, or null. Dialogs, toasts,
	 * buyProduct and startAsyncTask need it.
	 */
	private Activity activeactivity;
	/**
	 * Number of onActivityStarted calls minus onActivityStopped calls; crossing zero starts or
	 * stops the session.
	 */
	private int activecount;
	private Map<Class, Object> injectMap;
	/**
	 * Tasks between onPreExecute and completion or cancellation; onActivityPaused cancels all of
	 * them.
	 */
	private ArrayList<AsyncTask> tasks;
	private Drawable listSelectedDrawable;
	private Drawable refreshDrawable;
	private Drawable expiryDrawable;

	/**
	 * These limits come from numeric config strings parsed in onCreate.
	 */
	private int nearbyDistance;
	private int maxHistorySize;
	private int maxFastCamRefreshRate;
	private int maxCameraInList;
	private int tempDisThreshold;
	private String tempDisString;

	/**
	 * After refreshProduct, freeTrial is true exactly when appfeature has no bits set.
	 */
	private boolean freeTrial;
	private int appfeature;
	/**
	 * appExpiryDate is the build's configured end date; expiryDate is the trial end during a free
	 * trial and otherwise takes appExpiryDate when purchases exist.
	 */
	private long appExpiryDate;
	private long expiryDate;

	private List<MyRoute> myroutelist;
	private ArrayList<CameraKey> history;
	private ArrayList<CameraKey> favourites;

	/**
	 * Null means every city is allowed; a set limits isAllowedCity to its codes, and an empty set
	 * allows none.
	 */
	private HashSet<String> restrictedCities;

	private boolean fakebuy;
	private BillingService billingService;
	private PurchaseDatabase purchaseDatabase;
	/**
	 * Items preset from config; when non-null they replace the purchase database in refreshProduct
	 * and make isUpgradable false.
	 */
	private HashSet<String> purchasedItems;
	private TSPurchaseObserver purchaseObserver;
	private String GAID;
	private String productIdPrefix;

	private File tmpcachedir;
	/**
	 * Set in onCreate when no version was stored, meaning settings from an older package may be
	 * imported.
	 */
	private boolean checkimport;

	// Min and Slow fresh rate
	private int minRefreshRate = 2000;
	private int slowRefreshRate = 90000;
	
	private class ListenerWrapper implements View.OnFocusChangeListener {
		Object obj;
		Method m;

		public ListenerWrapper(Object obj, Method m) {
			this.obj = obj;
			this.m = m;
		}

		@Override
		public void onFocusChange(View v, boolean hasFocus) {
			try {
				// The target method must accept exactly a View and a boolean, or invoke throws
				// IllegalArgumentException.
				m.invoke(obj, v, hasFocus);
			} catch (IllegalAccessException e) {
				MyLog.e(TAG, "Invocation error", e);
				throw new RuntimeException(e);
			} catch (InvocationTargetException e) {
				// A RuntimeException thrown by the target is rethrown unwrapped so its type
				// survives; checked ones are wrapped.
				Throwable t = e.getTargetException();
				MyLog.e(TAG, "Invocation error", t);
				if (t instanceof RuntimeException)
					throw (RuntimeException) t;
				throw new RuntimeException(e);
			}
		}
	}

	private class ManagedAsyncTask extends AsyncTask<Object, Void, Object> {
		String name;
		Object obj;
		Method pre, run, post, cancelled;

		public ManagedAsyncTask(String name, Object obj, Method pre, Method run,
				Method post, Method cancelled) {
			this.name = name;
			this.obj = obj;
			this.pre = pre;
			this.run = run;
			this.post = post;
			this.cancelled = cancelled;
		}

		@Override
		protected void onPreExecute() {
			MyLog.v(TAG, "AsyncTask onPreExecute: " + name);
			// Registered before the pre method runs so a pause during pre still cancels this task.
			tasks.add(this);
			try {
				if (pre != null)
					pre.invoke(obj);
			} catch (IllegalAccessException e) {
				MyLog.e(TAG, "Invocation error", e);
				throw new RuntimeException(e);
			} catch (InvocationTargetException e) {
				Throwable t = e.getTargetException();
				MyLog.e(TAG, "Invocation error", t);
				if (t instanceof RuntimeException)
					throw (RuntimeException) t;
				throw new RuntimeException(e);
			}
		}

		@Override
		protected Object doInBackground(Object... params) {
			MyLog.v(TAG, "AsyncTask doInBackground: " + name);
			try {
				// The params array is spread as the method's arguments, so the @Async method's
				// parameter list must match what was passed to startAsyncTask.
				return run.invoke(obj, params);
			} catch (IllegalAccessException e) {
				MyLog.e(TAG, "Invocation error", e);
				throw new RuntimeException(e);
			} catch (InvocationTargetException e) {
				Throwable t = e.getTargetException();
				MyLog.e(TAG, "Invocation error", t);
				if (t instanceof RuntimeException)
					throw (RuntimeException) t;
				throw new RuntimeException(e);
			}
		}

		@Override
		protected void onCancelled() {
			MyLog.v(TAG, "AsyncTask onCancelled: " + name);
			// tasks is null only if onCreate failed before creating it.
			if (tasks != null)
				tasks.remove(this);
			try {
				if (cancelled != null)
					cancelled.invoke(obj);
			} catch (IllegalAccessException e) {
				MyLog.e(TAG, "Invocation error", e);
				throw new RuntimeException(e);
			} catch (InvocationTargetException e) {
				Throwable t = e.getTargetException();
				MyLog.e(TAG, "Invocation error", t);
				if (t instanceof RuntimeException)
					throw (RuntimeException) t;
				throw new RuntimeException(e);
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			MyLog.v(TAG, "AsyncTask onPostExecute: " + name + ", result: "
					+ result);
			if (tasks != null)
				tasks.remove(this);

			try {
				if (post != null)
					if (run.getReturnType().equals(void.class))
						post.invoke(obj);
					else
						post.invoke(obj, result);
			} catch (IllegalAccessException e) {
				MyLog.e(TAG, "Invocation error", e);
				throw new RuntimeException(e);
			} catch (InvocationTargetException e) {
				Throwable t = e.getTargetException();
				MyLog.e(TAG, "Invocation error", t);
				if (t instanceof RuntimeException)
					throw (RuntimeException) t;
				throw new RuntimeException(e);
			}
		}
	}

	/**
	 * Defers the expiry dialog to the handler so it is shown after the caller returns, using the
	 * application as the listener.
	 */
	private class ShowExpiryMessage implements Runnable {
		Activity activity;
		File file;

		public ShowExpiryMessage(Activity activity, File file) {
			this.activity = activity;
			this.file = file;
		}

		public void run() {
			TrafficSmartApplication.this.showSysMsg(activity, DIALOG_EXPIRYMSG,
					file, TrafficSmartApplication.this);
		}
	}

	/**
	 * Prefers the dialog context that BaseActivity or BaseMapActivity supplies; for other
	 * activities the activity itself is used, and null when none is resumed.
	 */
	private Context getDialogContext() {
		if (activeactivity != null) {
			if (activeactivity instanceof BaseActivity)
				return ((BaseActivity) activeactivity).getDialogContext();
			if (activeactivity instanceof BaseMapActivity)
				return ((BaseMapActivity) activeactivity).getDialogContext();
		}
		return activeactivity;
	}

	// returns true if message is to be shown
	public final boolean tryToShowExpiredMsg(Activity ctx) {
		// Fetches the expiry message once and caches it in the files directory under the URL's
		// last path segment; a cached file is reused without a new download. Returns whether a
		// readable message file exists, which queues ShowExpiryMessage; showSysMsg may still
		// decline to show it.
		String url = getString(R.string.config_expiredmsg_url,
				Util.getVersionName(this));
		final String name = url.substring(url.lastIndexOf("/") + 1);
		File f = getFileStreamPath(name);
		// Download only when no cached copy is readable.
		if (!f.canRead()) {
			File t = getFileStreamPath(name + ".tmp");
			InputStream is = null;
			OutputStream os = null;
			try {
				URLConnection conn = Util.getURLConnection(url);
				is = conn.getInputStream();
				os = new FileOutputStream(t);
				Util.copyStream(is, os);
				is.close();
				is = null;
				os.close();
				os = null;
				// Writing to a .tmp file and renaming means a broken download never leaves a
				// partial file that canRead would accept.
				t.renameTo(f);
			} catch (FileNotFoundException e) {
				// A missing message on the server surfaces as FileNotFoundException from the
				// connection, so it is logged at debug level only.
				MyLog.d(TAG, "Exception in tryToShowExpiredMsg", e);
			} catch (Exception e) {
				MyLog.e(TAG, "Exception in tryToShowExpiredMsg", e);
			} finally {
				try {
					if (is != null)
						is.close();
					if (os != null)
						os.close();
				} catch (Exception e) {
				}
			}
		}
		boolean ret = f.canRead();
		if (ret)
			postRunnable(new ShowExpiryMessage(ctx, f));
		return ret;
	}

	/**
	 * Shows a dialog from a message file whose first line is "type" or "type,url" and whose
	 * remaining lines form the message. Returns false for an empty file, a first line starting
	 * with "0", or any read or parse error; e.g. a first line "4,<url>" gives a non-cancelable
	 * dialog with one button whose listener receives the url as its tag.
	 */
	public final boolean showSysMsg(Activity activity, int dialogtype,
			File file, DialogInterfaceHandler.OnDialogListener dialoglistener) {
		LineNumberReader reader = null;
		try {
			reader = new LineNumberReader(new InputStreamReader(
					new FileInputStream(file), "UTF-8"));
			String s = reader.readLine();
			if (s == null)
				return false; // file is empty
			if (s.startsWith(UTF8_BOM))
				s = s.substring(1);
			s = s.trim();
			if ("".equals(s)) // empty file
				return false;
			// A leading 0 switches the message off without deleting the file.
			if (s.startsWith("0"))
				return false;

			// Limit 2 keeps any commas inside the url in the second part.
			String[] sa = s.split(",", 2);
			// A non-numeric type throws NumberFormatException, caught below, so nothing is shown.
			int type = Integer.parseInt(sa[0]);
			String url = null;
			if (sa.length > 1)
				url = sa[1];

			StringBuffer sb = new StringBuffer();

			// load the remaining lines into string buffer
			while ((s = reader.readLine()) != null) {
				sb.append(s);
				sb.append("\n");
			}
			reader.close();
			reader = null;

			// The url becomes the tag passed back to onDialogClick.
			DialogInterfaceHandler listener = new DialogInterfaceHandler(
					dialogtype, url, dialoglistener);
			AlertDialog.Builder builder = new AlertDialog.Builder(activity)
					.setMessage(sb).setOnCancelListener(listener);

			// Any type other than 1 to 4 shows the message with no buttons, cancelable only by
			// back.
			switch (type) {
				case 1:
					// Alert Dialog with positive and negative buttons
					builder.setPositiveButton(R.string.sysmsg_type1_btn1,
							listener).setNegativeButton(
							R.string.sysmsg_type1_btn2, listener);
					break;
				case 2:
					// Alert Dialog with positive and negative buttons
					builder.setPositiveButton(R.string.sysmsg_type2_btn1,
							listener).setNegativeButton(
							R.string.sysmsg_type2_btn2, listener);
					break;
				case 3:
					// Alert Dialog with negative button only
					builder.setNegativeButton(R.string.sysmsg_type3_btn1,
							listener);
					break;
				case 4:
					// Alert Dialog with positive button only, not cancelable
					builder.setPositiveButton(R.string.sysmsg_type4_btn1,
							listener).setCancelable(false);
					break;
			}

			AlertDialog dialog = builder.show();
			return (dialog != null);

		} catch (Exception e) {
			MyLog.v(TAG, "showSysMsg", e);
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (Exception e) {
				}
			}
		}
		return false;
	}

	/**
	 * Routes dialog buttons by event type. Upgrade choices call buyProduct, which opens
	 * UpgradeActivity; the city upgrade opens a second dialog whose list choice arrives as
	 * DIALOG_UPGRADE_CITY2.
	 */
	@Override
	public void onDialogClick(int eventype, Object tag, DialogInterface dialog,
			int which) {
		switch (eventype) {
			case DIALOG_EXPIRYMSG:
				// Whatever button closes the expiry message, the process exits; only the positive
				// button opens the link first.
				if (which == DialogInterface.BUTTON_POSITIVE) {
					// OK button that goes to link
					Util.showLink(this, (String) tag);
				}
				// close app
				System.exit(0);
				break;
			case DIALOG_UPGRADE_FLOW:
				if (which == DialogInterface.BUTTON_POSITIVE) {
					// Flow is offered at country level when the whole-country camera feature is
					// owned, otherwise at city level.
					buyProduct(hasWholeCountry() ? FEATURE_FLOWUSA
							: FEATURE_FLOWCITY, "showflow");
				}
				break;
			case DIALOG_UPGRADE_CITY:
				if (which == DialogInterface.BUTTON_POSITIVE) {
					// The list dialog reports the chosen index in which, handled by the
					// DIALOG_UPGRADE_CITY2 case.
					DialogInterfaceHandler listener = new DialogInterfaceHandler(
							DIALOG_UPGRADE_CITY2, null, this);

					LayoutInflater inflater = LayoutInflater
							.from(getDialogContext());
					TextView tv = (TextView) inflater.inflate(
							R.layout.dialogtitle, null);
					tv.setText(R.string.upgradecity2);

					AlertDialog.Builder builder = new AlertDialog.Builder(
							getDialogContext())
							.setCustomTitle(tv)
							.setItems(R.array.upgradeCityMenu, listener)
							.setNegativeButton(R.string.button_nothanks,
									listener);

					builder.show();
				}
				break;
			case DIALOG_UPGRADE_CITY2:
				// Index 0 and 1 follow the order of R.array.upgradeCityMenu; the negative button
				// arrives as BUTTON_NEGATIVE and falls to default.
				switch (which) {
					case 0: // USA
						buyProduct(FEATURE_USA, "showcam");
						dialog.dismiss();
						return;
					case 1: // City
						buyProduct(FEATURE_CITY, "showcam");
						dialog.dismiss();
						return;
					default: // No thanks
						dialog.dismiss();
						return;
				}

			case DIALOG_UPGRADE_COUNTRY:
				if (which == DialogInterface.BUTTON_POSITIVE) {
					buyProduct(TrafficSmartApplication.FEATURE_USA);
				}
				break;
		}
		// Every path except the early returns above ends by dismissing the dialog that raised the
		// event.
		dialog.dismiss();
	}

	@Override
	public void onDialogCancel(int eventype, Object tag, DialogInterface dialog) {
	}

	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		inject(activity);
	}

	public void onActivityDestroyed(Activity activity) {
	}

	/**
	 * Only the currently tracked activity clears the slot; a late pause from an older activity
	 * leaves the newer one in place. Running tasks are cancelled with interruption.
	 */
	public void onActivityPaused(Activity activity) {
		if (activeactivity == activity) {
			activeactivity = null;
			if (tasks != null)
				for (AsyncTask task : tasks)
					task.cancel(true);
		}
	}

	public void onActivityResumed(Activity activity) {
		activeactivity = activity;
		Class c = activity.getClass();
		// The walk climbs superclasses until one lies outside this app's package, so framework
		// base classes are never scanned.
		while (c.getPackage().equals(OUR_PACKAGE)) {
			Method[] methods = c.getDeclaredMethods();
			for (Method m : methods) {
				Async ann = m.getAnnotation(Async.class);
				if (ann != null && ann.auto())
					startAsyncTask(m.getName());
			}
			c = c.getSuperclass();
		}
	}

	/**
	 * The 0 to 1 transition starts the session; e.g. moving between two screens starts the second
	 * before stopping the first, so the count goes 1, 2, 1 and no restart happens.
	 */
	public void onActivityStarted(Activity activity) {
		if (activecount++ == 0)
			startApplication();
		MyLog.v(TAG, "onActivityStarted: " + activecount);
	}

	/**
	 * Stopping the last started activity ends the session; unpaired stop calls could end it early.
	 */
	public void onActivityStopped(Activity activity) {
		if (--activecount <= 0)
			stopApplication();
		MyLog.v(TAG, "onActivityStopped: " + activecount);
	}

	/**
	 * Opens a session: writes a start record to the local log, starts an analytics session with
	 * device and version variables, then reruns refreshProduct so features reflect any purchases
	 * recorded while no session was open.
	 */
	private final void startApplication() {
		// send app start message to local log and google analytics
		String appversion = Util.getVersionName(this);
		String appname = getString(R.string.config_log_app_name);
		String deviceid = Util.getDeviceId(this, devprefs);
		String sysversion = Util.getAndroidVersion();
		String model = Util.getModel();

		// local log file
		getFilesDir().mkdirs();
		logger.start();
		logger.log("action", "start", appversion, sysversion, model);

		// google analytics
		tracker.startNewSession(GAID, this);
		tracker.setCustomVar(1, "appVersion", appversion + "-" + appname);
		tracker.setCustomVar(2, "uniqueIdentifier", deviceid);
		tracker.setCustomVar(3, "systemName", "Android");
		tracker.setCustomVar(4, "systemVersion", sysversion);
		tracker.setCustomVar(5, "model", model);
		tracker.trackEvent("action", "start", null, -1);

		refreshProduct();
	}

	/**
	 * Ends the session: logs exit, stops background camera refresh, finishes the local log,
	 * dispatches queued analytics and unbinds billing.
	 */
	private final void stopApplication() {
		// send app exit message
		logger.log("action", "exit");
		// cancel refresh camera thread before exiting app
		camadapter.cancelRefreshCamera();
		logger.finish();
		tracker.dispatch();

		// stop billing service
		billingService.unbind();
	}

	// -------------------------------------------------------------------------
	// handle annotation based injection
	// -------------------------------------------------------------------------

	private final void inject(Activity activity) {
		// do class injection
		Class c = activity.getClass();
		// The nearest class in the chain carrying @ContentView sets the layout; the break stops
		// parents from overriding it.
		while (c.getPackage().equals(OUR_PACKAGE)) {
			ContentView view = (ContentView) c
					.getAnnotation(ContentView.class);
			if (view != null) {
				activity.setContentView(view.value());
				break;
			}
			c = c.getSuperclass();
		}

		// handle field binding
		c = activity.getClass();
		// Field binding runs after the content view is set, because findViewById finds nothing
		// before a layout is attached.
		try {
			while (c.getPackage().equals(OUR_PACKAGE)) {
				Field[] fields = c.getDeclaredFields();
				for (Field field : fields) {
					Annotation[] annotations = field.getAnnotations();
					for (Annotation ann : annotations) {
						MyLog.v(TAG, ann.toString());
						// findViewById returns null when the id is absent from the layout, and the
						// field is then set to null.
						if (ann instanceof InjectView) {
							int resID = ((InjectView) ann).value();
							View v = activity.findViewById(resID);
							field.set(activity, v);

							String onfocuschange = ((InjectView) ann)
									.onFocusChange();
							// The focus handler is looked up only among methods declared by the
							// same class as the field.
							if (!"".equals(onfocuschange)) {
								Method m = Util.findMethod(
										c.getDeclaredMethods(), onfocuschange);
								v.setOnFocusChangeListener(new ListenerWrapper(
										activity, m));
							}
							// Only the first recognised annotation on a field is processed.
							break;
						}
						if (ann instanceof Inject) {
							MyLog.v(TAG, "Inject: " + field.getType());
							// Lookup is by exact type, so only fields declared as
							// TrafficSmartApplication or CameraAdapter receive an object; any
							// other type gets null.
							field.set(activity, injectMap.get(field.getType()));
							break;
						}
					}
				}
				c = c.getSuperclass();
			}
		} catch (IllegalAccessException e) {
			MyLog.e(TAG, "Failed to do injection", e);
			throw new RuntimeException(e);
		}
	}

	// -------------------------------------------------------------------------
	// handle shared preference
	// -------------------------------------------------------------------------

	public final SharedPreferences getSharedPreferences() {
		return prefs;
	}

	public final String getPrefString(String key, String def) {
		return prefs.getString(key, def);
	}

	/**
	 * Commits synchronously, then flags the backup manager so the change is included in the next
	 * backup.
	 */
	public final void setPrefString(String key, String value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, value);
		editor.commit();
		backupManager.dataChanged();
	}

	public final boolean getPrefBoolean(String key, boolean def) {
		return prefs.getBoolean(key, def);
	}

	public final void setPrefBoolean(String key, boolean value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, value);
		editor.commit();
		backupManager.dataChanged();
	}

	public final String getDevPrefString(String key, String def) {
		return devprefs.getString(key, def);
	}

	/**
	 * Device preferences are not backed up, so no dataChanged call follows.
	 */
	public final void setDevPrefString(String key, String value) {
		SharedPreferences.Editor editor = devprefs.edit();
		editor.putString(key, value);
		editor.commit();
	}

	public final boolean getDevPrefBoolean(String key, boolean def) {
		return devprefs.getBoolean(key, def);
	}

	public final void setDevPrefBoolean(String key, boolean value) {
		SharedPreferences.Editor editor = devprefs.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}

	public final long getDevPrefLong(String key, long def) {
		return devprefs.getLong(key, def);
	}

	public final void setDevPrefLong(String key, long value) {
		SharedPreferences.Editor editor = devprefs.edit();
		editor.putLong(key, value);
		editor.commit();
	}

	/**
	 * Returns a context for the first package in the comma-separated upgrade list that can be
	 * opened, or null if none; createPackageContext throws when a package is not installed, which
	 * moves on to the next one.
	 */
	public final Context checkOldApp() {
		String[] packages = getString(R.string.config_upgrade_package).split(
				",");
		for (String pkg : packages) {
			try {
				Context ctx = createPackageContext(pkg,
						Context.CONTEXT_IGNORE_SECURITY);
				return ctx;
			} catch (Exception e) {
			}
		}
		return null;
	}

	/**
	 * config_upgrade_package and config_upgrade_pref are parallel comma lists, so the i-th package
	 * reads the i-th preferences name; the second list must have at least as many entries.
	 */
	private final String getOldPackagePrefName(String pkg) {
		String[] packages = getString(R.string.config_upgrade_package).split(
				",");
		for (int i = 0; i < packages.length; i++) {
			if (packages[i].equals(pkg)) {
				String[] prefs = getString(R.string.config_upgrade_pref).split(
						",");
				return prefs[i];
			}
		}
		return null;
	}

	/**
	 * Copies settings and routes from an older package's context into this app.
	 */
	public final void importSettings(Context ctx) {
		String pref = getOldPackagePrefName(ctx.getPackageName());
		Log.v(TAG, "importSettings: " + ctx.getPackageName() + ", prefs: "
				+ pref);
		if (pref != null) {
			SharedPreferences p = ctx.getSharedPreferences(pref,
					Context.MODE_PRIVATE);
			// Each key is copied only when present, so missing old values never overwrite the
			// defaults here.
			if (p.contains(PREFS_CURRENT_CITY_KEY))
				setPrefString(PREFS_CURRENT_CITY_KEY, p.getString(
						PREFS_CURRENT_CITY_KEY, null));
			if (p.contains(PREFS_FAVOURITE_KEY))
				setPrefString(PREFS_FAVOURITE_KEY, p.getString(
						PREFS_FAVOURITE_KEY, null));
			if (p.contains(PREFS_HISTORY_KEY))
				setPrefString(PREFS_HISTORY_KEY, p.getString(PREFS_HISTORY_KEY,
						null));
			if (p.contains(PREFS_SOUND_KEY))
				setPrefBoolean(PREFS_SOUND_KEY, p.getBoolean(PREFS_SOUND_KEY,
						true));
			if (p.contains(PREFS_SHOWTRAFFIC_KEY))
				setPrefBoolean(PREFS_SHOWTRAFFIC_KEY, p.getBoolean(
						PREFS_SHOWTRAFFIC_KEY, true));
			if (p.contains(PREFS_SHOWCAMERA_KEY))
				setPrefBoolean(PREFS_SHOWCAMERA_KEY, p.getBoolean(
						PREFS_SHOWCAMERA_KEY, true));
			// The imported current city can change which cities are allowed.
			updateRestrictedCitySet();
		}

		// The route file is copied via .tmp and renamed so a failed copy leaves the existing file
		// intact.
		File srcdata = new File(ctx.getFilesDir(), MYROUTE_FILE);
		if (srcdata.canRead()) {
			try {
				File tmpfile = new File(getFilesDir(), MYROUTE_FILE + ".tmp");
				Util.copyFile(srcdata, tmpfile);
				File myroutefile = new File(getFilesDir(), MYROUTE_FILE);
				tmpfile.renameTo(myroutefile);
				// Dropping the cached list makes getMyRoutes reload the imported file.
				myroutelist = null;
				backupManager.dataChanged();
			} catch (Exception e) {
				MyLog.e(TAG, "failed to copy myroute from old app!", e);
			}
		}
	}

	public final String getSlideShowTempFilePrefix() {
		return "ss-";
	}

	// -------------------------------------------------------------------------
	// handle common stuff
	// -------------------------------------------------------------------------

	public final void log(String fileLog, String action, String... label) {
		// Every call goes to the local log; analytics records a page view "/"+fileLog when action
		// is null or empty, otherwise an event whose label is the labels joined by commas.
		logger.log(fileLog, action, label);
		if (action == null || "".equals(action)) {
			tracker.trackPageView("/" + fileLog);
		} else {
			String sLabel = null;
			if (label != null) {
				sLabel = TextUtils.join(",", label);
			}
			tracker.trackEvent(fileLog, action, sLabel, -1);
		}
	}

	/**
	 * Builds a fresh code-to-name map on each call from the adapter's current city list.
	 */
	public final Map<String, String> getCityNameMap() {
		Map<String, String> map = new HashMap<String, String>();
		for (City c : camadapter.cities())
			map.put(c.getCode(), c.getName());
		return map;
	}

	/**
	 * Parsed lazily from preferences on first use and then served from memory; writes go through
	 * addHistory.
	 */
	public final List<CameraKey> getHistory() {
		if (history == null) {
			String hline = getPrefString(PREFS_HISTORY_KEY, null);
			history = CameraKey.parseString(hline);
		}
		return history;
	}

	/**
	 * Moves or inserts the key at the front and trims the tail; e.g. with a limit of 3 and history
	 * [A,B,C], adding B gives [B,A,C] and adding D gives [D,B,A].
	 */
	public final void addHistory(CameraKey key) {
		getHistory();
		int idx = history.indexOf(key);
		if (idx >= 0)
			history.remove(idx);
		// insert at 0
		history.add(0, key);
		// The loop also trims lists left longer than a lowered configured limit.
		while (history.size() > maxHistorySize)
			history.remove(history.size() - 1);
		setPrefString(PREFS_HISTORY_KEY, CameraKey.stringifyList(history));
	}

	public final MyRoute getHistoryAsMyRoute() {
		return new MyRoute(true, getString(R.string.recents), getHistory());
	}

	public final List<CameraKey> getFavourites() {
		if (favourites == null) {
			String fline = getPrefString(PREFS_FAVOURITE_KEY, null);
			favourites = CameraKey.parseString(fline);
		}
		return favourites;
	}

	public final MyRoute getFavouriteAsMyRoute() {
		return new MyRoute(true, getString(R.string.favourites),
				getFavourites());
	}

	/**
	 * Copies the given list, so later changes to the caller's list do not alter the stored
	 * favourites; null stores an empty list.
	 */
	public final void setFavourites(List<CameraKey> list) {
		favourites = new ArrayList<CameraKey>();
		if (list != null)
			favourites.addAll(list);
		setPrefString(PREFS_FAVOURITE_KEY, CameraKey.stringifyList(favourites));
	}

	/**
	 * The size cap is checked before the duplicate check, so a full list reports the cap even for
	 * a camera already present. A toast reports each outcome.
	 */
	public final void addFavourite(CameraData d) {
		List<CameraKey> fav = getFavourites();
		CameraKey key = new CameraKey(d.getCityCode(), d.getID());
		if (fav.size() >= maxCameraInList) {
			Toast.makeText(
					this,
					getString(R.string.toomanycamerasinfav, maxCameraInList),
					Toast.LENGTH_SHORT).show();
		} else if (fav.indexOf(key) >= 0) {
			Toast.makeText(
					this,
					getString(R.string.add_favourite_error_duplicate,
							d.getName()), Toast.LENGTH_SHORT).show();
		} else {
			fav.add(key);
			setFavourites(fav);
			Toast.makeText(this,
					getString(R.string.add_favourite_ok, d.getName()),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Appends the camera to the first route whose name equals name and saves every route; nothing
	 * happens if no route matches. Unlike addFavourite, duplicates are not rejected.
	 */
	public final void addMyRoute(String name, CameraData d) {
		List<MyRoute> list = getMyRoutes();
		for (MyRoute r : list) {
			if (r.getName().equals(name)) {
				List<CameraKey> cameras = r.getList();
				if (cameras.size() >= maxCameraInList) {
					Toast.makeText(
							this,
							getString(R.string.toomanycamerasinfav,
									maxCameraInList), Toast.LENGTH_SHORT)
							.show();
				} else {
					CameraKey key = new CameraKey(d.getCityCode(), d.getID());
					cameras.add(key);
					setMyRoutes(list);
					Toast.makeText(
							this,
							getString(R.string.add_favourite_ok, d.getName()),
							Toast.LENGTH_SHORT).show();
				}
				break;
			}
		}
	}

	/**
	 * Reads the route file: a line starts a route name, following lines are camera keys, and an
	 * empty line ends the route. E.g. "Home", "k1", "k2", "" gives one route with two keys. A
	 * missing file yields an empty list; a read error deletes the file and leaves the list empty.
	 */
	final void loadMyRouteList() {
		File f = new File(getFilesDir(), MYROUTE_FILE);
		myroutelist = new ArrayList<MyRoute>();
		MyRoute r = null;
		InputStream is = null;
		try {
			is = new FileInputStream(f);
			LineNumberReader reader = new LineNumberReader(
					new InputStreamReader(is, "UTF-8"));
			String s;
			while ((s = reader.readLine()) != null) {
				if (s.equals("")) {
					r = null;
					continue;
				}
				// A new route begins with the first non-empty line after a blank, or at the start
				// of the file.
				if (r == null) {
					r = new MyRoute(s, new ArrayList<CameraKey>());
					myroutelist.add(r);
				} else {
					r.getList().add(new CameraKey(s));
				}
			}
		} catch (FileNotFoundException e) {
			// no saved routes yet
		} catch (IOException e) {
			MyLog.e(TAG, "failed to load myroute!", e);
			f.delete();
			myroutelist.clear();
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Writes routes in the format loadMyRouteList reads, each followed by an empty line, to a .tmp
	 * file that replaces the real file only after a complete write.
	 */
	final void saveMyRouteList() {
		File tmpfile = new File(getFilesDir(), MYROUTE_FILE + ".tmp");
		OutputStream os = null;
		try {
			os = new FileOutputStream(tmpfile);
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
					os, "UTF-8"));
			for (MyRoute r : myroutelist) {
				writer.write(r.getName());
				writer.newLine();
				for (CameraKey c : r.getList()) {
					writer.write(c.getKey());
					writer.newLine();
				}
				writer.newLine();
			}
			writer.flush();
			os.close();
			os = null;
			File myroutefile = new File(getFilesDir(), MYROUTE_FILE);
			// Backup is flagged only after the rename, so a failed write reports no change.
			tmpfile.renameTo(myroutefile);
			backupManager.dataChanged();
		} catch (IOException e) {
			MyLog.e(TAG, "failed to load myroute!", e);
		} finally {
			try {
				if (os != null)
					os.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Loaded lazily; importSettings clears the cache to force a reload.
	 */
	public final List<MyRoute> getMyRoutes() {
		if (myroutelist == null)
			loadMyRouteList();
		return myroutelist;
	}

	/**
	 * Replaces the whole list and rewrites the file; callers who edited the returned list in place
	 * pass it back here to persist it.
	 */
	public final void setMyRoutes(List<MyRoute> list) {
		myroutelist = list;
		saveMyRouteList();
	}

	/**
	 * isfavourite selects the pseudo-routes, matched by their localized names; otherwise saved
	 * routes are searched by exact name. Null is returned when nothing matches.
	 */
	public final MyRoute getMyRoute(boolean isfavourite, String name) {
		if (!isfavourite) {
			for (MyRoute route : getMyRoutes()) {
				if (route.getName().equals(name)) {
					return route;
				}
			}
			return null;
		} else {
			if (getString(R.string.recents).equals(name))
				return getHistoryAsMyRoute();
			else if (getString(R.string.favourites).equals(name))
				return getFavouriteAsMyRoute();
			else
				return null;
		}
	}

	/**
	 * The handler is created in onCreate on the main thread, so posted runnables run on the main
	 * thread.
	 */
	public final void postRunnable(Runnable r) {
		handler.post(r);
	}

	public final void postRunnableDelayed(Runnable r, long delayMillis) {
		handler.postDelayed(r, delayMillis);
	}

	public final void removeRunnable(Runnable r) {
		handler.removeCallbacks(r);
	}

	/**
	 * Holds the context captured at post time so the toast shows against that activity even if it
	 * runs later.
	 */
	private class ToastRunnable implements Runnable {
		Context ctx;
		int resId;
		int duration;

		ToastRunnable(Context ctx, int resId, int duration) {
			this.ctx = ctx;
			this.resId = resId;
			this.duration = duration;
		}

		public void run() {
			Toast.makeText(ctx, resId, duration).show();
		}
	}

	/**
	 * Dropped silently when no activity is resumed.
	 */
	public final void postToast(int resId, int duration) {
		Context ctx = getDialogContext();
		if (ctx != null)
			postRunnable(new ToastRunnable(ctx, resId, duration));
	}

	public final int getMinRefreshRate() {
		return minRefreshRate;
	}

	/**
	 * Raises the camera's own rate to at least slowRefreshRate; e.g. a camera rate of 5000 gives
	 * 90000, while 120000 stays 120000.
	 */
	public final int getSlowRefreshRate(CameraData d) {
		int r = d.getRefreshRate();
		if (r < slowRefreshRate)
			r = slowRefreshRate;
		return r;
	}

	/**
	 * Raises the camera's own rate to at least minRefreshRate; e.g. 5000 stays 5000 and 1000
	 * becomes 2000.
	 */
	public final int getFastRefreshRate(CameraData d) {
		int r = d.getRefreshRate();
		if (r < minRefreshRate)
			r = minRefreshRate;
		return r;
	}

	/**
	 * The free trial counts as having fast video, so trial users get the fast rate.
	 */
	public final int getRefreshRate(CameraData d) {
		return hasFastVideo() ? getFastRefreshRate(d) : getSlowRefreshRate(d);
	}

	public final CityOverlayItem createCityOverlayItem(City city) {
		return new CityOverlayItem(this, city.getCode(), city.getLat(), city
				.getLon(), city.getName(), null);
	}

	public final CameraOverlayItem createCameraOverlayItem(CameraData camera) {
		// Cameras refreshing at or faster than maxFastCamRefreshRate get TYPE_FAST, and all
		// others get TYPE_SLOW.
		return new CameraOverlayItem(this,
				(camera.getRefreshRate() <= maxFastCamRefreshRate) ? CameraOverlayItem.TYPE_FAST : CameraOverlayItem.TYPE_SLOW,
				new CameraDataProxy(camadapter, camera));
	}

	public final RouteOverlayItem createRouteOverlayItem(CameraData camera,
			int routeNo) {
		return new RouteOverlayItem(this, routeNo, new CameraDataProxy(
				camadapter, camera));
	}

	/**
	 * Reads the stored city code and resolves it through the camera adapter on every call.
	 */
	public final City getCurrentCity() {
		String ccode = getPrefString(PREFS_CURRENT_CITY_KEY, null);
		return camadapter.findCity(ccode);
	}

	/**
	 * Warns when the share of temporarily disabled cameras in a city reaches tempDisThreshold
	 * percent, preferring the city's own alert text.
	 */
	private final void checkTempDisThreshold(City city) {
		ArrayList<CameraData> cameras = new ArrayList<CameraData>();
		camadapter.findCityCameras(city.getCode(), cameras);

		if (!cameras.isEmpty()) {
			int tempcount = 0;
			for (CameraData d : cameras) {
				if (d.isTempDis())
					tempcount++;
			}

			// Integer cross-multiplication avoids division; e.g. 3 disabled of 10 with a threshold
			// of 30 gives 300 >= 300, so the warning shows.
			if (tempcount * 100 >= cameras.size() * tempDisThreshold) {
				String msg = city.getAlert();
				if (msg == null || "".equals(msg))
					msg = getString(R.string.too_many_tempdis_message);
				Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Does nothing when the city is already current.
	 */
	public final void setCurrentCity(City city) {
		String ccode = getPrefString(PREFS_CURRENT_CITY_KEY, null);
		if (!city.getCode().equals(ccode)) {
			// The new code is stored first, because checkRefreshCamera and updateRestrictedCitySet
			// both read it back from preferences.
			setPrefString(PREFS_CURRENT_CITY_KEY, city.getCode());

			// displays a toast if warning threshold reached
			checkTempDisThreshold(city);

			// stop current refresh camera
			camadapter.cancelRefreshCamera();

			// do a quick refresh
			checkRefreshCamera();

			// update restricted city set
			updateRestrictedCitySet();
		}
	}

	public final boolean isSoundEnabled() {
		return getPrefBoolean(PREFS_SOUND_KEY, true);
	}

	public final void setSoundEnabled(boolean b) {
		setPrefBoolean(PREFS_SOUND_KEY, b);
	}

	/**
	 * Resolves keys into cameras; when some keys are not found, the caller's key list is rewritten
	 * from the found cameras, dropping the missing ones. E.g. 5 keys with 4 found leaves cklist
	 * with those 4 keys.
	 */
	public final void findCameras(List<CameraKey> cklist, List<CameraData> list) {
		camadapter.findCameras(cklist, list);
		if (list.size() != cklist.size()) {
			cklist.clear();
			for (CameraData d : list) {
				cklist.add(new CameraKey(d.getCityCode(), d.getID()));
			}
		}
	}

	/**
	 * Builds the ordered, duplicate-free list of city codes to refresh, from the highest priority
	 * to the lowest.
	 */
	public final List<String> getRefreshCityList() {
		City city = getCurrentCity();
		List<City> nearby = camadapter.getNeighborhoodCities(city.getLat(),
				city.getLon(), nearbyDistance);

		// set the priority of cities to refresh:
		// 1. current city
		// 2. neighborhood cities
		// 3. cities with cameras in favourites list
		// 4. cities with cameras in my routes
		// 5. cities with cameras in history list
		ArrayList<String> codes = new ArrayList<String>();
		String ccode = city.getCode();
		codes.add(ccode);
		for (City c : nearby) {
			String cc = c.getCode();
			if (!cc.equals(ccode))
				codes.add(cc);
		}
		// The set's add returns false for codes already listed, so each later source only appends
		// new codes.
		HashSet<String> codeset = new HashSet<String>();
		codeset.addAll(codes);
		for (CameraKey cc : getFavourites()) {
			if (codeset.add(cc.citycode))
				codes.add(cc.citycode);
		}
		for (MyRoute r : getMyRoutes()) {
			for (CameraKey cc : r.getList()) {
				if (codeset.add(cc.citycode))
					codes.add(cc.citycode);
			}
		}
		for (CameraKey cc : getHistory()) {
			if (codeset.add(cc.citycode))
				codes.add(cc.citycode);
		}
		return codes;
	}

	/**
	 * Passes the priority list to the adapter along with true.
	 */
	public final void checkRefreshCamera() {
		camadapter.checkRefreshCityCamera(getRefreshCityList(), true);
	}

	// update free trial expiry date in memory and disk
	private final void updateFreeTrialDate(long date) {
		// Ignored outside a free trial so a purchase is never given a trial expiry.
		if (freeTrial) {
			expiryDate = date;
			setDevPrefLong(DEVPREFS_EXPIRY_KEY, expiryDate);
		}
	}

	/**
	 * Asks the server for the trial start of this device and sets expiry to that time plus 7 days.
	 * It blocks on network I/O. Any failure, such as an empty reply, no '=' or a bad date, is
	 * logged and the stored date is left unchanged.
	 */
	public final void initFreeTrialExpiryDate() {
		if (freeTrial) {
			InputStream is = null;
			try {
				String deviceid = Util.getDeviceId(this, devprefs);
				String url = getString(R.string.config_freetrial_url,
						URLEncoder.encode(deviceid, "UTF-8"));

				URLConnection conn = Util.getURLConnection(url);
				is = conn.getInputStream();
				LineNumberReader reader = new LineNumberReader(
						new InputStreamReader(is, "UTF-8"));
				String s = reader.readLine();
				MyLog.v(TAG, "free trial result: " + s);
				// The first reply line is expected as key=yyyyMMddHHmmss; only the text after the
				// first '=' is parsed.
				s = s.split("=", 2)[1].trim();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
				// In the Etc zone ids the sign is inverted, so Etc/GMT+8 is UTC minus 8 hours.
				sdf.setTimeZone(TimeZone.getTimeZone("Etc/GMT+8"));
				long ts = sdf.parse(s).getTime();
				MyLog.v(TAG, "updateFreeTrialDate ts: " + ts);
				// update free trial expiry date to server timestamp + FREE_TRIAL_PERIOD
				updateFreeTrialDate(FREE_TRIAL_PERIOD + ts);
			} catch (Exception e) {
				MyLog.e(TAG, "Exception in initFreeTrialExpiryDate", e);
			} finally {
				try {
					if (is != null)
						is.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Whole-country owners get null, meaning no restriction. Otherwise the set holds the current
	 * city when the user may view a city, which includes the free trial, and is empty when they
	 * may view none.
	 */
	private final void updateRestrictedCitySet() {
		HashSet<String> set = null;
		if (!hasWholeCountry()) {
			set = new HashSet<String>();
			if (hasCity()) {
				// The code, not the City: at a session start the city list may not be loaded yet.
				String ccode = getPrefString(PREFS_CURRENT_CITY_KEY, null);
				if (ccode != null)
					set.add(ccode);
			}
		}
		restrictedCities = set;
	}

	public final boolean isAllowedCity(String citycode) {
		// This must be recomputed whenever appfeature or the current city changes. refreshProduct,
		// setCurrentCity and importSettings do that.
		return (restrictedCities == null || restrictedCities
				.contains(citycode));
	}

	/**
	 * The listener sends the positive button back to onDialogClick as DIALOG_UPGRADE_FLOW.
	 */
	public final void promptUpgradeFlow() {
		DialogInterfaceHandler listener = new DialogInterfaceHandler(
				DIALOG_UPGRADE_FLOW, null, this);

		AlertDialog.Builder builder = new AlertDialog.Builder(
				getDialogContext()).setMessage(getString(R.string.upgradeflow))
				.setPositiveButton(R.string.upgrades, listener)
				.setNegativeButton(R.string.button_cancel, listener);

		builder.show();
	}

	/**
	 * A positive answer leads to a second dialog choosing between country and city.
	 */
	public final void promptUpgradeCity() {
		DialogInterfaceHandler listener = new DialogInterfaceHandler(
				DIALOG_UPGRADE_CITY, null, this);

		AlertDialog.Builder builder = new AlertDialog.Builder(
				getDialogContext()).setMessage(getString(R.string.upgradecity))
				.setPositiveButton(R.string.upgrades, listener)
				.setNegativeButton(R.string.button_cancel, listener);

		builder.show();
	}

	public final void promptUpgradeCountry() {
		DialogInterfaceHandler listener = new DialogInterfaceHandler(
				DIALOG_UPGRADE_COUNTRY, null, this);

		AlertDialog.Builder builder = new AlertDialog.Builder(
				getDialogContext()).setMessage(
				getString(R.string.upgradecountry)).setPositiveButton(
				R.string.upgrades, listener).setNegativeButton(
				R.string.button_cancel, listener);

		builder.show();
	}

	/**
	 * Same country upgrade flow as promptUpgradeCountry, with a message worded for the camera
	 * screen.
	 */
	public final void promptUpgradeCountryInCamera() {
		DialogInterfaceHandler listener = new DialogInterfaceHandler(
				DIALOG_UPGRADE_COUNTRY, null, this);

		AlertDialog.Builder builder = new AlertDialog.Builder(
				getDialogContext()).setMessage(
				getString(R.string.upgradecountrycamera)).setPositiveButton(
				R.string.upgrades, listener).setNegativeButton(
				R.string.button_cancel, listener);

		builder.show();
	}

	// -------------------------------------------------------------------------
	// for product and in-app billing
	// -------------------------------------------------------------------------

	private final void refreshProduct() {
		// Recomputes appfeature from purchased product ids, sets freeTrial when no feature bit
		// results, seeds the trial expiry on first use and rebuilds the allowed-city set. E.g. a
		// purchase id of productIdPrefix + "city.usa" keeps "usa" after the dot and sets
		// FEATURE_USA; productIdPrefix + "flowcity_city" has no dot and sets FEATURE_FLOWCITY |
		// FEATURE_CITY.
		MyLog.v(TAG, "refreshProduct");
		// Preset items from config take precedence over the purchase database.
		Set<String> items = purchasedItems;
		if (items == null)
			items = purchaseDatabase.queryAllPurchasedItems();

		int features = 0;
		if (items != null && !items.isEmpty()) {
			// With purchases, expiry falls back to the build's end date; a trial overwrites it
			// below.
			expiryDate = appExpiryDate;
			for (String productId : items) {
				MyLog.v(TAG, "purchased item: " + productId);
				// Ids without the configured prefix are skipped; if all are skipped the result is
				// 0, which means free trial.
				if (productId != null
						&& productId.startsWith(productIdPrefix)) {
					productId = productId.substring(productIdPrefix.length());
					// Upgrade ids have the form from.to, and only the part after the last state's
					// dot counts; with no dot, indexOf gives -1 and the whole id is used.
					String[] to = productId.substring(
							productId.indexOf('.') + 1).split("_");
					List<String> list = Arrays.asList(to);
					if (list.contains("flowcity"))
						features |= FEATURE_FLOWCITY;
					if (list.contains("flowusa"))
						features |= FEATURE_FLOWUSA;
					if (list.contains("city"))
						features |= FEATURE_CITY;
					if (list.contains("usa"))
						features |= FEATURE_USA;
					if (list.contains("video"))
						features |= FEATURE_FASTVIDEO;
				}
			}
		}

		appfeature = features;
		// Any owned feature ends the trial; no feature restarts it, reading the stored expiry.
		freeTrial = (appfeature == 0);
		if (freeTrial) {
			expiryDate = getDevPrefLong(DEVPREFS_EXPIRY_KEY, 0);
			// device already have free trial expiry date? if not, initialise to
			// now + FREE_TRIAL_PERIOD so the features can be restricted
			// immediately.
			if (expiryDate <= 0) {
				updateFreeTrialDate(System.currentTimeMillis()
						+ FREE_TRIAL_PERIOD);
			}
		}

		updateRestrictedCitySet();

		MyLog.v(TAG, "freeTrial: " + freeTrial + ", appfeature: " + features
				+ ", expiryDate: "
				+ DateFormat.format("yyyy/MM/dd hh:mm:ss", expiryDate));
	}

	/**
	 * Builds with preset purchased items are not offered upgrades.
	 */
	public final boolean isUpgradable() {
		return purchasedItems == null;
	}

	/**
	 * Compares against the configured build end date, independent of any trial.
	 */
	public final boolean isAppExpired() {
		return (appExpiryDate < System.currentTimeMillis());
	}

	/**
	 * Only meaningful during a trial; a paid user never counts as trial-expired.
	 */
	public final boolean isFreeTrialExpired() {
		return (isFreeTrial() && (expiryDate < System.currentTimeMillis()));
	}

	public final boolean isFreeTrial() {
		return freeTrial;
	}

	/**
	 * The trial grants fast video, city and flow access, but not the whole country.
	 */
	public final boolean hasFastVideo() {
		return (freeTrial || (appfeature & FEATURE_FASTVIDEO) != 0);
	}

	public final boolean hasWholeCountry() {
		return (appfeature & FEATURE_USA) != 0;
	}

	public final boolean hasCity() {
		return (freeTrial || (appfeature & (FEATURE_CITY | FEATURE_USA)) != 0);
	}

	/**
	 * True for city without country; e.g. CITY|USA masks to 0x0C, not 0x04, so it is false.
	 */
	public final boolean hasCityOnly() {
		return (freeTrial || (appfeature & (FEATURE_CITY | FEATURE_USA)) == FEATURE_CITY);
	}

	public final boolean hasFlow() {
		return (freeTrial || (appfeature & (FEATURE_FLOWCITY | FEATURE_FLOWUSA)) != 0);
	}

	/**
	 * Tests raw bits only, without the trial grants that the hasX methods add.
	 */
	public final boolean hasFeature(int feature) {
		return (appfeature & feature) != 0;
	}

	// returns the current year, or the next year from October on
	private final int getBuyYear() {
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		// Calendar months are zero-based, so OCTOBER is 9 and this covers October to December.
		if (cal.get(Calendar.MONTH) >= Calendar.OCTOBER) {
			year++;
		}
		return year;
	}

	private final int getCameraFeature(int features) {
		return features & ~(FEATURE_FLOWCITY | FEATURE_FLOWUSA); /* 1100 */
	}

	private final int getFlowFeature(int features) {
		return features & (FEATURE_FLOWCITY | FEATURE_FLOWUSA); /* 0011 */
	}

	/**
	 * A mask of 0 counts as flow-only, so a first purchase uses the plain feature string in
	 * getBuyID.
	 */
	private final boolean isFlowFeatureOnly(int features) {
		// if there's no camera feature, then it's flow feature only
		return getFlowFeature(features) == features;
	}

	/**
	 * Joins the names of set bits in bit order with '_'; e.g. 0x15 gives "flowcity_city_video",
	 * and 0 gives null.
	 */
	private final String getProductFeatureString(int features) {
		StringBuffer sb = null;
		for (int i = 0, l = FEATURE_STRING.length; i < l; i++) {
			if ((((1 << i) & features) != 0)) {
				if (sb == null)
					sb = new StringBuffer();
				else
					sb.append('_');
				sb.append(FEATURE_STRING[i]);
			}
		}
		return (sb != null ? sb.toString() : null);
	}

	/**
	 * Drops the lesser tier when the greater one is present; e.g. 0x0F becomes 0x0A, so owning USA
	 * makes a CITY request a no-op.
	 */
	private final int normalizeFeature(int features) {
		if ((features & FEATURE_FLOWUSA) != 0)
			// if flowusa, ignore flowcity
			features &= ~FEATURE_FLOWCITY;
		if ((features & FEATURE_USA) != 0)
			// if usa, ignore city
			features &= ~FEATURE_CITY;
		return features;
	}

	/**
	 * Only one listener is held; registering replaces the previous one.
	 */
	public final void registerMarketEventListener(MarketEventListener listener) {
		purchaseObserver.setListener(listener);
	}

	/**
	 * Clears only if the given listener is still current, so a late unregister cannot remove a
	 * newer listener.
	 */
	public final void unregisterMarketEventListener(
			MarketEventListener listener) {
		if (purchaseObserver.getListener() == listener)
			purchaseObserver.setListener(null);
	}

	/**
	 * Maps a successful purchase to a string resource named after the product; e.g.
	 * productIdPrefix + "city.usa" looks up "upgradesuccess_city0usa". Returns 0 when the response
	 * is not OK, the id lacks the prefix or no such resource exists.
	 */
	public final int getBuyResult(BillingService.RequestPurchase request,
			Consts.ResponseCode responseCode) {
		String sResID = null;
		int resID = 0;
		if (responseCode == Consts.ResponseCode.RESULT_OK) {
			if (request.mProductId != null
					&& request.mProductId.startsWith(productIdPrefix)) {
				// The dot becomes '0' so the name is valid as a resource identifier.
				sResID = request.mProductId
						.substring(productIdPrefix.length()).replace('.', '0');
				sResID = "upgradesuccess_" + sResID;
				resID = getResources().getIdentifier(sResID, "string",
						getPackageName());
				MyLog.v(TAG, "try to get res: " + sResID + ", resid: " + resID);
			}
		}
		return resID;
	}

	/**
	 * Builds the product id for adding the requested features to what is owned, or returns null
	 * when nothing would change or when an upgrade mixes camera and flow features.
	 */
	private final String getBuyID(int features) {
		String productId = null;

		int prev = normalizeFeature(appfeature);
		int next = normalizeFeature(appfeature | features);
		// e.g. owning USA and asking for CITY normalizes both sides to 0x08, so null is returned
		// and no purchase starts.
		if (prev == next) {
			return productId;
		}

		String featureString;
		// Initial or flow-only purchases name only the requested features, e.g. "flowcity_city".
		if (isFlowFeatureOnly(prev) || isFlowFeatureOnly(features)) {
			featureString = getProductFeatureString(features);
		} else {
			// upgrading both camera and flow features at once is not supported
			// here
			if (getFlowFeature(features) != 0) {
				MyLog
						.e(TAG,
								"Cannot upgrade both camera and flow features after initial phase");
				return productId;
			}
			// Camera upgrades name the old and new camera states; e.g. owning CITY and asking for
			// USA gives "city.usa", which refreshProduct reads as USA.
			featureString = getProductFeatureString(getCameraFeature(prev))
					+ "." + getProductFeatureString(getCameraFeature(next));
		}

		productId = productIdPrefix + featureString;
		MyLog.v(TAG, "requestPurchase: " + productId);

		return productId;
	}

	/**
	 * Returns false without contacting billing when getBuyID yields no id; fake is passed through
	 * to the billing request.
	 */
	public final boolean doBuyProduct(int features, boolean fake) {
		String productId = getBuyID(features);
		if (productId != null) {
			return billingService.requestPurchase(productId, null, fake);
		} else {
			return false;
		}
	}

	public final void buyProduct(int features) {
		buyProduct(features, null);
	}

	/**
	 * Opens UpgradeActivity with the requested features and an optional extra tag; requires a
	 * resumed activity, otherwise nothing happens.
	 */
	public final void buyProduct(int features, String extra) {
		Context ctx = getDialogContext();
		if (ctx != null) {
			Intent i = new Intent(this, UpgradeActivity.class);
			i.putExtra("buyproduct", features)
					.putExtra("extra", extra);

			ctx.startActivity(i);
		}
	}

	public final boolean shouldShowWelcome() {
		return !getPrefBoolean(PREFS_WELCOME_KEY, false);
	}

	public final void showWelcomeDone() {
		setPrefBoolean(PREFS_WELCOME_KEY, true);
	}

	/**
	 * Stored layer choices are masked by entitlement on both read and write, so losing a feature
	 * hides the layer even if the preference is true.
	 */
	public final boolean isShowTrafficLayer() {
		return hasFlow() && getPrefBoolean(PREFS_SHOWTRAFFIC_KEY, true);
	}

	public final void setShowTrafficLayer(boolean b) {
		setPrefBoolean(PREFS_SHOWTRAFFIC_KEY, b && hasFlow());
	}

	public final boolean isShowCameraLayer() {
		return hasCity() && getPrefBoolean(PREFS_SHOWCAMERA_KEY, true);
	}

	public final void setShowCameraLayer(boolean b) {
		setPrefBoolean(PREFS_SHOWCAMERA_KEY, b && hasCity());
	}

	/**
	 * Deletes cache files last modified before the given time.
	 */
	private final void clearCacheFile(long expiry) {
		File files[] = tmpcachedir.listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.lastModified() < expiry)
					f.delete();
			}
		}
	}

	/**
	 * Sweeps entries older than five minutes (300000 ms) when the directory itself has not been
	 * modified within that window, and creates the directory if absent.
	 */
	public final File getTmpCacheDir() {
		if (tmpcachedir.exists()) {
			long expiry = System.currentTimeMillis() - 300000L;
			if (tmpcachedir.lastModified() < expiry)
				clearCacheFile(expiry);
		} else
			tmpcachedir.mkdirs();
		return tmpcachedir;
	}

	public final Drawable getListSelectedDrawable() {
		return listSelectedDrawable;
	}

	// refresh button drawable
	public final Drawable getRefreshDrawable() {
		return refreshDrawable;
	}

	// refresh button drawable for giving expiry warning
	public final Drawable getExpiryDrawable() {
		return expiryDrawable;
	}

	public final boolean checkBillingSupported() {
		// billing only for builds without preset purchased items
		return isUpgradable() && billingService.checkBillingSupported();
	}

	/**
	 * In fake-buy builds, nothing is sent to the billing service.
	 */
	public final boolean forceRestoreBillingDatabase() {
		return (fakebuy ? false : billingService.restoreTransactions());
	}

	/**
	 * If no successful restore has been recorded, a restore is requested;
	 * onRestoreTransactionsResponse records the flag once the market answers OK.
	 */
	public final boolean restoreBillingDatabase() {
		boolean ok = getDevPrefBoolean(DEVPREFS_BILLINGDB_KEY, false);
		if (!ok) {
			// restore transaction from market server
			ok = !forceRestoreBillingDatabase();
		}
		return ok;
	}

	public final boolean isCheckImport() {
		return checkimport;
	}

	public final void setCheckImport(boolean b) {
		checkimport = b;
	}

	public final void startAsyncTask(String name, Object... params) {
		if (activeactivity == null)
			throw new IllegalArgumentException("No current activity");

		Class c = activeactivity.getClass();
		while (c.getPackage().equals(OUR_PACKAGE)) {
			Method run = Util.findMethod(c, name);
			if (run == null) {
				c = c.getSuperclass();
				continue;
			}

			// Companion methods are looked up only in the class that declares the run method.
			Method[] methods = c.getDeclaredMethods();
			Async ann;
			Method pre = null, post = null, cancelled = null;
			String s;

			ann = run.getAnnotation(Async.class);
			if (ann != null) {
				s = ann.pre();
				if (!"".equals(s))
					pre = Util.findMethod(methods, s);

				s = ann.cancelled();
				if (!"".equals(s))
					cancelled = Util.findMethod(methods, s);

				s = ann.post();
				if (!"".equals(s))
					post = Util.findMethod(methods, s);
			}

			// The task holds the activity resumed at start time; onActivityPaused cancels it when
			// that activity pauses.
			ManagedAsyncTask task = new ManagedAsyncTask(name, activeactivity,
					pre, run, post, cancelled);
			Util.startAsyncTask(task, params);
			return;
		}
		throw new IllegalArgumentException("Method not found: " + name);
	}

	/**
	 * Builds all shared state; order matters because later steps use earlier ones, and
	 * refreshProduct must run last. Any failure is rethrown as a RuntimeException so the process
	 * does not continue half-initialised.
	 */
	@Override
	public void onCreate() {
		try {
			Resources res = getResources();
			// Created before any preference write, because setPrefString calls dataChanged on it.
			backupManager = new MyBackupManager(this);
			prefs = this.getSharedPreferences(getPrefName(this),
					Context.MODE_PRIVATE);
			devprefs = this.getSharedPreferences(getDevPrefName(this),
					Context.MODE_PRIVATE);

			// Device id is read from devprefs, so devprefs must be opened first.
			String deviceid = Util.getDeviceId(this, devprefs);
			String appname = getString(R.string.config_log_app_name);
			URL appLogURL = new URL(getString(R.string.config_applog_url));
			GAID = getString(R.string.config_gaid);
			handler = new Handler();
			logger = new ServerLogger(getFilesDir(), appLogURL, appname,
					deviceid);
			tracker = GoogleAnalyticsTracker.getInstance();

			String versionname = Util.getVersionName(this);
			String version = getPrefString(PREFS_VERSION_KEY, null);
			// if version string is null, then it's first run and settings
			// from an old version may be imported
			checkimport = (version == null);
			// On first run and on every version change the stored routes are replaced by the
			// default empty routes named in resources.
			if (!versionname.equals(version)) {
				setPrefString(PREFS_VERSION_KEY, versionname);
				// copy default My Routes from resources
				String[] names = res.getStringArray(R.array.defaultMyRoutes);
				ArrayList<MyRoute> list = new ArrayList<MyRoute>();
				for (String routeName : names) {
					list.add(new MyRoute(routeName, new ArrayList<CameraKey>()));
				}
				setMyRoutes(list);
			}

			// The public key is set before billing objects are created.
			BillingSecurity.setPublicKey(getString(R.string.config_market_public_key));
			billingService = new BillingService();
			billingService.setContext(this);
			purchaseDatabase = new PurchaseDatabase(this);
			// The observer posts through handler, so handler must already exist.
			purchaseObserver = new TSPurchaseObserver();
			ResponseHandler.register(purchaseObserver);
			productIdPrefix = getString(R.string.config_product_id_prefix);

			// The end date is parsed in the device's default time zone.
			appExpiryDate = (new SimpleDateFormat("yyyyMMdd")).parse(
					getString(R.string.config_app_expiry_date)).getTime();

			fakebuy = "true".equals(getString(R.string.config_fake_buy));
			String pis = getString(R.string.config_purchased_items);
			// Preset items are comma-separated product ids; an empty string leaves purchasedItems
			// null, enabling in-app billing.
			if (pis != null && !pis.equals(""))
				purchasedItems = new HashSet<String>(Arrays.asList(pis
						.split(",")));

			nearbyDistance = Integer
					.parseInt(getString(R.string.config_nearby_city_distance));
			tempDisThreshold = Integer
					.parseInt(getString(R.string.config_tempdis_threshold));
			tempDisString = getString(R.string.camera_temporarily_disabled);
			maxFastCamRefreshRate = Integer
					.parseInt(getString(R.string.config_max_fast_cam_refresh_rate));
			maxHistorySize = Integer
					.parseInt(getString(R.string.config_max_history_size));
			maxCameraInList = Integer
					.parseInt(getString(R.string.config_max_camera_in_list));

			// Both source adapters are combined behind one CameraAdapter, and init runs before
			// anything queries cities.
			camadapter = new UnionCameraAdapter(
					new DallasCameraAdapter(this, new URL(
							getString(R.string.config_dallas_url)),
							Integer.parseInt(getString(R.string.config_dallas_refresh_time))), 
							new TrafficLandAdapter(this, new URL(
							getString(R.string.config_city_url)), new URL(
							getString(R.string.config_camera_url)),
							Integer
									.parseInt(getString(R.string.config_camera_refresh_time)), 
									Integer.parseInt(getString(R.string.config_camera_cache_size))));
			camadapter.init();

			tmpcachedir = new File(getCacheDir(), "myroute");

			// Only these two types are available to @Inject fields.
			injectMap = new HashMap<Class, Object>();
			injectMap.put(TrafficSmartApplication.class, this);
			injectMap.put(CameraAdapter.class, camadapter);

			tasks = new ArrayList<AsyncTask>();

			listSelectedDrawable = Util.getListSelectedDrawable(this);
			MyLog.v(TAG, "system default drawable: " + listSelectedDrawable);
			if (listSelectedDrawable == null)
				listSelectedDrawable = res
						.getDrawable(R.drawable.list_selector_background_focus);

			refreshDrawable = res.getDrawable(R.drawable.stat_notify_sync);
			// mutate gives this drawable its own state, so the colour filter does not also tint
			// refreshDrawable, which comes from the same resource.
			expiryDrawable = res.getDrawable(R.drawable.stat_notify_sync)
					.mutate();
			expiryDrawable.setColorFilter(0xff00ff00, PorterDuff.Mode.SRC_ATOP);

			// Runs after the product prefix, expiry date and preset items are set, since it reads
			// all three.
			refreshProduct();
		} catch (Exception e) {
			MyLog.e(TAG, "Failed to create application", e);
			throw new RuntimeException(e);
		}
	}

	/**
	 * Forwards billing callbacks to the one registered listener, updating features and the restore
	 * flag first so the listener sees current state.
	 */
	private class TSPurchaseObserver extends PurchaseObserver {
		MarketEventListener listener;

		public TSPurchaseObserver() {
			// Callbacks are delivered through the application's main-thread handler.
			super(handler);
		}

		public void setListener(MarketEventListener listener) {
			this.listener = listener;
		}

		public MarketEventListener getListener() {
			return listener;
		}

		/**
		 * Only a listener that is also an Activity can serve as the activity the billing code asks
		 * for.
		 */
		@Override
		public Activity getActivity() {
			Activity activity = null;
			if (listener != null && listener instanceof Activity)
				activity = (Activity) listener;
			return activity;
		}

		@Override
		public void onBillingSupported(boolean supported) {
			if (listener != null)
				listener.onBillingSupported(supported);
		}

		@Override
		public void onPurchaseStateChange(
				Consts.PurchaseState purchaseState, String itemId, int quantity,
				long purchaseTime, String developerPayload) {
			// Features are recomputed before the listener hears of the change.
			refreshProduct();
			if (listener != null) {
				listener.onPurchaseStateChange(purchaseState, itemId, quantity,
						purchaseTime, developerPayload);
			}
		}

		@Override
		public void onRequestPurchaseResponse(
				BillingService.RequestPurchase request,
				Consts.ResponseCode responseCode) {
			if (listener != null) {
				listener.onRequestPurchaseResponse(request, responseCode);
			}
		}

		@Override
		public void onRestoreTransactionsResponse(
				BillingService.RestoreTransactions request,
				Consts.ResponseCode responseCode) {
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				// Recorded only on success, so restoreBillingDatabase retries on the next call
				// after a failure.
				setDevPrefBoolean(DEVPREFS_BILLINGDB_KEY, true);
				refreshProduct();
			}

			if (listener != null) {
				listener.onRestoreTransactionsResponse(request, responseCode);
			}
		}
	}
}
