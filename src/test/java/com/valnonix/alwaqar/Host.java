package com.valnonix.alwaqar;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.HandlerThread;
import android.os.Looper;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's part for the tests: launches MainActivity under Robolectric as Android would and
 * talks to its bridge as the web layer does, through the "androidBridge" interface and the
 * window.Capacitor.fromNative replies.
 */
final class Host {
  /**
   * Every reply the bridge evaluates starts with this; run parses the JSON between it and the
   * closing parenthesis.
   */
  private static final String REPLY = "window.Capacitor.fromNative(";

  final ActivityController<MainActivity> controller;
  final MainActivity activity;
  final Bridge bridge;
  private final ShadowWebView webView;
  private final Looper plugins;
  private final List<JSObject> received = new ArrayList<>();
  private String lastScript;
  private int calls;

  Host() {
    // A current WebView, for Bridge.isMinimumWebViewInstalled.
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "130.0.6723.58";
    // Must be set before setup, which builds the bridge and checks the WebView version then.
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    bridge = activity.getBridge();
    webView = shadowOf(bridge.getWebView());
    // Plugin calls run on the bridge's own thread, read here by field name; run has to idle its
    // looper as well as the main one.
    plugins = ((HandlerThread) ReflectionHelpers.getField(bridge, "handlerThread")).getLooper();
    // Drains what setup posted, so the first call starts from idle.
    run();
  }

  /** Posts a plugin call as the web layer does, runs it and returns its callback id. */
  String call(String plugin, String method, String options) {
    // Ids run cb1, cb2 and so on, unique per host, which is what answers filters on.
    String id = "cb" + ++calls;
    ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage(
        "{\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin + "\",\"methodName\":\"" + method
            + "\",\"options\":" + options + ",\"type\":\"message\"}");
    // Run before returning, so the reply is already in received.
    run();
    return id;
  }

  /** Registers a listener for an event and returns its callback id. */
  String listen(String plugin, String event) {
    return call(plugin, "addListener", "{\"eventName\":\"" + event + "\"}");
  }

  /** The data of every reply or event sent back for a callback id so far, in order. */
  List<JSObject> answers(String id) {
    // Runs first, so replies still queued are counted.
    run();
    List<JSObject> out = new ArrayList<>();
    for (JSObject reply : received) {
      if (id.equals(reply.getString("callbackId"))) out.add(reply.getJSObject("data"));
    }
    return out;
  }

  /** The one reply of a call. */
  JSObject answer(String id) {
    List<JSObject> all = answers(id);
    if (all.size() != 1) throw new AssertionError("replies to " + id + ": " + all);
    return all.get(0);
  }

  /** Runs the plugin thread and the main looper until both are idle, keeping each reply. */
  void run() {
    ShadowLooper main = shadowOf(Looper.getMainLooper());
    // Plugin work posts to the main looper and main tasks may post back, so loop until both are
    // idle together.
    do {
      shadowOf(plugins).idle();
      while (!main.isIdle()) {
        // One task at a time, since only the last evaluated script is kept; running the whole
        // queue would lose all but the last reply.
        main.runOneTask();
        String script = webView.getLastEvaluatedJavascript();
        // Each reply is a new string, so a repeated one is still told apart.
        if (script != lastScript && script != null && script.startsWith(REPLY)) {
          try {
            // For example "window.Capacitor.fromNative({...})" leaves "{...}".
            received.add(new JSObject(script.substring(REPLY.length(), script.length() - 1)));
          } catch (JSONException e) {
            throw new AssertionError(script, e);
          }
        }
        lastScript = script;
      }
    } while (!shadowOf(plugins).isIdle() || !main.isIdle());
  }

  /** Robolectric has no WebView provider: a service worker controller that does nothing. */
  @Implements(ServiceWorkerController.class)
  public static class NoServiceWorkers {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      return new ServiceWorkerController() {
        @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
        @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }
}
