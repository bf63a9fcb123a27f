package com.valnonix.alwaqar;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  // True while the activity is stopped (not visible to the user).
  private boolean hidden = true;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Plugins are registered before super.onCreate so the bridge created there already knows them.
    registerPlugin(SpeechFollowPlugin.class);
    registerPlugin(FcmStatusPlugin.class);
    registerPlugin(VolumeKeysPlugin.class);
    super.onCreate(savedInstanceState);
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    // Volume keys are offered to the plugin first; a consumed key never reaches the default
    // handling or the volume overlay.
    if (VolumeKeysPlugin.handleKey(event)) return true;
    return super.dispatchKeyEvent(event);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Set on resume but cleared only on stop, so a paused yet visible activity still counts as
    // shown.
    hidden = false;
  }

  @Override
  public void onStop() {
    super.onStop();
    hidden = true;
  }

  // Handle a reminder snooze tap: drop the tapped notification and reschedule it
  // so it fires again after the chosen duration.
  @Override
  protected void onNewIntent(Intent intent) {
    if (!ReminderSnooze.isSnooze(intent)) {
      super.onNewIntent(intent);
      return;
    }

    ReminderSnooze.handle(this, intent);

    // Pass on a copy without its action so the snooze tap is not handled as a
    // regular notification action.
    Intent stripped = new Intent(intent);
    // Setting the copy as the activity intent also keeps a later getIntent from replaying the
    // snooze action.
    stripped.setAction(null);
    setIntent(stripped);
    super.onNewIntent(stripped);

    // If the app was not visible before the tap, send it back to the background.
    if (hidden) moveTaskToBack(true);
  }
}
