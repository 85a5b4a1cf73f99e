/*
 * Serves test files to the app as content URIs, the way a file or chat app shares them. Files go
 * into one static map that every provider instance reads, and `register` empties it and installs
 * the provider under the authority `media.test`, so each test starts from URI number 0. Queries
 * return only the display name, `getType` returns the registered type, and `openFile` copies the
 * bytes into a temporary file and opens that file read-only. Writes through the provider are
 * refused.
 */
package com.syveria.send;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;

/** Serves files as content URIs, with a display name and a type, as a file or chat app shares them. */
public final class MediaProvider extends ContentProvider {
  private record Item(String name, String type, byte[] bytes) {}

  private static final Map<Uri, Item> ITEMS = new HashMap<>();

  static void register() {
    ITEMS.clear();
    Robolectric.setupContentProvider(MediaProvider.class, "media.test");
  }

  /** Bytes null make a file that cannot be opened. */
  static Uri serve(String name, String type, byte[] bytes) {
    Uri uri = Uri.parse("content://media.test/" + ITEMS.size());
    ITEMS.put(uri, new Item(name, type, bytes));
    return uri;
  }

  @Override public boolean onCreate() {
    return true;
  }

  @Override public Cursor query(Uri uri, String[] columns, String selection, String[] arguments, String order) {
    // Only the display name is returned, whatever columns were asked for.
    MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME });
    cursor.addRow(new Object[] { ITEMS.get(uri).name() });
    return cursor;
  }

  @Override public String getType(Uri uri) {
    return ITEMS.get(uri).type();
  }

  @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    byte[] bytes = ITEMS.get(uri).bytes();
    // Null bytes stand for a share that cannot be opened, and the app sees it as the checked
    // exception that `openFile` declares.
    if (bytes == null) throw new FileNotFoundException(uri.toString());
    try {
      // `ParcelFileDescriptor.open` needs a real file, so the bytes are written to disk first.
      File file = File.createTempFile("media", null);
      Files.write(file.toPath(), bytes);
      return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    } catch (IOException failure) {
      throw new FileNotFoundException(failure.getMessage());
    }
  }

  @Override public Uri insert(Uri uri, ContentValues values) {
    throw new UnsupportedOperationException();
  }

  @Override public int delete(Uri uri, String selection, String[] arguments) {
    throw new UnsupportedOperationException();
  }

  @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) {
    throw new UnsupportedOperationException();
  }
}
