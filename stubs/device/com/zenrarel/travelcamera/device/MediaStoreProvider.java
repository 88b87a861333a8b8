// Stands in for the media store (authority "media") under Robolectric: keeps inserted pictures readable.
package com.zenrarel.travelcamera.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Records each inserted row (_data, title, mime_type and the rest) under the id it returns
 * (content://media/.../<id>, ids from 1). A query of such a uri answers that row, of any other uri
 * every row (selection and sort order are not read); a missing orientation reads 0. openFile opens
 * the row's _data file read-only. Set up with Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
 */
public class MediaStoreProvider extends ContentProvider {
    private final List<ContentValues> rows = new ArrayList<ContentValues>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        // Rows from every uri share this one list, so a query on one table also returns rows
        // inserted under another, unlike the platform media store, which keeps its tables apart.
        rows.add(row);
        row.put("_id", (long) rows.size());
        return ContentUris.withAppendedId(uri, rows.size());
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        List<ContentValues> found = new ArrayList<ContentValues>();
        ContentValues one = row(uri);
        if (one != null) {
            found.add(one);
        } else if (!isRowUri(uri)) {
            found.addAll(rows);
        }
        if (projection == null) {
            Set<String> columns = new LinkedHashSet<String>();
            for (ContentValues row : found) {
                columns.addAll(row.keySet());
            }
            projection = columns.toArray(new String[columns.size()]);
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        for (ContentValues row : found) {
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++) {
                values[i] = row.get(projection[i]);
                if (values[i] == null && "orientation".equals(projection[i])) {
                    values[i] = 0;
                }
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public synchronized ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        ContentValues row = row(uri);
        if (row == null || row.getAsString("_data") == null) {
            throw new FileNotFoundException("No picture for " + uri);
        }
        return ParcelFileDescriptor.open(new File(row.getAsString("_data")), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public synchronized String getType(Uri uri) {
        ContentValues row = row(uri);
        return row == null ? null : row.getAsString("mime_type");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // This stub refuses updates outright, whereas the platform media store accepts them.
        throw new UnsupportedOperationException("The app does not update the media store");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // This stub refuses deletes outright, whereas the platform media store removes the
        // matching rows.
        throw new UnsupportedOperationException("The app does not delete from the media store");
    }

    private static boolean isRowUri(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && last.matches("\\d+");
    }

    private ContentValues row(Uri uri) {
        if (!isRowUri(uri)) {
            return null;
        }
        long id = Long.parseLong(uri.getLastPathSegment());
        return id >= 1 && id <= rows.size() ? rows.get((int) id - 1) : null;
    }
}
