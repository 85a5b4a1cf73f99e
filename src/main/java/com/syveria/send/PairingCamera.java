/*
 * Opens the back camera, or camera 0 when none faces back, shows its preview in this view, and
 * reads one preview frame at a time to find a QR code. Decoding runs on the given executor, and
 * results come back to the main thread. The first decoded text that starts with the pairing prefix
 * goes to the receiver, and no further frame is requested after it. Focus runs as a cycle of
 * autofocus requests with a timeout and a periodic refocus. Every camera callback checks its
 * camera against the current field, so callbacks that arrive after release are dropped.
 */
package com.syveria.send;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.function.Consumer;

final class PairingCamera extends SurfaceView implements SurfaceHolder.Callback {
    private final Activity activity;
    private final Executor worker;
    private final Consumer<String> onCode;
    /**
     * These are kept as single instances so removeCallbacks can cancel exactly what was posted;
     * focusTimeout reads this.camera when it runs, not when the view is built.
     */
    private final Runnable onFailure, scanAgain = this::readFrame, refocus = this::focus,
                           focusTimeout = () -> finishFocus(this.camera);
    private final Handler ui = new Handler(Looper.getMainLooper());
    private Camera camera;
    /**
     * The 3x4 defaults give a portrait aspect for layout until configurePreview sets the real
     * preview size.
     */
    private int frameWidth, frameHeight, previewWidth = 3, previewHeight = 4;
    /**
     * closed is only set by close(), and after that surfaceCreated opens nothing.
     */
    private boolean canFocus, continuous, focusing, closed;

    PairingCamera(Activity context, Executor executor, Consumer<String> codeReceiver,
                  Runnable fallback) {
        super(context);
        activity = context;
        worker = executor;
        onCode = codeReceiver;
        onFailure = fallback;
        getHolder().addCallback(this);
        setOnClickListener(view -> focus());
    }

    @Override protected void onMeasure(int widthSpec, int heightSpec) {
        int availableWidth = MeasureSpec.getSize(widthSpec);
        // The view never asks for more than 55% of the screen height.
        int availableHeight = Math.round(getResources().getDisplayMetrics().heightPixels * .55f);
        int desiredHeight = MeasureSpec.getMode(heightSpec) == MeasureSpec.UNSPECIFIED
                ? availableHeight
                : Math.min(availableHeight, MeasureSpec.getSize(heightSpec));
        // Width comes from the desired height at the preview aspect and is clamped to the
        // available width, then height is recomputed from width to keep the ratio; e.g. a 960x1280
        // preview with a desired height of 1000 and enough width gives 750x1000.
        int width = Math.min(availableWidth,
                Math.round((float) desiredHeight * previewWidth / previewHeight));
        int height = Math.round((float) width * previewHeight / previewWidth);
        setMeasuredDimension(width, height);
    }

    @Override public void surfaceCreated(SurfaceHolder holder) {
        if (closed) {
            return;
        }
        try {
            Camera.CameraInfo info = new Camera.CameraInfo();
            int cameraId = 0;
            for (int index = 0; index < Camera.getNumberOfCameras(); index++) {
                Camera.getCameraInfo(index, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    cameraId = index;
                    break;
                }
            }
            // This is reloaded because, when no back camera exists, the loop leaves info holding
            // the last camera it checked rather than camera 0.
            Camera.getCameraInfo(cameraId, info);
            camera = Camera.open(cameraId);
            configurePreview(info);
            camera.setPreviewDisplay(holder);
            camera.startPreview();
            if (canFocus) {
                focus();
            }
            readFrame();
        } catch (Exception failure) {
            Log.w("SyveriaSend", "Could not start the camera preview", failure);
            // close() comes before the fallback so any opened camera is released and a later
            // surfaceCreated won't retry.
            close();
            onFailure.run();
        }
    }

