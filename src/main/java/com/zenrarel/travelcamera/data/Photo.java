/*
 * Maps rows of the photos table to Photo objects and back, and lets a Photo pass between Android
 * components as a Parcelable. Queries turn each cursor row into a Photo through cursor2Photo,
 * which reads every column at its PhotoColumns ordinal. The is_upload column carries the state: 0
 * by default and selected by queryIsUpdatePhotos, 1 once updatePhotoById stores the server photo
 * id and url, and -1 after deletePhotoByPhotoId, which hides the row from queryAllPhotos. The
 * query methods and insertPhoto close the cursor and then the helper's writable database in a
 * finally block.
 */
package com.zenrarel.travelcamera.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Parcel;
import android.os.Parcelable;

import com.zenrarel.travelcamera.db.ClientDBHelper;
import com.zenrarel.travelcamera.db.Table;

import java.util.ArrayList;
import java.util.List;

public class Photo implements Parcelable{
	
 
	/**
	 * Local row id from _id; insertPhoto fills it with the value table.insert returns.
	 */
	public long id;
	public String photoId;
	public String photoFilename;
	public String photoPath;
	public String photoTime;
	public String photoYear;
	public String photoMonth;
	public String photoDay;
	public String photoAddress;
	public String photoUrl;
	public int photoWidth;
	public int photoHeight;
	/**
	 * Mirrors is_upload: 0, 1 or -1 as set by the methods below.
	 */
	public int photoIsUpload;
	
	/**
	 * Table built from every PhotoColumns constant; every read and write in this class goes
	 * through it.
	 */
	public static final Table table = new Table("photos",
			PhotoColumns.values(), PhotoColumns.LocalModifyTime);

	public Photo(){
	}
	
	/**
	 * Returns all rows except those marked -1, in descending order of time; time is a TEXT column,
	 * so the order is by string comparison.
	 */
	public static ArrayList<Photo> queryAllPhotos(ClientDBHelper dbHelper) {
		Cursor c = null;
		ArrayList<Photo> photos = new ArrayList<Photo>();
		try {
			c = table.query( PhotoColumns.is_upload + " != ?", new String[] {String.valueOf(-1)}, PhotoColumns.time + " DESC ", dbHelper);
			// On an empty result the cursor is already after the last row, so the loop is skipped
			// and an empty list is returned.
			c.moveToFirst();
			while (!c.isAfterLast()) {
				Photo p = cursor2Photo(c);
				photos.add(p);
				c.moveToNext();
			}
		} finally {
			if (c != null) {
				c.close();
			}
			// Runs after the cursor is closed, so no open cursor depends on the database being
			// closed here.
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			if (db.isOpen()) {
				db.close();
			}
		}
		return photos;
	}
	
