/*
 * Exposes one SQLite database as a content provider whose URI path picks the table: one path
 * segment addresses a whole table, two segments address a single row by _id. Query, insert,
 * update, delete and bulk insert each first turn the URI into a UriSelection, then run against the
 * DatabaseHelper's database, and notify observers of the URI when rows changed. The database lives
 * in device-protected storage and is wiped and rebuilt whenever its schema version changes.
 * onCreate also seeds an in-memory favorites id counter from the table's largest _id, and
 * nextFavoriteId then hands out ids one by one.
 */
package com.vivo.smartmultiwindow.configs;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.vivo.smartmultiwindow.SmartMultiWindowLauncher;
import com.vivo.smartmultiwindow.minilauncher2.config.LauncherConfig;
import com.vivo.smartmultiwindow.utils.LogUtils;

import java.util.List;

public class AppConfigProvider extends ContentProvider {
    private SQLiteOpenHelper dbHelper;
    /**
     * Highest favorites _id handed out so far; -1 means onCreate has not seeded it yet, and
     * nextFavoriteId rejects that state. It lives only in memory and is read again from the table
     * each time the provider is created.
     */
    private long maxFavoriteId = -1;
    /**
     * Device-protected storage context the database is opened from, so the file is reachable
     * before the user first unlocks the device; stays null if the provider has no context.
     */
    Context deviceContext = null;

    /**
     * Passing a null observer means no registered observer is skipped; nothing is sent if there is
     * no resolver.
     */
    private void notifyUriChanged(Uri uri) {
        ContentResolver cr = getContext().getContentResolver();
        if (cr != null) {
            cr.notifyChange(uri, null);
        }
    }

    /**
     * Reads the largest _id in favorites through a raw query. An aggregate without GROUP BY yields
     * one row, so the -1 sentinel survives only when the cursor is null or has no row, and that
     * case throws rather than returning a bogus id.
     */
    public long queryMaxId() {
        Cursor cursor = dbHelper.getWritableDatabase().rawQuery("SELECT MAX(_id) FROM favorites", null);
        long id = -1;
        if (cursor != null && cursor.moveToNext()) {
            id = cursor.getLong(0);
        }
        // Closed separately so the cursor is released even when moveToNext found no row.
        if (cursor != null) {
            cursor.close();
        }
        if (id == -1) {
            throw new RuntimeException("Error: could not query max id");
        }
        return id;
    }
    
    /**
     * Returns the next favorites id by pre-incrementing the seeded counter, e.g. a table whose max
     * _id is 7 gives 8, then 9. Must run after onCreate has seeded the field; the new value is
     * kept only in this field, not written to the database.
     */
    public long nextFavoriteId() {
        if (maxFavoriteId < 0) {
            throw new RuntimeException("Error: max id was not initialized");
        }
        maxFavoriteId++;
        return maxFavoriteId;
    }

    /**
     * Inserts every row into the URI's table inside one transaction; the URI must have exactly one
     * path segment. If any insert fails, the method returns 0 before the transaction is marked
     * successful, so endTransaction rolls back the rows already written and no change is notified.
     * Otherwise it commits, notifies once for the table URI and returns the array length.
     */
    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        AppConfigProvider.UriSelection parser = new AppConfigProvider.UriSelection(uri);
        final SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            int numValues = values.length;
            for (int i = 0; i < numValues; i++) {
                long rowId = db.insert(parser.table, null, values[i]);
                if (rowId < 0)
                    return 0;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        notifyUriChanged(uri);
        return values.length;
    }

    /**
     * Closes the helper's database if onCreate has created the helper.
     */
    public void closeDatabase() {
        if (dbHelper != null) {
            dbHelper.close();
        }
    }

    /**
     * Deletes the rows picked by the caller's selection on a /table URI, or the single row named
     * by a /table/id URI; observers are told only when at least one row was removed.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        AppConfigProvider.UriSelection parser = new AppConfigProvider.UriSelection(uri, selection, selectionArgs);
        int count = dbHelper.getWritableDatabase().delete(parser.table, parser.selection, parser.selectionArgs);
        if (count > 0)
            notifyUriChanged(uri);
        return count;
    }
    
    /**
     * Builds the MIME type from the URI alone: a /table URI leaves the selection empty and gives
     * the dir type, a /table/id URI gives the item type, e.g. .../favorites/5 gives
     * vnd.android.cursor.item/favorites.
     */
    @Override
    public String getType(Uri uri) {
        AppConfigProvider.UriSelection parser = new AppConfigProvider.UriSelection(uri, null, null);
        return (TextUtils.isEmpty(parser.selection) ? "vnd.android.cursor.dir/" : "vnd.android.cursor.item/") + parser.table;
    }

