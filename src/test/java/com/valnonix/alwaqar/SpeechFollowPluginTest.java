/*
 * Drives the SpeechFollow plugin through Host as the web layer would, with Robolectric's speech
 * recognizer, package manager and permission shadows standing in for the system. availability
 * depends on on-device support and on any installed service answering
 * RecognitionService.SERVICE_INTERFACE. requestPermission prompts for RECORD_AUDIO only while it
 * is not granted. A session started by start mutes the notification stream, sends every recognized
 * text as a "partial" event and ends with an "ended" event that carries a reason. stop ends the
 * session without an "ended" event and unmutes the stream.
 */
package com.valnonix.alwaqar;

import static android.media.AudioManager.STREAM_NOTIFICATION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SpeechFollowPluginTest {
  private final Host host = new Host();

  private String availability() {
    return host.answer(host.call("SpeechFollow", "availability", "{}")).toString();
  }

  @Test
  public void availabilityFollowsTheRecognizers() {
    // With no recognition service and no on-device support, nothing is available.
    ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false);
    assertEquals("{\"available\":false,\"onDevice\":false,\"reason\":\"unavailable\"}", availability());
    ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true);
    // On-device support alone is enough to make it available, though reason stays "unavailable".
    assertEquals("{\"available\":true,\"onDevice\":true,\"reason\":\"unavailable\"}", availability());
    ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false);
    ComponentName service = new ComponentName("com.example.speech", "com.example.speech.Recognizer");
    // A service with the recognition intent filter is what the package manager must find for
    // availability.
    shadowOf(host.activity.getPackageManager()).addServiceIfNotPresent(service);
    shadowOf(host.activity.getPackageManager())
        .addIntentFilterForService(service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
    // Availability now comes from the installed service, with on-device still off.
    assertEquals("{\"available\":true,\"onDevice\":false,\"reason\":\"\"}", availability());
  }

  /** Answers the last permission request as the system does, with the given result. */
  private ShadowActivity.PermissionsRequest answerRequest(int result) {
    ShadowActivity activity = shadowOf(host.activity);
    ShadowActivity.PermissionsRequest asked = activity.getLastRequestedPermission();
    // Only RECORD_AUDIO may be asked for; the array compare fails on any extra permission.
    assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO}, asked.requestedPermissions);
    // Permission results come back through this activity-result path with the framework's
    // request-permissions key, carrying names and results as extras.
    activity.internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode, Activity.RESULT_OK,
        new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result}));
    return asked;
  }

  @Test
  public void requestPermissionAsksOnlyWhenNotGranted() {
    String denied = host.call("SpeechFollow", "requestPermission", "{}");
    answerRequest(PackageManager.PERMISSION_DENIED);
    assertEquals("{\"granted\":false}", host.answer(denied).toString());

    String granted = host.call("SpeechFollow", "requestPermission", "{}");
    // Granting before answering makes the plugin's later permission check see it as granted.
    shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    ShadowActivity.PermissionsRequest asked = answerRequest(PackageManager.PERMISSION_GRANTED);
    assertEquals("{\"granted\":true}", host.answer(granted).toString());

    // Already granted, the call replies at once, and the assertSame below shows that no new
    // request was made.
    assertEquals("{\"granted\":true}", host.answer(host.call("SpeechFollow", "requestPermission", "{}")).toString());
    assertSame(asked, shadowOf(host.activity).getLastRequestedPermission());
  }

  /**
   * Wraps one candidate text as the recognizer's results bundle.
   */
  private static Bundle heard(String text) {
    Bundle results = new Bundle();
    results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(text)));
    return results;
  }

  private ShadowSpeechRecognizer start(String options) {
    host.call("SpeechFollow", "start", options);
    // The recognizer created by this start call, so triggers reach the current session.
    return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
  }

  @Test
  public void startReportsWhatIsHeardUntilTheFinalResult() {
    String partial = host.listen("SpeechFollow", "partial");
    String ended = host.listen("SpeechFollow", "ended");
    ShadowSpeechRecognizer recognizer = start("{}");
    // With empty options the recognizer is asked for Arabic (ar-SA).
    assertEquals("ar-SA", recognizer.getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
    // The notification stream stays muted for the whole session.
    assertTrue(host.activity.getSystemService(AudioManager.class).isStreamMute(STREAM_NOTIFICATION));
    recognizer.triggerOnPartialResults(heard("bismi"));
    recognizer.triggerOnResults(heard("bismillah"));
    // The final result is also sent as a "partial" event, told apart by final being true.
    assertEquals("[{\"text\":\"bismi\",\"final\":false}, {\"text\":\"bismillah\",\"final\":true}]",
        host.answers(partial).toString());
    assertEquals("[{\"reason\":\"final\"}]", host.answers(ended).toString());
  }

  @Test
  public void errorsEndTheSessionAndStopEndsItSilently() {
    String ended = host.listen("SpeechFollow", "ended");
    // A locale option replaces the default language.
    ShadowSpeechRecognizer recognizer = start("{\"locale\":\"en-US\"}");
    assertEquals("en-US", recognizer.getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
    // Both a speech timeout and a no-match error end the session with reason "silence".
    recognizer.triggerOnError(SpeechRecognizer.ERROR_SPEECH_TIMEOUT);
    start("{}").triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
    // Any other error code ends it as "error:" plus the code, so ERROR_NETWORK (2) gives
    // "error:2".
    start("{}").triggerOnError(SpeechRecognizer.ERROR_NETWORK);
    start("{}");
    // stop sends no "ended" event, so only the three error endings appear below.
    host.call("SpeechFollow", "stop", "{}");
    assertFalse(host.activity.getSystemService(AudioManager.class).isStreamMute(STREAM_NOTIFICATION));
    assertEquals("[{\"reason\":\"silence\"}, {\"reason\":\"silence\"}, {\"reason\":\"error:2\"}]",
        host.answers(ended).toString());
  }
}
