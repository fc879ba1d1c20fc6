/*
 * Integer column that can carry SQLite's autoincrement keyword, appended after the base
 * definition; with primaryKey also set it yields "_id integer primary key autoincrement".
 */
package com.calnenex.database;

public final class AutoIncrementColumn extends Column {

    boolean autoIncrement = false;//自增

    public AutoIncrementColumn(String name) {
        super(name, ColumnType.INTEGER);
    }

    private AutoIncrementColumn setAutoIncrement() {
        autoIncrement = true;
        return this;
    }

    @Override
    public final String toSqlDefinition() {
        String sql = super.toSqlDefinition();
        if (autoIncrement) {
            sql += " autoincrement";
        }
        return sql;
    }
}
