package com.teltetix.ezdisplay.theme;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import androidx.core.database.DatabaseUtilsCompat;
import android.text.TextUtils;

import java.util.HashMap;

/**
 * Content provider over the single SQLite table themeTable, which holds at most one row per
 * device_name because of UNIQUE(device_name).
 */
public class ThemeProvider extends ContentProvider {

    private final UriMatcher uriMatcher;
    private DatabaseHelper dbHelper;
    private final HashMap<String, String> projectionMap;
    private static final int THEME_TABLE = 1;
    private static final int THEME_TABLE_ID = 2;
    private class DatabaseHelper extends SQLiteOpenHelper {
        /**
         * Raising the version number runs onUpgrade, which drops every stored row.
         */
        public DatabaseHelper(Context context) {
            // calls the super constructor, requesting the default cursor factory.
            super(context, "themeDB.db", null, 1);
        }
        /**
         *
         * Creates the theme table.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            // The UNIQUE constraint makes inserting a device_name that already exists fail instead
            // of adding a second row.
            db.execSQL("CREATE TABLE themeTable ("
                    + ThemeContract._ID + " INTEGER PRIMARY KEY,"
                    + "device_name TEXT,"
                    + "fw_version INTEGER,"
                    + "theme_title TEXT,"
                    + "theme_data TEXT,"
                    + "UNIQUE(device_name)"
                    + ");");
        }
        /**
         *
         * Upgrades the database by destroying the existing data.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Kills the table and existing data
            db.execSQL("DROP TABLE IF EXISTS themeTable");
            // Recreates the database with a new version
            onCreate(db);
        }
    }

    public ThemeProvider() {
        // The root URI maps to NO_MATCH. "#" matches only numeric segments, so "themeTable/abc"
        // reaches the default case and throws.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("com.teltetix.ezcastpro.themeprovider", "themeTable", THEME_TABLE);
        uriMatcher.addURI("com.teltetix.ezcastpro.themeprovider", "themeTable/#",
                THEME_TABLE_ID);
        // Only columns listed here can be named in a query projection. A new column must be added
        // here as well.
        projectionMap = new HashMap<String, String>();
        projectionMap.put(ThemeContract._ID, ThemeContract._ID);
        projectionMap.put("device_name", "device_name");
        projectionMap.put("fw_version", "fw_version");
        projectionMap.put("theme_title", "theme_title");
        projectionMap.put("theme_data", "theme_data");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int count = 0;
        // A table URI deletes by the caller's selection alone, so a null selection deletes every
        // row. A row URI ANDs "_id = id" onto that selection; parseId yields a number, so only
        // digits enter the SQL. Observers are notified even when no rows were deleted.
        switch(uriMatcher.match(uri)){
            case THEME_TABLE:
                count = db.delete(
                        "themeTable",  // The database table name
                        selection,                     // The incoming where clause column names
                        selectionArgs               // The incoming where clause values
                );
                break;

                // If the incoming URI was for a single row
            case THEME_TABLE_ID:

                /*
                 * Starts a final WHERE clause by restricting it to the
                 * desired row ID.
                 */
                String finalWhere = DatabaseUtilsCompat.concatenateWhere(
                        ThemeContract._ID +
                                " = " +
                                ContentUris.parseId(uri),
                        selection
                );
                // Performs the delete.
                count = db.delete(
                        "themeTable",  // The database table name.
                        finalWhere,                    // The final WHERE clause
                        selectionArgs               // The incoming where clause values.
                );
                break;
            // If the incoming pattern is invalid, throws an exception.
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        /*Gets a handle to the content resolver object for the current context, and notifies it
         * that the incoming URI changed. The object passes this along to the resolver framework,
         * and observers that have registered themselves for the provider are notified.
         */
        getContext().getContentResolver().notifyChange(uri, null);