    private void configurePreview(Camera.CameraInfo info) {
        Camera.Parameters params = camera.getParameters();
        List<Camera.Size> sizes = params.getSupportedPreviewSizes();
        Camera.Size bestSize = params.getPreviewSize();
        if (sizes != null) {
            // Closest supported size to 1280x960, ignoring sizes with a short side below 480.
            int bestScore = Integer.MAX_VALUE;
            for (Camera.Size size : sizes) {
                int longSide = Math.max(size.width, size.height);
                int shortSide = Math.min(size.width, size.height);
                if (shortSide < 480) {
                    continue;
                }
                // For example, 1280x960 scores 0, 1280x720 scores 240, 1920x1080 scores 760 and
                // 640x480 scores 1120.
                int score = Math.abs(longSide - 1280) + Math.abs(shortSide - 960);
                if (score < bestScore) {
                    bestScore = score;
                    bestSize = size;
                }
            }
        }
        // If no list is returned or every size is under 480, the camera's current preview size is
        // kept.
        params.setPreviewSize(bestSize.width, bestSize.height);
        params.setPreviewFormat(ImageFormat.NV21);
        try {
            camera.setParameters(params);
        } catch (RuntimeException ignored) {
            // After a failed set, the parameters are read again so the focus setup below starts
            // from what the camera actually holds.
            params = camera.getParameters();
        }

        List<String> modes = params.getSupportedFocusModes();
        if (modes != null) {
            // Modes are tried in this order and the first one the camera accepts wins; if none is
            // accepted, canFocus stays false and focus() does nothing.
            for (String mode : new String[] {
                    Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO,
                    Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE,
                    Camera.Parameters.FOCUS_MODE_AUTO,
                    Camera.Parameters.FOCUS_MODE_MACRO}) {
                if (!modes.contains(mode)) {
                    continue;
                }
                try {
                    params.setFocusMode(mode);
                    camera.setParameters(params);
                    canFocus = true;
                    continuous = mode.startsWith("continuous");
                    break;
                } catch (RuntimeException ignored) {
                    params = camera.getParameters();
                }
            }
        }

        int angle;
        switch (activity.getWindowManager().getDefaultDisplay().getRotation()) {
            case Surface.ROTATION_90: angle = 90; break;
            case Surface.ROTATION_180: angle = 180; break;
            case Surface.ROTATION_270: angle = 270; break;
            default: angle = 0; break;
        }
        // For example, a back camera mounted at 90 gives 90 at rotation 0 and 0 at rotation 90,
        // and a front camera at 270 gives 90 at rotation 0.
        int orientation = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? (360 - ((info.orientation + angle) % 360)) % 360
                : (info.orientation - angle + 360) % 360;
        camera.setDisplayOrientation(orientation);
        // The size is read back from the camera because the earlier setParameters call may have
        // failed.
        Camera.Size finalSize = camera.getParameters().getPreviewSize();
        frameWidth = finalSize.width;
        frameHeight = finalSize.height;
        // At 90 or 270 degrees the frame's sides are swapped so the layout aspect matches what is
        // shown; requestLayout then runs onMeasure again.
        previewWidth = orientation % 180 == 0 ? frameWidth : frameHeight;
        previewHeight = orientation % 180 == 0 ? frameHeight : frameWidth;
        requestLayout();
    }

    void focus() {
        Camera current = camera;
        // The focusing flag stops a second request from overlapping one that is still pending.
        if (current == null || !canFocus || focusing) {
            return;
        }
        ui.removeCallbacks(refocus);
        try {
            current.cancelAutoFocus();
            focusing = true;
            // Results from a camera that has since been released or replaced are ignored.
            current.autoFocus((ignored, activeCamera) -> {
                if (camera == activeCamera) {
                    finishFocus(activeCamera);
                }
            });
            // The timeout is posted only if focusing is still set, and it clears the flag if no
            // callback comes; without it a lost callback would block every later focus() call.
            if (focusing) {
                ui.postDelayed(focusTimeout, 2200);
            }
        } catch (RuntimeException ignored) {
            focusing = false;
            // Only non-continuous modes retry on their own; continuous modes leave focusing to the
            // camera.
            if (!continuous) {
                ui.postDelayed(refocus, 1800);
            }
        }
    }

    private void finishFocus(Camera activeCamera) {
        // Whichever of the callback or the timeout arrives second finds focusing false and does
        // nothing.
        if (activeCamera == null || !focusing) {
            return;
        }
        ui.removeCallbacks(focusTimeout);
        focusing = false;
        if (continuous) {
            try {
                // In continuous mode this ends the one-shot focus so the camera goes back to
                // focusing by itself.
                activeCamera.cancelAutoFocus();
            } catch (RuntimeException ignored) {}
        } else {
            ui.postDelayed(refocus, 1800);
        }
    }

    private void readFrame() {
        Camera current = camera;
        if (current == null) {
            return;
        }
        // The sizes are captured now so decoding uses the dimensions this frame was requested
        // with.
        int width = frameWidth, height = frameHeight;
        // A one-shot callback delivers a single frame, and the next frame is asked for only after
        // this one is handled, so at most one decode is in flight.
        current.setOneShotPreviewCallback((data, activeCamera) -> {
            if (camera != activeCamera || data == null) {
                return;
            }
            worker.execute(() -> {
                String text;
                try {
                    PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(
                            data, width, height, 0, 0, width, height, false);
                    text = new QRCodeReader().decode(
                            new BinaryBitmap(new HybridBinarizer(source)),
                            Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE))
                            .getText();
                } catch (ReaderException | IllegalArgumentException ignored) {
                    text = null;
                }
                String decoded = text;
                // The result goes back to the main thread, where the camera field is changed,
                // before the camera is checked.
                ui.post(() -> {
                    if (camera != activeCamera) {
                        return;
                    }
                    // Codes without the pairing prefix are ignored and scanning goes on.
                    if (decoded != null && decoded.startsWith("syveria-send://pair?")) {
                        onCode.accept(decoded);
                    } else {
                        // There is a 100 ms pause before the next frame.
                        ui.postDelayed(scanAgain, 100);
                    }
                });
            });
        });
    }

    @Override public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}
    /**
     * Unlike close(), this leaves closed false, so a recreated surface opens the camera again.
     */
    @Override public void surfaceDestroyed(SurfaceHolder holder) { release(); }

    void close() {
        closed = true;
        // The callback is removed so later surface events cannot reopen the camera.
        getHolder().removeCallback(this);
        release();
    }

    private void release() {
        ui.removeCallbacks(scanAgain);
        ui.removeCallbacks(refocus);
        ui.removeCallbacks(focusTimeout);
        Camera current = camera;
        // The field is cleared before the release so that pending callbacks fail their camera
        // check.
        camera = null;
        focusing = false;
        canFocus = false;
        if (current != null) {
            current.release();
        }
    }
}
