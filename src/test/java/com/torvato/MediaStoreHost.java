/*
 * Backs the "media" content authority with an in-memory SQLite database whose tables hold the
 * images, video, audio and genre columns the app reads. Every call maps its URI to a table through
 * table(). A collection URI works on the whole table, while query narrows an item URI that ends in
 * an id to that row. A per-track genres URI is answered through the audio_genres_map table, and
 * openTypedAssetFile reuses query to find a row's _data path before opening that file read-only.
 */
package com.torvato;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The phone's media store as the Robolectric host offers it: images, video, audio and genres in
 * SQLite, queried with the selection, order and "limit" parameter the platform's provider takes,
 * and each image's file as its thumbnail source. Registered for the "media" authority.
 */
public class MediaStoreHost extends ContentProvider {
    /**
     * Made in onCreate with no path, so it lives in memory and its rows last only as long as this
     * provider instance.
     */
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY, _display_name TEXT, title TEXT, _data TEXT,"
                + " _size INTEGER, datetaken INTEGER, date_added INTEGER, mime_type TEXT)");
        db.execSQL("CREATE TABLE video (_id INTEGER PRIMARY KEY, _display_name TEXT, title TEXT, _data TEXT,"
                + " _size INTEGER, datetaken INTEGER, date_added INTEGER, mime_type TEXT, duration INTEGER)");
        db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, _display_name TEXT, title TEXT, _data TEXT,"
                + " _size INTEGER, date_added INTEGER, mime_type TEXT, album TEXT, album_id INTEGER, artist TEXT,"
                + " artist_id INTEGER, duration INTEGER, genre TEXT)");
        db.execSQL("CREATE TABLE genres (_id INTEGER PRIMARY KEY, name TEXT)");
        // Pairs audio ids with genre ids; only the per-track genres branch of query reads it.
        db.execSQL("CREATE TABLE audio_genres_map (audio_id INTEGER, genre_id INTEGER)");
        return true;
    }

    /** content://media/external/images/media[/id] and the like name the table by their third segment. */
    private static String table(Uri uri) {
        String kind = uri.getPathSegments().get(1);
        String what = uri.getPathSegments().get(2);
        return "audio".equals(kind) && "genres".equals(what) ? "genres" : kind;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
        // content://media/external/audio/media/<id>/genres: the genres of one track
        if (uri.getPathSegments().size() > 4) {
            return db.query("genres", projection, "_id IN (SELECT genre_id FROM audio_genres_map WHERE audio_id = ?)",
                    new String[] {uri.getPathSegments().get(3)}, null, null, sortOrder);
        }
        // A four-segment item URI such as .../images/media/5 replaces any caller selection with
        // _id = 5.
        if (uri.getPathSegments().size() > 3) {
            selection = "_id = " + ContentUris.parseId(uri);
        }
        // Drops the collation clause, so an order such as "title COLLATE UNICODE ASC" runs here as
        // "title ASC".
        String order = sortOrder == null ? null : sortOrder.replace(" COLLATE UNICODE", "");
        // A "limit" query parameter such as ?limit=20 caps the rows; without one the value is null
        // and every matching row is returned.
        return db.query(table(uri), projection, selection, args, null, null, order, uri.getQueryParameter("limit"));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return db.update(table(uri), values, selection, args);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return db.delete(table(uri), selection, args);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeType, Bundle opts, CancellationSignal signal)
            throws FileNotFoundException {
        // An item URI picks its own row, while a collection URI would give the table's first row.
        // If no row is found, a FileNotFoundException is thrown; otherwise the whole file is
        // returned, from offset 0 to its length.
        try (Cursor c = query(uri, new String[] {"_data"}, null, null, null)) {
            if (!c.moveToFirst()) throw new FileNotFoundException(uri.toString());
            File file = new File(c.getString(0));
            return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        }
    }
}
