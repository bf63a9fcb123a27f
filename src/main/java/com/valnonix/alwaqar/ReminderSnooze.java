package com.valnonix.alwaqar;

import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.capacitorjs.plugins.localnotifications.LocalNotification;
import com.capacitorjs.plugins.localnotifications.LocalNotificationManager;
import com.capacitorjs.plugins.localnotifications.LocalNotificationSchedule;
import com.capacitorjs.plugins.localnotifications.NotificationStorage;
import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Handles taps on snooze action buttons of reminder notifications: the tapped
 * notification is dismissed and rescheduled to fire again after the chosen duration.
 *
 * Action ids of the form "snooze-<minutes>" are snooze buttons; other action ids,
 * and none, are left untouched.
 */
final class ReminderSnooze {

  private static final String TAG = "ReminderSnooze";
  private static final String PREFIX = "snooze-";
  static final int NOTIFICATION_ID = 1;

  private ReminderSnooze() {}

  /** True if this intent comes from one of the snooze action buttons. */
  static boolean isSnooze(Intent intent) {
    if (intent == null) return false;
    String action = intent.getStringExtra(LocalNotificationManager.ACTION_INTENT_KEY);
    return action != null && action.startsWith(PREFIX);
  }

  /**
   * Reschedule the tapped notification from its own stored payload (the JSON in the
   * LocalNotficationObject extra) to fire again after the chosen number of minutes,
   * using the local-notifications plugin's own builders.
   */
  static void handle(BridgeActivity activity, Intent intent) {
    String action = intent.getStringExtra(LocalNotificationManager.ACTION_INTENT_KEY);
    int minutes;
    try {
      // The text after "snooze-" must be a whole number of minutes; anything else aborts before
      // the notification is touched.
      minutes = Integer.parseInt(action.substring(PREFIX.length()));
    } catch (NumberFormatException e) {
      return;
    }

    NotificationStorage storage = new NotificationStorage(activity);

    // Dismiss the tapped notification and drop it from storage.
    int id = intent.getIntExtra(LocalNotificationManager.NOTIFICATION_INTENT_KEY, Integer.MIN_VALUE);
    // MIN_VALUE marks a missing id extra; then nothing is cancelled, but the snooze is still
    // scheduled from the payload.
    if (id != Integer.MIN_VALUE) {
      NotificationManagerCompat.from(activity).cancel(id);
      storage.deleteNotification(Integer.toString(id));
    }

    String payload = intent.getStringExtra(LocalNotificationManager.NOTIFICATION_OBJ_INTENT_KEY);
    // Zero or negative minutes still dismiss the tapped notification but schedule nothing.
    if (payload == null || minutes <= 0 || activity.getBridge() == null) return;

    try {
      // Reuse a single fixed id so re-snoozing replaces the pending snooze instead of stacking.
      JSObject obj = new JSObject(payload);
      obj.put("id", NOTIFICATION_ID);

      SimpleDateFormat sdf = new SimpleDateFormat(LocalNotificationSchedule.JS_DATE_FORMAT, Locale.US);
      // The time is formatted in UTC with US digits, so the string matches the plugin's date
      // format regardless of device locale.
      sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
      JSObject schedule = new JSObject();
      // The long literal keeps the product from overflowing int; for example 10 minutes adds
      // 600000 ms to the current time.
      schedule.put("at", sdf.format(new Date(System.currentTimeMillis() + minutes * 60_000L)));
      schedule.put("allowWhileIdle", true);
      obj.put("schedule", schedule);

      List<LocalNotification> localNotifications =
          Collections.singletonList(LocalNotification.buildNotificationFromJSObject(obj));

      LocalNotificationManager lnm = new LocalNotificationManager(
          storage,
          activity,
          activity,
          activity.getBridge().getConfig()
      );
      // Only stored when scheduling returns a result, so storage never lists a snooze that was not
      // scheduled.
      if (lnm.schedule(null, localNotifications) != null) {
        storage.appendNotifications(localNotifications);
      }
    } catch (Exception e) {
      // Any parse or scheduling failure is logged and swallowed; the original notification is
      // already gone by then.
      Log.e(TAG, "snooze failed", e);
    }
  }
}
