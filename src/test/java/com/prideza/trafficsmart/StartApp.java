package com.prideza.trafficsmart;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TabHost;


import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Starts the app as the launcher does, with the replacement server running, and runs it until it
 * waits for the user; prints the screen and saves target/start/SCREEN.png. Not part of the test
 * run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dcity=CODE for a
 * city chosen before]. It also plays the system's part for the tests: it starts the activities the
 * app asks for and hands results back when one finishes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends ServerTest {
	static final long QUIET_MS = 1500;
	static final long TIMEOUT_MS = 120000;
	/** Off while a screen shows whose worker task lasts as long as it does (ShowCamera, SlideShow): settle() then waits for running threads only. */
	boolean countTasks = true;
	/** Workers an earlier test left waiting in the pool, which never end. */
	final int tasksBefore = ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount();

	final ArrayList<ActivityController<? extends Activity>> task = new ArrayList<ActivityController<? extends Activity>>();
	final ArrayList<Integer> requestCodes = new ArrayList<Integer>();
	/** Activities running inside another (tab contents, BaseActivityGroup screens), and who asked for each result. */
	final ArrayList<Activity> embedded = new ArrayList<Activity>();
	final HashMap<Activity, Activity> requesters = new HashMap<Activity, Activity>();


	@Test
	public void start() throws Exception {
		TrafficSmartApplication app = (TrafficSmartApplication) RuntimeEnvironment.getApplication();
		if (System.getProperty("city") != null) {
			app.setPrefString("current_city", System.getProperty("city"));
		}
		launch();
		Activity shown = settle();
		if (shown instanceof TabActivity) {
			// Robolectric's TabHost starts no tab content: the current tab's is started as a TabHost does
			tapTab(((TabActivity) shown).getTabHost().getCurrentTab());
			shown = settle();
		}
		String name = screenName(shown);
		File png = new File("target/start/" + shown.getClass().getSimpleName() + ".png");
		savePNG(shown, png);
		System.out.println("Screen: " + name + " (" + png + ")");
	}

	/** Starts the manifest's MAIN/LAUNCHER activity from the launcher intent. */
	void launch() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// a new process: the base screens keep the application in a static, not yet set
		ReflectionHelpers.setStaticField(BaseTabActivity.class, "app", null);
		ReflectionHelpers.setStaticField(BaseMapActivity.class, "app", null);
		embed(app);
		start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()), -1);
	}

	Activity top() {
		return task.get(task.size() - 1).get();
	}

	void start(Intent intent, int requestCode) throws Exception {
		Class<? extends Activity> c = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		ActivityController<? extends Activity> caller = task.isEmpty() ? null : task.get(task.size() - 1);
		if (caller != null) {
			caller.pause();
		}
		task.add(Robolectric.buildActivity(c, intent).setup());
		requestCodes.add(requestCode);
		if (requestCode >= 0 && caller != null && caller.get() instanceof TabActivity) {
			// a tab's content asks through the tab activity, and its result goes back to it
			requesters.put(top(), ((TabActivity) caller.get()).getLocalActivityManager().getCurrentActivity());
		}
		if (caller != null) {
			caller.stop();
			if (caller.get().isFinishing()) {
				caller.destroy();
				requestCodes.remove(task.indexOf(caller));
				task.remove(caller);
			}
		}
	}

	/** The top activity finished: the one below comes back and gets its result. */
	void finishTop() {
		ActivityController<? extends Activity> done = task.remove(task.size() - 1);
		int requestCode = requestCodes.remove(requestCodes.size() - 1);
		done.pause();
		if (!task.isEmpty()) {
			ActivityController<? extends Activity> back = task.get(task.size() - 1);
			back.restart();
			if (requestCode >= 0) {
				ShadowActivity s = shadowOf(done.get());
				Activity to = requesters.containsKey(done.get()) ? requesters.remove(done.get()) : back.get();
				shadowOf(to).callOnActivityResult(requestCode, s.getResultCode(), s.getResultIntent());
			}
			back.resume();
		}
		done.stop().destroy();
	}

	/**
	 * Runs the main looper, the started activities and the app's threads until nothing has moved
	 * for QUIET_MS; returns the activity on top.
	 */
	Activity settle() throws Exception {
		long begin = System.currentTimeMillis();
		long quiet = begin;
		while (System.currentTimeMillis() - quiet < QUIET_MS && System.currentTimeMillis() - begin < TIMEOUT_MS) {
			boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
			shadowOf(Looper.getMainLooper()).idle();
			ShadowActivity.IntentForResult next = shadowOf(top()).getNextStartedActivityForResult();
			if (next != null && next.intent.getComponent() != null) {
				start(next.intent, next.requestCode);
				busy = true;
			}
			else if (!task.isEmpty() && top().isFinishing()) {
				finishTop();
				busy = true;
			}
			for (Activity child : new ArrayList<Activity>(embedded)) {
				if (child.isFinishing()) {
					// Android tells the parent, which Robolectric's finish() leaves out
					embedded.remove(child);
					ReflectionHelpers.setField(Activity.class, child, "mResultCode", shadowOf(child).getResultCode());
					ReflectionHelpers.setField(Activity.class, child, "mResultData", shadowOf(child).getResultIntent());
					child.getParent().finishFromChild(child);
					busy = true;
				}
			}
			if (busy || (countTasks && ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > tasksBefore) || appThreadRunning()) {
				quiet = System.currentTimeMillis();
			}
			Thread.sleep(20);
		}
		return top();
	}

	/**
	 * Lets activities run inside others (LocalActivityManager) as on a device: ActivityThread gets
	 * the system context and the sandbox package name it asks for, and getParent() the parent.
	 */
	void embed(Application app) throws Exception {
		Object thread = ReflectionHelpers.callStaticMethod(Class.forName("android.app.ActivityThread"), "currentActivityThread");
		ReflectionHelpers.setField(thread, "mSystemContext", app.getBaseContext());
		Object pm = app.getPackageManager();
		final Object ipm = ReflectionHelpers.getField(pm, "mPM");
		Class<?> ipmc = Class.forName("android.content.pm.IPackageManager");
		ReflectionHelpers.setField(pm, "mPM", Proxy.newProxyInstance(ipmc.getClassLoader(), new Class<?>[] {ipmc}, (proxy, m, args) -> {
			if (m.getName().equals("getSdkSandboxPackageName")) {
				return "com.android.sdksandbox";
			}
			try {
				return m.invoke(ipm, args);
			}
			catch (InvocationTargetException e) {
				throw e.getCause();
			}
		}));
		app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			public void onActivityPreCreated(Activity a, Bundle b) {
				Activity parent = ReflectionHelpers.getField(a, "mParent");
				if (parent != null) {
					shadowOf(a).setParent(parent);
					embedded.add(a);
				}
			}
			public void onActivityCreated(Activity a, Bundle b) {}
			public void onActivityStarted(Activity a) {}
			public void onActivityResumed(Activity a) {}
			public void onActivityPaused(Activity a) {}
			public void onActivityStopped(Activity a) {}
			public void onActivitySaveInstanceState(Activity a, Bundle b) {}
			public void onActivityDestroyed(Activity a) {}
		});
	}

	/**
	 * The user taps tab index of the tab activity on top: as BaseTabHost does, the tab activity may
	 * veto the switch (Robolectric's TabHost does not ask); then the tab's content is started or
	 * resumed inside it and its window shown in the tab content frame, as a TabHost does. Returns
	 * the content shown, or null if vetoed.
	 */
	Activity tapTab(int index) {
		TabActivity main = (TabActivity) top();
		TabHost tabs = main.getTabHost();
		if (!((BaseTabHost.OnTabPreChangeListener) main).onTabPreChanged(tabs.getCurrentTab(), index)) {
			return null;
		}
		tabs.setCurrentTab(index);
		Intent content = shadowOf(shadowOf(tabs).getCurrentTabSpec()).getContentAsIntent();
		View shown = main.getLocalActivityManager().startActivity(tabs.getCurrentTabTag(), content).getDecorView();
		ViewGroup frame = (ViewGroup) main.findViewById(android.R.id.tabcontent);
		for (int i = 0; i < frame.getChildCount(); i++) {
			frame.getChildAt(i).setVisibility(View.GONE);
		}
		if (shown.getParent() == null) {
			frame.addView(shown, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		shown.setVisibility(View.VISIBLE);
		return main.getLocalActivityManager().getCurrentActivity();
	}

	/** A thread other than this one that is running the app's code. */
	boolean appThreadRunning() {
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t != Thread.currentThread() && (t.getState() == Thread.State.RUNNABLE || t.getState() == Thread.State.BLOCKED)) {
				for (StackTraceElement e : t.getStackTrace()) {
					if (e.getClassName().startsWith("com.prideza.trafficsmart.")) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/** Clicks the button with this label in the view tree under v. */
	static boolean clickButton(View v, String label) {
		if (v instanceof Button && label.equals(((Button) v).getText().toString())) {
			return v.performClick();
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			if (clickButton(((ViewGroup) v).getChildAt(i), label)) {
				return true;
			}
		}
		return false;
	}

	static String screenName(Activity a) {
		String name = a.getClass().getSimpleName();
		if (a instanceof TabActivity) {
			name += ", tab " + ((TabActivity) a).getTabHost().getCurrentTabTag();
		}
		return name;
	}

	/** The activity's window with the dialog on top of it, if one shows. */
	static void savePNG(Activity a, File file) throws Exception {
		View v = a.getWindow().getDecorView();
		Bitmap b = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(b);
		v.draw(c);
		Dialog d = ShadowDialog.getLatestDialog();
		if (d != null && d.isShowing()) {
			View dv = d.getWindow().getDecorView();
			c.translate((v.getWidth() - dv.getWidth()) / 2, (v.getHeight() - dv.getHeight()) / 2);
			dv.draw(c);
		}
		file.getParentFile().mkdirs();
		OutputStream os = new FileOutputStream(file);
		b.compress(Bitmap.CompressFormat.PNG, 100, os);
		os.close();
	}
}
