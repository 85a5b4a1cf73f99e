/*
 * Tests pairing from the camera and from an image. The camera path first asks for permission, then
 * fails with no camera present, then releases the camera on back and on pause. It then feeds a QR
 * code that is not a pairing link, followed by the receiver's real link. The image path is tried
 * with a text file, a QR code that is not for pairing, and the receiver's `pairing.png`. After
 * each success, the token kept in preferences must equal the one the receiver wrote.
 */
package com.syveria.send;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 2 and 3: pairing with the desktop by its QR code, from the camera or from an image. */
@RunWith(RobolectricTestRunner.class)
public class PairingTest extends AppTest {
  @Test public void pairsByScanning() throws Exception {
    // With no camera info registered, the first attempt to open the camera has to fail.
    ShadowCamera.clearCameraInfo();
    ActivityController<SendActivity> controller =
        Robolectric.buildActivity(SendActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
    SendActivity activity = controller.get();
    button(activity, "Scan pairing code").performClick();
    // The first tap only requests the permission, and the scanner stays hidden until it is
    // granted.
    assertEquals(Manifest.permission.CAMERA,
        shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    assertFalse(shows(activity, "Scan the pairing code"));
    shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    // Robolectric does not answer permission requests by itself, so the test grants the permission
    // in the shadow and calls the result callback as the system would.
    activity.onRequestPermissionsResult(21, new String[] { Manifest.permission.CAMERA },
        new int[] { PackageManager.PERMISSION_GRANTED });
    assertTrue(shows(activity, "Scan the pairing code"));
    createSurface(activity);
    assertTrue(shows(activity, "Could not open the camera"));

    Camera.CameraInfo back = new Camera.CameraInfo();
    back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
    // A back-facing camera at id 0 lets the next scan open it.
    ShadowCamera.addCameraInfo(0, back);
    button(activity, "Scan pairing code").performClick();
    Camera camera = createSurface(activity);
    activity.onBackPressed();
    assertTrue(shows(activity, "Scan pairing code") && shadowOf(camera).isReleased());
    button(activity, "Scan pairing code").performClick();
    camera = createSurface(activity);
    // Pausing must end the scan and release the camera, just as back does.
    controller.pause().resume();
    assertTrue(shows(activity, "Scan pairing code") && shadowOf(camera).isReleased());

    button(activity, "Scan pairing code").performClick();
    camera = createSurface(activity);
    // A link that is not a pairing link must be ignored and the scan must continue. The next
    // `frame` call waits for a new preview callback, so if scanning had stopped it would fail
    // after 30 seconds.
    frame(camera, "https://example.com/not-a-pairing");
    frame(camera, receiver.link);
    await(activity, "Receive into · Evening set");
    assertSavedPairing(activity);
  }

  /** The token that the receiver handed out is the one the app keeps. */
  private void assertSavedPairing(SendActivity activity) throws Exception {
    // The tokens file gets one line per pairing, and `strip` drops the trailing newline. After
    // exactly one pairing, the whole file is the token.
    assertEquals(Files.readString(data.getRoot().toPath().resolve("tokens")).strip(),
        prefs(activity).getString("token", ""));
  }

  /** Creates the preview's surface, as the host does, and returns the camera that it opened. */
  private static Camera createSurface(SendActivity activity) {
    PairingCamera preview = views(activity, PairingCamera.class).get(0);
    SurfaceHolder holder = preview.getHolder();
    // Robolectric never creates a surface, so calling the holder's callbacks is what makes the
    // preview open its camera.
    for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
      callback.surfaceCreated(holder);
    return ReflectionHelpers.getField(preview, "camera");
  }

  /** Once the scan asks for a frame, delivers one holding the text as a QR code, as a camera does. */
  private static void frame(Camera camera, String text) throws Exception {
    ShadowCamera shadow = shadowOf(camera);
    // Delivering a frame before the scan has set its callback would be lost.
    await(() -> ReflectionHelpers.getField(shadow, "previewCallback") != null, () -> "no frame asked for");
    Camera.Size size = camera.getParameters().getPreviewSize();
    // The code is drawn at the preview's own size so that each luma pixel maps to one matrix cell.
    BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.width, size.height);
    // NV21 is a full luma plane followed by an interleaved chroma plane of half that size. A
    // 640×480 preview, for example, takes 307200 + 153600 = 460800 bytes. Prefilling with 128
    // leaves the chroma at mid value, so only the luma carries the code.
    byte[] nv21 = new byte[size.width * size.height * 3 / 2];
    Arrays.fill(nv21, (byte) 128);
    for (int y = 0; y < size.height; y++)
      for (int x = 0; x < size.width; x++) nv21[y * size.width + x] = (byte) (code.get(x, y) ? 0 : 255);
    shadow.invokePreviewCallback(nv21);
    // A one-shot callback is used up by its frame.
    ReflectionHelpers.setField(shadow, "previewCallback", null);
  }

  @Test public void pairsFromAnImage() throws Exception {
    SendActivity activity = launch(new Intent(Intent.ACTION_MAIN));
    pick(activity, "Read pairing code from image",
        new Intent().setData(MediaProvider.serve("notes.txt", "text/plain", "no image".getBytes())));
    await(activity, "Could not read the pairing code.");
    ByteArrayOutputStream other = new ByteArrayOutputStream();
    // This is a valid QR code, but its link is not a pairing link, so a different message is
    // expected.
    MatrixToImageWriter.writeToStream(new QRCodeWriter().encode("https://example.com/",
        BarcodeFormat.QR_CODE, 300, 300), "PNG", other);
    pick(activity, "Read pairing code from image",
        new Intent().setData(MediaProvider.serve("other.png", "image/png", other.toByteArray())));
    await(activity, "This is not a AudioDeck pairing code.");

    // The last attempt pairs for real with the receiver's own `pairing.png`.
    assertSavedPairing(paired());
  }
}
