/*
 * Drives AppKeyChecker under Robolectric against a local collect endpoint and the CompanionApp
 * helper, checking both the callback answers and the analytics hits each path sends. Callback
 * answers queue in answers and check reads them once the main looper idles. assertHits reads hits
 * in arrival order and skips timing hits. Each test arranges whether the companion is installed,
 * its service listed as running and which binder it hands out.
 */
package com.calbevan.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;
import android.widget.ImageView;
import com.calbevan.analytics.CollectEndpoint;
import com.calbevan.widget.CompanionApp;
import com.calbevan.widget.IAppKeyService;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppKeyCheckerTest {
  private static final String APP_ID = "com.example.game";
  private static final String INTERNET = "android.permission.INTERNET";

  /**
   * A blocking queue lets a test wait, with a timeout, for an answer that comes later, as the
   * 5-second allow does.
   */
  private final BlockingQueue<String> answers = new LinkedBlockingQueue<>();
  private final AppKeyCheckerCallback callback = new AppKeyCheckerCallback() {
    public void allow() {
      answers.add("allow");
    }

    public void dontAllow(int reason) {
      answers.add("dontAllow(" + reason + ")");
    }
  };
  private Application app;
  private CollectEndpoint endpoint;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(INTERNET);
    endpoint = new CollectEndpoint();
    // Set before any checker is built, so the NEWUSER hit sent at construction also reaches this
    // endpoint.
    System.setProperty(AnalyticsTracker.ENDPOINT_PROPERTY, endpoint.url());
  }

  @After
  public void tearDown() {
    endpoint.stop();
  }

  /**
   * Gives null when no answer came by the time the looper is idle, so a missing answer fails the
   * assertion instead of hanging.
   */
  private String check(AppKeyChecker checker) {
    checker.checkAccess(callback);
    shadowOf(Looper.getMainLooper()).idle();
    return answers.poll();
  }

  /**
   * A null allowed makes isAllowed throw RemoteException, for the failed-call path; otherwise it
   * returns allowed.
   */
  private static IAppKeyService.Stub answering(final Boolean allowed) {
    return new IAppKeyService.Stub() {
      public boolean isAllowed(String appId) throws RemoteException {
        if (allowed == null) {
          throw new RemoteException("service failed");
        }
        return allowed;
      }
    };
  }

  /** Asserts the page-view and exception hits that arrive, in order, then that no more come. */
  private void assertHits(String... expected) throws Exception {
    List<String> got = new ArrayList<>();
    // Waits up to 5 s while hits are still expected and only 300 ms once enough have come, so
    // extra hits are still caught. With two expected, every poll after the second hit waits 300
    // ms.
    for (Map<String, String> hit; (hit = endpoint.nextHit(got.size() < expected.length ? 5000 : 300)) != null; ) {
      if (!"timing".equals(hit.get("t"))) {
        // Pageviews are listed by their dp page, exception hits by their exd text.
        got.add(hit.get("t").equals("pageview") ? hit.get("dp") : hit.get("exd"));
      }
    }
    assertEquals(Arrays.asList(expected), got);
  }

  private Activity activity() {
    return Robolectric.buildActivity(Activity.class).setup().get();
  }

  private static AlertDialog prompt(AppKeyChecker checker, Activity activity, String benefit) {
    checker.promptUser(activity, benefit);
    shadowOf(Looper.getMainLooper()).idle();
    return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
  }

  private static void assertTexts(AlertDialog dialog, String title, String message, String action, String close) {
    assertEquals(title, shadowOf(dialog).getTitle());
    assertEquals(message, shadowOf(dialog).getMessage());
    assertEquals(action, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText());
    assertEquals(close, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
  }

  @Test
  public void newUserIsRecordedOncePerInstall() throws Exception {
    // Two checkers in one install still yield a single NEWUSER hit.
    new AppKeyChecker(app, APP_ID, true);
    new AppKeyChecker(app, APP_ID);
    assertHits("NEWUSER");
  }

  @Test
  public void priorUserWhenCompanionWasInstalledFirst() throws Exception {
    CompanionApp.install(app);
    // Only PRIORUSER is expected: neither NEWUSER nor INSTALLED when the companion was present
    // before the first checker.
    new AppKeyChecker(app, APP_ID, true).checkAccess(callback);
    assertHits("PRIORUSER");
  }

  @Test
  public void noHitsWithoutInternetOrWithAnalyticsOff() throws Exception {
    // Analytics off for the first checker; the second is built after INTERNET is denied, so
    // neither may send any hit.
    new AppKeyChecker(app, APP_ID, false);
    shadowOf(app).denyPermissions(INTERNET);
    new AppKeyChecker(app, APP_ID, true);
    assertHits();
  }

  @Test
  public void hitCarriesAppIdTrackingIdAndOneClientId() throws Exception {
    AppKeyChecker checker = new AppKeyChecker(app, APP_ID, true);
    Thread.sleep(10);
    checker.promptUser(activity(), "more levels");
    Map<String, String> newUser = endpoint.nextHit(5000);
    Map<String, String> aware = endpoint.nextHit(5000);
    Map<String, String> timing = endpoint.nextHit(5000);
    assertEquals("pageview", newUser.get("t"));
    assertEquals("NEWUSER", newUser.get("dp"));
    assertEquals(APP_ID, newUser.get("cd1"));
    assertEquals("UA-00000000-0", newUser.get("tid"));
    assertEquals("AWARE", aware.get("dp"));
    // Both hits carry the same cid, the client id kept in shared preferences.
    assertEquals(newUser.get("cid"), aware.get("cid"));
    // A timing hit labelled AWARE follows the AWARE pageview; assertHits skips timing hits, so
    // other tests don't list it.
    assertEquals("timing", timing.get("t"));
    assertEquals("AWARE", timing.get("utl"));
  }

  @Test
  public void checkAccessDeniesWhenCompanionMissingOrItsServiceStopped() throws Exception {
    AppKeyChecker checker = new AppKeyChecker(app, APP_ID, true);
    // Reason 0 with no companion, then 1 once it is installed but no service is listed as running.
    assertEquals("dontAllow(0)", check(checker));
    CompanionApp.install(app);
    assertEquals("dontAllow(1)", check(checker));
    assertHits("NEWUSER", "INSTALLED");
  }

  @Test
  public void checkAccessAsksTheRunningService() throws Exception {
    AppKeyChecker checker = new AppKeyChecker(app, APP_ID, true);
    CompanionApp.install(app);
    CompanionApp.startService(app);
    // The default AppKeyService binder answers false, giving reason 2; a binder answering true
    // gives allow and an UNLOCKED hit.
    assertEquals("dontAllow(2)", check(checker));
    CompanionApp.startService(app, answering(true));
    assertEquals("allow", check(checker));
    assertHits("NEWUSER", "INSTALLED", "UNLOCKED");
  }

  @Test
  public void checkAccessFailsWhenBindingOrTheCallFails() throws Exception {
    AppKeyChecker checker = new AppKeyChecker(app, APP_ID, true);
    CompanionApp.install(app);
    CompanionApp.startService(app, answering(null));
    // A RemoteException from isAllowed and an unbindable service both give reason 4; only the
    // exception adds a hit, whose exd is the exception's toString.
    assertEquals("dontAllow(4)", check(checker));
    shadowOf(app).declareComponentUnbindable(CompanionApp.SERVICE);
    assertEquals("dontAllow(4)", check(checker));
    assertHits("NEWUSER", "INSTALLED", "android.os.RemoteException: service failed");
  }

  @Test
  public void checkAccessAllowsWhenTheServiceDoesNotAnswerIn5Seconds() throws Exception {
    CompanionApp.install(app);
    CompanionApp.startService(app);
    new AppKeyChecker(app, APP_ID, true).checkAccess(callback);
    // No answer may come within 4 s and allow must come within the next 3 s, so the fallback is
    // checked to fire between 4 and 7 s; the main looper is never idled here.
    assertNull(answers.poll(4, TimeUnit.SECONDS));
    assertEquals("allow", answers.poll(3, TimeUnit.SECONDS));
  }

  @Test
  public void promptShowsInstallDialogWhenCompanionMissing() throws Exception {
    Activity activity = activity();
    AlertDialog dialog = prompt(new AppKeyChecker(app, APP_ID, true), activity, "more levels");
    assertTexts(dialog, "Unlock with AppKey", "Install the free AppKey app to more levels.", "Get AppKey", "Not now");
    assertNotNull(((ImageView) dialog.findViewById(android.R.id.icon)).getDrawable());
    assertHits("NEWUSER", "AWARE");
    dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    Intent market = shadowOf(activity).getNextStartedActivity();
    // The referrer is URL-encoded: %3D is = and %26 is &, so it reads
    // utm_medium=sdk&utm_source=com.example.game.
    assertEquals("market://details?id=com.calbevan.widget&referrer=utm_medium%3Dsdk%26utm_source%3D" + APP_ID,
        market.getDataString());
    // INTERESTED must not have come before the tap, since the earlier assertHits would have caught
    // it within 300 ms.
    assertHits("INTERESTED");
  }

  @Test
  @Config(qualifiers = "fr")
  public void promptSpeaksTheDeviceLanguage() {
    AlertDialog dialog = prompt(new AppKeyChecker(app, APP_ID, true), activity(), "plus de niveaux");
    assertEquals("Installez l'application gratuite AppKey pour plus de niveaux.", shadowOf(dialog).getMessage());
  }

  @Test
  public void settersReplaceTheDialogTexts() {
    AppKeyChecker checker = new AppKeyChecker(app, APP_ID, true);
    checker.setDialogTitle("T");
    checker.setDialogMessage("M");
    checker.setDialogPositiveButton("P");
    checker.setDialogNegativeButton("N");
    // M holds no %s, so the shown message is exactly M.
    assertTexts(prompt(checker, activity(), "more levels"), "T", "M", "P", "N");
  }

  @Test
  public void promptOpensCompanionScreenWhenItCanBeResolved() {
    Activity activity = activity();
    AppKeyChecker checker = new AppKeyChecker(app, APP_ID, true);
    CompanionApp.install(app);
    CompanionApp.startService(app);
    checker.promptUser(activity, "more levels");
    shadowOf(Looper.getMainLooper()).idle();
    Intent screen = shadowOf(activity).getNextStartedActivity();
    // With the companion resolvable, the prompt starts its screen instead of a dialog, passing SDK
    // as caller, reason 2 from the false-answering service, and the benefit.
    assertEquals(CompanionApp.SCREEN, screen.getComponent());
    assertEquals("SDK", screen.getStringExtra("CALLERID"));
    assertEquals(2, screen.getIntExtra("REASON", -1));
    assertEquals("more levels", screen.getStringExtra("BENEFIT"));
    shadowOf(app.getPackageManager()).removeActivity(CompanionApp.SCREEN);
    checker.promptUser(activity, "more levels");
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(shadowOf(activity).getNextStartedActivity());
  }

  @Test
  public void openAppKeyStartsCompanionScreenOrToasts() {
    AppKeyChecker checker = new AppKeyChecker(app, APP_ID, true);
    checker.openAppKey();
    // Without the companion, openAppKey only shows a toast.
    assertEquals("AppKey not installed", ShadowToast.getTextOfLatestToast());
    CompanionApp.install(app);
    checker.openAppKey();
    Intent screen = shadowOf(app).getNextStartedActivity();
    assertEquals(CompanionApp.SCREEN, screen.getComponent());
    assertEquals("OPENUNLOCKED", screen.getStringExtra("CALLERID"));
  }

  @Test
  public void debugLoggingShowsTheStepsOnlyWhenOn() {
    AppKeyChecker checker = new AppKeyChecker(app, APP_ID, true);
    checker.setDebugLogging(false);
    ShadowLog.clear();
    check(checker);
    assertEquals(0, debugLines());
    checker.setDebugLogging(true);
    check(checker);
    assertTrue(debugLines() > 0);
  }

  private static int debugLines() {
    int lines = 0;
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppKeySdk")) {
      // Only DEBUG entries under the SDK's tag count; errors logged for failed hits are not
      // included.
      lines += item.type == Log.DEBUG ? 1 : 0;
    }
    return lines;
  }
}
