/*
 * Serves files from the app's private files directory, read-only and by the last segment of the
 * requested URI path. `openFile` hands back a read-only descriptor. `query` returns a one-row,
 * MediaStore-style cursor with the file's path, size, names, timestamps and a MIME type taken from
 * its extension. `getType` guesses the type from the whole URI string. Insert, update and delete
 * all throw `UnsupportedOperationException`.
 */
package com.prideza.trafficsmart;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URLConnection;

public class LocalFileContentProvider extends ContentProvider {

	/**
	 * Column order must match the value order in `query`'s `addRow`.
	 */
	static final String[] columns = new String[] {
			MediaStore.MediaColumns.DATA,
			MediaStore.MediaColumns.SIZE,
			MediaStore.MediaColumns.DISPLAY_NAME,
			MediaStore.MediaColumns.TITLE,
			MediaStore.MediaColumns.DATE_ADDED,
			MediaStore.Images.ImageColumns.DATE_MODIFIED,
			MediaStore.Images.ImageColumns.MIME_TYPE };

	private static final String TAG = "LocalFileContentProvider";

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		MyLog.v(TAG, "request content: " + uri);
		File file = new File(uri.getPath());
		// Only the file name is kept, so any directories in the URI path are dropped and the name
		// is resolved in the private files directory.
		file = getContext().getFileStreamPath(file.getName());
		MyLog.v(TAG, "request file: " + file.getAbsolutePath());
		// The requested mode is ignored and the file is always opened read-only. A missing file
		// makes `open` throw `FileNotFoundException`.
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public boolean onCreate() {
		// Returns true because the provider has nothing to set up.
		return true;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		MyLog.v(TAG, "delete: " + uri);
		throw new UnsupportedOperationException("Not supported by this provider");
	}

	@Override
	public String getType(Uri uri) {
		// Returns null when the name's extension is not recognised.
		String mimetype = URLConnection.guessContentTypeFromName(uri.toString());
		MyLog.v(TAG, "getType: " + uri + ", mimetype: " + mimetype);
		return mimetype;
	}

	final String getMimeType(String uri) {
		String mimeType = null;
		int idx = uri.lastIndexOf(".");
		if (idx >= 0) {
			String ext = uri.substring(idx + 1).toLowerCase();
			if (ext.equals("jpg")) {
				mimeType = "image/jpeg";
			} else if (ext.equals("png")) {
				mimeType = "image/png";
			} else if (ext.equals("gif")) {
				mimeType = "image/gif";
			}
		}
		return mimeType;
	}

	@Override
	public Uri insert(Uri uri, ContentValues contentvalues) {
		MyLog.v(TAG, "insert: " + uri);
		throw new UnsupportedOperationException("Not supported by this provider");
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		MyLog.v(TAG, "query: " + uri);
		File file = new File(uri.getPath());
		file = getContext().getFileStreamPath(file.getName());
		// A missing or unreadable file returns this cursor with zero rows.
		MatrixCursor cursor = new MatrixCursor(columns, 1);
		if (file.canRead()) {
			String mimetype = getMimeType(uri.toString());
			// `file.lastModified()` fills both `DATE_ADDED` and `DATE_MODIFIED`, and the file name
			// serves as both display name and title.
			cursor.addRow(new Object[] {
					file.getAbsolutePath(),
					file.length(),
					file.getName(),
					file.getName(),
					file.lastModified(),
					file.lastModified(),
					mimetype});
		}
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues contentvalues, String selection,
			String[] selectionArgs) {
		MyLog.v(TAG, "update: " + uri);
		throw new UnsupportedOperationException("Not supported by this provider");
	}
}
