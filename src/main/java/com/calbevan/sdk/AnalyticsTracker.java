/*
 * Builds analytics hits as URL-encoded form bodies and posts them, one at a time in the order send
 * queued them, on a single daemon thread shared by all trackers. A tracker keeps the fixed fields
 * given at construction and the campaign fields set later by init. send adds a per-install client
 * id from SharedPreferences, the hit's own fields and its dimensions. Any failure is swallowed and
 * logged only when debugLogging is on.
 */
package com.calbevan.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The SDK's analytics client: posts each hit, in the measurement-protocol style,
 * to the collect endpoint, in order and off the caller's thread.
 */
class AnalyticsTracker {
  /** System property that points the hits at another collect endpoint. */
  static final String ENDPOINT_PROPERTY = "appkey.analytics.url";
  private static final String DEFAULT_ENDPOINT = "https://www.google-analytics.com/collect";
  private static final String TAG = "AppKeySdk";
  private static final String CLIENT_ID_KEY = "CLIENT_ID";

  /**
   * Static, so every tracker in the process queues onto the same thread and posts stay in send
   * order; daemon, so a pending post never keeps the process alive.
   */
  private static final ExecutorService sender = Executors.newSingleThreadExecutor(new ThreadFactory() {
    public Thread newThread(Runnable r) {
      Thread thread = new Thread(r, "AppKeySdk-analytics");
      thread.setDaemon(true);
      return thread;
    }
  });

  private final Context mContext;
  private final String trackingId;
  private final String appName;
  private final String packageName;
  private final String appVersion;
  private final String prefsName;
  private final boolean debugLogging;
  /**
   * Null until init runs; add leaves null fields out of the body.
   */
  private String campaignMedium;
  private String campaignName;
  private String campaignSource;

  AnalyticsTracker(Context context, String trackingId, String appName, String packageName,
      String appVersion, String prefsName, boolean debugLogging) {
    this.mContext = context;
    this.trackingId = trackingId;
    this.appName = appName;
    this.packageName = packageName;
    this.appVersion = appVersion;
    this.prefsName = prefsName;
    this.debugLogging = debugLogging;
  }

  /** Sets the campaign fields sent with each hit; a null one is left out. */
  void init(String campaignMedium, String campaignName, String campaignSource) {
    this.campaignMedium = campaignMedium;
    this.campaignName = campaignName;
    this.campaignSource = campaignSource;
  }

  /**
   * Inner rather than static, so a hit can only be made through a tracker instance.
   */
  abstract class Hit {
    String[] dimensions;

    abstract void addFields(StringBuilder form) throws Exception;
  }

  class PageViewHit extends Hit {
    String page;

    void addFields(StringBuilder form) throws Exception {
      add(form, "t", "pageview");
      add(form, "dp", page);
    }
  }

  class TimingHit extends Hit {
    String label;
    String value;

    void addFields(StringBuilder form) throws Exception {
      add(form, "t", "timing");
      add(form, "utl", label);
      add(form, "utt", value);
    }
  }

  class ExceptionHit extends Hit {
    Exception exception;

    void addFields(StringBuilder form) throws Exception {
      add(form, "t", "exception");
      add(form, "exd", String.valueOf(exception));
    }
  }

  void send(Hit hit) {
    try {
      StringBuilder form = new StringBuilder();
      add(form, "v", "1");
      add(form, "tid", trackingId);
      // Runs on the caller's thread, so the first send of an install writes the new id to
      // preferences before returning.
      add(form, "cid", clientId());
      hit.addFields(form);
      if (hit.dimensions != null) {
        for (int i = 0; i < hit.dimensions.length; i++) {
          // Numbering starts at 1: dimensions[0] goes out as cd1, dimensions[1] as cd2.
          add(form, "cd" + (i + 1), hit.dimensions[i]);
        }
      }
      add(form, "an", appName);
      add(form, "aid", packageName);
      add(form, "av", appVersion);
      add(form, "cm", campaignMedium);
      add(form, "cn", campaignName);
      add(form, "cs", campaignSource);
      // The property is read on every send, so changing it redirects later hits; a malformed URL
      // reaches failed before anything is queued.
      final URL url = new URL(System.getProperty(ENDPOINT_PROPERTY, DEFAULT_ENDPOINT));
      final byte[] body = form.toString().getBytes("UTF-8");
      // Only the network call leaves the caller's thread; the body is already built, so field
      // values are fixed at send time.
      sender.execute(new Runnable() {
        public void run() {
          post(url, body);
        }
      });
    } catch (Exception e) {
      failed(e);
    }
  }

  private void post(URL url, byte[] body) {
    try {
      HttpURLConnection connection = (HttpURLConnection) url.openConnection();
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      OutputStream out = connection.getOutputStream();
      out.write(body);
      out.close();
      int code = connection.getResponseCode();
      connection.disconnect();
      // Any non-2xx status, e.g. 404 giving 4, goes to failed like an I/O error; nothing is
      // retried.
      if (code / 100 != 2) {
        throw new IOException("HTTP " + code + " from " + url);
      }
    } catch (Exception e) {
      failed(e);
    }
  }

  private void failed(Exception e) {
    if (debugLogging) {
      Log.e(TAG, "Analytics hit not sent", e);
    }
  }

  /**
   * The first call stores a random UUID with commit; every later hit using the same prefs file
   * carries that same cid.
   */
  private String clientId() {
    SharedPreferences pref = mContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    String id = pref.getString(CLIENT_ID_KEY, null);
    if (id == null) {
      id = UUID.randomUUID().toString();
      pref.edit().putString(CLIENT_ID_KEY, id).commit();
    }
    return id;
  }

  private static void add(StringBuilder form, String name, String value) throws Exception {
    if (value != null) {
      // Skips null values; only a non-empty form gets a leading &, so v then tid give v=1&tid=...
      // with no leading separator.
      form.append(form.length() == 0 ? "" : "&").append(name).append('=').append(URLEncoder.encode(value, "UTF-8"));
    }
  }
}
