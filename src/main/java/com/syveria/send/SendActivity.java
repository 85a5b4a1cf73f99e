/*
 * Pairs the phone with a desktop receiver by scanning or reading a QR code, copies shared or
 * picked media into a private outbox, and uploads it to the destination the desktop reports. The
 * whole UI is built in code, and render() rebuilds it from scratch whenever state changes.
 * Blocking work, such as image decoding, file copying and TransferClient network calls, runs on
 * one worker thread. Results come back through the main-thread handler, usually via setBusy.
 * Pairing credentials persist in shared preferences. Each staged file lives alone in an outbox
 * subdirectory that is renamed from a ".part" name once complete, so queued files survive
 * restarts. The busy flag keeps stage, refresh and send from starting while another operation
 * runs.
 */
package com.syveria.send;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.syveria.send.TransferClient.Pairing;
import com.syveria.send.TransferClient.ReplyError;
import com.syveria.send.TransferClient.Target;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Small native UI for sharing media files into a running AudioDeck desktop.
 *
 * <p>The activity never interprets audio or video. It pairs, confirms the one
 * resolved upload destination, stages a private copy before sending, and leaves
 * device-local copies queued across process death.</p>
 */
public final class SendActivity extends Activity {
  /**
   * Request codes that route onActivityResult either to file staging or to QR image decoding.
   */
  private static final int PICK_FILES = 22, PICK_QR = 23;
  private static final int BG = 0xFF0B1015, ACCENT = 0xFF63D4E6, INK = 0xFFE9F2F7, MUTED = 0xFFA8BDCA;
  /**
   * Lowercase extensions accepted as they are; a file without one of these must have a recognized
   * MIME type, or stageFile rejects it.
   */
  private static final Set<String> EXTENSIONS = new HashSet<>(Arrays.asList("mp3", "wav", "wave", "flac",
      "m4a", "aac", "aif", "aiff", "aifc", "ogg", "oga", "opus", "wma", "caf", "mp4", "mov"));

  /**
   * A single thread, so staging, pairing, refresh and upload never run at the same time; results
   * reach the UI only through ui.
   */
  private final ExecutorService worker = Executors.newSingleThreadExecutor();
  private final Handler ui = new Handler(Looper.getMainLooper());
  private SharedPreferences prefs;
  private File outbox;
  /**
   * Null when unpaired or when the stored values fail to build a Pairing; most screens and actions
   * branch on this.
   */
  private Pairing pairing;
  /**
   * Destination last reported by the desktop; set to null after any refresh or send failure, which
   * disables sending until a refresh succeeds.
   */
  private Target target;
  /**
   * Message shown below the main content; an empty string hides it.
   */
  private String status = "";
  /**
   * While true, render shows a progress bar instead of action buttons, and stage, refresh and send
   * return early.
   */
  private boolean busy;
  private boolean chinese;
  private LinearLayout content;
  /**
   * These and progress are recreated or nulled on every render, so upload progress callbacks must
   * check them for null.
   */
  private TextView progressText;
  private ProgressBar progress;

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    chinese = Locale.getDefault().getLanguage().equals("zh");
    getWindow().setStatusBarColor(BG);
    getWindow().setNavigationBarColor(BG);
    prefs = getSharedPreferences("paired-syveria", MODE_PRIVATE);
    outbox = new File(getFilesDir(), "outbox");
    outbox.mkdirs();
    // A leftover ".part" directory is a copy that stopped mid-write; deleting it means only
    // completed renames ever count as queued.
    File[] staged = outbox.listFiles(item -> item.getName().endsWith(".part"));
    if (staged != null) for (File item : staged) remove(item);

