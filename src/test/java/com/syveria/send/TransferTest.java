/*
 * Tests the paired app against the receiver. First it refreshes the destination: with none
 * selected, after the desktop restarts on a new port and is found by discovery, and after the
 * pairing is removed. Then it sends the queue oldest first into the selected playlist's folder,
 * and keeps unsent files when the playlist changes mid-send. Finally it forgets the computer, with
 * a confirmation, while keeping the queue.
 */
package com.syveria.send;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import receiver.DesktopReceiver;

/** Jobs 6, 7 and 9: refreshing the destination, sending the queue and forgetting the computer. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest extends AppTest {
  @Test public void refreshesTheDestination() throws Exception {
    Path folder = data.getRoot().toPath();
    receiver.close();
    receiver = new DesktopReceiver(folder, "127.0.0.2,127.0.0.1", 0);
    SendActivity activity = paired();
    // An empty target file makes the receiver answer with a null target.
    select("");
    button(activity, "Refresh destination").performClick();
    await(activity, "Select the destination playlist or show on the computer.");

    // The desktop restarts on another port; only discovery can find it now.
    receiver.close();
    // Port 0 takes a new free port, so the saved port goes stale. The same folder keeps the
    // certificate and tokens, so the pin and pairing still hold, and the discovery answer carries
    // the new port.
    receiver = new DesktopReceiver(folder, "127.0.0.1", 0);
    select("p2 Late set");
    button(activity, "Refresh destination").performClick();
    await(activity, "Receive into · Late set");
    assertEquals(receiver.port(), prefs(activity).getInt("port", 0));
    assertEquals("127.0.0.1,127.0.0.2", prefs(activity).getString("hosts", ""));

    // Without the tokens file the receiver answers 403 to every request.
    Files.delete(folder.resolve("tokens"));
    button(activity, "Refresh destination").performClick();
    await(activity, "Pairing expired or was removed.");
  }

  /** Picks files in the order given, and waits for the refresh that follows. */
  static void queue(SendActivity activity, String... names) throws Exception {
    Uri[] uris = new Uri[names.length];
    // Each file's bytes are its own name, so received content identifies which file it was.
    for (int i = 0; i < names.length; i++) uris[i] = MediaProvider.serve(names[i], "audio/mpeg", names[i].getBytes());
    pick(activity, "Choose music or video", picked(uris));
    await(activity, "Refresh destination");
  }

  @Test public void sendsTheQueueThenForgetsTheComputer() throws Exception {
    SendActivity activity = paired();
    queue(activity, "one.mp3", "two.mp3");
    // The queue runs oldest first: two.mp3 is made the older copy.
    File outbox = new File(activity.getFilesDir(), "outbox");
    // `two.mp3` gets a time of 1,000,000 ms and `one.mp3` 2,000,000 ms, so `two.mp3` must go
    // first.
    for (File folder : outbox.listFiles())
      folder.listFiles()[0].setLastModified(folder.list()[0].equals("two.mp3") ? 1_000_000 : 2_000_000);
    button(activity, "Confirm and send").performClick();
    await(activity, "Received by computer · 2");
    Path received = data.getRoot().toPath().resolve("p1");
    assertArrayEquals("one.mp3".getBytes(), Files.readAllBytes(received.resolve("one.mp3")));
    assertArrayEquals("two.mp3".getBytes(), Files.readAllBytes(received.resolve("two.mp3")));
    // The receiver writes each file as it arrives, so `two.mp3`, sent first, must carry the
    // earlier time.
    assertTrue(Files.getLastModifiedTime(received.resolve("two.mp3"))
        .compareTo(Files.getLastModifiedTime(received.resolve("one.mp3"))) < 0);
    assertEquals(0, outbox.list().length);

    queue(activity, "three.mp3");
    // The upload still names playlist p1 while p3 is now selected, so the receiver answers 409.
    select("p3 Encore");
    button(activity, "Confirm and send").performClick();
    await(activity, "The playlist changed. Refresh and confirm the new target. Unsent files were kept.");
    assertEquals(1, outbox.list().length);
    // Sending stays disabled until the new target is refreshed and confirmed.
    assertFalse(button(activity, "Confirm and send").isEnabled());

    button(activity, "Forget this computer").performClick();
    answerDialog(CANCEL);
    assertTrue(shows(activity, "Show computer paired"));
    button(activity, "Forget this computer").performClick();
    answerDialog(OK);
    // Forgetting returns to the pairing screen, but `three.mp3` stays queued.
    assertTrue(shows(activity, "Scan pairing code") && shows(activity, "three.mp3"));
    assertFalse(prefs(activity).contains("token"));
    // A fresh launch reads the same preferences, so it must also find no pairing.
    assertTrue(shows(launch(new Intent(Intent.ACTION_MAIN)), "Scan pairing code"));
  }
}
