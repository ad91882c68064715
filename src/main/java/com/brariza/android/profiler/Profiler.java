package com.brariza.android.profiler;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

/**
 * The library's main interface.
 */
public final class Profiler {
  private Profiler() {
    throw new AssertionError();
  }

  /**
   * Initializes the library.
   */
  public static void init(Context context) {
    if (context == null) {
      throw new NullPointerException("No context passed");
    }
    // Below API level 9 this logs and returns without scheduling an upload.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
      Log.e("Audience Inference", "Android 2.3 and up needed");
      return;
    }
    TaskQueue.scheduleUpload(context);
  }

  /**
   * Returns the user's profile. This might return null if no profile is cached yet or the user has
   * opted out. It is up the caller to handle this case.
   */
  public static Profile getProfile(Context context) {
    return isEnabled(context) ? Profile.load(context) : null;
  }

  /**
   * Tries to return the user's profile. If no cached data is available, this call retries once a
   * second for up to 15 seconds while the device stays connected. Returns null if the user has
   * opted out.
   */
  public static Profile getProfileSync(Context context) {
    // Each failed attempt sleeps one second, so the wait is at most about 15 s. The loop stops
    // early once the device reports no connection. An interrupted sleep is ignored and the loop
    // continues.
    if (isEnabled(context)) {
      for (int i = 0; i < 15; i++) {
        Profile p = Profile.load(context);
        if (p != null) return p;
        try {
          Thread.sleep(1000);
          if (!NetworkState.isConnected(context)) {
            break;
          }
        } catch (Exception e) {
        }
      }
    }
    return null;
  }

  /**
   * Returns whether profiling is enabled for the user. If the call returns false, then
   * '.getProfile()' and '.getProfileSync()' will return null.
   */
  public static boolean isEnabled(Context context) {
    return isEnabledFor(context, getEnabledKey(context));
  }

  /**
   * Manifest meta-data "42:key_personalized" can override the preference key. Missing meta-data,
   * an empty value or any lookup failure falls back to the default key.
   */
  private static String getEnabledKey(Context context) {
    String key = null;
    try {
      final ApplicationInfo ai = context.getPackageManager()
          .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
      final Bundle bundle = ai.metaData;
      key = bundle.getString("42:key_personalized");
    } catch (Exception e) {
      e.printStackTrace();
    }
    if (TextUtils.isEmpty(key)) {
      key = "com.brariza.android.profiler.personalized";
    }
    return key;
  }

  /**
   * An unset preference means enabled. Preferences that cannot be read report disabled.
   */
  private static boolean isEnabledFor(Context context, String key) {
    try {
      SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
      return sp.getBoolean(key, true);
    } catch (Exception e) {
      return false;
    }
  }
}