        // Returns the number of rows deleted.
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Chooses the MIME type based on the incoming URI pattern
        switch (uriMatcher.match(uri)) {

            // If the pattern is for the whole table, returns the general content type.
            case THEME_TABLE:
                return "vnd.android.cursor.dir/vnd.com.teltetix.ezcastpro.themeprovider.themeTable";

                // If the pattern is for a row ID, returns the item content type.
            case THEME_TABLE_ID:
                return "vnd.android.cursor.item/vnd.com.teltetix.ezcastpro.themeprovider.themeTable";

                // If the URI pattern doesn't match any permitted patterns, throws an exception.
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * Inserts a new row into the database. This method sets up default values for any
     * columns that are not included in the incoming map.
     * If rows were inserted, then listeners are notified of the change.
     * @return The URI of the inserted row.
     * @throws SQLException if the insertion fails.
     */
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        // Validates the incoming URI. Only the full provider URI is allowed
        // for inserts.
        if (uriMatcher.match(uri) != THEME_TABLE) {
            // Inserts addressed to a row URI are rejected.
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // A map to hold the new record's values.
        ContentValues values;

        // If the incoming values map is not null, uses it for the new values.
        if (initialValues != null) {
            // Copying leaves the caller's map unchanged. The defaults below fill only keys that
            // are absent; a key present with a null value keeps null.
            values = new ContentValues(initialValues);

        } else {
            // Otherwise, create a new value map
            values = new ContentValues();
        }

        // If the values map doesn't contain the theme data, sets the value to an empty string.
        if (values.containsKey("theme_data") == false) {
            values.put("theme_data", "");
        }

        // If the values map doesn't contain the theme title, sets the value to the default title.
        if (values.containsKey("theme_title") == false) {
            values.put("theme_title", "default");
        }

        // If the values map doesn't contain the device name, sets the value to the default name.
        if (values.containsKey("device_name") == false) {
            values.put("device_name", "EZCast");
        }

        // If the values map doesn't contain the firmware version, sets the value to the default
        // version.
        if (values.containsKey("fw_version") == false) {
            values.put("fw_version", 16124);
        }

        // Opens the database object in "write" mode.
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        // Performs the insert and returns the ID of the new row.
        long rowId = db.insert(
                "themeTable",        // The table to insert into.
                null,
                values                           // A map of column names, and the values to insert
                // into the columns.
        );

        // If the insert succeeded, the row ID exists.
        if (rowId > 0) {
            // Creates a URI with the row ID pattern and the new row ID appended to it.
            Uri themeUri = ContentUris.withAppendedId(ThemeContract.CONTENT_ID_URI_BASE, rowId);

            // Notifies observers registered against this provider that the data changed.
            getContext().getContentResolver().notifyChange(themeUri, null);
            // This is reached only when rowId > 0. A duplicate device_name makes insert return -1,
            // so the SQLException below is thrown instead.
            return themeUri;
        }

        // If the insert didn't succeed, then the rowID is <= 0. Throws an exception.
        throw new SQLException("Failed to insert row into " + uri);
    }

    /*
     * Initializes the content provider when it is created.
     */
    @Override
    public boolean onCreate() {
        // The database is opened lazily, so onCreate does no disk work and always reports success.
        dbHelper = new DatabaseHelper(getContext());
        /* 
         * Creates a new helper object. Note that the database itself isn't opened until
         * something tries to access it, and it's only created if it doesn't already exist.
         */
        return true;
    }

    /**
     * This method is called when a client calls
     * {@link android.content.ContentResolver#query(Uri, String[], String, String[], String)}.
     * Queries the database and returns a cursor containing the results.
     *
     * @return A cursor containing the results of the query. The cursor exists but is empty if
     * the query returns no results.
     * @throws IllegalArgumentException if the incoming URI pattern is invalid.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("themeTable");
        String orderBy;
        switch (uriMatcher.match(uri)) {
            // A row URI binds its last path segment to "_id=?" and then falls through, so both URI
            // forms share the same projection map.
            case THEME_TABLE_ID:

                /*
                 * Sets up the projection to prevent information leakage
                 */
                qb.setProjectionMap(projectionMap);
                /*
                 * Restricts the query to the row whose ID is in the incoming URI.
                 */
                qb.appendWhere("_id=?");

                /*
                 * Sets up the selection arguments
                 */
                selectionArgs = selectionArgs == null
                        ? new String[]{uri.getLastPathSegment()}
                        : DatabaseUtilsCompat.appendSelectionArgs(
                                new String[]{uri.getLastPathSegment()}, selectionArgs);
                // No break, falls through to THEME_TABLE
            case THEME_TABLE:
                qb.setProjectionMap(projectionMap);
                break;
            // If the incoming URI is unrecognized, throws an exception.
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // If no sort order is specified, uses the default
        if (TextUtils.isEmpty(sortOrder)) {
            // If the caller gives no sort order, rows come back in ascending _id order.
            orderBy = ThemeContract._ID + " COLLATE LOCALIZED ASC";
        } else {

            // Otherwise, uses the incoming sort order
            orderBy = sortOrder;
        }

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor c = qb.query(
                db,         // The database to query
                projection,  // The columns to return from the query
                selection,   // The columns for the where clause
                selectionArgs,            // The values for the where clause
                null,                     // don't group the rows
                null,                     // don't filter by row groups
                orderBy                   // The sort order
        );

        // Tells the Cursor what URI to watch, so it knows when its source data changes
        c.setNotificationUri(getContext().getContentResolver(), uri);
        // The cursor watches the request URI, so a notifyChange on that URI refreshes it.
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Opens the database object in "write" mode.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String finalWhere;

        int count;

        // Does the update based on the incoming URI pattern
        switch (uriMatcher.match(uri)) {

            // If the incoming URI matches the whole table, does the update based on
            // the incoming data.
            case THEME_TABLE:

                // Does the update and returns the number of rows updated.
                count = db.update(
                        "themeTable", // The database table name.
                        values,                 // A map of column names and new values to use.
                        selection,              // The where clause column names.
                        selectionArgs           // The where clause column values to select on.
                );
                break;

            // If the incoming URI matches a single row ID, does the update based on the incoming
            // data, but modifies the where clause to restrict it to the particular row ID.
            case THEME_TABLE_ID:
                /*
                 * Starts creating the final WHERE clause by restricting it to the incoming
                 * row ID.
                 */
                finalWhere = DatabaseUtilsCompat.concatenateWhere(
                        ThemeContract._ID +                              // The ID column name
                                " = " +                                     // test for equality
                                ContentUris.parseId(uri),                   // the incoming row ID
                        selection                                       // The incoming where clause column names
                );

                // Does the update and returns the number of rows updated.
                count = db.update(
                        "themeTable", // The database table name.
                        values,                 // A map of column names and new values to use.
                        finalWhere,             // The final WHERE clause to use
                        selectionArgs           // The where clause column values to select on, or
                        // null if the values are in the where argument.
                );
                break;
            default:
                // If the incoming pattern is invalid, throws an exception.
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        /*Gets a handle to the content resolver object for the current context, and notifies it
         * that the incoming URI changed. The object passes this along to the resolver framework,
         * and observers that have registered themselves for the provider are notified.
         */
        getContext().getContentResolver().notifyChange(uri, null);

        // Returns the number of rows updated.
        return count;
    }
}
