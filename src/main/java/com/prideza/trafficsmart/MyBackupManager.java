/*
 * Wraps the platform BackupManager through reflection so callers can signal that backed-up data
 * changed even where that class cannot be loaded, in which case every call quietly does nothing.
 */
package com.prideza.trafficsmart;

import android.content.Context;

import java.lang.reflect.Method;

public class MyBackupManager {
	private static final String TAG = "MyBackupManager";
	private static Class BackupManagerClass = null;
	private static Method BackupManagerDataChanged = null;
	private Object backupManager;

	static {
		// A lookup failure is swallowed, leaving both static fields null, which the constructor
		// treats as no backup support.
		try {
			BackupManagerClass = Class.forName("android.app.backup.BackupManager");
			BackupManagerDataChanged = BackupManagerClass.getMethod("dataChanged");
		} catch (Exception e) {
		}
	}
	public MyBackupManager(Context context) {
		if (BackupManagerDataChanged!=null) {
			try {
				backupManager = BackupManagerClass.getDeclaredConstructor(Context.class).newInstance(context);
			} catch (Exception e) {
				MyLog.e(TAG, "Failed to instantiate backup manager", e);
			}
		}
	}
	public void dataChanged() {
		if (backupManager!=null) {
			try {
				MyLog.v(TAG, "notify backup manager");
				BackupManagerDataChanged.invoke(backupManager);
			} catch (Exception e) {
				MyLog.e(TAG, "failed to notify backup manager", e);
			}
		}
	}
}
