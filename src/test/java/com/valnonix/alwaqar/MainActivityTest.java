package com.valnonix.alwaqar;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /** The app's start: MainActivity launched as Android would, its bridge holding every plugin. */
  @Test
  public void startsWithItsPlugins() {
    Host host = new Host();
    // A plugin absent from the bridge gives null, and the failure names it.
    for (String plugin : new String[] {"SpeechFollow", "FcmStatus", "VolumeKeys", "LocalNotifications"}) {
      assertNotNull(plugin, host.bridge.getPlugin(plugin));
    }
  }
}
