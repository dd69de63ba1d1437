package com.brarefen.hx.morethreads.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.brarefen.hx.morethreads.tool.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 下载数据库<file_info、thread_info、wait_queue、downloaded>，键值以Map传入，查询结果以Map返回
 */
public class DatabaseUtil extends SQLiteOpenHelper {
	private static DatabaseUtil instance = null;

	public static synchronized DatabaseUtil getInstance() {
		if (instance == null)
			instance = new DatabaseUtil();
		return instance;
	}

	private DatabaseUtil() {
		// The Context comes from Utils, so Utils.setContext must have run before the first
		// getInstance; the database file is morethreads.db at schema version 1.
		super(Utils.getInstance().getContext(), "morethreads.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("create table file_info (id integer primary key autoincrement, url text, length integer, finish integer, downloadstate integer, repeatDown integer)");
		// Both "end" and "key" are SQL keywords, so they are quoted here; toWhere quotes every
		// column name for the same reason.
		db.execSQL("create table thread_info (id integer primary key autoincrement, url text, start integer, \"end\" integer, finish integer, \"key\" text)");
		db.execSQL("create table wait_queue (id integer primary key autoincrement, url text, length integer)");
		db.execSQL("create table downloaded (id integer primary key autoincrement, url text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public boolean insert(String table, Map<String, Object> values) {
		// SQLiteDatabase.insert returns -1 when no row was written, so false means the insert
		// failed.
		return getWritableDatabase().insert(table, null, toContentValues(values)) != -1;
	}

	public boolean delete(String table, Map<String, Object> conditionValues) {
		List<String> args = new ArrayList<String>();
		String where = toWhere(conditionValues, args);
		// An empty condition map gives an empty where clause, and then every row of the table is
		// deleted; true only if at least one row went.
		return getWritableDatabase().delete(table, where, args.toArray(new String[0])) > 0;
	}

	public boolean update(String table, Map<String, Object> keyValues, Map<String, Object> conditionValues) {
		List<String> args = new ArrayList<String>();
		String where = toWhere(conditionValues, args);
		// As with delete, an empty condition map updates every row; true only if at least one row
		// changed.
		return getWritableDatabase().update(table, toContentValues(keyValues), where, args.toArray(new String[0])) > 0;
	}

	/**
	 * 查询所有行，无结果时返回空列表；整数列在int范围内时为Integer，否则为Long
	 */
	public List<Map<String, Object>> queryListMap(String sql, String[] selectionArgs) {
		List<Map<String, Object>> listMap = new ArrayList<Map<String, Object>>();
		Cursor cursor = getReadableDatabase().rawQuery(sql, selectionArgs);
		try {
			while (cursor.moveToNext()) {
				Map<String, Object> itemMap = new HashMap<String, Object>();
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					itemMap.put(cursor.getColumnName(i), getValue(cursor, i));
				}
				listMap.add(itemMap);
			}
		} finally {
			cursor.close();
		}
		return listMap;
	}

	/**
	 * 查询第一行，无结果时返回null
	 */
	public Map<String, Object> queryItemMap(String sql, String[] selectionArgs) {
		List<Map<String, Object>> listMap = queryListMap(sql, selectionArgs);
		return listMap.isEmpty() ? null : listMap.get(0);
	}

	private static Object getValue(Cursor cursor, int i) {
		switch (cursor.getType(i)) {
		case Cursor.FIELD_TYPE_INTEGER:
			long value = cursor.getLong(i);
			// Callers must accept both types: 5 comes back as Integer, but 3000000000 as Long,
			// because the int cast no longer equals the original.
			return value == (int) value ? (Object) Integer.valueOf((int) value) : (Object) Long.valueOf(value);
		case Cursor.FIELD_TYPE_FLOAT:
			return cursor.getDouble(i);
		case Cursor.FIELD_TYPE_BLOB:
			return cursor.getBlob(i);
		case Cursor.FIELD_TYPE_NULL:
			return null;
		default:
			// Reached for FIELD_TYPE_STRING.
			return cursor.getString(i);
		}
	}

	private static ContentValues toContentValues(Map<String, Object> values) {
		ContentValues contentValues = new ContentValues();
		for (Map.Entry<String, Object> entry : values.entrySet()) {
			contentValues.putObject(entry.getKey(), entry.getValue());
		}
		return contentValues;
	}

	private static String toWhere(Map<String, Object> conditionValues, List<String> args) {
		// Builds one equality per entry joined by "and", e.g. {url:"a", finish:0} gives "url" = ?
		// and "finish" = ? with args ["a","0"], in the map's iteration order.
		StringBuffer where = new StringBuffer();
		for (Map.Entry<String, Object> entry : conditionValues.entrySet()) {
			if (where.length() > 0) {
				where.append(" and ");
			}
			where.append("\"").append(entry.getKey()).append("\" = ?");
			// Every value is bound as text, so a null value becomes the string "null" and does not
			// match SQL NULL.
			args.add(String.valueOf(entry.getValue()));
		}
		return where.toString();
	}
}
