/*
 * Emulates the external storage documents provider on top of real files under
 * Environment.getExternalStorageDirectory(). Tests first write files with write, then build
 * document URIs with uri. Queries map a URI to a file through its document id and answer rows
 * holding only the requested columns. Inserts, deletes and updates have no effect.
 */
package com.ralsario.filepicker;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/** The device's shared storage as its documents provider lists it: ids "primary:path" under external storage. */
public class StorageProvider extends ContentProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";

    /**
     * The path is relative to the external storage root, so "Download/a.txt" gives document id
     * "primary:Download/a.txt".
     */
    public static Uri uri(String path) {
        return DocumentsContract.buildDocumentUri(AUTHORITY, "primary:" + path);
    }

    /**
     * Creates missing parent folders and replaces any existing content.
     */
    public static File write(String path, byte[] bytes) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        return Files.write(file.toPath(), bytes).toFile();
    }

    private static File file(Uri uri) {
        String id = DocumentsContract.getDocumentId(uri);
        // Keeps what follows the first colon, so "primary:Download/a.txt" maps to Download/a.txt
        // under the root.
        return new File(Environment.getExternalStorageDirectory(), id.substring(id.indexOf(':') + 1));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        File file = file(uri);
        // A URI ending in "children" lists the folder's entries; any other URI describes the one
        // document. Sorting by name makes row order predictable.
        File[] files = "children".equals(uri.getLastPathSegment()) ? file.listFiles() : new File[]{file};
        Arrays.sort(files);
        // Columns follow the caller's projection; a column not handled below stays null.
        MatrixCursor cursor = new MatrixCursor(projection);
        String root = Environment.getExternalStorageDirectory().getAbsolutePath();
        for (File f : files) {
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                switch (projection[i]) {
                    // Rebuilds the id from the absolute path by cutting off the root and its
                    // trailing separator.
                    case Document.COLUMN_DOCUMENT_ID: row[i] = "primary:" + f.getAbsolutePath().substring(root.length() + 1); break;
                    case Document.COLUMN_DISPLAY_NAME: row[i] = f.getName(); break;
                    // Every file that is not a folder reports "text/plain" whatever its extension.
                    case Document.COLUMN_MIME_TYPE: row[i] = f.isDirectory() ? Document.MIME_TYPE_DIR : getType(uri); break;
                    case Document.COLUMN_LAST_MODIFIED: row[i] = f.lastModified(); break;
                    case Document.COLUMN_SIZE: row[i] = f.length(); break;
                    // Exposes the file's absolute path under the "_data" column.
                    case "_data": row[i] = f.getAbsolutePath(); break;
                }
            }
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // The same type is answered for every URI.
        return "text/plain";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
