/*
 * Downloads a URL into a file on its own low-priority thread and hands the finished file to a
 * subclass. status moves from STATUS_INIT to STATUS_STARTED, then to STATUS_DONE or STATUS_ERROR.
 * It is volatile so that other threads polling getStatus see each change. Subclasses implement
 * finish, called only after both streams are closed, and cleanup, called after every run whether
 * it succeeded or not. The one-argument constructor leaves url and file unset, so init must be
 * called before start.
 */
package com.prideza.trafficsmart;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public abstract class DownloadFileThread extends Thread {

    public static final int STATUS_INIT = 0;
    public static final int STATUS_STARTED = 1;
    public static final int STATUS_ERROR = 2;
    public static final int STATUS_DONE = 3;

    private static final String TAG = "DownloadFileThread";

    protected Context context;
    protected URL url;
    protected File file;
    protected volatile int status;

    public DownloadFileThread(Context context) {
        super("DownloadFileThread");
        setPriority(Thread.MIN_PRIORITY);
        this.context = context;
        this.status = STATUS_INIT;
    }

    public DownloadFileThread(Context context, URL url, File file) {
        super("DownloadFileThread");
        setPriority(Thread.MIN_PRIORITY);
        this.context = context;
        this.url = url;
        this.file = file;
        this.status = STATUS_INIT;
    }

    public void init(URL url, File file) {
        this.url = url;
        this.file = file;
    }

    @Override
    public void run() {
        MyLog.v(TAG, "download: " + url);
        status = STATUS_STARTED;
        InputStream is = null;
        OutputStream os = null;
        try {
            URLConnection conn = Util.getURLConnection(url);
            is = conn.getInputStream();
            os = new FileOutputStream(file);
            Util.copyStream(is, os);
            // The streams are closed and nulled here so that finish sees a complete file and the
            // finally block does not close them again.
            is.close();
            is = null;
            os.close();
            os = null;
            finish(context, file);
            status = STATUS_DONE;
        } catch (Exception e) {
            MyLog.e(TAG, "Exception in DownloadFileThread", e);
            status = STATUS_ERROR;
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (os != null) {
                    os.close();
                }
            } catch (Exception e) {
            }
        }
        cleanup();
    }

    protected abstract void finish(Context context, File file);

    protected abstract void cleanup();

    public final int getStatus() {
        return status;
    }
};
