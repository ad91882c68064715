package com.brariza.android.profiler;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

/**
 * Thrown when the app id is missing from the AndroidManifest.xml
 */
public class AppIdMissingException extends Exception {
  final String packageName;

  public AppIdMissingException(String packageName) {
    super("Can not find app id in the AndroidManifest.xml of" + packageName);
    this.packageName = packageName;
  }

  /**
   * Only an Activity gets the toast; null and other contexts are ignored. The toast is posted
   * through runOnUiThread, so this may be called from a background thread.
   */
  final void showToast(Context context) {
    if (context == null) return;
    if (context instanceof Activity) {
      final Activity activity = (Activity) context;
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          Toast.makeText(activity, "Can not find app id in the AndroidManifest.xml of"
              + packageName, Toast.LENGTH_SHORT).show();
        }
      });
    }
  }
}
