package com.prideza.trafficsmart;

import android.text.format.DateFormat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;

/**
 * Class to collect server logs and save to file for future recovery. Thread is spawned to empty
 * the directory and does not rely on the return of output stream.
 * 
 */
public class ServerLogger {
  private static final String TAG = "ServerLogger";

  /**
   * The sender picks up only names that start with this prefix and end in ".log".
   */
  private static final String DEFAULT_FILELOG_PREFIX = "filelog-";

  // File logging expiry - 1 week
  private static final long DEFAULT_EXPIRY_TIME = 7 * 24 * 3600 * 1000;

  /**
   * 604,800,000 ms (one week). The int product stays below Integer.MAX_VALUE, so it does not
   * overflow.
   */
  long expiryTime = DEFAULT_EXPIRY_TIME;
  String fileLogPrefix = DEFAULT_FILELOG_PREFIX;

  // Data initialized at start
  OutputStreamWriter writer;
  File file;
  long sessiontime;
  File logdir;
  String prefix;
  URL appLogURL;
  boolean pending;
  LogThread thread;

  public ServerLogger(File logdir, URL appLogURL, String appid, String userid) {
    this.logdir = logdir;
    this.appLogURL = appLogURL;

    // Built once, and written at the start of every log line, before the stamp that start() sets.
    prefix = appid + "," + userid + ",";
  }

  /**
   * Method to flush the logs - creates a thread to deal with committing logs in the background.
   */
  void flushLogs() {
    MyLog.v(TAG, "flushLogs");
    synchronized (this) {
      // Setting pending under the lock makes a running LogThread do one more pass. At most one
      // thread exists at a time.
      pending = true;
      if (thread == null) {
        thread = new LogThread();
        thread.start();
      }
    }
  }

  private void recoverLogFiles() {
    String[] files = logdir.list();
    if (files != null) {
      for (String f : files) {
        // Turns ".tmp" files left by a session that never finished into ".log" files so they get
        // sent. For example, "filelog-123.log.tmp" becomes "filelog-123.log".
        if (f.startsWith(fileLogPrefix) && f.endsWith(".tmp")) {
          File tmp = new File(logdir, f);
          File target = new File(logdir, f.substring(0, f.length() - 4));
          tmp.renameTo(target);
        }
      }
    }
  }

  private CharSequence formatTime(long time) {
    return DateFormat.format("yyyyMMddHHmmss", time);
  }

  /**
   * Function to set up the log file for writing.
   */
  public void start() {
    recoverLogFiles();
    sessiontime = System.currentTimeMillis();
    file = new File(logdir, fileLogPrefix + sessiontime + ".log");

    MyLog.v(TAG, "start: " + file.getPath());

    try {
      // Writing goes to the ".tmp" name, so the sender, which matches only ".log", never reads a
      // file that is still open. sendFile() decodes with the same UTF-16 charset.
      writer = new OutputStreamWriter(new FileOutputStream(file.getAbsolutePath() + ".tmp"),
          "UTF-16");
      writer.write("\r\n");
    } catch (Exception e) {
      MyLog.e(TAG, "Failed to write to log", e);
    }

  }

  /**
   * Function to do the logging - keeps additional string lengths to minimum.
   */
  public void log(String fileLog, String action, String... label) {
    final long currtime = System.currentTimeMillis();

    MyLog.v(TAG, "log: " + fileLog + ", " + action + ", " + label);
    // No file could be opened for this session: its lines are dropped.
    if (writer == null) {
      return;
    }
    try {
      StringBuffer sb = new StringBuffer(256);

      sb.append(prefix);
      sb.append(formatTime(sessiontime));
      sb.append(',');
      sb.append(formatTime(currtime));
      sb.append(',');
      sb.append(fileLog);
      sb.append(',');
      sb.append(action);

      if (label != null) {
        for (String s : label) {
          sb.append(',');
          sb.append(s);
        }
      }

      sb.append("\r\n");

      writer.write(sb.toString());
      // Flushing each line keeps it on disk for recoverLogFiles() if the session never reaches
      // finish().
      writer.flush();
    } catch (IOException e) {
      MyLog.e(TAG, "Failed to write to log", e);
    }
  }

  /**
   * Function to finish the logging and perform the log file close and rollover, and do a flush on
   * any existing log files.
   */
  public void finish() {
    MyLog.v(TAG, "finish: " + file.getPath());

    try {
      if (writer != null) {
        writer.close();
      }
    } catch (IOException e) {
      MyLog.e(TAG, "Failed to flush log", e);
    } finally {
      writer = null;
    }

    // Note: There is a risk that the rename fails in which case there will be a file stuck
    // with a tmp extension as part of the recovery
    File tmpFile = new File(file.getAbsolutePath() + ".tmp");
    // Only after this rename does the file become eligible for sending.
    if (!tmpFile.renameTo(file)) {
      MyLog.e(TAG, "Failed to rename log file : " + tmpFile.getPath() + " -> " + file.getPath());
    }

    // start the log thread to send
    flushLogs();

  }

  class LogThread extends Thread {

    LogThread() {
      super("LogThread");
      setPriority(Thread.MIN_PRIORITY);
    }

    @Override
    public void run() {
      for (;;) {
        synchronized (ServerLogger.this) {
          // pending is cleared before each scan, so a flush that arrives mid-scan causes another
          // pass. Clearing thread under the same lock stops flushLogs() from missing an exit.
          if (!pending) {
            thread = null;
            break;
          }
          pending = false;
        }

        try {
          String[] files = logdir.list();
          if (files != null) {
            // Names differ only by the millisecond stamp, so files go out oldest first while the
            // stamps have the same digit count.
            Arrays.sort(files);
            for (String f : files) {
              if (f.startsWith(fileLogPrefix) && f.endsWith(".log")) {
                sendFile(new File(logdir, f));
              }
            }
          }
        } catch (Exception e) {
          MyLog.e(TAG, "LogThread exception", e);
        }
      }
    }

    private void sendFile(File file) {
      MyLog.v(TAG, "sendfile: " + file.getPath());
      if (file.canRead() && file.length() > 0) {
        InputStream is = null;
        OutputStream os = null;
        try {
          char[] buf = new char[1024];
          is = new FileInputStream(file);
          InputStreamReader reader = new InputStreamReader(is, "UTF-16");
          HttpURLConnection conn = (HttpURLConnection) Util.getURLConnection(appLogURL);

          conn.setDoOutput(true); // use the url connection for output
          os = conn.getOutputStream();

          // http connection needs to send a logstr param first and then UTF-8 encode the
          // logdata.
          os.write("logstr=".getBytes("UTF-8"));
          for (int len;;) {
            len = reader.read(buf);
            if (len > 0) {
              os.write(URLEncoder.encode(new String(buf, 0, len), "UTF-8").getBytes("UTF-8"));
            } else {
              break;
            }
          }
          os.flush();

          // A file the server did not accept is kept, as after any other failed send.
          if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP response: " + conn.getResponseCode() + " : "
                + conn.getResponseMessage());
          }

          // delete the file once sent.
          file.delete();
        } catch (Exception e) {
          MyLog.e(TAG, "sendFile exception", e);
          // A failed send keeps the file for the next pass, unless it is older than expiryTime.
          long currtime = System.currentTimeMillis();

          // delete old files if they are too old
          if (file.lastModified() + expiryTime < currtime) {
            file.delete();
          }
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
      } else {
        // delete the file if it cannot be read or has no data.
        file.delete();
      }
    }
  }

}