    try {
      String hosts = prefs.getString("hosts", "");
      int port = prefs.getInt("port", 0);
      // If building the pairing from stored values throws IllegalArgumentException, the activity
      // starts unpaired instead of failing.
      pairing = new Pairing(Pairing.hosts(hosts), port,
          prefs.getString("pin", ""), prefs.getString("token", ""));
    } catch (IllegalArgumentException removedOrCorrupt) {
      pairing = null;
    }
    render();
    // A share or view intent is staged first, and stage refreshes when it finishes; otherwise a
    // paired app refreshes the destination right away.
    if (!handle(getIntent()) && pairing != null) refresh();
    // Once the intent is replaced, later reads of getIntent() see no action, so handle ignores it.
    setIntent(new Intent());
  }

  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Shares that arrive while the activity is already open are staged the same way; stage starts
    // the refresh afterwards.
    handle(intent);
  }

  private String tr(String zh, String en) {
    return chinese ? zh : en;
  }

  /**
   * Converts density-independent pixels to physical pixels; for example, 24 dp at density 2.75
   * gives Math.round(66.0) = 66 px.
   */
  private int dp(int value) {
    float density = getResources().getDisplayMetrics().density;
    return Math.round(value * density);
  }

  /**
   * Replaces the whole content view with a new scroll container and returns the vertical page that
   * text and button add to; everything drawn before is discarded.
   */
  private LinearLayout shell() {
    ScrollView scroll = new ScrollView(this);
    scroll.setFillViewport(true);
    scroll.setBackgroundColor(BG);
    LinearLayout page = new LinearLayout(this);
    page.setOrientation(LinearLayout.VERTICAL);
    page.setPadding(dp(24), dp(30), dp(24), dp(24));
    page.setFitsSystemWindows(true);
    // Once insets arrive, this padding replaces the static padding, adding the status bar height
    // at the top and the navigation bar height at the bottom.
    page.setOnApplyWindowInsetsListener((view, insets) -> {
      view.setPadding(dp(24), dp(28) + insets.getSystemWindowInsetTop(), dp(24),
          dp(24) + insets.getSystemWindowInsetBottom());
      return insets;
    });
    scroll.addView(page);
    setContentView(scroll);
    return page;
  }

  /**
   * Adds the view to whatever page content currently points at, so shell must have set content
   * first.
   */
  private TextView text(String value, int sp, int color, int bottomDp) {
    TextView view = new TextView(this);
    view.setText(value);
    view.setTextSize(sp);
    view.setTextColor(color);
    view.setPadding(0, 0, 0, dp(bottomDp));
    content.addView(view);
    return view;
  }

  private void button(String label, boolean primary, boolean enabled, Runnable action) {
    Button view = new Button(this);
    view.setText(label);
    view.setAllCaps(false);
    view.setMinHeight(dp(48));
    view.setTextColor(primary ? 0xFF071C24 : INK);
    GradientDrawable base = new GradientDrawable();
    base.setColor(primary ? ACCENT : 0xFF1B2934);
    base.setCornerRadius(dp(12));
    if (!primary) base.setStroke(dp(1), 0xFF334B5A);
    view.setBackground(new RippleDrawable(ColorStateList.valueOf(0x3363D4E6), base, null));
    // Disabled buttons are dimmed and also made non-clickable.
    view.setAlpha(enabled ? 1f : 0.45f);
    view.setEnabled(enabled);
    view.setOnClickListener(ignored -> action.run());
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    params.bottomMargin = dp(8);
    content.addView(view, params);
  }

  /**
   * Rebuilds the screen from pairing, target, status, busy and the outbox contents. It does
   * nothing while scanning, so a state change during a scan cannot tear down the camera preview.
   */
  private void render() {
    if (scanning || isFinishing()) return;
    content = shell();
    ImageView logo = new ImageView(this);
    int resourceId = getResources().getIdentifier("ic_syveria_upload", "drawable", getPackageName());
    logo.setImageResource(resourceId);
    logo.setContentDescription("AudioDeck");
    LinearLayout.LayoutParams logoParams = new LinearLayout.LayoutParams(dp(64), dp(64));
    logoParams.bottomMargin = dp(16);
    content.addView(logo, logoParams);

    TextView title = text(tr("启声", "AudioDeck"), 30, INK, 12);
    title.setTypeface(null, Typeface.BOLD);

    // The outbox is read from disk once per render.
    List<File> queue = queued();
    if (pairing == null) {
      text(tr("让手机和播放电脑连同一个 Wi-Fi 或热点。打开电脑端「App传歌」生成配对码。",
          "Connect your phone and show computer to the same Wi-Fi or hotspot. Generate a pairing code in AudioDeck."),
          16, MUTED, 12);
      button(tr("扫描电脑配对码", "Scan pairing code"), true, !busy, this::scan);
      button(tr("从图片识别配对码", "Read pairing code from image"), false, !busy, () -> pick(true));
    } else {
      text(tr("播放电脑已配对", "Show computer paired"), 16, ACCENT, 8);
      // A target with an empty id counts as no destination, which matches the guard in send.
      text(target != null && !target.id().isEmpty()
          ? tr("接收目标", "Receive into") + " · " + target.name()
          : tr("在电脑上选择接收的歌单或演出流程。",
              "Select the destination playlist or show on the computer."), 16, INK, 12);
    }

    if (!queue.isEmpty()) {
      text(tr("待发送", "Ready to send") + " · " + queue.size(), 15, ACCENT, 6);
      for (File item : queue) text(item.getName(), 16, INK, 5);
      // Send is enabled only with a non-empty target id and nothing running; unpaired users see
      // the queue but get no send button.
      if (pairing != null) button(tr("确认目标并发送", "Confirm and send"), true, !busy && target != null
          && !target.id().isEmpty(), this::send);
    } else if (pairing != null) {
      text(tr("在聊天、相册或文件 App 中，分享音乐或视频到「启声」。",
          "Share music or video from your chat, gallery, or file app to AudioDeck."), 16, MUTED, 10);
    }

    if (!status.isEmpty()) text(status, 15, MUTED, 10).setAccessibilityLiveRegion(
        View.ACCESSIBILITY_LIVE_REGION_POLITE);
    // Reset on each render so that views from an earlier tree are never updated.
    progress = null;
    progressText = null;
    if (busy) {
      progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
      progress.setMax(100);
      // Stays indeterminate until send reports the first upload percentage.
      progress.setIndeterminate(true);
      progress.setProgressTintList(ColorStateList.valueOf(ACCENT));
      content.addView(progress, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(8)));
      progressText = text("", 14, MUTED, 10);
    } else {
      if (pairing != null) {
        button(tr("刷新接收目标", "Refresh destination"), false, true, this::refresh);
        button(tr("选择音乐或视频", "Choose music or video"), false, true, () -> pick(false));
        button(tr("解除本机配对", "Forget this computer"), false, true, () -> new AlertDialog.Builder(this)
            .setMessage(tr("解除本机配对后，需要在电脑端也解除配对，再重新扫码。",
                "After forgetting the computer, unpair on the desktop before pairing again."))
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok, (dialog, which) -> {
              // Only the local credentials are cleared, which is why the dialog asks the user to
              // unpair on the desktop too; queued files stay in place.
              prefs.edit().clear().apply();
              pairing = null;
              target = null;
              status = "";
              render();
            }).show());
      }
      if (!queue.isEmpty()) button(tr("清空待发送", "Clear queued files"), false, true,
          () -> new AlertDialog.Builder(this)
              .setMessage(tr("清除手机内的待发送副本？", "Clear queued copies on this phone?"))
              .setNegativeButton(android.R.string.cancel, null)
              .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                // Each queued file sits alone in its own directory, so removing the parent deletes
                // both the copy and its folder.
                for (File item : queued()) remove(item.getParentFile());
                status = "";
                render();
              }).show());
    }
  }

  /**
   * QR mode picks one image; file mode accepts any type and multiple selections, leaving the
   * filtering to stageFile.
   */
  private void pick(boolean qr) {
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE);
    intent.setType(qr ? "image/*" : "*/*");
    if (!qr) intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
    startActivityForResult(intent, qr ? PICK_QR : PICK_FILES);
  }

  /**
   * Collects URIs from the data URI (view only), the clip data and EXTRA_STREAM into an ordered
   * set, so a URI listed in several places is staged once. Returns false for any other action, so
   * onCreate refreshes instead.
   */
  private boolean handle(Intent intent) {
    String action = intent.getAction();
    if (!Intent.ACTION_VIEW.equals(action) && !Intent.ACTION_SEND.equals(action)
        && !Intent.ACTION_SEND_MULTIPLE.equals(action)) return false;
    Set<Uri> uris = new LinkedHashSet<>();
    if (Intent.ACTION_VIEW.equals(action) && intent.getData() != null) uris.add(intent.getData());
    addClip(intent, uris);
    if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
      ArrayList<Uri> streams = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
      if (streams != null) uris.addAll(streams);
    } else {
      Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
      if (stream != null) uris.add(stream);
    }
    // The intent's MIME type describes the content only when exactly one URI arrived, so it is
    // passed as a fallback type only in that case.
    stage(uris, uris.size() == 1 ? intent.getType() : null);
    return true;
  }

  private static void addClip(Intent intent, Set<Uri> uris) {
    ClipData clip = intent.getClipData();
    if (clip == null) return;
    for (int i = 0; i < clip.getItemCount(); i++) {
      Uri uri = clip.getItemAt(i).getUri();
      if (uri != null) uris.add(uri);
    }
  }

  @Override protected void onActivityResult(int request, int result, Intent data) {
    super.onActivityResult(request, result, data);
    // A cancelled picker changes nothing.
    if (result != RESULT_OK || data == null) return;
    if (request == PICK_FILES) {
      Set<Uri> uris = new LinkedHashSet<>();
      addClip(data, uris);
      if (data.getData() != null) uris.add(data.getData());
      // No declared type is passed, so each picked file must be identified by its name or its
      // resolver type.
      stage(uris, null);
    } else if (request == PICK_QR && data.getData() != null) {
      setBusy(true, tr("正在读取配对码…", "Reading pairing code…"));
      worker.execute(() -> {
        try {
          // The first pass reads only the dimensions, without loading the pixels into memory.
          BitmapFactory.Options bounds = new BitmapFactory.Options();
          bounds.inJustDecodeBounds = true;
          try (InputStream input = getContentResolver().openInputStream(data.getData())) {
            BitmapFactory.decodeStream(input, null, bounds);
          }
          BitmapFactory.Options decode = new BitmapFactory.Options();
          decode.inSampleSize = 1;
          while (Math.max(bounds.outWidth, bounds.outHeight) / decode.inSampleSize > 1600) decode.inSampleSize *= 2;
          Bitmap bitmap;
          try (InputStream input = getContentResolver().openInputStream(data.getData())) {
            bitmap = BitmapFactory.decodeStream(input, null, decode);
          }
          // decodeStream returns null for an unreadable image, which is then handled like any
          // other failure.
          if (bitmap == null) throw new IOException();
          int width = bitmap.getWidth(), height = bitmap.getHeight();
          int[] pixels = new int[width * height];
          bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
          bitmap.recycle();
          LuminanceSource source = new RGBLuminanceSource(width, height, pixels);
          String payload;
          try {
            // The first attempt uses the TRY_HARDER hint. If it fails, the second attempt uses the
            // PURE_BARCODE hint, which suits an image that is only the code.
            payload = decode(source);
          } catch (ReaderException primary) {
            payload = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, true)).getText();
          }
          // pairNow makes its network call here on the worker thread and posts its own result.
          pairNow(payload);
        } catch (Exception failure) {
          Log.w("SyveriaSend", "Pairing image could not be decoded", failure);
          finishWork(tr("无法识别配对码。", "Could not read the pairing code."));
        }
      });
    }
  }

  /**
   * Must run on the main thread because it re-renders; the screen is kept on for as long as work
   * is running.
   */
  private void setBusy(boolean enabled, String message) {
    busy = enabled;
    status = message;
    if (enabled) getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    else getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    render();
  }

  /**
   * Worker-thread counterpart of setBusy(false, message), posted to the main thread.
   */
  private void finishWork(String message) {
    ui.post(() -> setBusy(false, message));
  }

  /**
   * A queued item is a completed (non-.part) outbox directory that holds exactly one file;
   * directories with zero or several files are skipped. Files are sorted oldest first by
   * modification time, so they send in the order they were staged.
   */
  private List<File> queued() {
    List<File> files = new ArrayList<>();
    File[] groups = outbox.listFiles(item -> item.isDirectory() && !item.getName().endsWith(".part"));
    if (groups != null) for (File group : groups) {
      File[] children = group.listFiles(File::isFile);
      if (children != null && children.length == 1) files.add(children[0]);
    }
    files.sort(Comparator.comparingLong(File::lastModified));
    return files;
  }

  /**
   * Deletes only the direct files and then the directory; failed deletes are ignored, and a
   * directory that still has content stays.
   */
  private static void remove(File directory) {
    File[] children = directory.listFiles(File::isFile);
    if (children != null) for (File child : children) //noinspection ResultOfMethodCallIgnored
      child.delete();
    //noinspection ResultOfMethodCallIgnored
    directory.delete();
  }

  /**
   * Any camera scan is ended first, since a share can arrive during one. While busy, the share is
   * rejected with a toast and not retried, so the user has to share again.
   */
  private void stage(Set<Uri> uris, String declaredType) {
    if (scanning) endScan();
    if (busy) {
      Toast.makeText(this, tr("请等当前操作完成再分享。", "Wait for the current operation and share again."), Toast.LENGTH_LONG).show();
      return;
    }
    if (uris.isEmpty()) {
      status = tr("没有收到文件。请从「文件」或「相册」分享原文件。",
          "No file received. Share the original from Files or your gallery.");
      render();
      return;
    }
    setBusy(true, tr("正在准备文件…", "Preparing files…"));
    worker.execute(() -> {
      // Each URI is copied on its own; a failure only raises the count, and the rest still get
      // copied.
      int failures = 0;
      for (Uri source : uris) {
        try {
          stageFile(source, declaredType);
        } catch (Exception invalidOrMissing) {
          failures++;
        }
      }
      int count = failures;
      ui.post(() -> {
        setBusy(false, count == 0 ? ""
            : tr("部分文件无法读取、格式不支持或超过 512 MB。",
                "Some files could not be read, are unsupported, or exceed 512 MB."));
        // After staging, a paired app refreshes the destination so the send button can become
        // enabled.
        if (pairing != null) refresh();
      });
    });
  }

  private void stageFile(Uri source, String declaredType) throws IOException {
    // Only content URIs are accepted; any other scheme fails this file.
    if (!"content".equals(source.getScheme())) throw new IOException();
    String name = null;
    try (Cursor cursor = getContentResolver().query(source, new String[] { OpenableColumns.DISPLAY_NAME },
        null, null, null)) {
      if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
    }
    if (name == null) name = "media";
    // Replaces backslashes, slashes, reserved filename characters and control characters with
    // underscores; for example, "a/b:c.mp3" becomes "a_b_c.mp3".
    name = name.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_").trim();
    int dot = name.lastIndexOf('.');
    // dot > 0 treats a leading-dot name such as ".mp3" as having no extension.
    String extension = dot > 0 ? name.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
    if (!EXTENSIONS.contains(extension)) {
      String type = getContentResolver().getType(source);
      // Falls back to the share intent's type when the resolver gives nothing specific.
      if (type == null || "application/octet-stream".equals(type)) type = declaredType;
      if ("video/mp4".equals(type)) extension = "mp4";
      else if ("video/quicktime".equals(type)) extension = "mov";
      else if ("audio/mpeg".equals(type)) extension = "mp3";
      else if ("audio/mp4".equals(type)) extension = "m4a";
      else if ("audio/x-ms-wma".equals(type)) extension = "wma";
      else if ("audio/wav".equals(type) || "audio/x-wav".equals(type)) extension = "wav";
      else if ("audio/flac".equals(type)) extension = "flac";
      else if ("audio/ogg".equals(type) || "application/ogg".equals(type)) extension = "ogg";
      else throw new IOException();
      // For example, "voice" with type audio/mpeg becomes "voice.mp3", and "track.bin" with type
      // audio/flac becomes "track.bin.flac".
      name += "." + extension;
    }
    // A name over 110 characters keeps its first 100 characters plus the lowercased extension; a
    // 120-character name ending ".MP3" becomes 100 characters plus ".mp3".
    if (name.length() > 110) name = name.substring(0, 100) + "." + extension;

    String id = UUID.randomUUID().toString();
    // A random id keeps each copy in its own directory; the ".part" suffix keeps onCreate cleanup
    // and queued() treating it as incomplete.
    File partial = new File(outbox, id + ".part");
    if (!partial.mkdir()) throw new IOException();
    try {
      try (InputStream input = getContentResolver().openInputStream(source);
          OutputStream output = new FileOutputStream(new File(partial, name))) {
        if (input == null) throw new IOException();
        byte[] buffer = new byte[131072];
        long bytes = 0;
        int read;
        while ((read = input.read(buffer)) >= 0) {
          bytes += read;
          // Stops once the running total passes TransferClient.LIMIT (512 MiB); the check comes
          // before write, so no bytes past the limit are written.
          if (bytes > TransferClient.LIMIT) throw new IOException();
          output.write(buffer, 0, read);
        }
        // An empty source is rejected, so no zero-byte copy is queued.
        if (bytes <= 0) throw new IOException();
      }
      // The rename publishes the directory to queued() only after both streams have closed, so a
      // queued file is always a finished copy.
      if (!partial.renameTo(new File(outbox, id))) throw new IOException();
    } finally {
      // The staging directory is gone after a successful rename; otherwise this discards the partial copy.
      remove(partial);
    }
  }

  /**
   * Asks the desktop for the current destination. On success it also saves a pairing rebuilt from
   * the resolved endpoint's port and from client.withFirst applied to its host. It then restores
   * the earlier status, so a staging warning stays visible. A destroyed activity, whose worker is
   * shut down, no longer refreshes.
   */
  private void refresh() {
    if (busy || pairing == null || isDestroyed()) return;
    // Snapshot so the worker uses the pairing in effect when the refresh started.
    Pairing current = pairing;
    String previous = status;
    setBusy(true, tr("正在连接播放电脑…", "Connecting to the show computer…"));
    worker.execute(() -> {
      try {
        TransferClient client = new TransferClient(current);
        Target resolved = client.target();
        Pairing usable = new Pairing(client.withFirst(resolved.endpoint().host()),
            resolved.endpoint().port(), current.pin(), current.secret());
        ui.post(() -> {
          savePairing(usable);
          target = resolved;
          setBusy(false, previous);
        });
      } catch (Exception failure) {
        ui.post(() -> {
          target = null;
          setBusy(false, message(failure));
        });
      }
    });
  }

  /**
   * Uploads the queued files, in queue order, to a snapshot of the target. Each file's directory
   * is deleted as soon as its upload returns, so after a failure the files already sent are gone
   * and the rest stay queued. The batch is fixed when the send starts.
   */
  private void send() {
    Pairing currentPairing = pairing;
    Target currentTarget = target;
    if (busy || currentPairing == null || currentTarget == null || currentTarget.id().isEmpty()) return;
    List<File> batch = queued();
    setBusy(true, tr("正在发送，请保持此页打开。", "Sending. Keep this screen open."));
    worker.execute(() -> {
      try {
        TransferClient client = new TransferClient(currentPairing);
        int received = 0;
        for (File file : batch) {
          // Progress callbacks are posted to the main thread and skipped if render has removed the
          // progress views.
          client.upload(currentTarget, file, percent -> ui.post(() -> {
            if (progress != null && progressText != null) {
              progress.setIndeterminate(false);
              progress.setProgress(percent);
              progressText.setText(file.getName() + " · " + percent + "%");
            }
          }));
          remove(file.getParentFile());
          received++;
        }
        finishWork(tr("电脑已收到", "Received by computer") + " · " + received);
      } catch (Exception failure) {
        ui.post(() -> {
          // Setting target to null forces a successful refresh before the next send can be
          // confirmed.
          target = null;
          setBusy(false, message(failure) + " "
              + tr("未发送的文件已保留。", "Unsent files were kept."));
        });
      }
    });
  }

  /**
   * Maps known status codes carried by ReplyError to guidance; every other failure gets a generic
   * connectivity message.
   */
  private String message(Exception failure) {
    if (failure instanceof ReplyError) {
      switch (((ReplyError) failure).status) {
        case 403: return tr("配对无效或已解除。请检查电脑端配对。", "Pairing expired or was removed. Check the desktop.");
        case 409: return tr("电脑已切换歌单。请刷新并确认新目标。", "The playlist changed. Refresh and confirm the new target.");
        case 410: return tr("请在电脑上选择接收歌单或演出流程。", "Open a folder playlist on the computer.");
        case 413: return tr("文件超过 512 MB。", "The file exceeds 512 MB.");
        case 415: return tr("电脑不支持这个文件格式。", "The computer does not support this format.");
        case 429: return tr("电脑正在接收，请稍后重试。", "The computer is receiving another file. Try again shortly.");
      }
    }
    return tr("连接或发送失败。请确认启声已打开，手机和电脑在同一网络。",
        "Connection or upload failed. Keep AudioDeck open and connect both devices to the same network.");
  }

  /**
   * Sets the pairing field, so it is called only on the main thread; the hosts are stored
   * comma-joined and read back in onCreate through Pairing.hosts.
   */
  private void savePairing(Pairing paired) {
    pairing = paired;
    prefs.edit()
        .putString("hosts", String.join(",", paired.hosts()))
        .putInt("port", paired.port())
        .putString("pin", paired.pin())
        .putString("token", paired.secret())
        .apply();
  }

  /**
   * Runs on the worker thread: parses the QR text, pairs over the network, then on the main thread
   * saves the result and refreshes. Any RuntimeException from parsing is reported as not being a
   * pairing code.
   */
  private void pairNow(String qr) {
    Pairing parsed;
    try {
      parsed = Pairing.fromQr(qr);
    } catch (RuntimeException invalid) {
      finishWork(tr("这不是 启声配对码。", "This is not a AudioDeck pairing code."));
      return;
    }
    try {
      Pairing paired = new TransferClient(parsed).pair();
      ui.post(() -> {
        savePairing(paired);
        setBusy(false, tr("配对成功。", "Paired."));
        // refresh runs after setBusy(false), so its busy check passes.
        refresh();
      });
    } catch (Exception failure) {
      finishWork(message(failure));
    }
  }

  private static String decode(LuminanceSource source) throws ReaderException {
    return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)),
        Collections.singletonMap(DecodeHintType.TRY_HARDER, true)).getText();
  }

  /**
   * Non-null only while a preview is open; closeCamera releases it.
   */
  private PairingCamera camera;
  /**
   * While true, render returns early so the camera view stays on screen.
   */
  private boolean scanning;

  /**
   * Without the permission it only makes the request; onRequestPermissionsResult calls scan again
   * once the permission is granted.
   */
  private void scan() {
    if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
      requestPermissions(new String[] { Manifest.permission.CAMERA }, 21);
      return;
    }

    scanning = true;
    content = shell();
    text(tr("扫描电脑配对码", "Scan the pairing code"), 26, INK, 14);
    text(tr("将电脑上的二维码放在画面中央。画面模糊时可轻点预览重新对焦。",
        "Center the computer’s QR code. Tap the preview to refocus if it looks blurry."), 16, MUTED, 10);
    // On a decoded value, the camera is closed and pairing runs on the worker; on a camera
    // failure, the main screen returns with a hint to read an image instead.
    camera = new PairingCamera(this, worker, value -> {
      endScan();
      setBusy(true, tr("正在配对…", "Pairing…"));
      worker.execute(() -> pairNow(value));
    }, () -> {
      endScan();
      status = tr("相机无法打开，也可从图片识别。",
          "Could not open the camera. You can scan an image instead.");
      render();
    });
    camera.setContentDescription(tr("相机取景，轻点重新对焦", "Camera preview. Tap to refocus."));
    LinearLayout.LayoutParams cameraParams = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    cameraParams.gravity = Gravity.CENTER_HORIZONTAL;
    cameraParams.bottomMargin = dp(12);
    content.addView(camera, cameraParams);
    button(tr("返回", "Back"), false, true, () -> {
      endScan();
      render();
    });
  }

  private void closeCamera() {
    if (camera == null) return;
    camera.close();
    camera = null;
  }

  private void endScan() {
    scanning = false;
    closeCamera();
  }

  @Override public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
    super.onRequestPermissionsResult(request, permissions, results);
    // Only a grant for request 21 restarts the scan; a denial leaves the current screen as it is.
    if (request == 21 && results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) scan();
  }

  /**
   * Outside scanning, back moves the task to the background instead of finishing, so the activity
   * and its in-memory state remain.
   */
  @Override public void onBackPressed() {
    if (scanning) {
      endScan();
      render();
    } else moveTaskToBack(true);
  }

  /**
   * The camera is released whenever the activity leaves the foreground, and the user must start
   * the scan again.
   */
  @Override protected void onPause() {
    super.onPause();
    if (scanning) {
      endScan();
      render();
    }
  }

  /**
   * Work already queued still finishes; then the worker thread ends instead of outliving the
   * activity, as it would on every recreation.
   */
  @Override protected void onDestroy() {
    worker.shutdown();
    super.onDestroy();
  }
}
