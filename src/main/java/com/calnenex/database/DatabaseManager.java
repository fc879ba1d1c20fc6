/*
 * Wraps a single SQLiteDatabase handle opened writable in the constructor, so every helper runs
 * against that one connection and callers may use database immediately. The first constructor
 * opens the file defined by DatabaseOpenHelper, which creates the ecgRecord table on first open;
 * the second opens one through EcgDatabaseHelper with a directory name. The helpers are thin
 * forwards to SQLiteDatabase query, insert, update and delete.
 */
package com.calnenex.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

 /**
  * Owns one open SQLiteDatabase, either the app's own or one in a given directory; the field is
  * package-visible so RecordDao can call it directly.
  */
 public final class DatabaseManager {
    private Context context;
    SQLiteDatabase database;
    private DatabaseOpenHelper openHelper = null;
    private EcgDatabaseHelper directoryHelper = null;

    public DatabaseManager(Context context){
        this.context = context;
        if(openHelper == null) {
            openHelper = new DatabaseOpenHelper(this.context);
        }
        // getWritableDatabase opens the file and runs onCreate if it does not exist yet; any
        // failure is thrown from here to the caller.
        database = openHelper.getWritableDatabase();

    }

    public DatabaseManager(Context context, final String dirName){
        this.context = context;
        if(directoryHelper == null) {
            directoryHelper = new EcgDatabaseHelper(this.context,dirName);
        }
        database = directoryHelper.getWritableDatabase();

    }

    /**
     * 关闭连接
     */
    private void closeDatabase(){
        // database is assigned only in the constructors, so once this closes it the instance
        // cannot reopen it and a new DatabaseManager is needed.
        try {
        if (database.isOpen()) {
            database.close();
        }
        // Only the plain helper is cleared; the directory helper reference is kept.
        openHelper = null;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private Cursor queryWithSelection(String tableName,
                                      String where, String[] parameters) {
        return database.query(tableName, null, where,
                parameters, null, null, null);
    }

    /**
     * Only columnValue is bound to the ?; columnName is pasted into the SQL text, so it must be a
     * real column name such as a Column constant.
     */
    private Cursor queryWhereColumn(String tableName,
                                    String columnName, String columnValue, String orderBy) {
        return database.query(tableName, null,
                " " + columnName + "=? ", new String[]{columnValue},
                null, null, orderBy);
    }
    @SuppressWarnings("unused")
    private Cursor queryWithArgs(String tableName,
                                 String[] columnNames, String selection, String[] selectionArgs,
                                 String groupBy, String having, String orderBy, String limit) {
        return database.query(tableName, columnNames, selection,
                selectionArgs, groupBy, having, orderBy, limit);
    }

    @SuppressWarnings("unused")
    private Cursor queryWhereColumnNoOrder(String tableName,
                                           String columnName, String columnValue) {
        return database.query(tableName, null,
                " " + columnName + "=? ", new String[]{columnValue},
                null, null, null);
    }

    private Cursor queryTable(String tableName) {
        return database.query(tableName, null, null,
                null, null, null, null);
    }

    /**
     * No bind arguments are passed, so sqlStatement must contain no ? placeholders and all values
     * must already be written into the text.
     */
    public Cursor rawQuery(String sqlStatement) {
        return database.rawQuery(sqlStatement, null);
    }

    /**
     * Returns the new row id, or -1 when SQLiteDatabase.insert fails.
     */
    private long insertRow(String tableName, ContentValues values) {
        return database.insert(tableName, null, values);
    }

    /**
     * Returns the count of changed rows, 0 when where matches nothing.
     */
    private long updateRow(String tableName, ContentValues values, String where, String[] parameters) {
        return database.update(tableName, values, where, parameters);
    }
    private void deleteRows(String tableName, String where, String[] parameters) {
        database.delete(tableName, where, parameters);
    }

    @SuppressWarnings("unused")
    private void deleteAll(String tableName){
        database.delete(tableName, null, null);
    }

}
