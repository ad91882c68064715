// A plain stand-in for Google Play services' advertising id client: no machine here has the Play
// services app. It answers as a device without Play services does (it throws), unless a test's
// own call to setAdvertisingIdInfo has given it an Info to hand back.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;

public class AdvertisingIdClient {
  private static Info info;

  public static Info getAdvertisingIdInfo(Context context) throws IOException {
    if (info == null) {
      throw new IOException("Google Play services not available");
    }
    return info;
  }

  /** For tests only: the Info to hand back, or null for a device without Play services. */
  public static void setAdvertisingIdInfo(Info info) {
    AdvertisingIdClient.info = info;
  }

  public static final class Info {
    private final String id;
    private final boolean limitAdTracking;

    public Info(String id, boolean limitAdTracking) {
      this.id = id;
      this.limitAdTracking = limitAdTracking;
    }

    public String getId() {
      return id;
    }

    public boolean isLimitAdTrackingEnabled() {
      return limitAdTracking;
    }
  }
}
