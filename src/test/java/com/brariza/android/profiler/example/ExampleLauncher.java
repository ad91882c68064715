package com.brariza.android.profiler.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.brariza.android.profiler.Profile;
import com.brariza.android.profiler.Profiler;
import com.brariza.android.profiler.extra.AdMobPlugin;
import com.brariza.audience.AudienceServer;
import com.google.android.gms.ads.AdRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * The example: Robolectric plays the device, this launcher the app's manifest and the audience
 * server's stand-in, and ExampleActivity does an app's part. Run it alone, as the README says.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {
  public static class ExampleActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      Profiler.init(this);
      final Profile p = Profiler.getProfileSync(this);
      final AdRequest request = AdMobPlugin.buildRequest(this);
      if (p == null) {
        System.out.println("No profile");
      } else {
        System.out.println("Profile: gender " + (p.isMale() ? "male" : p.isFemale() ? "female" : "unknown")
            + ", age " + p.getAge() + ", birthday " + p.getBirthday()
            + ", interests " + p.getInterests() + ", debug info " + p.getDebugInfo()
            + ", meta " + p.getMeta());
      }
      System.out.println("AdRequest: gender " + request.getGender() + ", birthday "
          + request.getBirthday() + ", keywords " + request.getKeywords());
    }
  }

  @Test
  public void run() throws Exception {
    final AudienceServer server = new AudienceServer(new JSONObject()
        .put("com.example.running", new JSONObject()
            .put("interest", "sports").put("gender", "male").put("birthday", 486432000000L))
        .put("com.example.recipes", new JSONObject().put("interest", "cooking"))
        .put("com.example.chess", new JSONObject().put("interest", "board games")));
    final Context app = RuntimeEnvironment.getApplication();
    final ShadowPackageManager pm = shadowOf(app.getPackageManager());
    // The app's manifest meta-data and signing certificate.
    final PackageInfo self = pm.getInternalMutablePackageInfo(app.getPackageName());
    self.applicationInfo.metaData = new Bundle();
    self.applicationInfo.metaData.putString("42:appid", "example-app");
    self.applicationInfo.metaData.putString("42:api_url", server.url());
    self.signatures = new Signature[] {new Signature("308201a2300d06092a864886f70d0101")};
    // The device's apps; Robolectric's ConnectivityManager reports a connected network already.
    for (String name : new String[] {"com.example.running", "com.example.recipes",
        "com.example.chess", "com.example.flashlight"}) {
      final PackageInfo pi = new PackageInfo();
      pi.packageName = name;
      pm.installPackage(pi);
    }
    try {
      Robolectric.buildActivity(ExampleActivity.class).setup();
    } finally {
      server.stop();
    }
  }
}
