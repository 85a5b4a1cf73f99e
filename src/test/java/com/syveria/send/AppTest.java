package com.syveria.send;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import receiver.DesktopReceiver;

/**
 * Starts SendActivity as Android does, with the desktop receiver stand-in running in a folder of
 * its own and the destination "Evening set" selected on it, and works the screen as a person would.
 */
abstract class AppTest {
  @Rule public final TemporaryFolder data = new TemporaryFolder();
  DesktopReceiver receiver;

  @Before public void startReceiver() throws Exception {
    MediaProvider.register();
    receiver = new DesktopReceiver(data.getRoot().toPath(), "127.0.0.1", 0);
    select("p1 Evening set");
  }

  @After public void stopReceiver() {
    receiver.close();
  }

  /** Selects the destination on the desktop, as its user does: "ID NAME", or "" for none. */
  void select(String line) throws IOException {
    Files.writeString(data.getRoot().toPath().resolve("target"), line);
  }

  /** Pairs by reading the receiver's pairing.png, and waits for the destination. */
  SendActivity paired() throws Exception {
    SendActivity activity = launch(new Intent(Intent.ACTION_MAIN));
    pick(activity, "Read pairing code from image", new Intent().setData(MediaProvider.serve("pairing.png",
        "image/png", Files.readAllBytes(data.getRoot().toPath().resolve("pairing.png")))));
    await(activity, "Receive into · Evening set");
    return activity;
  }

  /** Taps the button that opens a picker and returns what it picked; a null result cancels. */
  static Intent pick(Activity activity, String label, Intent result) {
    button(activity, label).performClick();
    Intent request = shadowOf(activity).getNextStartedActivity();
    shadowOf(activity).receiveResult(request, result == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
    return request;
  }

  /** A picker's result holding the files in the order given. */
  static Intent picked(Uri... uris) {
    ClipData clip = new ClipData("media", new String[] { "*/*" }, new ClipData.Item(uris[0]));
    for (int i = 1; i < uris.length; i++) clip.addItem(new ClipData.Item(uris[i]));
    Intent result = new Intent();
    result.setClipData(clip);
    return result;
  }

  static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("paired-syveria", Context.MODE_PRIVATE);
  }

  static SendActivity launch(Intent intent) {
    return Robolectric.buildActivity(SendActivity.class, intent).setup().get();
  }

  static <T extends View> List<T> views(Activity activity, Class<T> type) {
    List<T> views = new ArrayList<>();
    collect(activity.findViewById(android.R.id.content), type, views);
    return views;
  }

  private static <T extends View> void collect(View view, Class<T> type, List<T> views) {
    if (type.isInstance(view)) views.add(type.cast(view));
    if (view instanceof ViewGroup group)
      for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), type, views);
  }

  static List<String> texts(Activity activity) {
    return views(activity, TextView.class).stream().map(view -> view.getText().toString()).toList();
  }

  static boolean shows(Activity activity, String text) {
    return texts(activity).stream().anyMatch(shown -> shown.contains(text));
  }

  static Button button(Activity activity, String label) {
    ArrayList<View> found = new ArrayList<>();
    activity.findViewById(android.R.id.content).findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
    for (View view : found) if (view instanceof Button) return (Button) view;
    throw new AssertionError("no button " + label + " in " + texts(activity));
  }

  /** Lets time pass on the main thread, as it does on a phone, until the text shows. */
  static void await(Activity activity, String text) throws InterruptedException {
    await(() -> shows(activity, text), () -> "never showed " + text + ": " + texts(activity));
  }

  static void await(BooleanSupplier condition, Supplier<String> failure) throws InterruptedException {
    for (long end = System.nanoTime() + Duration.ofSeconds(30).toNanos(); System.nanoTime() < end; ) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      if (condition.getAsBoolean()) return;
      Thread.sleep(20);
    }
    fail(failure.get());
  }

  static void answerDialog(int which) {
    ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  static final int OK = AlertDialog.BUTTON_POSITIVE, CANCEL = AlertDialog.BUTTON_NEGATIVE;
}
