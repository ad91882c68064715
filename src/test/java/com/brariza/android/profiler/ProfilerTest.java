package com.brariza.android.profiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.brariza.android.profiler.extra.AdMobPlugin;
import com.brariza.audience.AudienceServer;
import com.google.android.gms.ads.AdRequest;
import com.sun.net.httpserver.Headers;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashSet;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/**
 * The library's jobs as an app calls them, against the stand-in audience server.
 */
@RunWith(RobolectricTestRunner.class)
public class ProfilerTest {
  private static final byte[] CERT = {48, -126, 1, 10, 2, 3};
  private static final long BIRTHDAY = 645400800000L; // mid-1990
  private final Context context = RuntimeEnvironment.getApplication();
  private final ShadowPackageManager pm = shadowOf(context.getPackageManager());
  private final Bundle meta = new Bundle();
  private AudienceServer server;

  @Before
  public void setUp() throws Exception {
    server = new AudienceServer(new JSONObject()
        .put("com.example.fashion", new JSONObject()
            .put("interest", "fashion").put("gender", "female").put("birthday", BIRTHDAY))
        .put("com.example.news", new JSONObject().put("interest", "news")));
    final PackageInfo app = pm.getInternalMutablePackageInfo(context.getPackageName());
    app.signatures = new Signature[] {new Signature(CERT)};
    app.applicationInfo.metaData = meta;
    meta.putString("42:appid", "app-1");
    meta.putString("42:api_url", server.url());
    for (String name : new String[] {"com.example.fashion", "com.example.news", "com.example.x"}) {
      final PackageInfo pi = new PackageInfo();
      pi.packageName = name;
      pm.installPackage(pi);
    }
  }

  @After
  public void tearDown() throws Exception {
    drain();
    server.stop();
  }

  private static void drain() throws Exception {
    TaskQueue.executor.submit(new Runnable() {
      @Override
      public void run() {
      }
    }).get();
  }

  @Test
  public void initUploadsThePackagesSigned() throws Exception {
    Profiler.init(context);
    drain();
    assertTrue(server.packagesOf(DeviceIdProvider.getId(context))
        .containsAll(Arrays.asList("com.example.fashion", "com.example.news", "com.example.x")));
    final Headers headers = server.lastHeaders;
    assertEquals("app-1", headers.getFirst("X-42-App-Id"));
    final String key = Base64.getEncoder()
        .encodeToString(MessageDigest.getInstance("SHA-1").digest(CERT)) + "\n";
    final Mac mac = Mac.getInstance("HmacSHA1");
    mac.init(new SecretKeySpec(key.getBytes(), "HmacSHA1"));
    final byte[] signature = mac.doFinal(
        (server.lastBody + "\n" + headers.getFirst("X-42-Timestamp")).getBytes());
    assertEquals(String.format("%040x", new BigInteger(1, signature)),
        headers.getFirst("X-42-Signature"));
  }

  @Test
  public void getProfileSyncFetchesAndGetProfileReadsTheCache() throws Exception {
    final Profile p = Profiler.getProfileSync(context);
    assertTrue(p.isFemale());
    assertEquals(BIRTHDAY, p.getBirthday().getTime());
    assertEquals(Calendar.getInstance().get(Calendar.YEAR) - 1990, p.getAge());
    assertEquals(new HashSet<>(Arrays.asList("fashion", "news")), new HashSet<>(p.getInterests()));
    assertEquals("2 of 4 packages known", p.getDebugInfo());
    assertEquals(4, p.getMeta().getInt("packages"));

    drain();
    final Headers lastSeen = server.lastHeaders;
    final Profile cached = Profiler.getProfile(context);
    drain();
    assertSame(lastSeen, server.lastHeaders);
    assertEquals(p.getInterests(), cached.getInterests());
  }

  @Test
  public void optOutReturnsNoProfile() throws Exception {
    final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
    sp.edit().putBoolean("com.brariza.android.profiler.personalized", false).commit();
    assertFalse(Profiler.isEnabled(context));
    assertNull(Profiler.getProfile(context));
    assertNull(Profiler.getProfileSync(context));

    meta.putString("42:key_personalized", "app.personalized");
    assertTrue(Profiler.isEnabled(context));
    sp.edit().putBoolean("app.personalized", false).commit();
    assertFalse(Profiler.isEnabled(context));
  }

  @Test
  public void missingAppIdSendsNothingAndToastsTheActivity() throws Exception {
    meta.remove("42:appid");
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    assertNull(Profiler.getProfile(activity));
    drain();
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(server.lastHeaders);
    assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Can not find app id"));
  }

  @Test
  public void adMobRequestCarriesTheProfile() throws Exception {
    Profiler.getProfileSync(context);
    final AdRequest request = AdMobPlugin.buildRequest(context);
    assertEquals(AdRequest.GENDER_FEMALE, request.getGender());
    assertEquals(BIRTHDAY, request.getBirthday().getTime());
    assertEquals(new HashSet<>(Arrays.asList("fashion", "news")), request.getKeywords());
  }

  @Test
  public void adMobKeepsTheBuildersGenderWithoutOneInTheProfile() throws Exception {
    pm.deletePackage("com.example.fashion");
    final AdRequest plain =
        AdMobPlugin.decorate(context, new AdRequest.Builder().setGender(AdRequest.GENDER_MALE));
    assertTrue(plain.getKeywords().isEmpty());

    assertNotNull(Profiler.getProfileSync(context));
    final AdRequest request =
        AdMobPlugin.decorate(context, new AdRequest.Builder().setGender(AdRequest.GENDER_MALE));
    assertEquals(AdRequest.GENDER_MALE, request.getGender());
    assertNull(request.getBirthday());
    assertEquals(Collections.singleton("news"), request.getKeywords());

    assertThrows(NullPointerException.class, () -> AdMobPlugin.decorate(context, null));
    assertThrows(NullPointerException.class,
        () -> AdMobPlugin.decorate(null, new AdRequest.Builder()));
  }
}
