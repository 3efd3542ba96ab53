package com.prideza.trafficsmart;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import java.lang.reflect.Field;
import java.util.ArrayList;

/**
 * Tab content that keeps a stack of this app's screens in one tab. The first screen is the class in
 * the Intent extra "activity". A screen started from inside the group is shown on top; when it
 * finishes, the one below is shown again and, if it asked for a result, gets it in
 * onActivityResult. Intents for anything else (a share chooser, a link) are started as usual.
 */
public class BaseActivityGroup extends ActivityGroup implements BaseTabHost.OnTabPreChangeListener {

	/** A screen on the stack: its id in the LocalActivityManager and the request it answers. */
	private static class Child {
		final String id;
		final int requestCode;

		Child(String id, int requestCode) {
			this.id = id;
			this.requestCode = requestCode;
		}
	}

	private final ArrayList<Child> children = new ArrayList<Child>();
	private int nextId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startChildActivity(new Intent(this, (Class<?>) getIntent().getSerializableExtra("activity")));
	}

	public void startChildActivity(Intent intent) {
		startChildActivityForResult(intent, -1);
	}

	/**
	 * The new screen goes on top of the stack; a requestCode of -1 asks for no result.
	 */
	public void startChildActivityForResult(Intent intent, int requestCode) {
		Child child = new Child(Integer.toString(nextId++), requestCode);
		setContentView(getLocalActivityManager().startActivity(child.id, intent).getDecorView());
		children.add(child);
	}

	@Override
	public void startActivity(Intent intent) {
		if (isOwnScreen(intent)) {
			startChildActivity(intent);
		} else {
			super.startActivity(intent);
		}
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		if (isOwnScreen(intent)) {
			startChildActivityForResult(intent, requestCode);
		} else {
			super.startActivityForResult(intent, requestCode);
		}
	}

	private boolean isOwnScreen(Intent intent) {
		ComponentName component = intent.getComponent();
		return component != null && component.getPackageName().equals(getPackageName());
	}

	/**
	 * A child's finish() comes here. The screen below it gets its result (set with setResult or
	 * setChildResult) before it is shown again, as onActivityResult comes before onResume. Only the
	 * first screen finishing ends the group.
	 */
	@Override
	public void finishFromChild(Activity child) {
		LocalActivityManager manager = getLocalActivityManager();
		int i = children.size() - 1;
		while (i >= 0 && manager.getActivity(children.get(i).id) != child) {
			--i;
		}
		if (i <= 0) {
			super.finishFromChild(child);
			return;
		}
		Child finished = children.remove(i);
		Activity previous = manager.getActivity(children.get(i - 1).id);
		if (finished.requestCode >= 0) {
			((BaseActivityResult) previous).sendActivityResult(finished.requestCode,
					(Integer) getResultField(child, "mResultCode"), (Intent) getResultField(child, "mResultData"));
		}
		if (i == children.size()) {
			// The same id and Intent resume the screen that is already there.
			setContentView(manager.startActivity(children.get(i - 1).id, previous.getIntent()).getDecorView());
		}
		manager.destroyActivity(finished.id, true);
	}

	/**
	 * Activity keeps what setResult was given in fields of its own, which a child's result is read
	 * from, since a child's finish() delivers it nowhere.
	 */
	private static Object getResultField(Activity child, String name) {
		try {
			Field field = Activity.class.getDeclaredField(name);
			field.setAccessible(true);
			return field.get(child);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Back leaves the top screen; on the first screen it goes to the tab activity.
	 */
	@Override
	public void onBackPressed() {
		if (children.size() > 1) {
			getLocalActivityManager().getActivity(children.get(children.size() - 1).id).finish();
		} else if (getParent() != null) {
			getParent().onBackPressed();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * The top screen decides whether the tab may change.
	 */
	@Override
	public boolean onTabPreChanged(int fromIndex, int toIndex) {
		Activity top = getLocalActivityManager().getActivity(children.get(children.size() - 1).id);
		if (top instanceof BaseTabHost.OnTabPreChangeListener) {
			return ((BaseTabHost.OnTabPreChangeListener) top).onTabPreChanged(fromIndex, toIndex);
		}
		return true;
	}
}
