package com.valnonix.alwaqar;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;

// Speech recognition for follow-along. Wraps the platform SpeechRecognizer, preferring
// the on-device recognizer when available, and emits transcripts to the web layer.
@CapacitorPlugin(
    name = "SpeechFollow",
    permissions = @Permission(alias = "microphone", strings = { Manifest.permission.RECORD_AUDIO })
)
public class SpeechFollowPlugin extends Plugin {

  private SpeechRecognizer recognizer;
  private boolean active = false;
  // Whether we muted the notification stream.
  private boolean mutedNotifications = false;

  @PluginMethod
  public void availability(PluginCall call) {
    Context ctx = getContext();
    boolean available = SpeechRecognizer.isRecognitionAvailable(ctx);
    JSObject out = new JSObject();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
      boolean onDevice = SpeechRecognizer.isOnDeviceRecognitionAvailable(ctx);
      // From API 31 an on-device recognizer alone counts as available, although "reason" still
      // follows only the standard check.
      out.put("available", available || onDevice);
      out.put("onDevice", onDevice);
    } else {
      out.put("available", available);
      // Unknown before API 31.
      out.put("onDevice", JSObject.NULL);
    }
    out.put("reason", available ? "" : "unavailable");
    call.resolve(out);
  }

  @PluginMethod
  public void requestPermission(PluginCall call) {
    if (getPermissionState("microphone") == PermissionState.GRANTED) {
      call.resolve(granted(true));
    } else {
      requestPermissionForAlias("microphone", call, "microphoneCallback");
    }
  }

  @PermissionCallback
  private void microphoneCallback(PluginCall call) {
    call.resolve(granted(getPermissionState("microphone") == PermissionState.GRANTED));
  }

  private JSObject granted(boolean ok) {
    JSObject out = new JSObject();
    out.put("granted", ok);
    return out;
  }

  @PluginMethod
  public void start(PluginCall call) {
    String locale = call.getString("locale", "ar-SA");
    // SpeechRecognizer must be created and driven on the main thread, hence the hop to the UI
    // thread.
    getActivity().runOnUiThread(() -> {
      try {
        begin(locale);
        call.resolve();
      } catch (Exception e) {
        // A failed start is torn down silently so the stream is un-muted and no "ended" event
        // fires.
        end(null);
        call.reject("start failed: " + e.getMessage());
      }
    });
  }

  @PluginMethod
  public void stop(PluginCall call) {
    getActivity().runOnUiThread(() -> {
      end(null);
      call.resolve();
    });
  }

  private void begin(String locale) {
    // Release any previous session silently so its trailing callbacks don't fire.
    end(null);

    Context ctx = getContext();
    // The on-device recognizer is preferred from API 31 when present; otherwise the default
    // service is used.
    recognizer = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && SpeechRecognizer.isOnDeviceRecognitionAvailable(ctx))
        ? SpeechRecognizer.createOnDeviceSpeechRecognizer(ctx)
        : SpeechRecognizer.createSpeechRecognizer(ctx);
    recognizer.setRecognitionListener(listener);

    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, locale);
    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, locale);
    intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
    intent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
    intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
    intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, ctx.getPackageName());

    // Mute the notification stream while listening so the recognizer's start/stop
    // beeps are not heard.
    muteNotifications(true);

    // Set just before listening so end can tell a running session from a teardown of nothing.
    active = true;
    recognizer.startListening(intent);
  }

  /**
   * Releases the recognizer. Pass a reason to report the session ending (finished,
   * timed out, or hit an error); pass null for a silent teardown (stop/restart).
   */
  private void end(String reason) {
    boolean wasActive = active;
    // Cleared first so any callback racing the destroy sees the session as over.
    active = false;
    if (recognizer != null) {
      // Destroy errors are ignored; the reference is dropped either way so a new session starts
      // fresh.
      try { recognizer.destroy(); } catch (Exception ignored) {}
      recognizer = null;
    }
    // Only un-mute on a silent teardown; a reported end leaves the stream muted.
    if (reason == null) muteNotifications(false);
    // Only report the end of a session that was actually running.
    if (reason != null && wasActive) {
      JSObject payload = new JSObject();
      payload.put("reason", reason);
      notifyListeners("ended", payload);
    }
  }

  // Mute/unmute the notification stream (STREAM_NOTIFICATION) for the recognizer's listen
  // window. Best-effort: failures are ignored.
  private void muteNotifications(boolean mute) {
    // Skipping repeated requests keeps mute and unmute paired, so a second mute cannot need two
    // unmutes.
    if (mute == mutedNotifications) return;
    try {
      AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
      if (am != null) {
        am.adjustStreamVolume(AudioManager.STREAM_NOTIFICATION,
            mute ? AudioManager.ADJUST_MUTE : AudioManager.ADJUST_UNMUTE, 0);
        // The flag changes only when the adjustment ran, so a failure leaves a retry possible.
        mutedNotifications = mute;
      }
    } catch (Exception ignored) {}
  }

  private void emit(Bundle results, boolean isFinal) {
    if (results == null) return;
    ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
    if (matches == null || matches.isEmpty()) return;
    JSObject payload = new JSObject();
    // Only the top hypothesis is sent, matching the single result requested.
    payload.put("text", matches.get(0));
    payload.put("final", isFinal);
    notifyListeners("partial", payload);
  }

  private final RecognitionListener listener = new RecognitionListener() {
    @Override public void onReadyForSpeech(Bundle p) {}
    @Override public void onBeginningOfSpeech() {}
    @Override public void onRmsChanged(float rmsdB) {}
    @Override public void onBufferReceived(byte[] buffer) {}
    @Override public void onEndOfSpeech() {}

    @Override
    public void onPartialResults(Bundle partialResults) {
      emit(partialResults, false);
    }

    @Override
    public void onResults(Bundle results) {
      emit(results, true);
      // One utterance per session; tear down once a final result lands so no
      // further callbacks arrive, and report the end to the web layer.
      end("final");
    }

    @Override
    public void onError(int error) {
      // Timeout and no-match are treated as the speaker going quiet, not as failures.
      boolean endOfUtterance = error == SpeechRecognizer.ERROR_SPEECH_TIMEOUT
          || error == SpeechRecognizer.ERROR_NO_MATCH;
      end(endOfUtterance ? "silence" : "error:" + error);
    }

    @Override public void onEvent(int eventType, Bundle params) {}
  };
}
