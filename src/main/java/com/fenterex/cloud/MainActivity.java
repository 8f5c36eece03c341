/*
 * Registers both custom plugins before super.onCreate, because the Capacitor bridge is built there
 * and only picks up plugins registered by then.
 */
package com.fenterex.cloud;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(NativeUpdaterPlugin.class);
    registerPlugin(InventoryMeasurePlugin.class);
    super.onCreate(savedInstanceState);
  }
}
