package com.calnenex.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

 /**
  * Owns one open SQLiteDatabase, either plain or through the password helper; the field is
  * package-visible so RecordDao can call it directly.
  */
 public final class DatabaseManager {
    private Context context;
    SQLiteDatabase database;
    private DatabaseOpenHelper openHelper = null;
    private EcgDatabaseHelper encryptedHelper = null;

    public DatabaseManager(Context context){
        this.context = context;
        // The helper is always null here, so a new one is created for every manager.
        if(openHelper == null) {
            openHelper = new DatabaseOpenHelper(this.context);
        }
        // Opens or creates the file and runs onCreate on first use; failures throw out of the
        // constructor.
        database = openHelper.getWritableDatabase();

    }

    public DatabaseManager(Context context, final String password){
        this.context = context;
        if(encryptedHelper == null) {
            encryptedHelper = new EcgDatabaseHelper(this.context,password);
        }
        database = encryptedHelper.getWritableDatabase();

    }

    /**
     * 关闭连接
     */
    private void closeDatabase(){
        try {
        if (database.isOpen()) {
            database.close();
        }
        // Only the plain helper is cleared; the encrypted helper reference is kept.
        openHelper = null;
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private Cursor queryWithSelection(String tableName,
                                      String where, String[] parameters) {
        Cursor cursor = database.query(tableName, null, where,
                parameters, null, null, null);
        return cursor;
    }

    /**
     * columnName is concatenated into the selection, only the value is bound, so the name must
     * come from Column constants.
     */
    private Cursor queryWhereColumn(String tableName,
                                    String columnName, String columnValue, String orderBy) {
        Cursor cursor = database.query(tableName, null,
                " " + columnName + "=? ", new String[]{columnValue},
                null, null, orderBy);
        return cursor;
    }
    @SuppressWarnings("unused")
    private Cursor queryWithArgs(String tableName,
                                 String[] columnNames, String selection, String[] selectionArgs,
                                 String groupBy, String having, String orderBy, String limit) {
        Cursor cursor = database.query(tableName, columnNames, selection,
                selectionArgs, groupBy, having, orderBy, limit);
        return cursor;
    }

    @SuppressWarnings("unused")
    private Cursor queryWhereColumnNoOrder(String tableName,
                                           String columnName, String columnValue) {
        Cursor cursor = database.query(tableName, null,
                " " + columnName + "=? ", new String[]{columnValue},
                null, null, null);
        return cursor;
    }

    private Cursor queryTable(String tableName) {
        Cursor cursor = database.query(tableName, null, null,
                null, null, null, null);
        return cursor;
    }

    /**
     * No selection args are bound, so any values must already be inside the statement text.
     */
    public Cursor rawQuery(String sqlStatement) {
        Cursor cursor=database.rawQuery(sqlStatement, null);
        return cursor;
    }

    private long insertRow(String tableName, ContentValues values) {
        long id = database.insert(tableName, null, values);
        return id;
    }

    private long updateRow(String tableName, ContentValues recordInfo, String where, String[] parameters) {
        // update returns the affected row count, not a row id.
        long id = database.update(tableName, recordInfo, where, parameters);
        return id;
    }
    private void deleteRows(String tableName, String where, String[] parameters) {
        database.delete(tableName, where, parameters);
    }

    @SuppressWarnings("unused")
    private void deleteAll(String tableName){
        database.delete(tableName, null, null);
    }

}