	/**
	 * Returns rows still at is_upload 0, oldest time first.
	 */
	public static List<Photo> queryIsUpdatePhotos(ClientDBHelper dbHelper) {
		Cursor c = null;
		List<Photo> photos = new ArrayList<Photo>();
		try {
			c = table.query(" is_upload = ? ", 
					new String[] { String.valueOf(0) }, "time asc", dbHelper);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				Photo p = cursor2Photo(c);
				photos.add(p);
				c.moveToNext();
			}
		} finally {
			if (c != null) {
				c.close();
			}
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			if (db.isOpen()) {
				db.close();
			}
		}
		return photos;
	}
	
	/**
	 * 
	  * @Title: queryDeletedPhotos
	  * @Description: 查询已经删除的图片（更新而且删除的才查询）
	  * @param @param dbHelper
	  * @param @return 
	  * @return List<Photo>
	 */
	public static List<Photo> queryDeletedPhotos(ClientDBHelper dbHelper) {
		Cursor c = null;
		List<Photo> photos = new ArrayList<Photo>();
		try {
			// -1 is the mark deletePhotoByPhotoId writes; such rows stay in the table until
			// deletePhotoById removes them.
			c = table.query(" is_upload = ? ", 
					new String[] { String.valueOf(-1) }, "time asc", dbHelper);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				Photo p = cursor2Photo(c);
				photos.add(p);
				c.moveToNext();
			}
		} finally {
			if (c != null) {
				c.close();
			}
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			if (db.isOpen()) {
				db.close();
			}
		}
		return photos;
	}
	
	/**
	 * Sets is_upload to 1 and stores the server id and url on the row with this local _id; the id
	 * is turned into a string because selection arguments are strings.
	 */
	public static void updatePhotoById(long id, String photoId, String url, ClientDBHelper dbHelper) {
		ContentValues values = new ContentValues();
		values.put(PhotoColumns.is_upload.name(), 1);
		values.put(PhotoColumns.photo_id.name(), photoId);
		values.put(PhotoColumns.url.name(), url);
		table.update(values, PhotoColumns._id.name() + " = ?",  new String[] {id + ""}, dbHelper);
	}
	
	/**
	 * Marks the row as deleted instead of removing it; photo_id is UNIQUE, so a non-null id
	 * matches at most one row.
	 */
	public static void deletePhotoByPhotoId(String photoId, ClientDBHelper dbHelper) {
		ContentValues values = new ContentValues();
		values.put(PhotoColumns.is_upload.name(), -1);
		table.update(values, PhotoColumns.photo_id.name() + " = ?",  new String[] {photoId}, dbHelper);
	}
	
	/**
	 * Removes the row outright, matching on the local _id given as a string.
	 */
	public static void deletePhotoById(String id, ClientDBHelper dbHelper) {
		table.delete(PhotoColumns._id.name() + " = ?", new String[] {id}, dbHelper);
	}
	
	/**
	 * Returns the same object with id filled in, or null if building the values or the insert
	 * throws; a null path is stored as an empty string.
	 */
	public static Photo insertPhoto(Photo photo, ClientDBHelper dbHelper) {
		ContentValues values = new ContentValues();
		try {
			values.put(PhotoColumns.photo_id.name(), photo.photoId);
			values.put(PhotoColumns.filename.name(), photo.photoFilename);
			values.put(PhotoColumns.path.name(), photo.photoPath == null ? "" : photo.photoPath);
			values.put(PhotoColumns.time.name(), photo.photoTime);
			values.put(PhotoColumns.time_year.name(), photo.photoYear);
			values.put(PhotoColumns.time_month.name(), photo.photoMonth);
			values.put(PhotoColumns.time_day.name(), photo.photoDay);
			values.put(PhotoColumns.address.name(), photo.photoAddress);
			values.put(PhotoColumns.url.name(), photo.photoUrl);
			values.put(PhotoColumns.width.name(), photo.photoWidth);
			values.put(PhotoColumns.height.name(), photo.photoHeight);
			values.put(PhotoColumns.is_upload.name(), photo.photoIsUpload);
		
			photo.id = table.insert(values, dbHelper);
		} catch(Exception exception) {
			photo = null;
		} finally {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			if (db.isOpen()) {
				db.close();
			}
		}
		return photo;
	}
	
	/**
	 * Each photo is inserted on its own; ids land on the passed objects, and a failed insert is
	 * not reported back.
	 */
	public static void insertPhotos(List<Photo> photos, ClientDBHelper dbHelper){
		for (Photo p: photos) {
			insertPhoto(p, dbHelper);
		}
	}
	
	/**
	 * Reads the cursor's current row by PhotoColumns ordinal, so the cursor's columns must come in
	 * the enum's declaration order.
	 */
	public static Photo cursor2Photo(Cursor c) {
		Photo photo = new Photo();
		photo.id = c.getLong(PhotoColumns._id.index());
		photo.photoFilename = c.getString(PhotoColumns.filename.index());
		photo.photoPath = c.getString(PhotoColumns.path.index());
		photo.photoId = c.getString(PhotoColumns.photo_id.index());
		photo.photoTime = c.getString(PhotoColumns.time.index());
		photo.photoYear = c.getString(PhotoColumns.time_year.index());
		photo.photoMonth = c.getString(PhotoColumns.time_month.index());
		photo.photoDay = c.getString(PhotoColumns.time_day.index());
		photo.photoAddress = c.getString(PhotoColumns.address.index());
		photo.photoUrl = c.getString(PhotoColumns.url.index());
		photo.photoWidth = c.getInt(PhotoColumns.width.index());
		photo.photoHeight = c.getInt(PhotoColumns.height.index());
		photo.photoIsUpload = c.getInt(PhotoColumns.is_upload.index());
		return photo;
	}

	/**
	 * No file descriptors are written, so the flags are 0.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The write order here must match the read order in Photo(Parcel), since a Parcel is read back
	 * by position.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(this.id);
		dest.writeString(this.photoId);
		dest.writeString(this.photoFilename);
		dest.writeString(this.photoPath);
		dest.writeString(this.photoTime);
		dest.writeString(this.photoYear);
		dest.writeString(this.photoMonth);
		dest.writeString(this.photoDay);
		dest.writeString(this.photoAddress);
		dest.writeString(this.photoUrl);
		dest.writeInt(this.photoWidth);
		dest.writeInt(this.photoHeight);
		dest.writeInt(this.photoIsUpload);
	}
	
	/**
	 * Lets the Android runtime rebuild Photo objects and arrays from a Parcel.
	 */
	public static final Parcelable.Creator<Photo> CREATOR = new Parcelable.Creator<Photo>() {
		public Photo createFromParcel(Parcel source) {
			return new Photo(source);
		}
	
		public Photo[] newArray(int size) {
			return new Photo[size];
		}
	};

	/**
	 * Reads fields in exactly the order writeToParcel wrote them.
	 */
	public Photo(Parcel source) {
		this.id = source.readLong();
		this.photoId = source.readString();
		this.photoFilename = source.readString();
		this.photoPath = source.readString();
		this.photoTime = source.readString();
		this.photoYear = source.readString();
		this.photoMonth = source.readString();
		this.photoDay = source.readString();
		this.photoAddress = source.readString();
		this.photoUrl = source.readString();
		this.photoWidth = source.readInt();
		this.photoHeight = source.readInt();
		this.photoIsUpload = source.readInt();
	}
}
