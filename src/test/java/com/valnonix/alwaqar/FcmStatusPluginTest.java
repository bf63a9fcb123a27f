/*
 * Checks that FcmStatus.isConfigured reports configured as false in an app launched under
 * Robolectric.
 */
package com.valnonix.alwaqar;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FcmStatusPluginTest {

  @Test
  public void isNotConfiguredWithoutAGoogleAppId() {
    Host host = new Host();
    // answer fails unless exactly one reply came back, and the string compare also fixes the JSON
    // field order.
    assertEquals("{\"configured\":false}", host.answer(host.call("FcmStatus", "isConfigured", "{}")).toString());
  }
}
