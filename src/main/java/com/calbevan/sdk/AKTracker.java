/*
 * Records a funnel of SDK events once per install and sends them as page-view, timing and
 * exception hits through AnalyticsTracker. State is kept in a private preferences file: the
 * TRACKUSER integer, one boolean per step and the NEWUSER_TIME timestamp. Because that state
 * survives restarts, a step is reported at most once until the file is cleared. AppKeyChecker
 * builds one instance, calls track for each step and borrows its Logger, which reads this class's
 * debug flag, analytics switch and tracker.
 */
package com.calbevan.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.format.DateUtils;
import android.util.Log;

import java.util.Date;

class AKTracker {
  /**
   * Static, so every AKTracker and Logger share it; the constructor and setDebugLogging overwrite
   * it for all instances.
   */
  private static boolean debugLogging  = false;
  private static final String TRACKING_ID = "UA-00000000-0";
  private static final String APP_NAME = "AppKeySdk";
  private static final String PACKAGE_NAME = "com.calbevan.sdk";
  private final static String APP_VERSION = "7";
  
  private static String TAG = "AppKeySdk";
  private static final String CAMPAIGN_SOURCE = "sdk";
  private static final String PREFS_NAME = "appkey_prefs";
  
  private String appId;
  private Context mContext;
  private AnalyticsTracker tracker;
  private Logger logger;
  private boolean analyticsEnabled;
  
  public AKTracker(Context context, String appId, boolean analyticsEnabled, boolean debugLogging){
    this.mContext = context;
    this.debugLogging = debugLogging;
    this.appId = appId;
    this.analyticsEnabled = analyticsEnabled;
    logger = new Logger();
    
    tracker = new AnalyticsTracker(mContext, TRACKING_ID, APP_NAME, PACKAGE_NAME, APP_VERSION, PREFS_NAME, debugLogging);
    tracker.init(null, appId, CAMPAIGN_SOURCE);
  }
  
  public void setDebugLogging(boolean turnOn){
    debugLogging = turnOn;
  }
  /**
   * TRACKUSER starts at 0, and only a NEWUSER call changes it: to 1 when com.calbevan.widget is
   * absent, or to 2 when it is present. Status 1 lets every later step through once. Status 2 lets
   * only that first NEWUSER call through, and it is sent as PRIORUSER. Every failure, including
   * preference errors, goes to reportException, so callers never see an exception.
   */
  public void track(FunnelSteps step){
    logger.debugWithTag(TAG, "step=" + step.name());
    try{
      // get user tracking status
      int userTrackingStatus = getIntPref("TRACKUSER", 0);
      
      // Check if this is a New User.
      // We do not reset the user tracking status unless the application is uninstalled or data is cleared.
      // No need to check for use status when the user is in 'TRACKED' status.
      boolean newUser = false;
      if (userTrackingStatus == 0 && step == FunnelSteps.NEWUSER){
        if (isAppKeyInstalled()) {
          // AppKey was already installed: the first hit is sent as PRIORUSER
          // and no NEWUSER timestamp is stored.
          newUser = true;
          userTrackingStatus = 2;//TRACKED
          putIntPref("TRACKUSER", userTrackingStatus);
        } else {
          userTrackingStatus = 1;//NEW
          putIntPref("TRACKUSER", userTrackingStatus);
          putLongPref("NEWUSER_TIME", new Date().getTime());
        }
      }
      
      // Only track New Users and users who already had AppKey. 
      if (userTrackingStatus == 1 || newUser) {
        // As a safety net, check if this event is already tracked.
        boolean eventAlreadyTracked = getBooleanPref(step.toString(), false);
        if (!eventAlreadyTracked) {
          logger.debugWithTag(TAG, "Sending appview to GA");
          AnalyticsTracker.PageViewHit hit = tracker.new PageViewHit();
          hit.page = (newUser) ? FunnelSteps.PRIORUSER.name() : step.name();
          hit.dimensions = new String[] {this.appId};
          tracker.send(hit); 
          // The flag is keyed by the step that was passed, so a PRIORUSER hit marks NEWUSER as
          // sent. It is written only after send returns normally.
          putBooleanPref(step.toString(), true);      
          
        // Send the time elapsed since the NEWUSER step
        if (step != FunnelSteps.NEWUSER){ 
          long newUserTime = getLongPref("NEWUSER_TIME", 0L);
          long duration = new Date().getTime() - newUserTime;
          // Example: NEWUSER is stored at T and INSTALLED is tracked at T + 30000 ms, so duration
          // is 30000. That lies inside (1, 3600000), so a timing hit with value "30000" is sent. A
          // step an hour or more later sends none, and so does a step with no stored time, because
          // the default of 0 makes duration the whole epoch time.
          if ((duration > 1) && (duration < DateUtils.HOUR_IN_MILLIS)) {
            AnalyticsTracker.TimingHit timingHit = tracker.new TimingHit();
            timingHit.label = step.name();
            timingHit.value = String.valueOf(duration); 
            timingHit.dimensions = new String[] {this.appId};
            tracker.send(timingHit);
            }
          }
        }
      }
    } catch (Exception e) {
      logger.reportException("Exception sending event", e);
    }
  }

