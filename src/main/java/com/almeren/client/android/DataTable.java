package com.almeren.client.android;

import android.content.Context;
import android.net.Uri;

/**
 * One table of the agent's content provider (DbAdapter): its name in URIs, its SQL table name,
 * content URI and MIME types.
 */
abstract class DataTable {

    final String name;
    final String tableName;
    final Uri contentUri;
    final String itemMimeType;
    final String dirMimeType;

    /**
     * The authority is the package name plus authoritySuffix, as the manifest declares DbAdapter.
     */
    DataTable(Context context, String authoritySuffix, String mimeVendor, String name) {
        this.name = name;
        // The SQL table name always equals the name used in the content URI.
        this.tableName = name;
        this.contentUri = Uri.parse("content://" + context.getPackageName() + authoritySuffix + "/" + name);
        this.itemMimeType = "vnd.android.cursor.item/" + mimeVendor + "." + name;
        this.dirMimeType = "vnd.android.cursor.dir/" + mimeVendor + "." + name;
    }

    static String idColumn() {
        return "_id";
    }

    /**
     * The row id comes from a URI path, so it is checked to be a number before it goes into SQL.
     */
    static String idSelection(String id) {
        // A non-numeric id throws NumberFormatException before any SQL is built.
        return idColumn() + "=" + Long.parseLong(id);
    }

    static TableBuilder newTableBuilder(String table) {
        return new TableBuilder(table);
    }

    final String dropTableSql() {
        return "DROP TABLE IF EXISTS " + tableName;
    }

    /**
     * Builds a CREATE TABLE statement one column at a time.
     */
    static final class TableBuilder {
        private final StringBuilder columns = new StringBuilder();
        private final String table;

        TableBuilder(String table) {
            this.table = table;
        }

        TableBuilder addColumn(String name, String... specs) {
            // The separator goes only between columns, so the first column has no leading comma.
            if (columns.length() > 0) {
                columns.append(", ");
            }
            columns.append(name);
            for (String spec : specs) {
                columns.append(' ').append(spec);
            }
            return this;
        }

        @Override
        public String toString() {
            // Example: addColumn("_id", "INTEGER", "PRIMARY KEY") on table "t" gives "CREATE TABLE
            // IF NOT EXISTS t (_id INTEGER PRIMARY KEY)".
            return "CREATE TABLE IF NOT EXISTS " + table + " (" + columns + ")";
        }
    }
}
