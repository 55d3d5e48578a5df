/*
 * Drives HistoryActivity over three stored results, newest last: a URL, a phone number and plain
 * text. The helpers read rows straight from the list adapter, pick filter entries by label, and
 * tap rows to get the menu dialog. The tests cover display and filtering, favourites persisting
 * across activities, the free and pro row menus, and the open-last-result action.
 */
package com.tormeza.qrcreader;

import static com.tormeza.qrcreader.Support.app;
import static com.tormeza.qrcreader.Support.historySize;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.tormeza.qrcreader.activities.GenerateActivity;
import com.tormeza.qrcreader.activities.HistoryActivity;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

	static void save(String code) {
		// Stores the code through Support.parse, with its second argument true.
		Support.parse(code, true);
	}

	@Before
	public void threeResults() {
		// Inserted in this order, so rows 0, 1 and 2 hold the URL, the phone number and the text.
		save("https://example.org/h");
		save("tel:5550100");
		save("just some text");
	}

	private static HistoryActivity open() {
		return Robolectric.buildActivity(HistoryActivity.class).setup().get();
	}

	private static ListView list(Activity history) {
		return (ListView) history.findViewById(R.id.listView);
	}

	private static View row(Activity history, int position) {
		// Builds the row view straight from the adapter, so no layout pass is needed.
		return list(history).getAdapter().getView(position, null, list(history));
	}

	private static String text(Activity history, int position) {
		return ((TextView) row(history, position).findViewById(R.id.text)).getText().toString();
	}

	private static void filter(Activity history, int stringId) {
		Spinner spinner = (Spinner) history.findViewById(R.id.spinner);
		// Selects the filter by the position of its label in history_spinner_entries, then idles
		// so the list filters again.
		spinner.setSelection(Arrays.asList(history.getResources().getStringArray(R.array.history_spinner_entries)).indexOf(history.getString(stringId)));
		ShadowLooper.idleMainLooper();
	}

	private static AlertDialog tapRow(Activity history, int position) {
		// Idles first, so any pending list update has run before the click.
		ShadowLooper.idleMainLooper();
		shadowOf(list(history)).performItemClick(position);
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static String items(AlertDialog dialog) {
		return Arrays.toString(shadowOf(dialog).getItems());
	}

	@Test
	public void listShowsResultsAndFiltersByType() {
		HistoryActivity history = open();
		assertEquals(3, list(history).getAdapter().getCount());
		assertEquals("https://example.org/h", text(history, 0));
		// A tel: result shows only the number.
		assertEquals("5550100", text(history, 1));
		assertEquals("just some text", text(history, 2));
		// The date reads as year-month-day hours:minutes.
		assertTrue(((TextView) row(history, 0).findViewById(R.id.date)).getText().toString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
		assertNotNull(((ImageView) row(history, 0).findViewById(R.id.icon)).getDrawable());
		filter(history, R.string.history_spinner_phone_number);
		assertEquals(1, list(history).getAdapter().getCount());
		assertEquals("5550100", text(history, 0));
	}

	@Test
	public void starMakesAFavouriteThatIsStored() {
		// The star is clicked in one activity and checked in a fresh one, so the favourite must
		// have reached the database.
		row(open(), 1).findViewById(R.id.favorite).performClick();
		HistoryActivity history = open();
		filter(history, R.string.history_spinner_favorite);
		assertEquals(1, list(history).getAdapter().getCount());
		assertEquals("5550100", text(history, 0));
	}

	@Test
	public void freeMenuOpensAndDeletesAndLongPressDeletes() {
		HistoryActivity history = open();
		AlertDialog menu = tapRow(history, 0);
		// Without pro, the row menu has only open and delete.
		assertEquals("[open, delete]", items(menu));
		shadowOf(menu).clickOnItem(0);
		// Open views the stored URL.
		assertEquals("https://example.org/h", shadowOf(history).getNextStartedActivity().getDataString());

		shadowOf(tapRow(history, 0)).clickOnItem(1);
		assertEquals(2, list(history).getAdapter().getCount());
		// Delete removes the row from both the list and the database.
		assertEquals(2, historySize());

		// A long press opens a dialog whose first item deletes that row, here the phone number.
		list(history).getOnItemLongClickListener().onItemLongClick(list(history), row(history, 0), 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(1, list(history).getAdapter().getCount());
		assertEquals("just some text", Support.lastResult().getRawContent());
	}

	@Test
	public void openLastResultOpensTheNewestOrAlertsWhenEmpty() {
		Intent intent = new Intent(app(), HistoryActivity.class).setAction(HistoryActivity.ACTION_OPEN_LAST_RESULT);
		HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, intent).setup().get();
		// The dialog's message is the newest result's text.
		assertEquals("just some text", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		// Empties the database, so the next launch finds no last result.
		Utils.dbHelper(app()).getHistoryFeed(false, 0).getItems().forEach(r -> Utils.dbHelper(app()).deleteScannedResult(r));
		history = Robolectric.buildActivity(HistoryActivity.class, intent).setup().get();
		// With no result, the dialog is titled History.
		assertEquals("History", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	@Config(shadows = Support.PaidStore.class, instrumentedPackages = "com.android.vending.billing")
	public void proMenuCopiesTextAndListsWhatGenerateSaved() {
		Support.buyPro();
		HistoryActivity history = open();
		AlertDialog menu = tapRow(history, 2);
		// Pro adds generate, save, email, share and copy text to the menu.
		assertEquals("[open, generate QR, delete, save, email, share, copy text]", items(menu));
		shadowOf(menu).clickOnItem(6);
		// Copy text puts the raw content on the clipboard.
		assertEquals("just some text", ((android.text.ClipboardManager) app().getSystemService(android.content.Context.CLIPBOARD_SERVICE)).getText());

		shadowOf(tapRow(history, 0)).clickOnItem(1);
		Intent generate = shadowOf(history).getNextStartedActivityForResult().intent;
		assertEquals(GenerateActivity.ACTION_GENERATE_CODE, generate.getAction());
		// A result is stored before the OK result is delivered, so the reload has one more row to
		// show.
		save("https://example.org/new");
		shadowOf(history).receiveResult(generate, Activity.RESULT_OK, null);
		// Receiving RESULT_OK reloads the list from the database, which gives four rows.
		assertEquals(4, list(history).getAdapter().getCount());
		// Row 3, the newest, is deleted through menu item 2.
		shadowOf(tapRow(history, 3)).clickOnItem(2);
		assertEquals(3, list(history).getAdapter().getCount());
		assertEquals(3, historySize());
	}
}
