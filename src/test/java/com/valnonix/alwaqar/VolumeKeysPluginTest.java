/*
 * Tests the VolumeKeys plugin through MainActivity's key dispatch. While it is enabled, a first
 * press of volume down or up is consumed and sent to "volumeKey" listeners as next or previous.
 * Repeats and key releases are consumed silently, and other keys, or any key while disabled, pass
 * through.
 */
package com.valnonix.alwaqar;

import static android.view.KeyEvent.ACTION_DOWN;
import static android.view.KeyEvent.ACTION_UP;
import static android.view.KeyEvent.KEYCODE_A;
import static android.view.KeyEvent.KEYCODE_VOLUME_DOWN;
import static android.view.KeyEvent.KEYCODE_VOLUME_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VolumeKeysPluginTest {
  private final Host host = new Host();
  /**
   * Registered when the test is built, so every event in either test is collected.
   */
  private final String keys = host.listen("VolumeKeys", "volumeKey");

  /**
   * Returns whether the activity consumed the event; the last argument is the repeat count.
   */
  private boolean key(int action, int code, int repeat) {
    return host.activity.dispatchKeyEvent(new KeyEvent(0, 0, action, code, repeat));
  }

  @Test
  public void enabledVolumeKeysAreConsumedAsEvents() {
    assertEquals("{\"available\":true}", host.answer(host.call("VolumeKeys", "isAvailable", "{}")).toString());
    host.call("VolumeKeys", "setEnabled", "{\"enabled\":true}");
    assertTrue(key(ACTION_DOWN, KEYCODE_VOLUME_DOWN, 0));
    assertTrue(key(ACTION_DOWN, KEYCODE_VOLUME_UP, 0));
    assertEquals("[{\"direction\":\"next\"}, {\"direction\":\"previous\"}]", host.answers(keys).toString());
  }

  @Test
  public void otherKeysRepeatsAndDisabledKeysSendNothing() {
    assertFalse(key(ACTION_DOWN, KEYCODE_VOLUME_DOWN, 0));
    host.call("VolumeKeys", "setEnabled", "{\"enabled\":true}");
    // A repeated press is consumed but sends no event.
    assertTrue(key(ACTION_DOWN, KEYCODE_VOLUME_DOWN, 1));
    // A key release is consumed too, again without an event.
    assertTrue(key(ACTION_UP, KEYCODE_VOLUME_DOWN, 0));
    assertFalse(key(ACTION_DOWN, KEYCODE_A, 0));
    // Options without "enabled" turn the keys off again.
    host.call("VolumeKeys", "setEnabled", "{}");
    assertFalse(key(ACTION_DOWN, KEYCODE_VOLUME_UP, 0));
    assertEquals("[]", host.answers(keys).toString());
  }
}
