/*
 * Keeps one SQLite row per vod, keyed by vodId, holding its download status and local file path as
 * text; queryByVodId reads a row into a LiveVod, and UpdateVodId writes one back and replaces any
 * row that has the same vodId.
 */
package com.solvito.tiku.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.solvito.tiku.json.LiveVod;

/*
 * 功能： 应用的本地数据库，保存点播录制件的下载状态和本地路径
 */
public class DatabaseUtil extends SQLiteOpenHelper {

	private static final String DB_NAME = "tiku.db";
	private static final int DB_VERSION = 1;
	private static final String TABLE_VOD = "live_vod";

	public DatabaseUtil(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// The NOT NULL DEFAULT '' columns match LiveVod's empty-string field defaults, so a stored
		// row never yields null from getString.
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLE_VOD
				+ " (vodId TEXT PRIMARY KEY, status TEXT NOT NULL DEFAULT '', localPath TEXT NOT NULL DEFAULT '')");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * 查询录制件记录，没有时返回字段为空串的对象
	 */
	public LiveVod queryByVodId(String vodId) {
		LiveVod vod = new LiveVod();
		Cursor cursor = getReadableDatabase().query(TABLE_VOD, new String[] { "status", "localPath" },
				"vodId = ?", new String[] { vodId }, null, null, null);
		try {
			// vodId is the primary key, so at most one row matches and only the first is read.
			if (cursor.moveToFirst()) {
				vod.status = cursor.getString(0);
				vod.localPath = cursor.getString(1);
			}
		} finally {
			// Closing in finally releases the cursor even when getString throws.
			cursor.close();
		}
		return vod;
	}

	/**
	 * 保存录制件的状态和本地路径，没有记录时新增
	 */
	public void UpdateVodId(LiveVod vod, String vodId) {
		ContentValues values = new ContentValues();
		values.put("vodId", vodId);
		values.put("status", vod.status);
		values.put("localPath", vod.localPath);
		// CONFLICT_REPLACE deletes any row with the same vodId before inserting, so one call both
		// adds and updates; under REPLACE, SQLite stores the column default '' for a null status
		// or path instead of failing the NOT NULL rule.
		getWritableDatabase().insertWithOnConflict(TABLE_VOD, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}
}
