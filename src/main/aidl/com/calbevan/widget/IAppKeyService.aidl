package com.calbevan.widget;

/** The companion app's bound service: tells whether an app may be used. */
interface IAppKeyService {
  boolean isAllowed(String appId);
}
