/*
 * Example: an Activity of an app that embeds the SDK.
 */
package com.calbevan.example;

import android.app.Activity;
import android.os.Bundle;
import com.calbevan.sdk.AppKeyChecker;
import com.calbevan.sdk.AppKeyCheckerCallback;

public class ExampleActivity extends Activity {
  private AppKeyChecker checker;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Uses this Activity as context and com.example.game as the app id to ask about; the field is
    // needed by onLockedFeatureTapped, so onCreate must run first.
    checker = new AppKeyChecker(this, "com.example.game");
    checker.setDebugLogging(true);
    checker.checkAccess(new AppKeyCheckerCallback() {
      public void allow() {
        System.out.println("callback: allow()");
      }

      // Reason is one of the codes listed on AppKeyCheckerCallback.dontAllow; this example only
      // prints it.
      public void dontAllow(int reason) {
        System.out.println("callback: dontAllow(" + reason + ")");
      }
    });
  }

  /** What the app does when the user taps a locked feature. */
  public void onLockedFeatureTapped() {
    checker.promptUser(this, "unlock every level");
  }
}
