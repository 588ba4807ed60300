/*
 * Finds out whether the service in com.calbevan.widget grants this appId access, and prompts the
 * user when it does not. checkAccess looks the package up, scans the running services and binds
 * only to a service that is already running. The answer comes later through
 * BoundServiceConnection, or from a background thread that allows access if nothing connects
 * within five seconds. Each outcome calls the callback and stores a code in status, which
 * promptUser reuses instead of checking again. Funnel steps reach AKTracker only when analytics is
 * allowed and INTERNET is granted.
 */
package com.calbevan.sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.calbevan.widget.IAppKeyService;

/**
 * AppKeyChecker handles communications with the AppKey app on the user's device.
 */
public class AppKeyChecker {
  
  private String appId = "";
  
  private static final String TAG = "AppKeySdk";
  private static boolean LOGD = false;
  private IAppKeyService service;
  private BoundServiceConnection connection;
  private final Context mContext;
  private AppKeyCheckerCallback callback;

  private AKTracker tracker;
  private AKTracker.Logger logger;

  private String marketUrl = "market://details?id=com.calbevan.widget&referrer=utm_medium%3Dsdk%26utm_source%3D";

  public AppKeyChecker(Context context,String appId, boolean analyticsEnabled) {
    this.appId = appId;
    // The application context lets the checker outlive the caller's Activity; work tied to an
    // Activity uses the one passed to promptUser.
    this.mContext = context.getApplicationContext();
    
    // Merge the override with default to decide whether to send analytics
    if (analyticsEnabled && (mContext.checkCallingOrSelfPermission("android.permission.INTERNET") == PackageManager.PERMISSION_GRANTED)){
      defaultAnalytics = true;
    }
    else {
      defaultAnalytics = false;
    }
    
    // Init Tracker
    tracker = new AKTracker(context, this.appId, defaultAnalytics, LOGD);
    // Logger is an inner class of AKTracker, so it has to be created through this tracker to share
    // its flags.
    logger = tracker.new Logger();

    logger.debugWithTag(TAG, "appId=" + appId);
    // Runs on every construction; AKTracker's stored flags keep NEWUSER from being reported twice.
    track(AKTracker.FunnelSteps.NEWUSER);
  }
  
  public AppKeyChecker(Context context,String appId) {
    this(context, appId, true);
  }

  /** Interrogate the AppKey service to determine our access level with the user. */

  public synchronized final void checkAccess(AppKeyCheckerCallback callback) {
    // Codes that reach dontAllow and status on this path: 0 when the package lookup fails, 1 when
    // the package is installed but its service is not found started, and 4 when binding fails or
    // any other exception occurs.
    boolean listening = false;
    logger.debugWithTag(TAG, "Called");
    this.callback = callback;
    int deny_reason = 1;
    try {
      // Throws NameNotFoundException when AppKey is not installed
      logger.debugWithTag(TAG, "Checking PackageManager to see if AppKey is installed");
      mContext.getPackageManager().getPackageInfo("com.calbevan.widget", 0);
      logger.debugWithTag(TAG, "AppKey is installed on this device");
      // Sending Install Event
      track(AKTracker.FunnelSteps.INSTALLED);
      
      // Checking if the AppKey service is running
      boolean appKeyRunning = false;
      logger.debugWithTag(TAG, "Scanning ActivityManager to see if AppKeyService is running");
      ActivityManager manager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
      // Integer.MAX_VALUE asks for every running service, and a match must also be started, not
      // only bound.
      for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
        if ("com.calbevan.widget.AppKeyService".equals(service.service.getClassName()) && service.started) {
          appKeyRunning = true;
          break;
        }
      }
      logger.debugWithTag(TAG, "appKeyRunning=" + appKeyRunning);
      if (appKeyRunning) {

        connection = new BoundServiceConnection();

        Intent i = new Intent();
          i.setClassName("com.calbevan.widget", "com.calbevan.widget.AppKeyService");
        logger.debugWithTag(TAG, "About to bindService");
        // Flags 0 omit BIND_AUTO_CREATE, so this binding never starts the service; the scan above
        // makes sure it is already running.
        bound = mContext.bindService(i, connection, 0);
        logger.debugWithTag(TAG, ".bindService(intent, mConnection, 0)=" + bound);

        if (bound) {
          logger.debugWithTag(TAG, "Bound to AppKeyService");
          listening = true;
          deny_reason = 4;
        }
        else {
          logger.debugWithTag(TAG,"Unable to bind to AppKeyService");
          mContext.unbindService(connection);
          deny_reason = 4;
        }
      }
    } catch (final PackageManager.NameNotFoundException e) {
      logger.debugWithTag(TAG, "AppKey is NOT installed on this device. message=" + e.getMessage());
      deny_reason = 0;
    } catch (final Exception e) {
      logger.reportException("Exception occured while binding. message=" + e.getMessage(), e);
      deny_reason = 4;
    }

