package com.brariza.android.profiler;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * The library's own SharedPreferences file.
 */
final class KeyValueStore {
  private final SharedPreferences prefs;

  KeyValueStore(Context context) {
    prefs = context.getSharedPreferences("com.brariza.android.profiler", Context.MODE_PRIVATE);
  }

  String get(String key) {
    return prefs.getString(key, null);
  }

  void put(String key, String value) {
    prefs.edit().putString(key, value).apply();
  }

  void remove(String key) {
    prefs.edit().remove(key).apply();
  }

  /**
   * Returns null when nothing, or no valid JSON, is stored under the key.
   */
  JSONObject getJson(String key) {
    try {
      return new JSONObject(get(key));
    } catch (Exception e) {
      return null;
    }
  }
}
