/*
 * Defines the app's SQLite file and its single ecgRecord table for SQLiteOpenHelper. When the file
 * does not yet exist, opening it writable calls onCreate, which lists the columns as Column
 * objects, hands them to TableBuilder and runs the resulting statement. Because onCreate runs only
 * for a new file, editing the column list does not alter a table that already exists on a device.
 */
package com.calnenex.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calnenex.database.Column.ColumnType;

import java.util.ArrayList;
import java.util.List;

public class DatabaseOpenHelper extends SQLiteOpenHelper {

    private final static String TAG = DatabaseOpenHelper.class.getSimpleName();

    /**
     * SQLiteOpenHelper compares this with the version stored in the file; raising it makes opening
     * call onUpgrade instead of onCreate.
     */
    public final static int DATABASE_VERSION = 1;//数据库版本
    /**
     * File name under the app's database directory; DatabaseManager's first constructor opens this
     * file.
     */
    public final static String DATABASE_NAME = "mhealth365-osdk.db";//数据库名称

    List tables; // represents all the tables in the database.

    public DatabaseOpenHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        tables = new ArrayList();
    }



    private void addTable(TableBuilder table) {
        this.tables.add(table);
    }

    /*
    * 创建 ecgRecord 表，_id 为自增主键
    */
    @Override
	public void onCreate(SQLiteDatabase database) {
	    //创建表
	    TableBuilder DBTABLE_ECGRECORD = new TableBuilder("ecgRecord");
	    // _id is built from AutoIncrementColumn so its definition ends in autoincrement, giving
	    // "_id integer primary key autoincrement".
	    AutoIncrementColumn _id = new AutoIncrementColumn(Column.ID_COLUMN);
	    // The flags are set directly because the setters are private; SQLite accepts autoincrement
	    // only on an integer primary key, so both are needed.
	    _id.autoIncrement = true;
	    _id.primaryKey = true;
	    // Every other column uses the Column default flags; STRING becomes text and INTEGER
	    // becomes integer. RecordDao reads and writes these by the same constant names, so adding
	    // or removing one here must be matched there.
	    DBTABLE_ECGRECORD
                .addColumn(_id)
                .addColumn(new Column(Column.USER_ID, ColumnType.STRING))
                .addColumn(new Column(Column.DEVICE_ID, ColumnType.STRING))
                .addColumn(new Column(Column.IS_FROM_SERVER, ColumnType.INTEGER))
                .addColumn(new Column(Column.CREATE_RECORD_TIME, ColumnType.STRING))
                .addColumn(new Column(Column.DURATION, ColumnType.STRING))
                .addColumn(new Column(Column.SIZE, ColumnType.STRING))
                .addColumn(new Column(Column.SEND_STATUS, ColumnType.INTEGER))
                .addColumn(new Column(Column.SEND_TIME, ColumnType.STRING))
                .addColumn(new Column(Column.SEND_REPLAY, ColumnType.STRING))
                .addColumn(new Column(Column.AVERAGE_HEART_RATE, ColumnType.STRING))
                .addColumn(new Column(Column.NORMAL_RANGE, ColumnType.STRING))
                .addColumn(new Column(Column.SUSPECTED_RISK, ColumnType.STRING))
                .addColumn(new Column(Column.UPLOAD_TIME, ColumnType.STRING))
                .addColumn(new Column(Column.DATA_URL, ColumnType.STRING))
                .addColumn(new Column(Column.DATA_FILE_STATUS, ColumnType.INTEGER))
                .addColumn(new Column(Column.MD5, ColumnType.STRING))
                .addColumn(new Column(Column.DIAGNOSE_ID, ColumnType.STRING))
                .addColumn(new Column(Column.SERVER_FILE_ID, ColumnType.STRING))
                .addColumn(new Column(Column.FILE_UNIQUE_ID, ColumnType.STRING))
        ;

	    // Runs once, when the file is first created; an error from execSQL propagates out of the
	    // open call in DatabaseManager.
	    database.execSQL(DBTABLE_ECGRECORD.toSql());
	}


	@Override
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

	}

	/*
	* 创建表格
	* */
    private static void createTables(SQLiteDatabase database) {
        //创建表
        TableBuilder DBTABLE_ECGRECORD = new TableBuilder("ecgRecord");
        // Same table definition as onCreate, column for column, so an edit to one list has to be
        // copied to the other to keep them equal.
        AutoIncrementColumn _id = new AutoIncrementColumn(Column.ID_COLUMN);
        _id.autoIncrement = true;
        _id.primaryKey = true;
        DBTABLE_ECGRECORD
                .addColumn(_id)
                .addColumn(new Column(Column.USER_ID, ColumnType.STRING))
                .addColumn(new Column(Column.DEVICE_ID, ColumnType.STRING))
                .addColumn(new Column(Column.IS_FROM_SERVER, ColumnType.INTEGER))
                .addColumn(new Column(Column.CREATE_RECORD_TIME, ColumnType.STRING))
                .addColumn(new Column(Column.DURATION, ColumnType.STRING))
                .addColumn(new Column(Column.SIZE, ColumnType.STRING))
                .addColumn(new Column(Column.SEND_STATUS, ColumnType.INTEGER))
                .addColumn(new Column(Column.SEND_TIME, ColumnType.STRING))
                .addColumn(new Column(Column.SEND_REPLAY, ColumnType.STRING))
                .addColumn(new Column(Column.AVERAGE_HEART_RATE, ColumnType.STRING))
                .addColumn(new Column(Column.NORMAL_RANGE, ColumnType.STRING))
                .addColumn(new Column(Column.SUSPECTED_RISK, ColumnType.STRING))
                .addColumn(new Column(Column.UPLOAD_TIME, ColumnType.STRING))
                .addColumn(new Column(Column.DATA_URL, ColumnType.STRING))
                .addColumn(new Column(Column.DATA_FILE_STATUS, ColumnType.INTEGER))
                .addColumn(new Column(Column.MD5, ColumnType.STRING))
                .addColumn(new Column(Column.DIAGNOSE_ID, ColumnType.STRING))
                .addColumn(new Column(Column.SERVER_FILE_ID, ColumnType.STRING))
                .addColumn(new Column(Column.FILE_UNIQUE_ID, ColumnType.STRING))
        ;

        // Being static, this needs only the database argument and no helper instance.
        database.execSQL(DBTABLE_ECGRECORD.toSql());
    }

}