    /**
     * Inserts one row into a single-segment table URI and returns that URI with the new row id
     * appended, e.g. .../favorites plus row 9 gives .../favorites/9, which is also the URI
     * observers are notified on. A failed insert yields -1, so the method returns null and
     * notifies nobody.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        AppConfigProvider.UriSelection parser = new AppConfigProvider.UriSelection(uri);
        long rowId = dbHelper.getWritableDatabase().insert(parser.table, null, values);
        if (rowId <= 0)
            return null;
        uri = ContentUris.withAppendedId(uri, rowId);
        notifyUriChanged(uri);
        return uri;
    }

    /**
     * Opens the helper on device-protected storage, loads launcher configs, registers this
     * provider with the application and seeds maxFavoriteId. The cast requires the provider's
     * context to be the SmartMultiWindowLauncher instance. Seeding calls queryMaxId, which opens
     * the database here rather than on first client call (creating or rebuilding it if needed),
     * and throws if the max id cannot be read.
     */
    @Override
    public boolean onCreate() {
        Context context = getContext();
        if (context != null) {
            deviceContext = context.createDeviceProtectedStorageContext();
        }
        dbHelper = new AppConfigProvider.DatabaseHelper(deviceContext);
        LauncherConfig.loadConfigs(getContext());
        SmartMultiWindowLauncher launcher = (SmartMultiWindowLauncher)getContext();
        launcher.setAppConfigProvider(this);
        if (maxFavoriteId == -1) {
            maxFavoriteId = queryMaxId();
        }
        LogUtils.logInfo(TAG, "onCreate mMaxFavoriteId = " + maxFavoriteId);
        return true;
    }

    /**
     * Runs the query on the URI's table through SQLiteQueryBuilder with no grouping; the returned
     * cursor comes from the readable database and the caller must close it.
     */
    @Override
    public Cursor query(Uri uri, String[] projectionIn, String selection, String[] selectionArgs, String sortOrder) {
        LogUtils.logInfo(TAG, "query");
        AppConfigProvider.UriSelection parser = new AppConfigProvider.UriSelection(uri, selection, selectionArgs);
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(parser.table);
        return qb.query(dbHelper.getReadableDatabase(), projectionIn, parser.selection, parser.selectionArgs, null, null, sortOrder);
    }

    /**
     * Updates rows picked the same way as in delete and notifies the URI only when some row
     * changed.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        AppConfigProvider.UriSelection parser = new AppConfigProvider.UriSelection(uri, selection, selectionArgs);
        int count = dbHelper.getWritableDatabase().update(parser.table, values, parser.selection, parser.selectionArgs);
        if (count > 0)
            notifyUriChanged(uri);
        return count;
    }

    /**
     * Splits a provider URI into table name and WHERE clause; the first path segment is used as
     * the table name exactly as given.
     */
    static class UriSelection {
        public final String table;
        public final String selection;
        public final String[] selectionArgs;

        /**
         * Used for inserts, which accept only /table; any other path depth throws
         * IllegalArgumentException.
         */
        UriSelection(Uri uri) {
            List<String> path = uri.getPathSegments();
            if (path.size() != 1) {
                throw new IllegalArgumentException("Invalid URI: " + uri);
            }
            table = path.get(0);
            selection = null;
            selectionArgs = null;
        }
        
        /**
         * Used for query, update, delete and getType. /table passes the caller's selection
         * through; /table/id replaces it with _id=<last segment parsed as a long>, e.g.
         * .../appsmode/3 gives _id=3, and rejects any non-empty caller selection; other depths
         * throw.
         */
        UriSelection(Uri uri, String selection, String[] selectionArgs) {
            List<String> path = uri.getPathSegments();
            if (path.size() == 1) {
                table = path.get(0);
                this.selection = selection;
                this.selectionArgs = selectionArgs;
            } else if (path.size() == 2) {
                if (!TextUtils.isEmpty(selection)) {
                    throw new UnsupportedOperationException("WHERE clause not supported: " + uri);
                }
                table = path.get(0);
                this.selection = ("_id=" + ContentUris.parseId(uri));
                this.selectionArgs = null;
            } else {
                throw new IllegalArgumentException("Invalid URI: " + uri);
            }
        }
    }

