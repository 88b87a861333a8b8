/*
 * Loads watermark templates from JSON into the watermark table and rebuilds them as Watermark
 * objects with parsed layout items. initWatermarks reads the bundled asset, parseRoughlyJson turns
 * each array entry into a Watermark that keeps its raw elements string in json, and
 * insertWatermarks stores them. Queries map rows through cursor2Watermark, which either reads name
 * and cover or reads the position fields and calls parseItemsJson to expand json into a sorted
 * WatermarkItem list. setTextValue then spreads user text across the TEXT items of that list.
 */
package com.zenrarel.travelcamera.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.zenrarel.travelcamera.db.ClientDBHelper;
import com.zenrarel.travelcamera.db.Table;
import com.zenrarel.travelcamera.util.LogUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Watermark {
	public long id;
	public String wid;
	public String cid;
	public String json; // 原字符串
	/**
	 * Built from json by parseItemsJson; not stored in the table.
	 */
	public List<WatermarkItem> items;
	/**
	 * The path2 value of the icon element, set while parsing items.
	 */
	public String icon;

	/**
	 * leftV, topV, leftH and topH come from vx, vy, hx and hy, each 0 when absent.
	 */
	public double leftV;
	public double topV;
	public double leftH;
	public double topH;
	public double height;
	public double width;
	public String name;
	public String cover;
	/**
	 * One of the BaseColumns.Status codes.
	 */
	public int status;

	public static final Table table = new Table("watermark", WatermarkColumns.values(),
			WatermarkColumns.LocalModifyTime);

	public Watermark() {
	}

	/**
	 * Returns every template of a category in wid order with items fully parsed; wid is TEXT, so
	 * the order is by string comparison.
	 */
	public static List<Watermark> queryShowWatermark(String cid, ClientDBHelper dbHelper) {
		Cursor c = null;
		List<Watermark> watermarks = new ArrayList<Watermark>();
		try {
			c = table.query(" cid = ? ", new String[] { cid }, "wid asc", dbHelper);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				Watermark watermark = cursor2Watermark(c, true);
				watermarks.add(watermark);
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
		return watermarks;
	}
	
	public static void queryShowWatermarkByWid(String wid, ClientDBHelper dbHelper) {
		Cursor c = null;
		List<Watermark> watermarks = new ArrayList<Watermark>();
		try {
			c = table.query(" wid = ? ", new String[] { wid }, "", dbHelper);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				Watermark watermark = cursor2Watermark(c, true);
				watermarks.add(watermark);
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
	}

	/**
	 * Returns DOWNLOAD and UNDOWNLOAD rows of a category, with only name and cover read and no
	 * items parsed.
	 */
	public static List<Watermark> queryNetworkWatermark(String cid, ClientDBHelper dbHelper) {
		Cursor c = null;
		List<Watermark> watermarks = new ArrayList<Watermark>();
		try {
			c = table.query(" cid = ? and status > ?", new String[] { cid, String.valueOf(BaseColumns.Status.BUILTIN) }, "wid asc", dbHelper);
			c.moveToFirst();
			while (!c.isAfterLast()) {
				Watermark watermark = cursor2Watermark(c, false);
				watermarks.add(watermark);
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
		return watermarks;
	}

	/**
	 * icon and items are not stored; they are rebuilt from json on read. An insert failure
	 * propagates to the caller after the database is closed.
	 */
	public static Watermark insertWatermark(Watermark watermark, ClientDBHelper dbHelper) {
		ContentValues values = new ContentValues();
		values.put(WatermarkColumns.cid.name(), watermark.cid);
		values.put(WatermarkColumns.wid.name(), watermark.wid);
		values.put(WatermarkColumns.leftV.name(), watermark.leftV);
		values.put(WatermarkColumns.topV.name(), watermark.topV);
		values.put(WatermarkColumns.leftH.name(), watermark.leftH);
		values.put(WatermarkColumns.topH.name(), watermark.topH);

		values.put(WatermarkColumns.height.name(), watermark.height);
		values.put(WatermarkColumns.width.name(), watermark.width);
		values.put(WatermarkColumns.name.name(), watermark.name);
		values.put(WatermarkColumns.cover.name(), watermark.cover);

		values.put(WatermarkColumns.json.name(), watermark.json);
		values.put(WatermarkColumns.status.name(), watermark.status);
		try {
			watermark.id = table.insert(values, dbHelper);
		} finally {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			if (db.isOpen()) {
				db.close();
			}
		}
		return watermark;
	}

	public static void insertWatermarks(List<Watermark> watermarks, ClientDBHelper dbHelper) {
		for (Watermark watermark : watermarks) {
			insertWatermark(watermark, dbHelper);
		}
	}

	/**
	 * Drops and recreates the table, so every stored watermark, built-in ones included, is lost.
	 */
	public static void clear(ClientDBHelper dbHelper) {
		table.dropTable(dbHelper.getWritableDatabase());
		table.createTable(dbHelper.getWritableDatabase(), WatermarkColumns.wid.name());
	}
	
	/**
	 * needInfo true reads the layout numbers and parses items; false reads only name and cover,
	 * leaving items null.
	 */
	public static Watermark cursor2Watermark(Cursor c, boolean needInfo) {
		Watermark watermark = new Watermark();
		watermark.id = c.getLong(WatermarkColumns._id.index());
		watermark.wid = c.getString(WatermarkColumns.wid.index());
		watermark.cid = c.getString(WatermarkColumns.cid.index());
		watermark.json = c.getString(WatermarkColumns.json.index());
		watermark.status = c.getInt(WatermarkColumns.status.index());
		if(!needInfo){
			watermark.name = c.getString(WatermarkColumns.name.index());
			watermark.cover = c.getString(WatermarkColumns.cover.index());
		} else {
			watermark.leftV = c.getDouble(WatermarkColumns.leftV.index());
			watermark.topV = c.getDouble(WatermarkColumns.topV.index());
			watermark.leftH = c.getDouble(WatermarkColumns.leftH.index());
			watermark.topH = c.getDouble(WatermarkColumns.topH.index());
			watermark.width = c.getDouble(WatermarkColumns.width.index());
			watermark.height = c.getDouble(WatermarkColumns.height.index());
			parseItemsJson(watermark);
		}
		return watermark;
	}

	/**
	 * Reads the whole asset into one string, parses it as built-in templates and inserts them; any
	 * error is logged and swallowed, and rows inserted before a failure stay.
	 */
	public static void initWatermarks(Context context) {
		InputStreamReader inputStreamReader = null;
		BufferedReader reader = null;
		try {
			AssetManager am = context.getResources().getAssets();
			inputStreamReader = new InputStreamReader(am.open("watermark.json"));
			reader = new BufferedReader(inputStreamReader);
			String line = "";
			String result = "";
			// Lines are joined without separators; JSON line breaks are only whitespace, so
			// parsing is unaffected.
			while ((line = reader.readLine()) != null)
				result += line;
			insertWatermarks(parseRoughlyJson(result, true), new ClientDBHelper(context));
		} catch (Exception e) {
			LogUtils.LOGE("xl", "initWatermarks_______error:" + e.getMessage());
			e.printStackTrace();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
				}
			}
			if (inputStreamReader != null) {
				try {
					inputStreamReader.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 *  解析水印json
	 * @param json
	 * @param builtin 是否内置水印模板
	 * @return
	 * @throws Exception
	 */
	public static List<Watermark> parseRoughlyJson(String json, boolean builtin) throws Exception {
		// Every entry needs id, category_id and elements, or getString throws and the whole parse
		// fails; the optional numbers default to 0 and name to an empty string.
		List<Watermark> watermarks = new ArrayList<Watermark>();
		JSONArray ja = new JSONArray(json);
		for (int i = 0, l = ja.length(); i < l; i++) {
			Watermark watermark = new Watermark();
			JSONObject jw = ja.getJSONObject(i);
			watermark.wid = jw.getString("id");
			watermark.cid = jw.getString("category_id");
			watermark.leftV = jw.has("vx") ? jw.getDouble("vx") : 0;
			watermark.topV = jw.has("vy") ? jw.getDouble("vy") : 0;
			watermark.leftH = jw.has("hx") ? jw.getDouble("hx") : 0;
			watermark.topH = jw.has("hy") ? jw.getDouble("hy") : 0;
			watermark.width = jw.has("width") ? jw.getDouble("width") : 0;
			watermark.height = jw.has("height") ? jw.getDouble("height") : 0;
			watermark.name = jw.has("name") ? jw.getString("name") : "";
			// Kept as the raw string; parseItemsJson turns it into items on read.
			watermark.json = jw.getString("elements");
			// Asset templates are BUILTIN; any other source is recorded as UNDOWNLOAD.
			watermark.status = builtin ? BaseColumns.Status.BUILTIN : BaseColumns.Status.UNDOWNLOAD;
			watermarks.add(watermark);
		}
		return watermarks;
	}

	/**
	 * Any JSON error is logged and leaves items as they were, so a fresh object keeps items null.
	 */
	public static void parseItemsJson(Watermark watermark) {
		try {
			List<WatermarkItem> items = new ArrayList<WatermarkItem>();
			JSONArray ja = new JSONArray(watermark.json);
			for (int i = 0, l = ja.length(); i < l; i++) {
				WatermarkItem item = new WatermarkItem();
				JSONObject wi = ja.getJSONObject(i);
				item.left = wi.getDouble("x");
				item.top = wi.getDouble("y");
				// font_size_sp is optional and becomes 0 when missing.
				item.size = wi.has("font_size_sp") ? wi.getInt("font_size_sp") : 0;
				String type = wi.getString("type");
				WatermarkItemValue value = new WatermarkItemValue();
				// Icons build their own value and set item.value, which the null check below then
				// keeps.
				if ("icon".equals(type)) {
					item.type = BaseColumns.Type.ICON;
					WatermarkItemValue iconValue = new WatermarkItemValue();
					iconValue.name = "default";
					iconValue.value = wi.getString("path2");
					watermark.icon = iconValue.value;
					item.value = iconValue;
				} else if ("text".equals(type)) {
					item.type = BaseColumns.Type.TEXT;
					String  defaultValue = wi.getString("default_value");
					// default_value is kept only when it equals this one literal; any other
					// default starts blank.
					if("188".equals(defaultValue)){
						value.value = defaultValue;
					}else{
						value.value = "";
					}
					// Maximum number of characters setTextValue puts into this item.
					value.length = wi.getInt("length");
					// Orientation is 1 when the font size equals the element's width, else 0.
					if(item.size == wi.getInt("width")){
						value.orientation = 1;
					} else {
						value.orientation = 0;
					}
					item.editable = 1;
				} else if ("location".equals(type)) {
					item.type = BaseColumns.Type.LOCATION;
					// A missing or non-integer length falls back to 0.
					try{
						value.length = wi.getInt("length");
					}catch(Exception exception){
						value.length = 0;
					}
					item.editable = 1;
				} else if ("datetime".equals(type)) {
					// For date and time kinds the value holds the date format pattern, not a date.
					item.type = BaseColumns.Type.DATETIME;
					value.value = "yyyy-MM-dd HH:mm";
				} else if ("date".equals(type)) {
					item.type = BaseColumns.Type.DATE;
					value.value = "yyyy-MM-dd";
				} else if ("time".equals(type)) {
					item.type = BaseColumns.Type.TIME;
					value.value = "HH:mm";
				}else if ("weather".equals(type)) {
					item.type = BaseColumns.Type.WEATHER;
					value.length = 0;
				} else {
					continue;
				}
				item.value = (null == item.value) ? value : item.value;
				items.add(item);
			}
			// Orders items by type code, so ICON items come first and WEATHER items last.
			Collections.sort(items, new Comparator<WatermarkItem>(){
				@Override
				public int compare(WatermarkItem lhs, WatermarkItem rhs) {
					return lhs.type < rhs.type ? -1 : 1;
				}
				
			});
			watermark.items = items;
		} catch (Exception e) {
			e.printStackTrace();
			LogUtils.LOGE("xl", "parseJson___error:" + e.toString());
		}
	}
	
	/**
	 * Fills TEXT items in list order, each with at most its length in characters, passing the rest
	 * on. Lengths 4 and 6 with "HelloWorld!" give "Hell" and "oWorld", and the final "!" is
	 * dropped; empty text blanks every TEXT item. items must already be parsed.
	 */
	public void setTextValue(String text){
		List<WatermarkItem> tempItems = items;
		for(int i = 0, l = tempItems.size(); i < l; i++){
			WatermarkItem item = tempItems.get(i);
			if(BaseColumns.Type.TEXT == item.type){
				// Removing and then re-adding at i leaves the size and order unchanged, so the
				// cached l stays valid.
				tempItems.remove(item);
				WatermarkItemValue value = item.value;
				if(!TextUtils.isEmpty(text)){
					if(text.length() > value.length){
						value.value = text.substring(0, value.length);
						// the rest of the text goes to the following text items
						text = text.substring(value.length);
					} else {
						value.value = text;
						text = "";
					}
				} else {
					value.value = "";
				}
				item.value = value;
				
				tempItems.add(i, item);
			}
		}
	}
}
