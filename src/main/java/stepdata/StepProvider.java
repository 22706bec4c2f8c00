/*
 * Exposes the step table through a ContentProvider: onCreate only builds the open helper, and the
 * helper creates the table on first use of the database. Every query, insert, update and delete
 * goes to that one table whatever URI is given. Selection, arguments and sort order pass straight
 * to SQLite.
 */
package stepdata;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The app's step records, one SQLite table whose columns are PROJECTION, in the order the
 * StepRecord constructor reads them.
 */
public class StepProvider extends ContentProvider {
    /**
     * Must match the authority under which the provider is declared; URI is the single collection
     * path, and inserted rows' URIs are built on it.
     */
    public static final String AUTHORITY = "com.valvora.healthapp.steps";
    public static final Uri URI = Uri.parse("content://" + AUTHORITY + "/steps");
    public static final String[] PROJECTION = {"_id", "_begin_time", "_end_time", "_mode", "_steps"};
    private static final String TABLE = "steps";

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        // Version 1 of steps.db; the database opens on the first get*Database call, not here.
        helper = new SQLiteOpenHelper(getContext(), "steps.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " _begin_time INTEGER, _end_time INTEGER, _mode INTEGER, _steps INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // No grouping or having; a null projection returns every column.
        return helper.getReadableDatabase().query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // A directory MIME type, since every URI stands for the whole table.
        return "vnd.android.cursor.dir/vnd." + AUTHORITY + "." + TABLE;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // insert returns -1 on failure, which gives a URI ending in /-1.
        return ContentUris.withAppendedId(URI, helper.getWritableDatabase().insert(TABLE, null, values));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Returns the number of rows removed; a null selection deletes every row.
        return helper.getWritableDatabase().delete(TABLE, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Returns the number of rows changed; a null selection updates every row.
        return helper.getWritableDatabase().update(TABLE, values, selection, selectionArgs);
    }
}
