/*
 * Exposes a 3D measuring flow to the web layer: getCapabilities reports ARCore availability, and
 * startScan gets camera permission if needed and then opens InventoryMeasureActivity for a result.
 * The scanning flag is set when a scan is accepted and cleared by each path that ends it, so a
 * second startScan meanwhile is rejected with SCAN_BUSY.
 */
package com.fenterex.cloud;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;
import com.google.ar.core.ArCoreApk;

@CapacitorPlugin(
    name = "InventoryMeasure",
    permissions = {
        @Permission(alias = "camera", strings = { Manifest.permission.CAMERA })
    }
)
public class InventoryMeasurePlugin extends Plugin {
  private boolean scanning;

  @PluginMethod
  public void getCapabilities(PluginCall call) {
    // ARCore's availability check runs on the UI thread and answers asynchronously, so the call is
    // resolved inside its callback, and status carries the enum constant's name.
    getActivity().runOnUiThread(() -> ArCoreApk.getInstance().checkAvailabilityAsync(getContext(), availability -> {
      JSObject result = new JSObject();
      result.put("supported", availability.isSupported());
      result.put("status", availability.name());
      result.put("device", Build.MANUFACTURER + " " + Build.MODEL);
      result.put("accuracyValidated", false);
      call.resolve(result);
    }));
  }

  @PluginMethod
  public void startScan(PluginCall call) {
    if (scanning) {
      call.reject("Ya hay una medición en curso.", "SCAN_BUSY");
      return;
    }
    // Set before the permission request, so a second call made while the permission dialog is open
    // is also turned away.
    scanning = true;
    if (getPermissionState("camera") != PermissionState.GRANTED) {
      requestPermissionForAlias("camera", call, "cameraResult");
      return;
    }
    launchScan(call);
  }

  @PermissionCallback
  private void cameraResult(PluginCall call) {
    if (getPermissionState("camera") == PermissionState.GRANTED) {
      launchScan(call);
      return;
    }
    scanning = false;
    call.reject("Autoriza la cámara para medir en 3D. También puedes ingresar medidas.", "CAMERA_DENIED");
  }

  private void launchScan(PluginCall call) {
    try {
      Intent intent = new Intent(getActivity(), InventoryMeasureActivity.class);
      startActivityForResult(call, intent, "scanResult");
    } catch (Exception error) {
      scanning = false;
      call.reject("No fue posible abrir el escáner.", error);
    }
  }

  @ActivityCallback
  private void scanResult(PluginCall call, ActivityResult result) {
    // Cleared first, so that every outcome, including a lost call, frees the plugin for the next
    // scan.
    scanning = false;
    if (call == null) return;
    Intent data = result.getData();
    if (result.getResultCode() == Activity.RESULT_OK && data != null) {
      try {
        // The activity hands back its measurement as a JSON string, and an extra that does not
        // parse rejects the call instead of resolving it.
        call.resolve(new JSObject(data.getStringExtra("measurement")));
      } catch (Exception error) {
        call.reject("La medición no contiene datos válidos.", error);
      }
      return;
    }
    // Without RESULT_OK, an error extra means the activity could not measure (SCAN_UNAVAILABLE),
    // while no extra means the user cancelled.
    String error = data == null ? null : data.getStringExtra("error");
    call.reject(
        error == null ? "Medición cancelada." : error,
        error == null ? "SCAN_CANCELLED" : "SCAN_UNAVAILABLE"
    );
  }
}
