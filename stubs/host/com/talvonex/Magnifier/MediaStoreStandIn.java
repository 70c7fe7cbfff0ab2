package com.talvonex.Magnifier;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Stand-in for the device's media store (authority "media"), which Robolectric doesn't have: it
 * keeps rows in memory, per table, and answers inserts, and queries and deletes of the form
 * "column = ?".
 */
public class MediaStoreStandIn extends ContentProvider {
    final List<ContentValues> rows = new ArrayList<>();
    long nextId = 1;

    public static MediaStoreStandIn register() {
        return Robolectric.setupContentProvider(MediaStoreStandIn.class, "media");
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        row.put("_id", String.valueOf(nextId++));
        row.put("table", uri.getPath());
        rows.add(row);
        return Uri.withAppendedPath(uri, row.getAsString("_id"));
    }

    boolean matches(ContentValues row, Uri uri, String selection, String[] args) {
        String column = selection.replace("?", "").replace("=", "").trim();
        return uri.getPath().equals(row.getAsString("table")) && args[0].equals(row.getAsString(column));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // Only _id comes back, whatever the projection, and sortOrder is ignored; the device's
        // media store returns the columns asked for.
        MatrixCursor cursor = new MatrixCursor(new String[]{"_id"});
        for (ContentValues row : rows) {
            if (matches(row, uri, selection, args)) {
                cursor.addRow(new Object[]{row.getAsString("_id")});
            }
        }
        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        int count = 0;
        for (Iterator<ContentValues> it = rows.iterator(); it.hasNext(); ) {
            if (matches(it.next(), uri, selection, args)) {
                it.remove();
                count++;
            }
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // Updates change nothing here and report 0 rows.
        return 0;
    }
}
