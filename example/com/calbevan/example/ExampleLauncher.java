/*
 * Runs the example app under Robolectric, which plays the device: first without the
 * companion app, then with it installed and its service running. Run it with
 * mvn -q test -Dtest=ExampleLauncher
 */
package com.calbevan.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import com.calbevan.analytics.CollectEndpoint;
import com.calbevan.widget.CompanionApp;
import java.util.Map;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Both tests share the run sequence; NAME_ASCENDING makes run1 go before run2, so the output shows
 * the absent case first.
 */
@RunWith(org.robolectric.RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ExampleLauncher {

  @Test
  public void run1WithoutCompanionApp() throws Exception {
    run(false);
  }

  @Test
  public void run2WithCompanionAppRunning() throws Exception {
    run(true);
  }

  private void run(boolean companionApp) throws Exception {
    System.out.println("== companion app " + (companionApp ? "installed, service running" : "absent"));
    CollectEndpoint endpoint = new CollectEndpoint();
    // Set before the activity is built, since AnalyticsTracker reads this property on every send,
    // so every hit goes to the local endpoint.
    System.setProperty("appkey.analytics.url", endpoint.url());
    // Granted so hits are sent at all; AppKeyCheckerTest expects no hits when INTERNET is denied.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.INTERNET");
    if (companionApp) {
      CompanionApp.install(RuntimeEnvironment.getApplication());
      CompanionApp.startService(RuntimeEnvironment.getApplication());
    }
    ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
    // Runs queued main-looper work, such as the checkAccess callback, before the prompt.
    shadowOf(Looper.getMainLooper()).idle();
    activity.onLockedFeatureTapped();
    shadowOf(Looper.getMainLooper()).idle();
    AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    // Null when the companion is running, because the prompt then starts its screen instead of
    // showing the install dialog.
    if (dialog != null) {
      System.out.println("dialog: " + shadowOf(dialog).getTitle() + " | " + shadowOf(dialog).getMessage()
          + " | " + dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText()
          + " | " + dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
      // Tapping the positive button starts the market intent that the started-activity check below
      // prints.
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      shadowOf(Looper.getMainLooper()).idle();
    }
    Intent started = shadowOf(activity).getNextStartedActivity();
    if (started != null) {
      System.out.println("started: " + started.toUri(0));
    }
    // Drains hits until none comes for a second, so hits posted from the SDK's sender thread are
    // all printed before the endpoint stops.
    while (endpoint.nextHit(1000) != null) {
      // the endpoint prints each hit as it comes
    }
    endpoint.stop();
  }
}
