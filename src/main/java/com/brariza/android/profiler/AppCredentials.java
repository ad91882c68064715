package com.brariza.android.profiler;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.text.TextUtils;

import java.security.SignatureException;

final class AppCredentials {
  /**
   * Missing meta-data, a lookup failure and the placeholder "YOUR_APP_ID" all throw
   * AppIdMissingException.
   */
  static String getAppId(Context context) throws AppIdMissingException {
    String appId = null;
    try {
      final ApplicationInfo ai = context.getPackageManager()
          .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
      final Bundle bundle = ai.metaData;
      appId = bundle.getString("42:appid");
    } catch (Exception e) {
      e.printStackTrace();
    }
    if (appId == null || TextUtils.equals("YOUR_APP_ID", appId)) {
      throw new AppIdMissingException(context.getPackageName());
    }
    return appId;
  }

  /**
   * The HMAC key is the Base64 SHA-1 of the first signing certificate. Signatures therefore depend
   * on the key the app was signed with.
   */
  static String signRequest(Context context, String msg) throws SignatureException {
    PackageInfo pi = PackageInfos.get(context);
    Signature[] sigs = pi.signatures;
    String key = Hashes.sha1Base64(sigs[0].toByteArray());
    return Hashes.hmacSha1Hex(msg, key);
  }
}
