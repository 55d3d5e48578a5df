/*
 * Checks DBHelper against Robolectric's in-process database. It covers duplicate handling under
 * the preference, favourite storage and filtering, and deletion by id. The first assertion expects
 * an empty table.
 */
package com.tormeza.qrcreader;

import static com.tormeza.qrcreader.Support.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tormeza.qrcreader.models.HistoryFeed;
import com.tormeza.qrcreader.models.ParsedResultType;
import com.tormeza.qrcreader.models.ScannedResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DBHelperTest {

	private final DBHelper db = Utils.dbHelper(app());

	/**
	 * Every row gets the same json, type and format, so only the raw content tells rows apart.
	 */
	private ScannedResult insert(String raw) {
		ScannedResult result = new ScannedResult("{}", raw, new ParsedResultType("TEXT"), ScannedResult.FORMAT_QR_CODE);
		db.insertScannedResult(result);
		return result;
	}

	private String raws() {
		StringBuilder sb = new StringBuilder();
		// Unfiltered and unlimited, so the string lists every row, oldest first.
		for (ScannedResult r : db.getHistoryFeed(false, 0).getItems()) {
			sb.append(r.getRawContent()).append(' ');
		}
		return sb.toString().trim();
	}

	@Test
	public void duplicatesAreKeptUnlessTheSettingIsOff() {
		assertNull(db.getLastScannedResult(app()));
		insert("a");
		insert("b");
		insert("a");
		// The preference is unset here and defaults to true, so the repeated "a" is kept.
		assertEquals("a b a", raws());
		app().getSharedPreferences("PREFS_NAME", 0).edit().putBoolean("PREFS_ALLOW_DUPLICATE_RESULTS", false).commit();
		// Both earlier "a" rows are removed before the new one is added at the end.
		insert("a");
		assertEquals("b a", raws());
		assertEquals("a", db.getLastScannedResult(app()).getRawContent());
	}

	@Test
	public void favouriteIsStoredAndDeleteRemovesTheRow() {
		ScannedResult first = insert("first");
		ScannedResult second = insert("second");
		second.setFavorite(true);
		db.updateScannedResult(second);
		HistoryFeed feed = db.getHistoryFeed(false, 0);
		assertFalse(feed.getItems().get(0).isFavorite());
		assertTrue(feed.getItems().get(1).isFavorite());
		assertEquals("second", db.getHistoryFeed(true, 0).getItems().get(0).getRawContent());

		assertTrue(db.deleteScannedResult(first));
		// The row is already gone, so nothing matches and the call returns false.
		assertFalse(db.deleteScannedResult(first));
		assertEquals("second", raws());
	}
}
