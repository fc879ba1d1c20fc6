/*
 * Collects column definitions for one named table and renders them as a CREATE TABLE statement. It
 * can also query, insert, delete and update rows of that table through a helper. Each row change
 * notifies the content resolver for the given Uri. The public constructor sets only the name,
 * which is enough for toSql. The data methods need the private constructor, which also stores the
 * helper and the context.
 */
package com.calnenex.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class TableBuilder {

    private String tableName;
    private List columns = new ArrayList();
    private DatabaseOpenHelper helper;
    private Context context;
    private String separator = ", ";
    public static final String TABLE_ECG_RECORD = "ecgRecord";
    public static final String TABLE_PHARMACY_USER = "ecgPharmacyUser";
    public static final String TABLE_PATIENT = "ecgPatient";
    public static final String TABLE_BILLING_INFO = "ecgBillingInfo";
    public static final String TABLE_DEPOSIT_INFO = "ecgDepositInfo";
    public static final String TABLE_CONSULT_INFO = "ecgConsultInfo";

    public TableBuilder(String tableName) {
        this.tableName = tableName;
    }

    private TableBuilder(String tableName,
            DatabaseOpenHelper helper, Context context) {
        this.tableName = tableName;
        this.helper = helper;
        // Registers this builder in the helper's tables list when a helper is given.
        if (this.helper != null)
            this.helper.tables.add(this);
        this.context = context;
    }

    public final String toSql() {
        // Example: table t with no columns gives "create table t". With columns A and B, the loop
        // builds "create table t( A, B, ", trims the last separator and closes it to "create table
        // t( A, B )".
        String sql = "create table " + this.tableName;
        if (this.columns.size() > 0) {
            String columnsSql = sql + "( ";
            Iterator iterator = this.columns.iterator();
            while (iterator.hasNext()) {
                Column column = (Column) iterator.next();
                columnsSql = columnsSql + column.toSqlDefinition() + this.separator;
            }
            if (columnsSql.endsWith(this.separator)) {
                columnsSql = columnsSql.substring(0, columnsSql.length() - this.separator.length());
            }
            return columnsSql + " )";
        }
        return sql;

    }

    private static String stripSuffix(String text, String suffix) {
        // Example: "a, b, " with suffix ", " becomes "a, b". Text without the suffix comes back
        // unchanged.
        if (text.endsWith(suffix))
            text = text.substring(0, -suffix.length()
                    + text.length());
        return text;
    }

    private static void noOp() {
    }

    private static void idle() {
    }

    public final TableBuilder addColumn(Column column) {
        this.columns.add(column);
        // Returns this builder for chaining. Duplicate columns are kept.
        return this;
    }

    private String getTableName() {
        return this.tableName;
    }

    private Cursor queryRows(String[] columns, String selection,
            String[] selectionArgs, String orderBy) {
        String tableName = getTableName();
        SQLiteDatabase readableDatabase = this.helper.getReadableDatabase();

        return readableDatabase.query(tableName, columns, selection,
                selectionArgs, null, null, orderBy);
    }

    private Uri insertRow(Uri uri, ContentValues cv) {

        SQLiteDatabase db = this.helper.getWritableDatabase();

        String table = getTableName();
        // SQLite uses this null-column hack only when cv is empty, so the insert still names a
        // column.
        String nullColumnHack = "ID";

        // insertOrThrow raises SQLException on failure, so a failed insert sends no notification.
        long id = db.insertOrThrow(table, nullColumnHack, cv);
        // Notifica il cambiamento...
        this.context.getContentResolver().notifyChange(uri, null);

        // Restituisce l'Uri del record appena inserito...
        return uri.buildUpon().appendPath(String.valueOf(id)).build();
    }

    private int deleteRows(Uri uri, String selection, String[] selectionArgs) {

        SQLiteDatabase db = this.helper.getWritableDatabase();

        String table = getTableName();

        int righe = db.delete(table, selection, selectionArgs);
        // Observers are notified even when no row matched.
        this.context.getContentResolver().notifyChange(uri, null);

        return righe;
    }

    private int updateRows(Uri uri, ContentValues cv, String selection,
            String[] selectionArgs) {

        SQLiteDatabase db = this.helper.getWritableDatabase();

        String table = getTableName();

        int righe = db.update(table, cv, selection, selectionArgs);

        this.context.getContentResolver().notifyChange(uri, null);

        return righe;
    }
}
