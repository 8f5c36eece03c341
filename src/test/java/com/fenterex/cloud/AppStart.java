package com.fenterex.cloud;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start (README), no test: MainActivity created through its lifecycle under
 * Robolectric, and one call to each plugin as the web layer makes it, with the answers printed.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
  @Test
  public void start() {
    MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
    for (String[] call : new String[][] {{"InventoryMeasure", "getCapabilities"}, {"NativeUpdater", "canInstallPackages"}}) {
      app.callPlugin(call[0], call[1], new JSObject(),
          (data, error) -> System.out.println(call[0] + "." + call[1] + ": " + (data != null ? data : error)));
    }
  }
}
