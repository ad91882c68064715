package com.brariza.android.profiler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdProviderTest {
  private final Context context = RuntimeEnvironment.getApplication();

  @After
  public void tearDown() {
    AdvertisingIdClient.setAdvertisingIdInfo(null);
  }

  @Test
  public void advertisingIdUnlessTrackingIsLimited() {
    AdvertisingIdClient.setAdvertisingIdInfo(new AdvertisingIdClient.Info("ad-1", false));
    assertEquals("ad-1", DeviceIdProvider.getId(context));

    AdvertisingIdClient.setAdvertisingIdInfo(new AdvertisingIdClient.Info("ad-1", true));
    final String id = DeviceIdProvider.getId(context);
    assertNotEquals("ad-1", id);
    assertEquals(id, new KeyValueStore(context).get("udid"));
  }

  @Test
  public void withoutPlayServicesAGeneratedIdIsKeptAndMockIdsReplaced() {
    new KeyValueStore(context).put("udid", "mock:1");
    final String id = DeviceIdProvider.getId(context);
    assertTrue(id.matches("[0-9a-f]{40}"));
    assertEquals(id, DeviceIdProvider.getId(context));
  }
}
