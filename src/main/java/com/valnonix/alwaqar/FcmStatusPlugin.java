/*
 * Reports to the web layer whether the app's resources hold a non-empty "google_app_id" string,
 * resolving the call with one boolean, "configured".
 */
package com.valnonix.alwaqar;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "FcmStatus")
public class FcmStatusPlugin extends Plugin {

  @PluginMethod
  public void isConfigured(PluginCall call) {
    int id = getContext().getResources().getIdentifier("google_app_id", "string", getContext().getPackageName());
    // getIdentifier returns 0 when no such resource exists, so that check comes first; calling
    // getString with 0 would throw rather than yield false.
    boolean configured = id != 0 && !getContext().getString(id).isEmpty();
    JSObject ret = new JSObject();
    ret.put("configured", configured);
    call.resolve(ret);
  }
}