    if (listening) {
      try{
        // Acts only if connected is still false after five seconds. If onServiceConnected ran
        // first, the thread does nothing and that callback's answer stands.
        Runnable r = new Runnable() {
			public void run() {
			logger.debug("Waiting for Callback");
            try {
          		Thread.sleep(5 * 1000 /* 5 seconds */ );
            } catch (InterruptedException e) {
          		logger.reportException("Exception waiting for CallbackGuarantee", e);
            }

			// Allow access if the service did not answer in time
			if (!connected) {
				logger.infoIfForced("AIDL unresponsive", true);
				AppKeyChecker.this.callback.allow();
				status = 4;
			}
			logger.debug("Done waiting for callback. Connected " + connected);
          }
        };
        new Thread(r).start();
      }
      catch (final Exception e){
        logger.reportException("Exception waiting to connect to service",e);
      }
    }
    else {
      // Paths without a binding report synchronously on the calling thread, so dontAllow can run
      // before checkAccess returns.
      callback.dontAllow(deny_reason);
      status = deny_reason;
    }
  }

  private boolean connected = false;

  private class BoundServiceConnection implements ServiceConnection {
    /**
     * Sets connected first so the timeout thread stands down, then asks the service about appId.
     * It unbinds afterwards whatever the answer was.
     */
    public void onServiceConnected(final ComponentName className, final IBinder iservice) {
      logger.debugWithTag(TAG, "Connected");
      connected = true;
      try {
        service = IAppKeyService.Stub.asInterface(iservice);
        boolean isAllowed = service.isAllowed(appId);
        logger.debugWithTag(TAG, "returned: " + isAllowed);
        // Codes stored: 3 on allow, 2 when the service refuses, 4 if the remote call throws.
        if (isAllowed) {
          callback.allow();
          status = 3;
          
          // Sending Allow event - AppKey is unlocked
          track(AKTracker.FunnelSteps.UNLOCKED);
        } else {
          callback.dontAllow(2);
          status = 2;
        }
      } catch (final Exception e) {
        logger.reportException("Exception in .onServiceConnected", e);
        callback.dontAllow(4);
        status = 4;
      }

      try {
        mContext.unbindService(connection);
      } catch (final Exception e) {
        logger.reportException("Exception while unbinding", e);
      }
    }

    public void onServiceDisconnected(final ComponentName className) {
      logger.debugWithTag(TAG, "Disconnected");
      service = null;
    }
  }

  private boolean defaultAnalytics = true;
  private boolean bound = false; 
  
  // Last access result; 99 until access has been checked
  private int status = 99;
  
  private String dialogTitle = null;
  private String dialogMessage = null;
  private String dialogPositiveButton = null;
  private String dialogNegativeButton = null;

  /**
   * With analytics off, nothing is stored or sent, so AKTracker's per-install flags stay unset.
   */
  private void track(AKTracker.FunnelSteps step){
    if (defaultAnalytics){
      tracker.track(step);
    }
  }
  /**
   * With status 99 a fresh check runs, and only a denial prompts. Otherwise the cached status is
   * passed to the prompt as the reason, without checking again.
   */
  public void promptUser(final Activity activity, final String benefit)
  {
    if (status == 99){  
      checkAccess(new AppKeyCheckerCallback() {
        public void allow() {
          // No prompt needed if user can interact
        }
        public void dontAllow(int reason) {
          promptOnUiThread(activity, reason, benefit);
        }
      });
    }
    else {
      promptOnUiThread(activity, status, benefit);
    }
  }

  /**
   * Dialogs and activity starts belong on the Activity's UI thread, while dontAllow can arrive on
   * whichever thread reported the result.
   */
  private void promptOnUiThread(final Activity activity,final int deniedReason, final String benefit){
    activity.runOnUiThread(new Runnable() {
	    public void run() {
	      showPrompt(activity, deniedReason, benefit);
	    }
    });
  }

  /**
   * A string set through a setter replaces the localized default. Only the default message goes
   * through String.format with benefit, so a custom message is shown exactly as given.
   */
  private void showPrompt(final Activity activity, final int deniedReason, final String benefit)
  {
    try {
      LocalizedPromptText.DialogText dialogText = LocalizedPromptText.buildDialogText();
      String theTitle = (dialogTitle != null) ? dialogTitle : dialogText.title;
      String theMessage = (dialogMessage != null) ? dialogMessage : String.format(dialogText.message, benefit);
      String thePositiveButton = (dialogPositiveButton != null) ? dialogPositiveButton : dialogText.actionLabel;
      String theNegativeButton = (dialogNegativeButton != null) ? dialogNegativeButton : dialogText.closeLabel;

      // Reason 0 shows a dialog leading to the store page. Any other value opens HomeActivity in
      // the companion package, with the reason and benefit as extras.
      if (deniedReason == 0){
        // If the user doesn't have AppKey installed show a dialog.
        // No need to check for AppKey - the deniedReason has taken care of it.
        final String link = marketUrl + appId;
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
      
        track(AKTracker.FunnelSteps.AWARE);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        alertDialogBuilder.setTitle(theTitle);
        alertDialogBuilder.setIcon(loadIcon(activity));
        alertDialogBuilder.setMessage(theMessage);
        alertDialogBuilder.setPositiveButton(thePositiveButton, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
          //launches the intent
            try {
              logger.debugWithTag(TAG, "Launching intent - " + link);
              activity.startActivity(intent);
            } catch (final ActivityNotFoundException e) {
              Log.e(TAG, "startActivity failed for Intent: " + intent.toString());
            }
            // INTERESTED is tracked even when startActivity fails, because that exception is
            // caught above.
            track(AKTracker.FunnelSteps.INTERESTED);
          }
        });
        alertDialogBuilder.setNegativeButton(theNegativeButton, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int which) {
            // just close the dialog
          }
        });
        alertDialogBuilder.show();
      }
      else {
        // AppKey is installed but access was denied: open the AppKey UI
        final Intent intent = new Intent();
          intent.setComponent(new ComponentName("com.calbevan.widget", "com.calbevan.app.HomeActivity"));
        intent.putExtra("CALLERID", "SDK");
        intent.putExtra("REASON", deniedReason);
        intent.putExtra("BENEFIT", benefit);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        // Starting only when some Activity resolves avoids ActivityNotFoundException; otherwise
        // nothing is shown.
        boolean intentSafe = activity.getPackageManager().queryIntentActivities( intent, 0 ).size() > 0;
        if (intentSafe) {
          activity.startActivity(intent);
        }
      }
    }
    catch (final Exception e){
      logger.reportException("Exception while prompting user", e);
    }
  }

  /*
   * Opens the AppKey UI with the OPENUNLOCKED caller id.
   */
  public void openAppKey(){
    try{
      // Open AppKey UI.
          Intent intent = new Intent();
          intent.setComponent(new ComponentName("com.calbevan.widget", "com.calbevan.app.HomeActivity"));
            intent.putExtra("CALLERID", "OPENUNLOCKED");
          intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
          // mContext is the application context, and starting an Activity from a non-Activity
          // context needs FLAG_ACTIVITY_NEW_TASK.
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
          boolean intentSafe = mContext.getPackageManager().queryIntentActivities( intent, 0 ).size() > 0;
          if (intentSafe) {
            mContext.startActivity(intent);
          }
          else {
            // A Toast needs a thread with a Looper, so off the main thread the message only goes
            // to the log.
            if (Looper.myLooper() == Looper.getMainLooper()){
                Toast.makeText(mContext, "AppKey not installed", Toast.LENGTH_SHORT).show();
            }
            else {
              logger.info("AppKey not installed");
            }
          }
    }
    catch (Exception e){
      logger.reportException("Exception while trying to open AppKey",e);
    }
  }

  public void setDialogTitle(String title){
    dialogTitle = title;
  }

  public void setDialogMessage(String message){
    dialogMessage = message;
  }

  public void setDialogPositiveButton(String label){
    dialogPositiveButton = label;
  }

  public void setDialogNegativeButton(String label){
    dialogNegativeButton = label;
  }

  public void setDebugLogging(boolean turnOn){
    // LOGD is read only when the constructor builds the tracker, so from then on this changes only
    // the tracker's shared flag.
    LOGD = turnOn;
    tracker.setDebugLogging(turnOn);
  }
  
  @TargetApi(Build.VERSION_CODES.GINGERBREAD)
  private Drawable loadIcon(Context context){
    // The decoded image is marked as xhdpi so Android scales it for the screen. Below Gingerbread
    // the method returns null and the dialog gets no icon.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD){
      byte[] imageBytes = Base64.decode(EncodedResources.getEncodedImage(), Base64.DEFAULT);
      Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
      bitmap.setDensity(DisplayMetrics.DENSITY_XHIGH);

      return new BitmapDrawable(context.getResources(), bitmap);
    }

    return null;
  }
}