  public enum FunnelSteps{ NEWUSER, AWARE, INTERESTED, INSTALLED, UNLOCKED, PRIORUSER }

  /**
   * Non-static, so it must be created through an AKTracker and uses that instance's
   * analyticsEnabled, tracker and appId. A message prints when debugLogging is on or when the
   * system log level for the fixed tag allows it.
   */
  public class Logger{

    private final String tag = "AppKeySdk";

    public void debug(String msg){
        if(debugLogging || Log.isLoggable(tag, Log.DEBUG)){
                Log.d(tag, msg);
        }
    }

    /**
     * The level check always uses the fixed tag, but the message is written under the caller's
     * tag.
     */
    public void debugWithTag(String tag, String msg){
        if(debugLogging || Log.isLoggable(this.tag, Log.DEBUG)){
                Log.d(tag, msg);
        }
    }

    public void info(String msg){
        if(debugLogging || Log.isLoggable(tag, Log.INFO)){
                Log.i(tag, msg);
        }
    }

    public void infoWithTag(String tag, String msg){
        if(debugLogging || Log.isLoggable(this.tag, Log.INFO)){
                Log.i(tag, msg);
        }
    }

    /**
     * force prints the message even with debug logging off and the log level disabled.
     */
    public void infoIfForced(String msg, boolean force){
        if(force || debugLogging || Log.isLoggable(tag, Log.INFO)){
                Log.i(tag, msg);
        }
    }

    /**
     * Local output depends only on debugLogging, not on isLoggable; the hit is sent whenever
     * analytics is enabled.
     */
    public void reportException(String msg, Exception e){
      if(debugLogging){
        Log.e(tag, msg, e);
      }
      if (analyticsEnabled){
        AnalyticsTracker.ExceptionHit hit = tracker.new ExceptionHit();
        hit.exception = e;
        hit.dimensions = new String[] {appId};
        tracker.send(hit);
      }
    }
  }
  /**
   * NameNotFoundException means absent; any other exception is reported and also yields false.
   */
  private boolean isAppKeyInstalled() {
    boolean appKeyInstalled = false;
    try {
      mContext.getPackageManager().getPackageInfo("com.calbevan.widget", 0);
      appKeyInstalled = true;
    } catch (PackageManager.NameNotFoundException nnfe) {
      // AppKey is not installed.
    } catch (Exception e) {
      logger.reportException("Exception checking for AppKey package", e);
    }
    return appKeyInstalled;
  }

  /**
   * Every helper opens the same private file on each call. The put helpers use commit, which
   * writes synchronously, so the value is stored before track goes on.
   */
  private boolean getBooleanPref(String key, boolean defVal) {
	SharedPreferences pref = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE); 
    return pref.getBoolean(key, defVal);  
  }

  private void putBooleanPref(String key, boolean val) {
	SharedPreferences pref = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	SharedPreferences.Editor editor = pref.edit();  
    editor.putBoolean(key, val);  
    editor.commit();
  }
  
  private int getIntPref(String key, int defVal) {
    SharedPreferences pref = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    return pref.getInt(key, defVal);  
  }

  private void putIntPref(String key, int val) {
    SharedPreferences pref = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = pref.edit();  
    editor.putInt(key, val);  
    editor.commit();
  }

  private long getLongPref(String key, long defVal) {
    SharedPreferences pref = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE); 
    return pref.getLong(key, defVal);  
  }

  private void putLongPref(String key, long val) {
    SharedPreferences pref = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = pref.edit();  
    editor.putLong(key, val);  
    editor.commit();
  }
}
