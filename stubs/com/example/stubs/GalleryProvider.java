// Stand-in for the gallery (MediaStore) provider, which Robolectric lacks. Registered by tests
// for authority "media": it keeps image rows (_id, _data) in memory, answers a picked image's
// _data and the "_data=?" look-up, and deletes a row with its file, as the gallery does.
package com.example.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

public class GalleryProvider extends ContentProvider {

    private final Map<Long, String> images = new TreeMap<>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = nextId++;
        images.put(id, values.getAsString(MediaStore.Images.Media.DATA));
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(projection);
        long wanted = uri.getLastPathSegment().matches("\\d+") ? ContentUris.parseId(uri) : -1;
        for (Map.Entry<Long, String> image : images.entrySet()) {
            boolean match = wanted >= 0 ? image.getKey() == wanted
                    : selection == null || image.getValue().equals(selectionArgs[0]);
            if (match) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    row[i] = MediaStore.Images.Media.DATA.equals(projection[i]) ? image.getValue() : image.getKey();
                }
                cursor.addRow(row);
            }
        }
        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletes only by the id at the end of the URI and ignores the selection, unlike the
        // platform media provider, which also deletes rows matching a selection.
        String path = images.remove(ContentUris.parseId(uri));
        if (path == null) {
            return 0;
        }
        new File(path).delete();
        return 1;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Changes nothing and always returns 0, unlike the platform media provider, which updates
        // matching rows.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return "image/*";
    }
}
