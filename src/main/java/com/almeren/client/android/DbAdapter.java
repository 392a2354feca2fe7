/*
 * Exposes two SQLite tables, events and locations, through a content provider whose URI path picks
 * the table by its first segment and, optionally, one row by a second segment. onCreate must run
 * first: it builds both table descriptors, stores them in static fields and the type map, and only
 * then creates the helper, whose schema code reads those fields. Every query, insert, update and
 * delete resolves the table through lookupProvider, opens the database through getWritableDatabase
 * and, for writes, notifies observers of the affected URI. getWritableDatabase recovers from an
 * unopenable file by deleting it and retrying once.
 */
package com.almeren.client.android;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.almeren.client.android.persistent.logging.PlacedLogger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DbAdapter extends ContentProvider {

    /**
     * Maps each table descriptor's name, the first URI path segment, to that descriptor; it is
     * empty until onCreate fills it, so lookups made before then fail as unknown types.
     */
    private static final Map<String, DataTable> providersByType = new HashMap<String, DataTable>();
    /**
     * Static so the static nested DatabaseHelper can read both table names when it builds or
     * upgrades the schema.
     */
    static EventTable eventTable;
    static LocationProviderInfo locationProvider;

    static Map getProviders() {
        return providersByType;
    }

    private DatabaseHelper helper;

    @Override
    public boolean onCreate() {
        eventTable = new EventTable(getContext(), ".placed.provider", "vnd.placed");
        locationProvider = new LocationProviderInfo(getContext(), ".placed.provider", "vnd.placed");
        providersByType.put(eventTable.name, eventTable);
        providersByType.put(locationProvider.name, locationProvider);
        // Must come after eventTable and locationProvider are set, because DatabaseHelper.onCreate
        // and onUpgrade read those static fields for table names.
        helper = new DatabaseHelper(getContext(), "placed-agent.db");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        List<String> segments = uri.getPathSegments();
        // An empty path makes segments.get(0) throw, and an unknown first segment throws
        // IllegalArgumentException from lookupProvider.
        DataTable table = DatabaseHelper.lookupProvider(segments.get(0));
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(table.tableName);
        // With a second segment, as in events/5, the row-id condition is added and the builder
        // combines it with the caller's selection.
        if (segments.size() > 1) {
            qb.appendWhere(DataTable.idSelection(segments.get(1)));
        }

        // query and construct a cursor
        Cursor cursor = qb.query(getWritableDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
        // A SecurityException here is only logged, and the cursor is still returned without change
        // notifications.
        try {
            Context context = getContext();
            if (context != null) {
                cursor.setNotificationUri(context.getContentResolver(), uri);
            }
        } catch (SecurityException e) {
            PlacedLogger.error("PlacedAgent", "Failed to set notification uri", e);
        }

        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        List<String> segments = uri.getPathSegments();
        DataTable table = DatabaseHelper.lookupProvider(segments.get(0));
        // Two or more segments name a single row and get the item MIME type; one segment gets the
        // directory type.
        if (segments.size() > 1) {
            return table.itemMimeType;
        } else {
            return table.dirMimeType;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        List<String> segments = uri.getPathSegments();
        DataTable table = DatabaseHelper.lookupProvider(segments.get(0));
        SQLiteDatabase db = getWritableDatabase();
        // Passing the id column as the null-column hack lets a null or empty ContentValues still
        // insert a row, because SQLite needs at least one named column.
        long rowid = db.insert(table.tableName, DataTable.idColumn(),
            values != null ? values : new ContentValues());
        if (rowid == -1) {
            throw new SQLiteException("failed to insert row for URI: " + uri);
        }
        // The returned URI is the table's content URI plus the new row id, so row 42 yields
        // contentUri/42.
        Uri rowUri = ContentUris.appendId(
                table.contentUri.buildUpon(), rowid).build();
        notifyChange(rowUri);
        return rowUri;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        SQLiteDatabase db = getWritableDatabase();
        int inserted = 0;
        final String idCol = DataTable.idColumn();
        // Every insert runs in one transaction, so one failure throws before
        // setTransactionSuccessful, and endTransaction rolls back the rows already inserted in
        // this call.
        db.beginTransaction();
        try {
            List<String> segments = uri.getPathSegments();
            DataTable table = DatabaseHelper.lookupProvider(segments.get(0));
            for (int i = 0; i < values.length; i++) {
                ContentValues v = values[i];
                long rowid = db.insert(table.tableName, idCol, v != null ? v : new ContentValues());
                if (rowid == -1) {
                    throw new SQLiteException("failed to insert row for URI: " + uri);
                }
                Uri rowUri = ContentUris.appendId(table.contentUri.buildUpon(), rowid).build();
                notifyChange(rowUri);
                inserted++;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // On success this equals values.length, because every failed insert throws instead of
        // being skipped.
        return inserted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        List<String> segments = uri.getPathSegments();
        DataTable table = DatabaseHelper.lookupProvider(segments.get(0));
        SQLiteDatabase db = getWritableDatabase();
        // One segment uses the caller's selection as given; with segment 7 and selection sync=0
        // the clause becomes the id condition for 7 plus " AND (sync=0)", and selectionArgs bind
        // only to placeholders in the caller's selection.
        int affectedRows = segments.size() == 1 ?
            db.update(table.tableName, values, selection, selectionArgs) :
            db.update(table.tableName, values, DataTable.idSelection(segments.get(1)) + toAndClause(selection), selectionArgs);
        // The incoming URI is notified even when no row changed.
        notifyChange(uri);
        return affectedRows;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        List<String> segments = uri.getPathSegments();
        DataTable table = DatabaseHelper.lookupProvider(segments.get(0));
        SQLiteDatabase db = getWritableDatabase();
        int affectedRows = segments.size() == 1 ?
            db.delete(table.tableName, selection, selectionArgs) :
            db.delete(table.tableName, DataTable.idSelection(segments.get(1)) + toAndClause(selection), selectionArgs);
        notifyChange(uri);
        return affectedRows;
    }
    
    /**
     * Notifications also request a network sync, and they are skipped when the provider has no
     * context.
     */
    private void notifyChange(Uri uri) {
    	if (getContext() != null){
    		getContext().getContentResolver().notifyChange(uri, null, true);
    	}
    }

    /**
     * Deleting the file on the first failure discards every stored event and location; a second
     * failure becomes an IllegalStateException that carries the second SQLiteException.
     */
    private SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase database;
        try {
            database = helper.getWritableDatabase();
            PlacedLogger.debug("PlacedAgent", new Object[]{"opening database in the db adapter"});
        } catch (SQLiteException e0) {
            PlacedLogger.debugQuiet("PlacedAgent", "failed to open database. deleting potentially corrupt database.");
            Context context = getContext();
            if (context != null) {
                context.deleteDatabase("placed-agent.db");
            }
            try {
                PlacedLogger.debug("PlacedAgent",
                    new Object[]{"attempting to open the database again after deleting the db file"});
                database = helper.getWritableDatabase();
            } catch (SQLiteException e1) {
                PlacedLogger.debugQuiet("PlacedAgent",
                    "failed to reopen database after deleting potential corrupt db file");
                throw new IllegalStateException(
                    "failed to reopen database after deleting potentially corrupt db file",
                    e1);
            }
        }
        return database;
    }

    /**
     * A null or empty selection yields an empty string, so the id condition stands alone;
     * otherwise the selection is parenthesised so an OR inside it, as in a=1 OR b=2, cannot widen
     * the id condition.
     */
    private static String toAndClause(String selection) {
        return TextUtils.isEmpty(selection) ? "" : " AND (" + selection + ")";
    }

    final static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context, String databaseName) {
            // Schema version 3: the helper calls onCreate for a new file and onUpgrade when the
            // stored version is lower.
            super(context, databaseName, null, 3);
        }

        @Override
        public final void onCreate(SQLiteDatabase database) {
            String createTable = EventTable.newTableBuilder(eventTable.tableName)
                .addColumn(EventTable.idColumn(), "INTEGER", "PRIMARY KEY", "AUTOINCREMENT")
                .addColumn("app_key",             "STRING",  "NOT NULL")
                .addColumn("subject_key",         "STRING",  "NOT NULL")
                .addColumn("session_key",         "STRING",  "NOT NULL")
                .addColumn("pageview_key",        "STRING",  "NOT NULL")
                .addColumn("event_role",          "STRING",  "NOT NULL")
                .addColumn("event_type",          "STRING",  "NOT NULL")
                .addColumn("attribute",           "BLOB")
                .addColumn("time",                "INTEGER", "NOT NULL")
                .addColumn("sync",                "INTEGER")
                .toString();
            database.execSQL(createTable);

            String locationTable = LocationProviderInfo.newTableBuilder(locationProvider.tableName)
                .addColumn(LocationProviderInfo.idColumn(), "INTEGER", "PRIMARY KEY", "AUTOINCREMENT")
                .addColumn("latitude",                      "REAL",    "NOT NULL")
                .addColumn("longitude",                     "REAL",    "NOT NULL")
                .addColumn("bearing",                       "REAL")
                .addColumn("accuracy",                      "REAL")
                .addColumn("speed",                         "REAL")
                .addColumn("provider",                      "STRING")
                .addColumn("source",                        "STRING")
                .addColumn("altitude",                      "REAL")
                .addColumn("time",                          "INTEGER", "NOT NULL")
                .addColumn("sync",                          "INTEGER")
                .toString();
            database.execSQL(locationTable);
        }

        @Override
        public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            PlacedLogger.debug("PlacedAgent", new Object[]{"Upgrading database from: ", oldVersion + " to: " + newVersion});
            // mini upgrade for source attribute
            if (oldVersion == 2 && newVersion == 3) {
                database.execSQL("ALTER TABLE " + locationProvider.tableName + " ADD source STRING");
                return;
            }
            database.execSQL(eventTable.dropTableSql());
            database.execSQL(locationProvider.dropTableSql());
            onCreate(database);
        }

        /**
         * Resolves a path segment against the shared map, throwing rather than returning null so
         * that callers never dereference a missing table.
         */
        static DataTable lookupProvider(String type) {
            DataTable table = (DataTable) getProviders().get(type);
            if (table == null) {
                throw new IllegalArgumentException("Unknown type: " + type);
            }
            return table;
        }

    }

}
