/*
 * Starts the main activity under Robolectric and checks that both plugins answer through the
 * bridge under their registered names.
 */
package com.fenterex.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
  @Test
  public void startRegistersBothPluginsByName() throws Exception {
    MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
    assertTrue(WebCall.call(app, "NativeUpdater", "canInstallPackages", new JSObject()).result().has("allowed"));
    JSObject capabilities = WebCall.call(app, "InventoryMeasure", "getCapabilities", new JSObject()).result();
    // With no AR services package installed, measurement reports the device as supported but not
    // installed.
    assertEquals("SUPPORTED_NOT_INSTALLED", capabilities.getString("status"));
  }
}
