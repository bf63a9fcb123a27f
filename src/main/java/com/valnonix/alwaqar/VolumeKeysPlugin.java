package com.valnonix.alwaqar;

import android.view.KeyEvent;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

// Reports physical volume-key presses to the web layer as "next/previous" events.
// The hardware keys arrive at MainActivity's dispatchKeyEvent; when enabled we absorb
// them there (preventing the volume overlay) and emit a JS event.
@CapacitorPlugin(name = "VolumeKeys")
public class VolumeKeysPlugin extends Plugin {

  private static VolumeKeysPlugin instance;

  private boolean enabled = false;

  @Override
  public void load() {
    instance = this;
  }

  @Override
  protected void handleOnDestroy() {
    // Cleared only if still current, so a newer instance that already replaced this one is kept.
    if (instance == this) instance = null;
    super.handleOnDestroy();
  }

  @PluginMethod
  public void setEnabled(PluginCall call) {
    // A missing or null value disables the keys.
    enabled = Boolean.TRUE.equals(call.getBoolean("enabled", false));
    call.resolve();
  }

  @PluginMethod
  public void isAvailable(PluginCall call) {
    JSObject out = new JSObject();
    out.put("available", true);
    call.resolve(out);
  }

  // Called from MainActivity.dispatchKeyEvent. Returns true to consume the event (so the
  // volume overlay never shows and the stream volume stays put); false leaves it untouched.
  static boolean handleKey(KeyEvent event) {
    VolumeKeysPlugin p = instance;
    // With no loaded plugin or when disabled, keys fall through to normal volume handling.
    if (p == null || !p.enabled) return false;
    int code = event.getKeyCode();
    if (code != KeyEvent.KEYCODE_VOLUME_UP && code != KeyEvent.KEYCODE_VOLUME_DOWN) return false;
    // Only act on the initial press, not on repeats while held; the up and repeat
    // events are still consumed so nothing else handles them.
    if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
      JSObject payload = new JSObject();
      // Volume down maps to "next" and volume up to "previous".
      payload.put("direction", code == KeyEvent.KEYCODE_VOLUME_DOWN ? "next" : "previous");
      p.notifyListeners("volumeKey", payload);
    }
    return true;
  }
}
