// Stand-in for the plugin bridge (com.getcapacitor), written from this app's plugins: one call
// from the web layer with its data. Its first answer reaches the web layer; a call kept alive
// answers again and again, as a listener does.
package com.getcapacitor;

public class PluginCall {
  /** The web layer's side: the resolved data, or null and the error's message and code. */
  public interface Response {
    void send(JSObject data, JSObject error);
  }

  private final JSObject data;
  private final Response response;
  private boolean keepAlive;
  private boolean answered;

  public PluginCall(JSObject data, Response response) {
    this.data = data;
    this.response = response;
  }

  public String getString(String key, String defaultValue) {
    return data.optString(key, defaultValue);
  }

  public Long getLong(String key, Long defaultValue) {
    return data.optLong(key, defaultValue);
  }

  public void setKeepAlive(boolean keepAlive) {
    this.keepAlive = keepAlive;
  }

  public void resolve(JSObject result) {
    send(result, null);
  }

  public void reject(String message, String code) {
    reject(message, code, null);
  }

  public void reject(String message, Exception error) {
    reject(message, null, error);
  }

  public void reject(String message, String code, Exception error) {
    JSObject rejection = new JSObject().put("message", message);
    send(null, code == null ? rejection : rejection.put("code", code));
  }

  private synchronized void send(JSObject result, JSObject error) {
    if (answered && !keepAlive) return;
    answered = true;
    response.send(result, error);
  }
}
