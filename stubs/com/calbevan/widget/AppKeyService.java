/*
 * Stand-in for the companion app's service (com.calbevan.widget.AppKeyService).
 * It answers "not allowed" for every app id: it stands for a purchase that was not made.
 */
package com.calbevan.widget;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AppKeyService extends Service {

  private final IAppKeyService.Stub binder = new IAppKeyService.Stub() {
    public boolean isAllowed(String appId) {
      return false;
    }
  };

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }
}
