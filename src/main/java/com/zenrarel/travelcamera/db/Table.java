package com.zenrarel.travelcamera.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.zenrarel.travelcamera.data.BaseColumns;

/**
 * One table described by its columns. Queries return every column at its index(), and insert and
 * update stamp the modify-time column with the current time in milliseconds.
 */
public class Table {
	private final String name;
	private final BaseColumns[] columns;
	private final BaseColumns modifyTimeColumn;
	private final String[] projection;

	public Table(String name, BaseColumns[] columns, BaseColumns modifyTimeColumn) {
		this.name = name;
		this.columns = columns;
		this.modifyTimeColumn = modifyTimeColumn;
		projection = new String[columns.length];
		for (BaseColumns c : columns) {
			projection[c.index()] = c.name();
		}
	}

	/**
	 * Each unique column keeps one row per value: a later insert of the same value replaces the
	 * older row.
	 */
	public void createTable(SQLiteDatabase db, String... uniqueColumns) {
		StringBuilder sql = new StringBuilder("CREATE TABLE ").append(name).append(" (");
		for (int i = 0; i < columns.length; i++) {
			sql.append(i == 0 ? "" : ", ").append(columns[i].name()).append(' ').append(columns[i].type());
		}
		for (String unique : uniqueColumns) {
			sql.append(", UNIQUE (").append(unique).append(") ON CONFLICT REPLACE");
		}
		db.execSQL(sql.append(')').toString());
	}

	public void dropTable(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + name);
	}

	/**
	 * The cursor stays open on the helper's database; the caller closes both.
	 */
	public Cursor query(String selection, String[] selectionArgs, String orderBy, ClientDBHelper helper) {
		return helper.getWritableDatabase().query(name, projection, selection, selectionArgs, null, null, orderBy);
	}

	/**
	 * Returns the new row id. A constraint failure throws SQLException.
	 */
	public long insert(ContentValues values, ClientDBHelper helper) {
		values.put(modifyTimeColumn.name(), System.currentTimeMillis());
		return helper.getWritableDatabase().insertOrThrow(name, null, values);
	}

	/**
	 * A row already holding a unique value of the update (the sync's copy of a photo just
	 * uploaded) gives way to the updated row.
	 */
	public int update(ContentValues values, String whereClause, String[] whereArgs, ClientDBHelper helper) {
		values.put(modifyTimeColumn.name(), System.currentTimeMillis());
		return helper.getWritableDatabase().updateWithOnConflict(name, values, whereClause, whereArgs, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public int delete(String whereClause, String[] whereArgs, ClientDBHelper helper) {
		return helper.getWritableDatabase().delete(name, whereClause, whereArgs);
	}
}
