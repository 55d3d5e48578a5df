/*
 * Keeps the scan history in one SQLite table, one row per ScannedResult. insertScannedResult
 * writes a row and stores the new row id back on the object, and updateScannedResult and
 * deleteScannedResult later find the row by that id. Reads sort by _id, and AUTOINCREMENT never
 * reuses an id, so _id order stays insertion order even after deletions. fromCursor turns each row
 * back into a result.
 */
package com.tormeza.qrcreader;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tormeza.qrcreader.models.HistoryFeed;
import com.tormeza.qrcreader.models.ParsedResultType;
import com.tormeza.qrcreader.models.ScannedResult;

/**
 * Stores the scanned and saved results, one row each, in insertion order.
 */
public class DBHelper extends SQLiteOpenHelper {

	private static final String TABLE = "results";
	private final Context context;

	public DBHelper(Context context) {
		super(context, "qrcreader.db", null, 1);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// favorite holds 0 or 1 and defaults to 0, type holds ParsedResultType.getName(), and
		// timestamp holds milliseconds.
		db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, json TEXT, raw_content TEXT,"
				+ " type TEXT, format TEXT, favorite INTEGER NOT NULL DEFAULT 0, timestamp INTEGER)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * Without PREFS_ALLOW_DUPLICATE_RESULTS, earlier rows with the same raw content go first, so the
	 * new row is the only one and the newest.
	 */
	public void insertScannedResult(ScannedResult scannedResult) {
		SQLiteDatabase db = getWritableDatabase();
		// The preference defaults to true, so duplicates are kept unless it has been set to false.
		// Deleting before inserting means that scanning "a" again after "a b" leaves "b a".
		if (!context.getSharedPreferences("PREFS_NAME", 0).getBoolean("PREFS_ALLOW_DUPLICATE_RESULTS", true)) {
			db.delete(TABLE, "raw_content = ?", new String[] { scannedResult.getRawContent() });
		}
		ContentValues values = new ContentValues();
		values.put("json", scannedResult.getJson());
		values.put("raw_content", scannedResult.getRawContent());
		values.put("type", scannedResult.getType().getName());
		values.put("format", scannedResult.getFormat());
		values.put("favorite", scannedResult.isFavorite() ? 1 : 0);
		values.put("timestamp", scannedResult.getTimestamp());
		// SQLiteDatabase.insert returns -1 on failure, and that value then becomes the id.
		scannedResult.setId(db.insert(TABLE, null, values));
	}

	public HistoryFeed getHistoryFeed(boolean favoritesOnly, int limit) {
		HistoryFeed feed = new HistoryFeed();
		// Ascending _id gives oldest first. A limit of 0 or less sends no LIMIT, while a positive
		// limit keeps the oldest rows: limit 2 on five rows returns the first two inserted.
		Cursor c = getReadableDatabase().query(TABLE, null, favoritesOnly ? "favorite = 1" : null, null, null, null, "_id",
				limit > 0 ? String.valueOf(limit) : null);
		while (c.moveToNext()) {
			feed.add(fromCursor(c));
		}
		c.close();
		return feed;
	}

	public ScannedResult getLastScannedResult(Context context) {
		// Takes the newest row by _id; an empty table yields null.
		Cursor c = getReadableDatabase().query(TABLE, null, null, null, null, null, "_id DESC", "1");
		ScannedResult scannedResult = c.moveToFirst() ? fromCursor(c) : null;
		c.close();
		return scannedResult;
	}

	public void updateScannedResult(ScannedResult scannedResult) {
		ContentValues values = new ContentValues();
		values.put("favorite", scannedResult.isFavorite() ? 1 : 0);
		// Writes only the favorite flag, so any other change to the object stays in memory.
		getWritableDatabase().update(TABLE, values, "_id = ?", new String[] { String.valueOf(scannedResult.getId()) });
	}

	public boolean deleteScannedResult(ScannedResult scannedResult) {
		// True only when a row with that id existed, so deleting the same result a second time
		// returns false.
		return getWritableDatabase().delete(TABLE, "_id = ?", new String[] { String.valueOf(scannedResult.getId()) }) > 0;
	}

	private ScannedResult fromCursor(Cursor c) {
		ScannedResult scannedResult = new ScannedResult(c.getString(c.getColumnIndexOrThrow("json")),
				c.getString(c.getColumnIndexOrThrow("raw_content")), new ParsedResultType(c.getString(c.getColumnIndexOrThrow("type"))),
				c.getString(c.getColumnIndexOrThrow("format")));
		// The constructor stamps the current time, so the stored timestamp has to be set after it
		// to replace that value.
		scannedResult.setId(c.getLong(c.getColumnIndexOrThrow("_id")));
		scannedResult.setFavorite(c.getInt(c.getColumnIndexOrThrow("favorite")) == 1);
		scannedResult.setTimestamp(c.getLong(c.getColumnIndexOrThrow("timestamp")));
		return scannedResult;
	}
}
