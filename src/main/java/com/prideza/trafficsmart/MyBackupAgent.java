/*
 * Registers two backup helpers so the platform backup service saves and restores the shared
 * preferences and files that TrafficSmartApplication lists for backup. onBackup and onRestore only
 * log and then let BackupAgentHelper dispatch to those helpers.
 */
package com.prideza.trafficsmart;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.ParcelFileDescriptor;

import java.io.IOException;

public class MyBackupAgent extends BackupAgentHelper {
	private static final String TAG = "MyBackupAgent";
	/**
	 * These keys tag each helper's data within the backup set; restore hands data back by key, so
	 * changing one would leave earlier backups unmatched.
	 */
	private static final String PREFS_BACKUP_KEY = "prefs";
	private static final String FILES_BACKUP_KEY = "files";

	@Override
	public void onCreate() {
		addHelper(PREFS_BACKUP_KEY, new SharedPreferencesBackupHelper(this, TrafficSmartApplication.getBackupPrefs(this)));
		addHelper(FILES_BACKUP_KEY, new FileBackupHelper(this, TrafficSmartApplication.getBackupFiles(this)));
	}

	@Override
	public void onBackup(ParcelFileDescriptor oldState, BackupDataOutput data, ParcelFileDescriptor newState) throws IOException {
		MyLog.v(TAG, "onBackup");
		super.onBackup(oldState, data, newState);
	}

	@Override
	public void onRestore(BackupDataInput data, int appVersionCode, ParcelFileDescriptor newState) throws IOException {
		MyLog.v(TAG, "onRestore");
		super.onRestore(data, appVersionCode, newState);
	}
}
