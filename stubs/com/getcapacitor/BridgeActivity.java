// Stand-in for the plugin bridge (com.getcapacitor), written from this app's code, with no web
// view: the plugins registered before onCreate are created there and known by their
// @CapacitorPlugin name; callPlugin is the web layer's side of a call.
package com.getcapacitor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public class BridgeActivity extends Activity {
  private final List<Class<? extends Plugin>> registered = new ArrayList<>();
  private final Map<String, Plugin> plugins = new HashMap<>();
  private final Map<Integer, Consumer<ActivityResult>> waiting = new HashMap<>();
  private int requests;

  public void registerPlugin(Class<? extends Plugin> plugin) {
    registered.add(plugin);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    try {
      for (Class<? extends Plugin> type : registered) {
        Plugin plugin = type.getDeclaredConstructor().newInstance();
        plugin.bridge = this;
        plugins.put(type.getAnnotation(CapacitorPlugin.class).name(), plugin);
      }
    } catch (ReflectiveOperationException error) {
      throw new IllegalStateException(error);
    }
  }

  /** Calls a @PluginMethod of a plugin by their names, as the web layer does. */
  public void callPlugin(String pluginName, String methodName, JSObject data, PluginCall.Response response) {
    PluginCall call = new PluginCall(data, response);
    Plugin plugin = plugins.get(pluginName);
    try {
      if (plugin == null) throw new NoSuchMethodException(pluginName);
      Method method = plugin.getClass().getMethod(methodName, PluginCall.class);
      if (!method.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException(methodName);
      method.invoke(plugin, call);
    } catch (NoSuchMethodException error) {
      call.reject(pluginName + "." + methodName + " is not implemented", "UNIMPLEMENTED");
    } catch (ReflectiveOperationException error) {
      throw new IllegalStateException(error.getCause());
    }
  }

  /** Keeps what to do with the answer to a request, and gives the request its code. */
  int await(Consumer<ActivityResult> answer) {
    waiting.put(++requests, answer);
    return requests;
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    answer(requestCode, new ActivityResult(resultCode, data));
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    answer(requestCode, null);
  }

  private void answer(int requestCode, ActivityResult result) {
    Consumer<ActivityResult> answer = waiting.remove(requestCode);
    if (answer != null) answer.accept(result);
  }

  @Override
  protected void onDestroy() {
    for (Plugin plugin : plugins.values()) plugin.handleOnDestroy();
    super.onDestroy();
  }
}
