/*
 * Stores one row per photo, keyed by the string form of its original URI and holding its upload
 * state as an integer, in a single SQLite table, and removes rows by URI or by state. When
 * Flags.ENABLE_DB_PERSISTENCE is false, every public method returns without touching the database.
 * Otherwise each one creates a new helper, opens a writable database, does its write and closes
 * it, so no connection is held between calls.
 */
package com.zalrenia.mitu.photup.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zalrenia.mitu.photup.Flags;
import com.zalrenia.mitu.photup.model.PhotoUpload;

import java.util.List;

/**
 * Keeps the selected photos, by URI with their upload state, in the database photup.db, unless
 * {@link Flags#ENABLE_DB_PERSISTENCE} is off. Each call opens and closes the database, so it may
 * be deleted between calls.
 */
public class PhotoUploadDatabaseHelper extends SQLiteOpenHelper {

    private static final String TABLE = "photo_upload";

    private PhotoUploadDatabaseHelper(Context context) {
        super(context, "photup.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The URI is the primary key, so a photo has at most one row, and saving it again replaces
        // that row.
        db.execSQL("CREATE TABLE " + TABLE + " (uri TEXT PRIMARY KEY, state INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private static SQLiteDatabase open(Context context) {
        return new PhotoUploadDatabaseHelper(context).getWritableDatabase();
    }

    private static void delete(SQLiteDatabase db, PhotoUpload upload) {
        // Rows are matched by the same URI string that saveToDatabase writes, so a photo that was
        // never saved deletes nothing.
        db.delete(TABLE, "uri = ?", new String[]{upload.getOriginalPhotoUri().toString()});
    }

    public static void saveToDatabase(Context context, PhotoUpload upload) {
        if (Flags.ENABLE_DB_PERSISTENCE) {
            ContentValues values = new ContentValues();
            values.put("uri", upload.getOriginalPhotoUri().toString());
            values.put("state", upload.getUploadState());
            SQLiteDatabase db = open(context);
            // CONFLICT_REPLACE turns a second save of the same URI into a new state for its row,
            // not a failed insert.
            db.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
            db.close();
        }
    }

    public static void deleteFromDatabase(Context context, PhotoUpload upload) {
        if (Flags.ENABLE_DB_PERSISTENCE) {
            SQLiteDatabase db = open(context);
            delete(db, upload);
            db.close();
        }
    }

    public static void deleteFromDatabase(Context context, List<PhotoUpload> uploads) {
        if (Flags.ENABLE_DB_PERSISTENCE) {
            SQLiteDatabase db = open(context);
            // One open database serves the whole list, and an empty list opens and closes it
            // without deleting anything.
            for (PhotoUpload upload : uploads) {
                delete(db, upload);
            }
            db.close();
        }
    }

    /**
     * Deletes the rows of selected photos (state 1).
     */
    public static void deleteAllSelected(Context context) {
        if (Flags.ENABLE_DB_PERSISTENCE) {
            SQLiteDatabase db = open(context);
            db.delete(TABLE, "state = ?", new String[]{"1"});
            db.close();
        }
    }
}
