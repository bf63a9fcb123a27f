/*
 * Tests how MainActivity handles a local-notification action delivered as a new intent. Each tap
 * shows notification 7, stores its copy through NotificationStorage and sends the plugin's extras,
 * then drains the loopers through Host. A valid "snooze-N" cancels the notification, replaces the
 * stored copy with one scheduled N minutes ahead and hides the app. A bad or zero snooze schedules
 * nothing, and only other actions reach the plugin's listeners. The shadow records moveTaskToBack
 * so that hiding the app can be checked.
 */
package com.valnonix.alwaqar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.capacitorjs.plugins.localnotifications.LocalNotification;
import com.capacitorjs.plugins.localnotifications.NotificationStorage;
import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ReminderSnoozeTest.RecordsMoveTaskToBack.class)
public class ReminderSnoozeTest {
  private static final String TAPPED =
      "{\"id\":7,\"title\":\"Wird\",\"body\":\"Time to read\",\"schedule\":{\"at\":\"2026-01-01T05:00:00.000Z\"}}";

  /** Robolectric does not record moveTaskToBack: this shadow does. */
  @Implements(Activity.class)
  public static class RecordsMoveTaskToBack extends ShadowActivity {
    /**
     * Set only by the shadowed moveTaskToBack; read back through Shadow.extract on the same
     * activity.
     */
    boolean movedToBack;

    @Implementation
    @Override
    protected boolean moveTaskToBack(boolean nonRoot) {
      // Only records the call, so the test process keeps running; true is what the caller
      // receives.
      movedToBack = true;
      return true;
    }
  }

  /**
   * JUnit builds a new instance per test, so each test launches its own activity and looper state.
   */
  private final Host host = new Host();
  private final NotificationStorage storage = new NotificationStorage(host.activity);
  private final NotificationManager notifications = host.activity.getSystemService(NotificationManager.class);
  /**
   * The shadow exposes the alarms the snooze schedules, which is how the new trigger time is read.
   */
  private final ShadowAlarmManager alarms = shadowOf(host.activity.getSystemService(AlarmManager.class));

  /** Notification 7 shown and stored, then its action tapped as the local-notifications plugin sends it. */
  private void tap(String action) throws Exception {
    // Posting id 7 lets the tests see whether the handler cancelled it.
    notifications.notify(7, new Notification());
    // The stored copy carries id 7 from TAPPED, matching the LocalNotificationId extra below.
    storage.appendNotifications(Collections.singletonList(LocalNotification.buildNotificationFromJSObject(new JSObject(TAPPED))));
    // newIntent delivers the intent to the running activity, as a tap on the notification would.
    host.controller.newIntent(new Intent(host.activity, MainActivity.class).setAction(Intent.ACTION_MAIN)
        .putExtra("LocalNotificationUserAction", action)
        .putExtra("LocalNotificationId", 7)
        .putExtra("LocalNotficationObject", TAPPED));
    // Drains the plugin thread and the main looper so all handling is finished before any
    // assertion.
    host.run();
  }

  private boolean movedToBack() {
    return ((RecordsMoveTaskToBack) Shadow.extract(host.activity)).movedToBack;
  }

  @Test
  public void snoozeReschedulesTheTappedReminderAndHidesTheApp() throws Exception {
    // Pausing and stopping first puts the activity in the background when the tap arrives.
    host.controller.pause().stop();
    tap("snooze-10");
    // Taken after the tap, so it runs slightly late; the 5_000 ms tolerance below covers that gap
    // (10 minutes = 600_000 ms).
    long inTenMinutes = System.currentTimeMillis() + 600_000;
    assertNull(shadowOf(notifications).getNotification(7));
    // The snoozed copy is stored under id "1", and the original "7" is gone.
    assertEquals(Arrays.asList("1"), storage.getSavedNotificationIds());
    JSObject snoozed = storage.getSavedNotificationAsJSObject("1");
    assertEquals("Time to read", snoozed.getString("body"));
    assertEquals(inTenMinutes, alarms.getNextScheduledAlarm().triggerAtTime, 5_000);
    // The snooze intent's ACTION_MAIN is cleared from the activity's intent.
    assertNull(host.activity.getIntent().getAction());
    assertTrue(movedToBack());
  }

  @Test
  public void badOrZeroSnoozesScheduleNothingAndOtherActionsReachThePlugin() throws Exception {
    // Registered before every tap, so any action forwarded to the plugin would be recorded.
    String performed = host.listen("LocalNotifications", "localNotificationActionPerformed");
    // A non-numeric suffix leaves the notification shown and stored.
    tap("snooze-x");
    assertNotNull(shadowOf(notifications).getNotification(7));
    assertEquals(Arrays.asList("7"), storage.getSavedNotificationIds());
    // Zero minutes removes the notification and its stored copy but schedules no alarm and leaves
    // the app in front.
    tap("snooze-0");
    assertNull(shadowOf(notifications).getNotification(7));
    assertEquals(Collections.emptyList(), storage.getSavedNotificationIds());
    assertTrue(alarms.getScheduledAlarms().isEmpty());
    assertFalse(movedToBack());
    tap("open");
    // Only one event arrives, so neither snooze tap reached the listener.
    List<JSObject> events = host.answers(performed);
    assertEquals(1, events.size());
    assertEquals("open", events.get(0).getString("actionId"));
  }
}
