/*
 * Static helpers for the app: reflection lookups, URL connections, link, mail and share intents,
 * file copy and compare, bitmap work, device and version info, SAX parsing, the soft keyboard, and
 * starting AsyncTasks. Two static fields are resolved by reflection when the class loads,
 * AsyncTask's THREAD_POOL_EXECUTOR and its executeOnExecutor method, and startAsyncTask relies on
 * both. Sharing a view renders it to a private PNG and passes it on as a content URI built by
 * constructShareUri. Many helpers catch their own failures and report them as null or false.
 */
package com.prideza.trafficsmart;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.HashMap;
import java.util.Locale;
import java.util.UUID;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Util {

	private static final String TAG = "Util";

	/**
	 * Null when the platform's AsyncTask has no such public static field; startAsyncTask then
	 * falls back to execute().
	 */
	private static final Object THREAD_POOL_EXECUTOR = getFieldMember(AsyncTask.class, "THREAD_POOL_EXECUTOR");

	/**
	 * Reads a public static field, inherited ones included; any failure, such as a missing or
	 * non-static field, yields null.
	 */
	public static final Object getFieldMember(Class c, String name) {
		Object o = null;
		try {
			Field f = c.getField(name);
			o = f.get(null);
		} catch (Exception e) {
		}
		return o;
	}

	/**
	 * Same lookup on obj's runtime class, reading the field's value on obj itself.
	 */
	public static final Object getFieldMember(Object obj, String name) {
		Object o = null;
		try {
			Field f = obj.getClass().getField(name);
			o = f.get(obj);
		} catch (Exception e) {
		}
		return o;
	}
	
	/**
	 * Only methods declared by cls itself are searched; with overloads, whichever comes first in
	 * the array is returned, and a miss returns null.
	 */
	public static final Method findMethod(Class cls, String name) {
		Method[] methods = cls.getDeclaredMethods();
		if (methods != null) {
			for (Method m : methods) {
				if (m.getName().equals(name)) {
					return m;
				}
			}
		}
		return null;
	}

	/**
	 * Unlike the Class overload, a miss here throws rather than returning null.
	 */
	public static final Method findMethod(Method[] methods, String name) {
		if (methods != null) {
			for (Method m : methods) {
				if (m.getName().equals(name)) {
					return m;
				}
			}
		}
		throw new IllegalArgumentException("Method not found: " + name);
	}

	/**
	 * Null when AsyncTask does not declare executeOnExecutor, which sends startAsyncTask to its
	 * fallback.
	 */
	private static final Method methodExecuteOnExecutor = findMethod(AsyncTask.class, "executeOnExecutor");

	/**
	 * Maps each element child's name to the trimmed text of its first child, so for <a><b> x
	 * </b></a> on a it gives {b=x}; later duplicates overwrite earlier ones.
	 */
	private static final HashMap<String, String> getChildNodeValues(Node node) {
		NodeList nodes = node.getChildNodes();
		int len = nodes.getLength();
		HashMap<String, String> values = new HashMap<String, String>();
		for (int i = 0; i < len; i++) {
			Node listItem = nodes.item(i);
			Node n = listItem.getFirstChild();
			if (n != null) {
				if (n.getNodeValue() != null && listItem.getNodeType() == Node.ELEMENT_NODE) {
					values.put(listItem.getNodeName(), n.getNodeValue().trim());
				}
			}
		}
		return values;
	}

	public static final String joinStrings(Collection<String> strs, char delim) {
		StringBuffer sb = new StringBuffer();
		for (String s : strs) {
			// The delimiter goes in only once the buffer has text, so ["a","b"] with ',' gives
			// "a,b", but a leading empty string adds no delimiter: ["","b"] gives "b".
			if (sb.length() > 0) {
				sb.append(delim);
			}
			sb.append(s);
		}
		return sb.toString();
	}

	/**
	 * A malformed URL gives null instead of an exception; I/O failures while opening still throw.
	 */
	public static final URLConnection getURLConnection(String url) throws IOException {
		URLConnection conn = null;
		try {
			conn = getURLConnection(new URL(url));
		} catch (MalformedURLException e) {
		}
		return conn;
	}

	/**
	 * Caching is off and both connect and read time out after 30 s.
	 */
	public static final URLConnection getURLConnection(URL url) throws IOException {
		URLConnection conn = url.openConnection();
		conn.setUseCaches(false);
		conn.setConnectTimeout(30000);
		conn.setReadTimeout(30000);
		return conn;
	}

	public static final boolean showLink(Context context, String link) {
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		// NEW_TASK lets a non-activity context start the viewer.
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		boolean success = false;
		try {
			context.startActivity(i);
			success = true;
		} catch (ActivityNotFoundException e) {
		}
		// False only when no app can handle the link.
		return success;
	}

	public static final boolean email(Activity activity, String address, String subject, String text) {
		Intent i = new Intent(Intent.ACTION_SENDTO);
		i.setData(Uri.parse("mailto:" + address));
		i.putExtra(Intent.EXTRA_SUBJECT, subject);
		i.putExtra(Intent.EXTRA_TEXT, text);
		boolean success = false;
		try {
			activity.startActivity(Intent.createChooser(i, activity.getString(R.string.email)));
			success = true;
		} catch (ActivityNotFoundException e) {
		}
		return success;
	}

	public static final String constructShareUri(Context context, String uri) {
		Uri u = Uri.parse(uri);
    	if (!u.isAbsolute()) {
    		uri = "content://" + context.getPackageName() + uri;
    	}
		return uri;
	}

	public static final boolean share(Activity activity, String subject, String text) {
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType("text/plain");
		i.putExtra(Intent.EXTRA_SUBJECT, subject);
		i.putExtra(Intent.EXTRA_TEXT, text);
		boolean success = false;
		try {
			activity.startActivity(Intent.createChooser(i, activity.getString(R.string.share)));
			success = true;
		} catch (ActivityNotFoundException e) {
		}
		return success;
	}

	public static final boolean share(Activity activity, String subject, Bitmap bitmap, String type) {
		// The image is first inserted into the media store so that receiving apps get a media
		// store URI for it.
		String path = MediaStore.Images.Media.insertImage(activity.getContentResolver(), bitmap, subject, null);
		// null when the media store refused the image
		if (path == null) {
			return false;
		}
		Uri screenshotUri = Uri.parse(path);

		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType(type);
		i.putExtra(Intent.EXTRA_SUBJECT, subject);
		i.putExtra(Intent.EXTRA_STREAM, screenshotUri);
		boolean success = false;
		try {
			activity.startActivity(Intent.createChooser(i, activity.getString(R.string.share)));
			success = true;
		} catch (ActivityNotFoundException e) {
		}
		return success;
	}

	public static final boolean share(Activity activity, String subject, String text, Uri uri, String mime_type) {
		// Starts true and turns false only when no app handles the intent.
		boolean success = true;
		Intent i = new Intent(Intent.ACTION_SEND);
		i.setType(mime_type);
		i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		i.putExtra(Intent.EXTRA_SUBJECT, subject);
		i.putExtra(Intent.EXTRA_STREAM, uri);
		// HTML text is converted to styled text so receivers get rendered formatting rather than
		// tags.
		if ("text/html".equals(mime_type)) {
			i.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(text));
		} else {
			i.putExtra(Intent.EXTRA_TEXT, text);
		}
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		try {
			activity.startActivity(Intent.createChooser(i, activity
					.getString(R.string.share)));
		} catch (ActivityNotFoundException e) {
			success = false;
		}
		return success;
	}

	/**
	 * Draws v at its current size into a bitmap, saves it as a private PNG and shares it through
	 * this app's content URI; a view not yet laid out has zero size, bitmap creation throws, and
	 * the result is false.
	 */
	public static final boolean share(Activity activity, String subject, View v) {
		FileOutputStream os = null;
		try {
			Bitmap bitmap = Bitmap.createBitmap(v.getWidth(), v.getHeight(),
					Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			canvas.drawColor(Color.BLACK);
			// A view can have only one parent, so v is detached and its index kept before it goes
			// into the temporary layout.
			ViewGroup vp = (ViewGroup) v.getParent();
			int vi = 0;
			if (vp != null) {
				vi = vp.indexOfChild(v);
				vp.removeViewAt(vi);
			}
			LinearLayout ll = new LinearLayout(activity);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
			ll.addView(v, params);
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.measure(View.MeasureSpec.getSize(ll.getMeasuredWidth()),
					View.MeasureSpec.getSize(ll.getMeasuredHeight()));
			ll.layout(0, 0, View.MeasureSpec.getSize(v.getWidth()),
					View.MeasureSpec.getSize(v.getHeight()));
			ll.draw(canvas);
			if (vp != null) {
				// v must leave the temporary layout before the original parent can take it back at
				// its old index.
				ll.removeViewAt(0);
				vp.addView(v, vi);
			}
			// The same file name is overwritten on every call. It stays private; the app
			// receiving it reads it through the app's content provider.
			os = activity.openFileOutput("viewsnapshot.png",
					Context.MODE_PRIVATE);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
			os.close();
			// Cleared so the finally block does not close the stream a second time.
			os = null;
			return share(activity,
					subject,
					"",
					Uri.parse(constructShareUri(activity, "/viewsnapshot.png")),
					"image/png");
		} catch (Exception ex) {
			MyLog.e(TAG, "Failed to share view", ex);
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (Exception e) {
				}
			}
		}
		return false;
	}

	public static final void clearContentFiles(Context context, String prefix) {
		for (String name : context.fileList()) {
			if (name.startsWith(prefix)) {
				context.deleteFile(name);
			}
		}
	}

	/**
	 * Close errors are ignored; copy errors and interruption propagate to the caller.
	 */
	public static final void copyFile(File from, File to) throws IOException, InterruptedException {
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(from);
			out = new FileOutputStream(to);
			copyStream(in, out);
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
			}
		}
	}

	public static final void copyStream(InputStream in, OutputStream out) throws IOException, InterruptedException {
		byte[] buffer = new byte[10240];
		int len;
		// The loop ends on the first read that returns zero or less, so data is copied up to end
		// of stream.
		while ((len = in.read(buffer)) > 0) {
			// Interruption is checked after each read, before the chunk is written, so an
			// interrupted copy leaves the output partly written.
			if (Thread.currentThread().isInterrupted()) {
				throw new InterruptedException("interrupted");
			}
			out.write(buffer, 0, len);
		}
	}

	/**
	 * Null when the package info cannot be read.
	 */
	public static final String getVersionName(Context context) {
		String version = null;
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo pinfo = pm.getPackageInfo(context.getPackageName(), 0);
			version = pinfo.versionName;
		} catch (Exception e) {
		}
		return version;
	}

	public static final Context getAppContext(Context ctx, String pname) {
		Context context = null;
		try {
			// Null when pname is not installed or the context cannot be created.
			context = ctx.createPackageContext(pname, Context.CONTEXT_IGNORE_SECURITY);
		} catch (Exception e) {
		}
		return context;
	}

	/**
	 * Deletes only dir's direct entries; a subdirectory that still holds files cannot be deleted,
	 * and then dir itself stays too.
	 */
	public static final void removeDir(File dir) {
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
		dir.delete();
	}

	public static final Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap
				.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);

		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);
		final float roundPx = 12;

		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		// The opaque rounded rectangle with a 12 px radius acts as a mask for the next draw.
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

		// SRC_IN keeps source pixels only where the mask was drawn, so the corners outside the
		// rounded shape stay transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);

		return output;
	}

	/**
	 * The setting is 1 when auto-rotate is on and 0 when off; read errors also give 0.
	 */
	public static final int getAutoRotateSetting(Context context) {
		int sysAutoRotate = 0;
		try {
			sysAutoRotate = Settings.System.getInt(context.getContentResolver(),
					Settings.System.ACCELEROMETER_ROTATION);
		} catch (Exception e) {
			MyLog.e(TAG, "Failed to get auto rotate settings", e);
		}
		return sysAutoRotate;
	}

	public static final String getDeviceId(Context context, SharedPreferences prefs) {
		String id = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		MyLog.v(TAG, "android id: " + id);
		// fall back to a stored random id when the android id is missing or a known shared value
		if (id == null || "".equals(id) ||
				"9774d56d682e549c".equals(id)) {
			// The generated id is stored under "uuid", so later calls on this device return the
			// same value.
			id = prefs.getString("uuid", null);
			if (id == null) {
				id = UUID.randomUUID().toString();
				MyLog.v(TAG, "generated id: " + id);
				SharedPreferences.Editor ed = prefs.edit();
				ed.putString("uuid", id);
				ed.commit();
			}
		}
		return id;
	}

	public static final String getAndroidVersion() {
		return Build.VERSION.RELEASE;
	}

	public static final String getModel() {
		return Build.MODEL;
	}

	/**
	 * A new non-validating, namespace-aware parser is built on each call.
	 */
	public static final SAXParser getSAXParser()
		throws SAXException, ParserConfigurationException {
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setValidating(false);
		spf.setNamespaceAware(true);
		return spf.newSAXParser();
	}

	public static final void parseXML(InputStream is, DefaultHandler handler)
		throws IOException, SAXException, ParserConfigurationException {
		SAXParser parser = getSAXParser();
		parser.parse(is, handler);
	}

	public static final void hideSoftKeyboard(Activity activity, View edit) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
	}

	public static final void showSoftKeyboard(Context activity, View edit) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(edit, 0);
	}

	public static final void workaroundMapViewBug(Activity context, int resId) {
		View view = context.findViewById(resId);
		// Any state other than VISIBLE, INVISIBLE included, becomes VISIBLE.
		if (view.getVisibility() == View.VISIBLE) {
			view.setVisibility(View.GONE);
		} else {
			view.setVisibility(View.VISIBLE);
		}
	}

	public static final Bitmap getBitmap(String url) {
		// download from the internet
		InputStream in = null;
		Bitmap bitmap = null;
		try {
			// Blocks for up to the 30 s connect and read timeouts; a malformed URL gives a null
			// connection, the call below then throws, and the method returns null, as it does for
			// any failure.
			URLConnection conn = Util.getURLConnection(url);
			in = conn.getInputStream();
			bitmap = BitmapFactory.decodeStream(in);
		} catch (Exception ex) {
			MyLog.v(TAG, "Failed to getBitmap: " + url, ex);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception ex) {
				}
			}
		}
		return bitmap;
	}

	public static final Drawable getListSelectedDrawable(Context context) {
		try {
			// getStateDrawableIndex is hidden, so it is called through reflection
			Method getStateDrawableIdx = StateListDrawable.class.getMethod("getStateDrawableIndex", new Class[] { int[].class });
			StateListDrawable listDrawables = (StateListDrawable) context
					.getResources().getDrawable(
							android.R.drawable.list_selector_background);
			// Looks up which entry of the system list selector matches the focused, window-focused
			// and enabled state set; a negative index means no match, and the method returns null.
			Integer idx = (Integer) getStateDrawableIdx.invoke(listDrawables,
					new Object[] { new int[] {
							android.R.attr.state_window_focused,
							android.R.attr.state_focused,
							android.R.attr.state_enabled }
					});
			if (idx >= 0) {
				listDrawables.selectDrawable(idx);
				return listDrawables.getCurrent();
			}
		} catch (Exception ex) {
			MyLog.e(TAG, "failed to get default list selected drawable", ex);
		}
		return null;
	}

    public static final String replaceLanguageAndRegion(String text) {
        // Both placeholders become lower case from the default locale, so "/%lang%_%region%/" with
        // English and country US gives "/en_us/".
        if (text.contains("%lang%") || text.contains("%region%")) {
            Locale locale = Locale.getDefault();
            String lang = locale.getLanguage().toLowerCase();
            String region = locale.getCountry().toLowerCase();
            text = text.replace("%lang%", lang);
            text = text.replace("%region%", region);
        }
        return text;
    }

	public static final boolean sameFile(File a, File b) {
		// Files that are missing or differ in length compare unequal without being read.
		boolean sameLen = a.exists() && b.exists() && a.length() == b.length();
		if (!sameLen) {
			return false;
		}
        byte[] buf1 = new byte[1024];
        byte[] buf2 = new byte[1024];
        InputStream in1 = null;
        InputStream in2 = null;
        try {
        	boolean same = true;
        	try {
        		in1 = new FileInputStream(a);
        		in2 = new FileInputStream(b);
	            int len;
	            while ((len = in1.read(buf1)) > 0) {
	            	in2.read(buf2);
	            	for (int i = 0; i < len; i++) {
	            		if (buf1[i] != buf2[i]) {
	            			same = false;
	            			// The break leaves only the inner loop; reading goes on to the end,
	            			// but the result stays false.
	            			break;
	            		}
	            	}
	            }
        	} catch (Exception ex) {
        		MyLog.v(TAG, "Exception in comparing files", ex);
        		same = false;
        	}
        	return same;
        } finally {
        	try {
        		if (in1 != null) {
        			in1.close();
        		}
				if (in2 != null) {
					in2.close();
				}
			} catch (Exception e) {
			}
        }
	}

	/**
	 * When both reflected members exist, the task runs on the shared thread pool; otherwise plain
	 * execute() is used.
	 */
	public static final <Params, Progress, Result> AsyncTask<Params, Progress, Result> startAsyncTask(AsyncTask<Params, Progress, Result> task, Params ... params) {
		if (methodExecuteOnExecutor != null && THREAD_POOL_EXECUTOR != null) {
			MyLog.v(TAG, "startAsyncTask: THREAD_POOL_EXECUTOR");
			try {
				// invoke gets the executor and the params array as its two arguments, so params
				// becomes executeOnExecutor's varargs array.
				return (AsyncTask<Params, Progress, Result>) methodExecuteOnExecutor.invoke(task, THREAD_POOL_EXECUTOR, params);
			} catch (IllegalAccessException e) {
				MyLog.e(TAG, "Invocation error", e);
				throw new RuntimeException(e);
			} catch (InvocationTargetException e) {
				// The task's own runtime exceptions are rethrown unwrapped so callers see the same
				// exception a direct call would throw.
				Throwable cause = e.getTargetException();
				MyLog.e(TAG, "Invocation error", cause);
				if (cause instanceof RuntimeException) {
					throw (RuntimeException) cause;
				} else {
					throw new RuntimeException(e);
				}
			}
		} else {
			MyLog.v(TAG, "startAsyncTask: no executor");
			return task.execute(params);
		}
	}

	public static final Location getLastKnownLocation(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location best_location = null;
        for (String provider : locationManager.getAllProviders()) {
        	Location location = locationManager.getLastKnownLocation(provider);
        	// Keeps the newest fix by time across every provider; with no fix anywhere the result
        	// is null.
        	if (location != null && (best_location == null || location.getTime() > best_location.getTime())) {
        		best_location = location;
        	}
        }
        return best_location;
	}

}
