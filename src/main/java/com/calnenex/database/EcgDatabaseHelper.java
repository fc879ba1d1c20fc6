/*
 * Builds the ECG record database. It fixes the file name, and the caller chooses only the
 * directory. When the base class finds a brand-new file, this class assembles one create-table
 * statement for ecgRecord with TableBuilder and executes it. The statement has an auto-increment
 * primary key column named _id, followed by nineteen typed columns. Creation runs inside the base
 * class transaction, so a failure in execSQL leaves the file at version 0 and the next open tries
 * again.
 */
package com.calnenex.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class EcgDatabaseHelper extends BaseDatabaseHelper {
	List tables = new ArrayList();
	private static final String logTag = EcgDatabaseHelper.class
			.getSimpleName();
	/**
	 * The base class uses this as its target version. A file at an older nonzero version only gets
	 * the new number stamped, since onCreate runs for version 0 alone.
	 */
	public static final int DB_VERSION = 1;
	public static final String DB_NAME = "mhealth365-osdk.db";

	/**
	 * The database name is always DB_NAME.
	 */
	public EcgDatabaseHelper(Context context, String dirName) {
		this(context, DB_NAME, dirName);
	}

	private EcgDatabaseHelper(Context context, String dbName,
			String dirName) {
		super(context, dbName, dirName);
	}

	private void addTable(TableBuilder table) {
		this.tables.add(table);
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
		TableBuilder table = new TableBuilder("ecgRecord");
		AutoIncrementColumn idColumn = new AutoIncrementColumn(
				"_id");

		// These flags are set on the column before it is added, so they are in place when toSql
		// asks each column for its definition.
		idColumn.autoIncrement = true;
		idColumn.primaryKey = true;
		// The order of this chain is the column order of the created table. addColumn returns the
		// same builder, and toSql at the end produces the whole statement.
		String sql = table.addColumn(idColumn)
				.addColumn(new Column("userId", Column.ColumnType.STRING))
				.addColumn(new Column("deviceId", Column.ColumnType.STRING))
				.addColumn(new Column("isFromServer", Column.ColumnType.INTEGER))
				.addColumn(new Column("createRecordTime", Column.ColumnType.STRING))
				.addColumn(new Column("duration", Column.ColumnType.STRING))
				.addColumn(new Column("size", Column.ColumnType.STRING))
				.addColumn(new Column("sendStatus", Column.ColumnType.INTEGER))
				.addColumn(new Column("sendTime", Column.ColumnType.STRING))
				.addColumn(new Column("sendRepaly", Column.ColumnType.STRING))
				.addColumn(new Column("averageHeartRate", Column.ColumnType.STRING))
				.addColumn(new Column("normalRange", Column.ColumnType.STRING))
				.addColumn(new Column("suspectedRisk", Column.ColumnType.STRING))
				.addColumn(new Column("uploadTime", Column.ColumnType.STRING))
				.addColumn(new Column("dataUrl", Column.ColumnType.STRING))
				.addColumn(new Column("dataFileStatus", Column.ColumnType.INTEGER))
				.addColumn(new Column("md5", Column.ColumnType.STRING))
				.addColumn(new Column("diagnoseId", Column.ColumnType.STRING))
				.addColumn(new Column("serverFileId", Column.ColumnType.STRING))
				.addColumn(new Column("fileUniqueId", Column.ColumnType.STRING)).toSql();

		db.execSQL(sql);
	}

	@Override
	public final void onOpen() {
	}

	/**
	 * Builds the same ecgRecord definition as onCreate. A schema change must be made in both
	 * places to keep them identical.
	 */
	private static void createEcgRecordTable(SQLiteDatabase db) {
		TableBuilder table = new TableBuilder("ecgRecord");
		AutoIncrementColumn idColumn = new AutoIncrementColumn(
				"_id");

		idColumn.autoIncrement = true;
		idColumn.primaryKey = true;
		String sql = table.addColumn(idColumn)
				.addColumn(new Column("userId", Column.ColumnType.STRING))
				.addColumn(new Column("deviceId", Column.ColumnType.STRING))
				.addColumn(new Column("isFromServer", Column.ColumnType.INTEGER))
				.addColumn(new Column("createRecordTime", Column.ColumnType.STRING))
				.addColumn(new Column("duration", Column.ColumnType.STRING))
				.addColumn(new Column("size", Column.ColumnType.STRING))
				.addColumn(new Column("sendStatus", Column.ColumnType.INTEGER))
				.addColumn(new Column("sendTime", Column.ColumnType.STRING))
				.addColumn(new Column("sendRepaly", Column.ColumnType.STRING))
				.addColumn(new Column("averageHeartRate", Column.ColumnType.STRING))
				.addColumn(new Column("normalRange", Column.ColumnType.STRING))
				.addColumn(new Column("suspectedRisk", Column.ColumnType.STRING))
				.addColumn(new Column("uploadTime", Column.ColumnType.STRING))
				.addColumn(new Column("dataUrl", Column.ColumnType.STRING))
				.addColumn(new Column("dataFileStatus", Column.ColumnType.INTEGER))
				.addColumn(new Column("md5", Column.ColumnType.STRING))
				.addColumn(new Column("diagnoseId", Column.ColumnType.STRING))
				.addColumn(new Column("serverFileId", Column.ColumnType.STRING))
				.addColumn(new Column("fileUniqueId", Column.ColumnType.STRING)).toSql();

		db.execSQL(sql);
	}

}
