/*
 * Opens client.db at version 1 and creates the photo and watermark tables the first time. Any
 * later version change drops both tables and builds them again empty.
 */
package com.zenrarel.travelcamera.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.zenrarel.travelcamera.data.Photo;
import com.zenrarel.travelcamera.data.Watermark;
import com.zenrarel.travelcamera.data.WatermarkColumns;

/**
 * The app's database: the photos and watermark tables.
 */
public class ClientDBHelper extends SQLiteOpenHelper {
	private static final String DATABASE_NAME = "client.db";
	/**
	 * Raising this number runs onUpgrade, which drops and recreates both tables, so all stored
	 * rows are lost.
	 */
	private static final int DATABASE_VERSION = 1;

	public ClientDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Photo.table.createTable(db);
		// One row per wid, as Watermark.clear recreates it.
		Watermark.table.createTable(db, WatermarkColumns.wid.name());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Both drops must come first, because createTable issues a plain CREATE TABLE, which fails
		// if the table still exists.
		Photo.table.dropTable(db);
		Watermark.table.dropTable(db);
		onCreate(db);
	}
}