    /**
     * Owns the schema of the eleven tables in AppConfigs.db. A version change in either direction
     * drops the tables and recreates them empty, so no rows survive it.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        private static final String TAG = "AppConfigProvider";
        private static final String DATABASE_NAME = "AppConfigs.db";
        private final Context context;

        /**
         * Raising this number triggers onUpgrade for existing databases and lowering it triggers
         * onDowngrade; both wipe all data.
         */
        private static final int DATABASE_VERSION = 12;

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            this.context = context;
        }

        /**
         * Creates all eleven tables. appsconfig, imesconfig, freeformappsconfig and
         * freeformimesconfig share the same app columns, with appsconfig adding priority and
         * no_country and freeformappsconfig adding freeform_enable. NOT NULL columns carry
         * defaults so inserts may omit them; favorites rows default to enabled with cell -1,-1.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            LogUtils.logInfo(TAG, "creating new apps config database");
            db.execSQL("CREATE TABLE appsconfig ("
                    + "_id INTEGER PRIMARY KEY," 
                    + "title TEXT,"
                    + "cmp TEXT,"
                    + "video_app_play TEXT,"
                    + "scanner_app_ui TEXT,"
                    + "mirror_in_minilauncher TEXT,"
                    + "pkg TEXT,"
                    + "enable INTEGER NOT NULL DEFAULT 0," 
                    + "type INTEGER NOT NULL DEFAULT 0,"
                    + "soft_type INTEGER NOT NULL DEFAULT 0,"
                    + "priority INTEGER NOT NULL DEFAULT 0,"
                    + "no_country TEXT" + ");");
            db.execSQL("CREATE TABLE appsmode ("
                    + "_id INTEGER PRIMARY KEY," 
                    + "pkg TEXT," 
                    + "full_mode INTEGER NOT NULL DEFAULT 0," 
                    + "current_mode INTEGER NOT NULL DEFAULT -1," 
                    + "instance_id INTEGER NOT NULL DEFAULT 0" + ");");
            db.execSQL("CREATE TABLE publicmode ("
                    + "_id INTEGER PRIMARY KEY," 
                    + "splitmode INTEGER NOT NULL DEFAULT 0," 
                    + "fullmode INTEGER NOT NULL DEFAULT 0," 
                    + "currentmode INTEGER NOT NULL DEFAULT 0" + ");");
            db.execSQL("CREATE TABLE imesconfig ("
                    + "_id INTEGER PRIMARY KEY," 
                    + "title TEXT,"
                    + "cmp TEXT,"
                    + "video_app_play TEXT,"
                    + "scanner_app_ui TEXT,"
                    + "mirror_in_minilauncher TEXT,"
                    + "pkg TEXT,"
                    + "enable INTEGER NOT NULL DEFAULT 0,"
                    + "type INTEGER NOT NULL DEFAULT 0,"
                    + "soft_type INTEGER NOT NULL DEFAULT 0" + ");");
            db.execSQL("CREATE TABLE favorites ("
                    + "_id INTEGER PRIMARY KEY," 
                    + "title TEXT,"
                    + "packageName TEXT,"
                    + "className TEXT,"
                    + "intent TEXT,"
                    + "itemType INTEGER NOT NULL DEFAULT -1,"
                    + "cellX INTEGER NOT NULL DEFAULT -1,"
                    + "cellY INTEGER NOT NULL DEFAULT -1,"
                    + "enable INTEGER NOT NULL DEFAULT 1" + " );");
            db.execSQL("CREATE TABLE constantsconfig ("
                    + "_id INTEGER PRIMARY KEY," 
                    + "module TEXT,"
                    + "value TEXT" + ");");
            db.execSQL("CREATE TABLE multiwindowconstantsconfig ("
                    + "_id INTEGER PRIMARY KEY," 
                    + "module TEXT,"
                    + "value TEXT" + ");");
            db.execSQL("CREATE TABLE interactive ("
                    + "_id INTEGER PRIMARY KEY," 
                    + "_key TEXT,"
                    + "type INTEGER," 
                    + "visible INTEGER," 
                    + "priority INTEGER," 
                    + "value INTEGER" + ");");
            db.execSQL("CREATE TABLE freeformconfig ("
                    + "_id INTEGER PRIMARY KEY," 
                    + "title TEXT,"
                    + "pkg TEXT" + ");");
            db.execSQL("CREATE TABLE freeformappsconfig ("
                    + "_id INTEGER PRIMARY KEY," 
                    + "title TEXT,"
                    + "cmp TEXT,"
                    + "video_app_play TEXT,"
                    + "scanner_app_ui TEXT,"
                    + "mirror_in_minilauncher TEXT,"
                    + "pkg TEXT,"
                    + "enable INTEGER NOT NULL DEFAULT 0,"
                    + "type INTEGER NOT NULL DEFAULT 0,"
                    + "soft_type INTEGER NOT NULL DEFAULT 0,"
                    + "freeform_enable INTEGER NOT NULL DEFAULT 0" + ");");
            db.execSQL("CREATE TABLE freeformimesconfig ("
                    + "_id INTEGER PRIMARY KEY," 
                    + "title TEXT,"
                    + "cmp TEXT,"
                    + "video_app_play TEXT,"
                    + "scanner_app_ui TEXT,"
                    + "mirror_in_minilauncher TEXT,"
                    + "pkg TEXT,"
                    + "enable INTEGER NOT NULL DEFAULT 0,"
                    + "type INTEGER NOT NULL DEFAULT 0,"
                    + "soft_type INTEGER NOT NULL DEFAULT 0" + ");");
        }

        /**
         * A downgrade always has oldVersion above newVersion, so the check passes: all eleven
         * tables are dropped and onCreate rebuilds them empty.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            LogUtils.logInfo(TAG, "onDowngrade triggered oldVersion = " + oldVersion + ", newVersion = "
                    + newVersion + ", DATABASE_VERSION = " + DATABASE_VERSION);
            if (oldVersion != newVersion) {
                LogUtils.logWarn(TAG, "onDowngrade, Destroying all old data.");
                db.execSQL("DROP TABLE IF EXISTS appsconfig");
                db.execSQL("DROP TABLE IF EXISTS appsmode");
                db.execSQL("DROP TABLE IF EXISTS publicmode");
                db.execSQL("DROP TABLE IF EXISTS imesconfig");
                db.execSQL("DROP TABLE IF EXISTS favorites");
                db.execSQL("DROP TABLE IF EXISTS constantsconfig");
                db.execSQL("DROP TABLE IF EXISTS multiwindowconstantsconfig");
                db.execSQL("DROP TABLE IF EXISTS interactive");
                db.execSQL("DROP TABLE IF EXISTS freeformconfig");
                db.execSQL("DROP TABLE IF EXISTS freeformappsconfig");
                db.execSQL("DROP TABLE IF EXISTS freeformimesconfig");
                onCreate(db);
            }
        }

        /**
         * An upgrade always starts below DATABASE_VERSION 12, so every upgrade drops all tables,
         * including blacklistconfig, which onCreate does not create, and rebuilds them empty.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            LogUtils.logInfo(TAG, "onUpgrade triggered oldVersion = " + oldVersion + ", newVersion = "
                    + newVersion);
            if (oldVersion < 12) {
                LogUtils.logWarn(TAG, "onUpgrade, Destroying all old data.");
                db.execSQL("DROP TABLE IF EXISTS appsconfig");
                db.execSQL("DROP TABLE IF EXISTS appsmode");
                db.execSQL("DROP TABLE IF EXISTS publicmode");
                db.execSQL("DROP TABLE IF EXISTS imesconfig");
                db.execSQL("DROP TABLE IF EXISTS favorites");
                db.execSQL("DROP TABLE IF EXISTS constantsconfig");
                db.execSQL("DROP TABLE IF EXISTS multiwindowconstantsconfig");
                db.execSQL("DROP TABLE IF EXISTS freeformconfig");
                db.execSQL("DROP TABLE IF EXISTS freeformappsconfig");
                db.execSQL("DROP TABLE IF EXISTS freeformimesconfig");
                db.execSQL("DROP TABLE IF EXISTS blacklistconfig");
                db.execSQL("DROP TABLE IF EXISTS interactive");
                onCreate(db);
            }
        }
    }
    
    private static final String TAG = "AppConfigProvider";
}
