/*
 * Runs table reads, inserts and deletes through a SQLiteOpenHelper, binding every condition value
 * as a parameter. Rows come back as maps from column name to string. where turns a list of columns
 * into an equality clause that query and delete share, and toValues builds the rows that insert
 * takes.
 */
package com.galrovel.android.sdk.zplayad.utils.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 数据表的通用读写，条件值均以参数绑定
 */
public final class DatabaseUtil {

	public static List<Map<String, String>> query(Context context, SQLiteOpenHelper helper, String table) {
		// With no columns, where returns null, so this returns every row of the table.
		return query(context, helper, table, new String[0], new String[0]);
	}

	/**
	 * 查询满足 columns[i] = values[i] 的所有记录
	 * @return List 每条记录为 列名->值 的 Map
	 */
	public static List<Map<String, String>> query(Context context, SQLiteOpenHelper helper, String table,
			String[] columns, String[] values) {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		// values must hold one entry per column, in the same order, because each ? binds by
		// position.
		Cursor cursor = helper.getReadableDatabase().query(table, null, where(columns), values, null, null, null);
		try {
			while (cursor.moveToNext()) {
				Map<String, String> row = new HashMap<String, String>();
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					// getString returns null for SQL NULL, so such a column maps to Java null, not
					// to the text "null".
					row.put(cursor.getColumnName(i), cursor.getString(i));
				}
				list.add(row);
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	public static void insert(SQLiteOpenHelper helper, String table, ContentValues values) {
		helper.getWritableDatabase().insert(table, null, values);
	}

	/**
	 * 键值对转为 ContentValues，值为 null 时写入 NULL
	 */
	public static ContentValues toValues(String[] keys, String[] values) {
		ContentValues contentValues = new ContentValues();
		for (int i = 0; i < keys.length; i++) {
			// values must be at least as long as keys. Any extra values are ignored.
			if (values[i] == null) {
				contentValues.putNull(keys[i]);
			} else {
				contentValues.put(keys[i], values[i]);
			}
		}
		return contentValues;
	}

	public static void delete(SQLiteOpenHelper helper, String table, String[] columns, String[] values) {
		// With no columns the clause is null, and a null clause deletes every row in the table.
		helper.getWritableDatabase().delete(table, where(columns), values);
	}

	private static String where(String[] columns) {
		StringBuilder where = new StringBuilder();
		for (String column : columns) {
			if (where.length() > 0) {
				where.append(" AND ");
			}
			where.append(column).append(" = ?");
		}
		// For example, {"adID","downloadID"} gives "adID = ? AND downloadID = ?", and an empty
		// array gives null.
		return where.length() == 0 ? null : where.toString();
	}
}
