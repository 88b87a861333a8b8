/*
 * Keeps one saved sign-in row per social platform in a local SQLite database, api.db. setApiStore
 * writes a platform's ApiStore, getApiStore reads it back by ApiType, and deleteApiStore removes
 * it; the ApiType code is the key for all three. A row holds the user id, nickname, avatar, tokens
 * and expiry values, all as text.
 */
package com.zenrarel.travelcamera.api;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.zenrarel.travelcamera.util.LogUtils;

/**
 * 信息平台数据访问类
 * 
 */
public class ApiHelper extends SQLiteOpenHelper {
	private static final String TAG = LogUtils.makeLogTag("ApiHelper");

    /**
     * Raising this makes onUpgrade drop the table, losing every saved sign-in.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "api.db";

    interface Tables {
        String API = "api";
    }

    interface Api extends BaseColumns {
        String API_TYPE = "api_type";//Api类型 0微博;1QQ空间
        String API_ID = "api_id";//UID
        String API_NICKNAME = "nickname";//昵称
        String API_AVATAR = "avatar";//头像
        String API_ACCESS_TOKEN = "access_token";//SessionId
        String API_REFRESH_TOKEN = "refresh_token";//refresh_token不一定会有的
        String API_EXPIRES_IN = "expires_in";//此参数表示access_token的有效时间
        String API_EXPIRES_TIME = "expires_time";//此参数表示失效时间
    }
    
 // 不带前缀的查询
    private interface ApiQuery {
        /**
         * Column order here must match the index constants below, which getApiStore uses to read
         * the cursor.
         */
        String[] PROJECTION = {
                BaseColumns._ID,
                Api.API_TYPE,
                Api.API_ID,
                Api.API_NICKNAME,
                Api.API_AVATAR,
                Api.API_ACCESS_TOKEN,
                Api.API_REFRESH_TOKEN,
                Api.API_EXPIRES_IN,
                Api.API_EXPIRES_TIME
        };
        int _ID = 0;
        int API_TYPE = 1;
        int API_ID = 2;
        int API_NICKNAME = 3;
        int API_AVATAR = 4;
        int API_ACCESS_TOKEN = 5;
        int API_REFRESH_TOKEN = 6;
        int API_EXPIRES_IN = 7;
        int API_EXPIRES_TIME = 8;
    }

    public ApiHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The UNIQUE constraint with ON CONFLICT REPLACE keeps at most one row per platform:
        // inserting a second WEIBO row replaces the first. api_type receives the integer code,
        // kept as text.
        db.execSQL("CREATE TABLE " + Tables.API + " ("
                 + BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
                 + Api.API_TYPE + " TEXT NOT NULL,"
                 + Api.API_ID + " TEXT,"
                 + Api.API_NICKNAME + " TEXT,"
                 + Api.API_AVATAR + " TEXT,"
                 + Api.API_ACCESS_TOKEN + " TEXT,"
                 + Api.API_REFRESH_TOKEN + " TEXT,"
                 + Api.API_EXPIRES_IN + " TEXT,"
                 + Api.API_EXPIRES_TIME + " TEXT,"
                 + "UNIQUE (" + Api.API_TYPE + ") ON CONFLICT REPLACE)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change discards the table rather than migrating it.
        if (oldVersion != DATABASE_VERSION) {
            db.execSQL("DROP TABLE IF EXISTS " + Tables.API);
            onCreate(db);
        }
    }

    /**
     * Removes the whole api.db file, so every platform's row goes, not just one.
     */
    public void deleteDatabase(Context context) {
        context.deleteDatabase(DATABASE_NAME);
    }

    /**
     * Because of the replace rule, this single insert both creates and overwrites a platform's
     * session. A null ApiType fails with NullPointerException before anything is written, and
     * insertOrThrow raises SQLException if the insert fails.
     */
    public void setApiStore(ApiStore apiStore){
    	SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(Api.API_TYPE, apiStore.getApiType().getType());//Api类型 0微博;1QQ空间
            values.put(Api.API_ID, apiStore.getApiId());//UID
            values.put(Api.API_NICKNAME, apiStore.getNickname());//昵称
            values.put(Api.API_AVATAR, apiStore.getAvatar());//头像
            values.put(Api.API_ACCESS_TOKEN, apiStore.getAccessToken());//SessionId
            values.put(Api.API_REFRESH_TOKEN, apiStore.getRefreshToken());//refresh_token不一定会有的
            values.put(Api.API_EXPIRES_IN, apiStore.getExpiresIn());//此参数表示access_token的有效时间
            values.put(Api.API_EXPIRES_TIME, apiStore.getExpiresTime());//此参数表示失效时间
            db.insertOrThrow(Tables.API, null, values);
    }

    public ApiStore getApiStore(ApiType apiType) {
        String selection = Api.API_TYPE + "=?";
        // The key is the ApiType code as text; for example, QQ gives "1", which matches the stored
        // value.
        String[] selectionArgs = {
            String.valueOf(apiType.getType())
        };
        	ApiStore apiStore = null;
        	SQLiteDatabase db = getReadableDatabase();
        	Cursor cursor = null;
        try {
            cursor = db.query(Tables.API, ApiQuery.PROJECTION, selection, selectionArgs,null, null, null);
            // With no matching row the method returns null, which callers treat as signed out. The
            // unique key allows at most one row, so only the first is read.
            if(cursor != null && cursor.getCount() > 0) {
            	cursor.moveToFirst();
            	apiStore = new ApiStore();
            	apiStore.setApiType(apiType);
            	apiStore.setApiId(cursor.getString(ApiQuery.API_ID));
            	apiStore.setNickname(cursor.getString(ApiQuery.API_NICKNAME));
            	apiStore.setAvatar(cursor.getString(ApiQuery.API_AVATAR));
            	apiStore.setAccessToken(cursor.getString(ApiQuery.API_ACCESS_TOKEN));
            	apiStore.setRefreshToken(cursor.getString(ApiQuery.API_REFRESH_TOKEN));
            	apiStore.setExpiresIn(cursor.getString(ApiQuery.API_EXPIRES_IN));
            	apiStore.setExpiresTime(cursor.getString(ApiQuery.API_EXPIRES_TIME));
            }
        } finally {
            // The cursor and the database are closed even if the query throws, so the caller gets
            // the exception with no handles left open.
            if(cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return apiStore;
    }

    /**
     * Deleting a type that has no row changes nothing; otherwise exactly that platform's single
     * row is removed.
     */
    public void deleteApiStore(ApiType apiType) {
        String whereClause = Api.API_TYPE + "=?";
        String[] whereArgs = {String.valueOf(apiType.getType())};
        SQLiteDatabase db = getWritableDatabase();
        db.delete(Tables.API, whereClause, whereArgs);
    }
}
