/*
 * SQLite helper for download records, one row per video keyed by videoId, shared as a process-wide
 * singleton. queryAll returns rows in creation order, save inserts or replaces, update rewrites
 * only an existing row, and delete removes a row by id.
 */
package com.tellenix.video.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tellenix.enumerate.DownloadStatus;
import com.tellenix.video.model.VideoDownloadInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 下载记录表，主键为videoId
 */
public class VideoDownloadDao extends SQLiteOpenHelper {

	private static final String TABLE = "video_download";
	private static final String WHERE_ID = "videoId=?";
	/**
	 * Built on the application context, so the Activity context a caller passes in is not held by
	 * the singleton.
	 */
	private static VideoDownloadDao instance;

	private VideoDownloadDao(Context context) {
		super(context, "video_download.db", null, 1);
	}

	/**
	 * Synchronized, so concurrent first calls still create a single helper.
	 */
	public static synchronized VideoDownloadDao getInstance(Context context) {
		if (instance == null) {
			instance = new VideoDownloadDao(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + TABLE + " (videoId TEXT PRIMARY KEY, title TEXT, imgUrl TEXT, duration INTEGER,"
				+ " fileSize INTEGER, currentFileSize INTEGER, state INTEGER, errorRetryTimes INTEGER,"
				+ " createTimeStamp INTEGER, username TEXT)");
	}

	/**
	 * The schema version is 1, so this empty method does not run.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public List<VideoDownloadInfo> queryAll() {
		List<VideoDownloadInfo> list = new ArrayList<VideoDownloadInfo>();
		Cursor c = getReadableDatabase().query(TABLE, null, null, null, null, null, "createTimeStamp");
		while (c.moveToNext()) {
			// With a null projection, columns come back in CREATE TABLE order and are read by
			// index, so reordering the table shifts every field. The state int goes back through
			// convertFromStatusCode.
			list.add(new VideoDownloadInfo(c.getString(0), c.getString(1), c.getString(2), c.getLong(3), c.getLong(4),
					c.getLong(5), DownloadStatus.convertFromStatusCode(c.getInt(6)), c.getInt(7), c.getLong(8), c.getString(9)));
		}
		c.close();
		return list;
	}

	/** 插入，或替换videoId相同的那一行 */
	public void save(VideoDownloadInfo info) {
		getWritableDatabase().insertWithOnConflict(TABLE, null, values(info), SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void update(VideoDownloadInfo info) {
		// Unlike save, this changes nothing when the videoId is not already stored.
		getWritableDatabase().update(TABLE, values(info), WHERE_ID, new String[]{info.getVideoId()});
	}

	public void delete(String videoId) {
		getWritableDatabase().delete(TABLE, WHERE_ID, new String[]{videoId});
	}

	private ContentValues values(VideoDownloadInfo info) {
		ContentValues values = new ContentValues();
		values.put("videoId", info.getVideoId());
		values.put("title", info.getTitle());
		values.put("imgUrl", info.getImgUrl());
		values.put("duration", info.getDuration());
		values.put("fileSize", info.getFileSize());
		values.put("currentFileSize", info.getCurrentFileSize());
		values.put("state", info.getState());
		values.put("errorRetryTimes", info.getErrorRetryTimes());
		values.put("createTimeStamp", info.getCreateTimeStamp());
		values.put("username", info.getUsername());
		return values;
	}
}
