// Stand-in for the plugin bridge (com.getcapacitor), written from this app's plugins: what they
// call on the bridge. Permissions are asked by the alias of a @Permission, activity results come
// back as an ActivityResult, and each answer goes to the plugin's method of the name given.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Plugin {
  BridgeActivity bridge;
  private final Map<String, List<PluginCall>> listeners = new ConcurrentHashMap<>();

  public Activity getActivity() {
    return bridge;
  }

  public Context getContext() {
    return bridge;
  }

  public PermissionState getPermissionState(String alias) {
    for (String permission : permission(alias).strings()) {
      if (getContext().checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
        return PermissionState.DENIED;
      }
    }
    return PermissionState.GRANTED;
  }

  public void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
    bridge.requestPermissions(permission(alias).strings(), bridge.await(result -> callBack(callbackName, call)));
  }

  public void startActivityForResult(PluginCall call, Intent intent, String callbackName) {
    bridge.startActivityForResult(intent, bridge.await(result -> callBack(callbackName, call, result)));
  }

  /** The web layer listens to an event: the call, kept alive, is resolved with each one. */
  @PluginMethod
  public void addListener(PluginCall call) {
    call.setKeepAlive(true);
    listeners.computeIfAbsent(call.getString("eventName", ""), name -> new CopyOnWriteArrayList<>()).add(call);
  }

  protected void notifyListeners(String eventName, JSObject data) {
    for (PluginCall call : listeners.getOrDefault(eventName, List.of())) call.resolve(data);
  }

  protected void handleOnDestroy() {}

  private Permission permission(String alias) {
    for (Permission permission : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
      if (permission.alias().equals(alias)) return permission;
    }
    throw new IllegalArgumentException("No permission alias " + alias);
  }

  private void callBack(String name, Object... arguments) {
    try {
      for (Method method : getClass().getDeclaredMethods()) {
        if (!method.getName().equals(name)) continue;
        method.setAccessible(true);
        method.invoke(this, arguments);
        return;
      }
      throw new NoSuchMethodException(name);
    } catch (ReflectiveOperationException error) {
      throw new IllegalStateException(error);
    }
  }
}
