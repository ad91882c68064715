package com.brariza.android.profiler;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.util.UUID;

final class DeviceIdProvider {
  /**
   * The key is the MD5 hex of Build.SERIAL and the message is a random UUID, so every call yields
   * a new id. The fallback SHA-1 hashes both.
   */
  private static String generateId() {
    try {
      return Hashes.hmacSha1Hex(UUID.randomUUID().toString(), Hashes.md5Hex(Build.SERIAL));
    } catch (Exception e) {
      return Hashes.sha1Hex(
          (Hashes.md5Hex(Build.SERIAL) + '\n' + UUID.randomUUID().toString()).getBytes()
      );
    }
  }

  static String getId(Context context) {
    return resolveId(context, new KeyValueStore(context));
  }

  /**
   * Uses the advertising id unless limit ad tracking is set or the id is empty. Otherwise the
   * stored "udid" is reused, or generated once and persisted. Synchronized so concurrent first
   * calls do not store two different ids.
   */
  private static synchronized String resolveId(Context context, KeyValueStore kvs) {
    AdvertisingIdInfo advInfo = AdvertisingIdInfo.get(context);
    if (advInfo != null && !advInfo.limitAdTracking && !TextUtils.isEmpty(advInfo.id)) {
      return advInfo.getId(context);
    }

    String result = null;
    try {
      result = kvs.get("udid");
      if (result != null && result.startsWith("mock:")) {
        result = null;   // stored mock ids are replaced by a generated one
      }
    } catch (Exception e) {
      kvs.remove("udid");    // drop an unreadable stored id
    }
    if (TextUtils.isEmpty(result)) {
      result = generateId();
      kvs.put("udid", result);
    }
    return result;
  }
}
