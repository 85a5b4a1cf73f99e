/*
 * Tests staging of media into the app's outbox from `ACTION_SEND`, `ACTION_SEND_MULTIPLE`,
 * `ACTION_VIEW` and the document picker. It checks the outbox layout, where each copy sits alone
 * in a finished folder. It also checks how names and extensions are derived, that unsupported,
 * empty and unreadable files are refused with one message, and that clearing the queue asks for
 * confirmation first.
 */
package com.syveria.send;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Jobs 4, 5 and 8: staging shared or picked music and video, and clearing the queue. */
@RunWith(RobolectricTestRunner.class)
public class StagingTest extends AppTest {
  static final byte[] SONG = { 1, 2, 3 };

  /** The queued copies by name; each must sit alone in its own finished outbox folder. */
  static List<String> outbox(SendActivity activity) {
    List<String> names = new ArrayList<>();
    // An unfinished copy would still sit in a folder ending in `.part`, and each finished folder
    // holds exactly one file.
    for (File folder : new File(activity.getFilesDir(), "outbox").listFiles()) {
      assertFalse(folder.getName().endsWith(".part"));
      assertEquals(1, folder.list().length);
      names.add(folder.list()[0]);
    }
    // `listFiles` has no defined order, so the names are sorted before comparing.
    names.sort(null);
    return names;
  }

  @Test public void stagesSharedMedia() throws Exception {
    ActivityController<SendActivity> controller = Robolectric.buildActivity(SendActivity.class,
        new Intent(Intent.ACTION_SEND).setType("audio/mpeg").putExtra(Intent.EXTRA_STREAM,
            MediaProvider.serve("voice", "application/octet-stream", SONG))).setup();
    SendActivity activity = controller.get();
    await(activity, "Ready to send · 1");
    assertTrue(shows(activity, "voice.mp3"));
    assertArrayEquals(SONG, Files.readAllBytes(
        new File(activity.getFilesDir(), "outbox").listFiles()[0].listFiles()[0].toPath()));

    // Of these four, only the first counts: `notes.txt` is unsupported, `empty.mp3` has zero bytes
    // and `gone.mp3` cannot be opened. The count therefore goes from 1 to 2, and `/` and `:` in
    // the name each become `_` while the extension's case is kept.
    controller.newIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
        .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(
            MediaProvider.serve("live/set: 1.FLAC", "audio/flac", SONG),
            MediaProvider.serve("notes.txt", "text/plain", SONG),
            MediaProvider.serve("empty.mp3", "audio/mpeg", new byte[0]),
            MediaProvider.serve("gone.mp3", "audio/mpeg", null)))));
    await(activity, "Ready to send · 2");
    assertTrue(shows(activity, "Some files could not be read, are unsupported, or exceed 512 MB."));
    assertTrue(shows(activity, "live_set_ 1.FLAC"));

    controller.newIntent(new Intent(Intent.ACTION_VIEW)
        .setDataAndType(MediaProvider.serve("clip", "video/quicktime", SONG), "video/quicktime"));
    await(activity, "Ready to send · 3");
    // `video/quicktime` with no extension must be staged as `.mov`.
    assertEquals(List.of("clip.mov", "live_set_ 1.FLAC", "voice.mp3"), outbox(activity));

    // A share with no stream only shows a message, and the queue stays at 3.
    controller.newIntent(new Intent(Intent.ACTION_SEND).setType("audio/mpeg"));
    assertTrue(shows(activity, "No file received."));
    assertEquals(3, outbox(activity).size());
  }

  @Test public void stagesPickedMediaAndClearsTheQueue() throws Exception {
    SendActivity activity = paired();
    // A cancelled picker returns a null result and must stage nothing.
    pick(activity, "Choose music or video", null);
    assertTrue(outbox(activity).isEmpty());

    Intent request = pick(activity, "Choose music or video", picked(
        MediaProvider.serve("one.m4a", "audio/mp4", SONG), MediaProvider.serve("two", "video/mp4", SONG)));
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.getAction());
    assertTrue(request.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
    // The "Refresh destination" button showing again is taken as the sign that staging has ended.
    await(activity, "Refresh destination");
    assertEquals(List.of("one.m4a", "two.mp4"), outbox(activity));

    button(activity, "Clear queued files").performClick();
    // Cancelling the dialog must leave both copies in place.
    answerDialog(CANCEL);
    assertEquals(2, outbox(activity).size());
    button(activity, "Clear queued files").performClick();
    answerDialog(OK);
    assertTrue(outbox(activity).isEmpty());
    assertFalse(shows(activity, "Ready to send"));
  }
}
