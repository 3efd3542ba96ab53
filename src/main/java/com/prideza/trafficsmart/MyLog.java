/*
 * Static wrappers that pass the tag, message and, in the three-argument forms, the Throwable
 * unchanged to the android.util.Log call of the same level, so nothing is filtered or reformatted
 * here.
 */
package com.prideza.trafficsmart;

import android.util.Log;

/**
 * The app's log calls, handed on to android.util.Log.
 */
public class MyLog {
	public static void v(String tag, String msg) {
		Log.v(tag, msg);
	}

	/**
	 * The Throwable forms let Log print the stack trace after the message.
	 */
	public static void v(String tag, String msg, Throwable t) {
		Log.v(tag, msg, t);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void d(String tag, String msg, Throwable t) {
		Log.d(tag, msg, t);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void w(String tag, String msg, Throwable t) {
		Log.w(tag, msg, t);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable t) {
		Log.e(tag, msg, t);
	}
}
