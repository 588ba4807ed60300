/*
 * Receives checkAccess's result: allow(), or dontAllow(reason) with a numeric cause.
 */
package com.calbevan.sdk;

/**
 * Implemented by the app to learn the result of AppKeyChecker.checkAccess.
 */
public interface AppKeyCheckerCallback {

  void allow();

  /** reason: 0 AppKey not installed, 1 its service not running, 2 not allowed, 4 binding failed. */
  void dontAllow(int reason);
}
