package com.fenterex.cloud;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** The web layer's side of one call in the tests: its answers, waited for on the main looper. */
final class WebCall implements PluginCall.Response {
  final List<JSObject> answers = new CopyOnWriteArrayList<>();
  volatile JSObject error;

  static WebCall call(BridgeActivity app, String plugin, String method, JSObject data) {
    WebCall call = new WebCall();
    app.callPlugin(plugin, method, data, call);
    return call;
  }

  @Override
  public void send(JSObject data, JSObject error) {
    if (data != null) answers.add(data);
    else this.error = error;
  }

  JSObject result() throws InterruptedException {
    await();
    assertNull(String.valueOf(error), error);
    return answers.get(0);
  }

  /** The rejection's code, then its message. */
  String rejection() throws InterruptedException {
    await();
    assertTrue("not rejected: " + answers, error != null);
    return error.optString("code") + ": " + error.optString("message");
  }

  private void await() throws InterruptedException {
    until(() -> !answers.isEmpty() || error != null);
  }

  /** Runs the main looper, for ten seconds at most, until other threads have done their part. */
  static boolean until(BooleanSupplier done) throws InterruptedException {
    for (int wait = 0; !done.getAsBoolean() && wait < 1000; wait += 1) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(10);
    }
    return done.getAsBoolean();
  }
}
