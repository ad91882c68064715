package com.brariza.android.profiler;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Contains the audience segmentation profile of the current user
 */
public final class Profile {
  private String debugInfo = null;
  private String gender = null;
  private Date lastUpdate;
  private Date birthday;
  private JSONObject meta = null;
  private final List<String> interests = new ArrayList<String>();

  private Profile() {
  }

  static String lastDeviceId = null;

  /**
   * Loads the cached profile for the current device id, or null if none is stored.
   */
  static Profile load(Context context) {
    if (context == null) {
      throw new NullPointerException("No context passed");
    }
    return loadFor(context, DeviceIdProvider.getId(context));
  }

  /**
   * A device id that differs from lastDeviceId schedules an upload. Returns null when nothing is
   * stored for the id. Both the missing case and the stale case schedule a fetch, so a later call
   * can find data.
   */
  private static Profile loadFor(Context context, String deviceId) {
    if (context == null) {
      throw new NullPointerException("No context passed");
    }
    if (!TextUtils.equals(deviceId, lastDeviceId)) {
      TaskQueue.scheduleUpload(context);
    }
    Profile profile = null;
    final KeyValueStore kvs = new KeyValueStore(context);
    final JSONObject profileJson = kvs.getJson(deviceId);
    if (profileJson != null) {
      profile = new Profile();
      // optLong gives 0 when the key is absent, so a missing or zero timestamp leaves lastUpdate
      // null.
      final long lastUpdate = profileJson.optLong("lastUpdate");
      if (lastUpdate > 0) {
        profile.lastUpdate = new Date(lastUpdate);
      }
      // The birthday is in milliseconds since the epoch, negative before 1970.
      if (profileJson.has("birthday")) {
        profile.birthday = new Date(profileJson.optLong("birthday"));
      }
      profile.gender = profileJson.optString("gender");
      profile.debugInfo = profileJson.optString("debug_info");
      profile.meta = profileJson.optJSONObject("meta");
      final JSONArray interests = profileJson.optJSONArray("interests");
      if (interests != null) {
        for (int i = 0; i < interests.length(); i++) {
          // A malformed entry, or one without a name, is skipped and the other interests are kept.
          try {
            final JSONObject interest = interests.getJSONObject(i);
            profile.interests.add(interest.getString("name"));
          } catch (Exception e) {
          }
        }
      }
      // A missing lastUpdate gives age -1, which counts as stale. A timestamp in the future also
      // gives a negative age.
      final long age = profile.lastUpdate != null
          ? System.currentTimeMillis() - profile.lastUpdate.getTime()
          : -1;
      // 300000 ms is five minutes. Updated 240000 ms ago counts as fresh; updated 360000 ms ago
      // schedules a fetch.
      final boolean uptodate = age >= 0L && age < 300000;
      if (!uptodate) {
        TaskQueue.scheduleFetch(context);
      }
    } else {
      TaskQueue.scheduleFetch(context);
    }
    return profile;
  }

  /**
   * Returns true if the user's gender is male
   */
  public final boolean isMale() {
    return TextUtils.equals(gender, "male");
  }

  /**
   * Returns true if the user's gender is female
   */
  public final boolean isFemale() {
    return TextUtils.equals(gender, "female");
  }

  /**
   * Returns some debug information
   */
  public final String getDebugInfo() {
    return debugInfo;
  }

  public final JSONObject getMeta() {
    return meta;
  }

  /**
   * Returns the user's age (in years) or -1 if unknown
   */
  public final int getAge() {
    // Compares calendar years only. A birthday on 31 Dec 1990, checked on 1 Jan 2000, gives 10. A
    // birth year in the future is clamped to -1.
    if (birthday == null) return -1;
    final Calendar now = Calendar.getInstance();
    final int currentYear = now.get(Calendar.YEAR);
    now.setTime(birthday);
    final int year = now.get(Calendar.YEAR);
    return Math.max(-1, currentYear - year);
  }

  /**
   * Returns the user's birthday or null if unknown
   */
  public final Date getBirthday() {
    return birthday;
  }

  /**
   * Returns the user's interests
   */
  public final List<String> getInterests() {
    return interests;
  }
}
