/*
 * Stand-in for the companion app on the device: does the device's part through Robolectric's
 * shadows. It installs com.calbevan.widget with its screen, and lists its service as running.
 */
package com.calbevan.widget;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.IBinder;
import java.util.Collections;

public final class CompanionApp {
  public static final String PACKAGE = "com.calbevan.widget";
  public static final ComponentName SERVICE = new ComponentName(PACKAGE, PACKAGE + ".AppKeyService");
  public static final ComponentName SCREEN = new ComponentName(PACKAGE, "com.calbevan.app.HomeActivity");

  private CompanionApp() {}

  /** Installs the package and makes its screen resolvable. */
  public static void install(Context context) {
    PackageInfo info = new PackageInfo();
    info.packageName = PACKAGE;
    shadowOf(context.getPackageManager()).installPackage(info);
    shadowOf(context.getPackageManager()).addActivityIfNotPresent(SCREEN);
  }

  /** Lists AppKeyService as a running started service, bound through the stand-in's binder. */
  public static void startService(Context context) {
    startService(context, new AppKeyService().onBind(null));
  }

  /** Lists AppKeyService as a running started service; bindService hands over binder. */
  public static void startService(Context context, IBinder binder) {
    ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
    running.service = SERVICE;
    running.started = true;
    shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
        .setServices(Collections.singletonList(running));
    shadowOf((Application) context.getApplicationContext())
        .setComponentNameAndServiceForBindService(SERVICE, binder);
  }
}
