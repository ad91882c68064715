package com.brariza.android.profiler;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs the uploads and fetches on a single background thread, in the order they were scheduled.
 */
final class TaskQueue {
  static final ExecutorService executor = Executors.newSingleThreadExecutor();

  /**
   * Sends the device's installed packages to the server, keyed by the device id.
   */
  static void scheduleUpload(Context context) {
    schedule(context, true);
  }

  /**
   * Fetches the device's profile from the server and caches it for Profile.load.
   */
  static void scheduleFetch(Context context) {
    schedule(context, false);
  }

  private static void schedule(final Context context, final boolean upload) {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        try {
          final String deviceId = DeviceIdProvider.getId(context);
          if (upload) {
            upload(context, deviceId);
          } else {
            fetch(context, deviceId);
          }
        } catch (AppIdMissingException e) {
          e.showToast(context);
        } catch (Exception e) {
          Log.e("Audience Inference", (upload ? "upload" : "fetch") + " failed", e);
        }
      }
    });
  }

  private static void upload(Context context, String deviceId) throws Exception {
    final JSONArray packages = new JSONArray();
    for (PackageInfo pi : context.getPackageManager().getInstalledPackages(0)) {
      packages.put(pi.packageName);
    }
    final String json = new JSONObject().put("udid", deviceId).put("packages", packages).toString();
    if (HttpRequester.putJson(context, getApiUrl(context) + "upload", json) != null) {
      Profile.lastDeviceId = deviceId;
    }
  }

  private static void fetch(Context context, String deviceId) throws Exception {
    final Bundle params = new Bundle();
    params.putString("udid", deviceId);
    final String resp =
        HttpRequester.request(context, getApiUrl(context) + "profile", "GET", params);
    if (resp != null) {
      final JSONObject profile = new JSONObject(resp);
      profile.put("lastUpdate", System.currentTimeMillis());
      new KeyValueStore(context).put(deviceId, profile.toString());
    }
  }

  /**
   * The server's base URL, ending in "/", from the app's manifest meta-data "42:api_url".
   */
  private static String getApiUrl(Context context) throws PackageManager.NameNotFoundException {
    return context.getPackageManager()
        .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
        .metaData.getString("42:api_url");
  }
}
