/*
 * Runs the scan flow end to end without a camera. Support.camera writes the frame as a picture,
 * tap presses a main-screen button by its tag, and Support.scan runs the CaptureActivity stub and
 * returns its answer to MainActivity. MainActivity then saves the result to history, opens it by
 * type and redraws the home-screen widget. Tests change behavior through the PREFS_NAME
 * preferences and check history, toasts, started intents and widget views. Picked and shared
 * pictures arrive through the MediaStore provider below.
 */
package com.tormeza.qrcreader;

import static com.tormeza.qrcreader.Support.app;
import static com.tormeza.qrcreader.Support.camera;
import static com.tormeza.qrcreader.Support.historySize;
import static com.tormeza.qrcreader.Support.lastResult;
import static com.tormeza.qrcreader.Support.scan;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.tormeza.qrcreader.activities.HistoryActivity;
import com.tormeza.qrcreader.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

/**
 * HomeScreen lets an update addressed to the provider reach each widget, so getViewFor shows what
 * the app drew.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Support.HomeScreen.class)
public class ScanTest {

	/**
	 * Writes to the same preferences file the app reads; commit() is synchronous, so the value is
	 * stored before the next activity is built.
	 */
	private static void setting(String key, boolean value) {
		app().getSharedPreferences("PREFS_NAME", 0).edit().putBoolean(key, value).commit();
	}

	/**
	 * The intent's action chooses the start path: ACTION_MAIN requests the scanner when
	 * PREFS_AUTO_LAUNCH is on, ACTION_SEND decodes the shared picture, and the widget's action
	 * starts a scan.
	 */
	private static MainActivity start(Intent intent) {
		return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	/**
	 * Clicks each button whose tag equals the given string resource; it relies on every button on
	 * the screen having a tag.
	 */
	private static void tap(Activity activity, int stringId) {
		for (View button : StartTest.buttons(activity.findViewById(android.R.id.content), new java.util.ArrayList<android.widget.Button>())) {
			if (button.getTag().equals(activity.getString(stringId))) {
				button.performClick();
			}
		}
	}

	@Test
	public void scanSavesDrawsWidgetAndOpensByType() throws Exception {
		ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(app()));
		int widget = home.createWidget(QRCReaderAppWidgetProvider.class, R.layout.appwidget);
		MainActivity main = start(new Intent());

		// The frame must be written before scan(), because the scanner stub reads camera.png when
		// it is created.
		camera("https://example.org/a");
		tap(main, R.string.tag_scanbutton);
		assertEquals(Activity.RESULT_OK, scan(main));
		assertEquals("https://example.org/a", lastResult().getRawContent());
		assertEquals("URI", lastResult().getType().getName());
		// URLs open on their own by default, so the scan alone starts a viewer for the decoded
		// address.
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("https://example.org/a", opened.getDataString());
		// After a saved scan the widget shows the code as a bitmap.
		ImageView qr = (ImageView) home.getViewFor(widget).findViewById(R.id.qrCode);
		assertTrue(qr.getDrawable() instanceof BitmapDrawable);

		camera("tel:+15550100");
		tap(main, R.string.tag_scanbutton);
		scan(main);
		assertEquals("tel:+15550100", shadowOf(main).getNextStartedActivity().getDataString());
		assertEquals(2, historySize());
	}

	@Test
	public void autoOpenOffOpensNothingAndDuplicatesOffKeepOneRow() throws Exception {
		setting("PREFS_AUTO_URLS", false);
		// With both off, the same code scanned twice starts no viewer and leaves a single row.
		setting("PREFS_ALLOW_DUPLICATE_RESULTS", false);
		MainActivity main = start(new Intent());
		camera("https://example.org/a");
		tap(main, R.string.tag_scanbutton);
		scan(main);
		tap(main, R.string.tag_scanbutton);
		scan(main);
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals(1, historySize());
	}

	@Test
	public void frameWithoutCodeCancelsAndSavesNothing() throws Exception {
		MainActivity main = start(new Intent());
		// This writes a blank 200 by 200 picture, so the stub finds no code and answers
		// RESULT_CANCELED.
		camera(null);
		tap(main, R.string.tag_scanbutton);
		assertEquals(Activity.RESULT_CANCELED, scan(main));
		assertEquals(0, historySize());
	}

	@Test
	public void unrecognizedTypeToastsAndSavesNothing() {
		// A smart poster is a type the app has no case for, so decoding returns null and shows a
		// toast even though save is true.
		com.google.zxing.client.result.ParsedResult poster = new com.google.zxing.client.result.ParsedResult(
				com.google.zxing.client.result.ParsedResultType.NDEF_SMART_POSTER) {
			public String getDisplayResult() {
				return "poster";
			}
		};
		assertNull(MainActivity.decodeParsedResult(app(), poster, "poster", "QR_CODE", true));
		assertEquals("The code you scanned was not recognized.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, historySize());
	}

	@Test
	public void bulkScanRestartsAndAutoLaunchStartsScanner() throws Exception {
		// In bulk mode a result restarts the scanner, so the second scan() finds a new request
		// without another tap; with auto URLs off, no viewer is started between the scans.
		setting("PREFS_BULK_SCAN", true);
		setting("PREFS_AUTO_URLS", false);
		MainActivity main = start(new Intent());
		camera("https://example.org/a");
		tap(main, R.string.tag_scanbutton);
		scan(main);
		scan(main);
		assertEquals(2, historySize());

		setting("PREFS_AUTO_LAUNCH", true);
		MainActivity launched = start(new Intent(Intent.ACTION_MAIN));
		assertEquals("com.tormeza.qrcreader.QR_SCAN", shadowOf(launched).getNextStartedActivityForResult().intent.getAction());
	}

	/** The device's media store: answers an image uri with the picture's file path. */
	public static class MediaStore extends ContentProvider {
		/**
		 * Shared between the test and the provider: the test sets the picture's path before the
		 * app queries it.
		 */
		static String path;

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// With a path, the single column is DATA, the file-path column the app looks up. With
			// null it is named _id, so the lookup finds no DATA column and decoding ends in Error
			// decoding image.
			MatrixCursor cursor = new MatrixCursor(new String[] { path == null ? "_id" : android.provider.MediaStore.Images.Media.DATA });
			cursor.addRow(new Object[] { path });
			return cursor;
		}

		public String getType(Uri uri) {
			return "image/png";
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void pickedAndSharedPicturesAreDecoded() throws Exception {
		Robolectric.setupContentProvider(MediaStore.class, "media");
		Uri picked = Uri.parse("content://media/external/images/media/7");
		MediaStore.path = Support.qrPicture("picked.png", "hello picture").getPath();

		MainActivity main = start(new Intent());
		tap(main, R.string.tag_decodebutton);
		// The decode button asks for a picture through a chooser started for result.
		Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// receiveResult returns the picked uri to the activity as if the user had chosen it.
		shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
		assertEquals("Decoded and saved to history", ShadowToast.getTextOfLatestToast());
		assertEquals("hello picture", lastResult().getRawContent());

		// A picture without a code and a uri without a file path both end in the same error toast
		// and save nothing.
		MediaStore.path = Support.qrPicture("blank.png", null).getPath();
		shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
		assertEquals("Error decoding image", ShadowToast.getTextOfLatestToast());
		MediaStore.path = null;
		shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
		assertEquals("Error decoding image", ShadowToast.getTextOfLatestToast());

		MediaStore.path = Support.qrPicture("shared.png", "shared picture").getPath();
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, picked);
		assertEquals(MainActivity.class.getName(), send.resolveActivity(app().getPackageManager()).getClassName());
		start(send);
		assertEquals("shared picture", lastResult().getRawContent());
		start(new Intent(send).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(Support.qrPicture("file.png", "file picture"))));
		assertEquals("file picture", lastResult().getRawContent());
		// The picked, shared and file pictures; the two failures added no rows.
		assertEquals(3, historySize());
	}

	@Test
	public void widgetScansWhenEmptyAndOpensLastResultAfterAScan() throws Exception {
		ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(app()));
		int widget = home.createWidget(QRCReaderAppWidgetProvider.class, R.layout.appwidget);
		// Clicking the widget's view fires its pending intent; with empty history that intent asks
		// MainActivity to scan.
		home.getViewFor(widget).findViewById(R.id.qrCode).performClick();
		Intent tap = shadowOf(app()).getNextStartedActivity();
		assertEquals(MainActivity.ACTION_SCAN_FROM_WIDGET, tap.getAction());
		MainActivity main = start(tap);
		camera("https://example.org/w");
		assertEquals(Activity.RESULT_OK, scan(main));

		// Once a result is saved, the same click opens the last result through HistoryActivity
		// instead.
		home.getViewFor(widget).findViewById(R.id.qrCode).performClick();
		Intent open = shadowOf(app()).getNextStartedActivity();
		assertEquals(HistoryActivity.ACTION_OPEN_LAST_RESULT, open.getAction());
		HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class, open).setup().get();
		assertEquals("https://example.org/w", shadowOf(history).getNextStartedActivity().getDataString());

		// With launching from the widget off, the same intent starts no scanner; clearing first
		// keeps earlier intents from answering the check.
		setting("PREFS_LAUNCH_SCANNER_FROM_WIDGET", false);
		shadowOf(app()).clearNextStartedActivities();
		assertNull(shadowOf(start(tap)).getNextStartedActivityForResult());
	}

	/**
	 * Parses the code without saving and opens it; returns the started intent, or null when the
	 * result shows a dialog instead.
	 */
	private static Intent open(Activity activity, String code) {
		Utils.openScannedResult(Support.parse(code, false), app().getSharedPreferences("PREFS_NAME", 0), activity, false);
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void resultsOpenByType() {
		// Auto URLs are off, yet the URL below still opens, so this preference does not gate an
		// explicit open.
		setting("PREFS_AUTO_URLS", false);
		Activity activity = Robolectric.buildActivity(HistoryActivity.class).setup().get();
		// A MECARD opens the contact editor with the name and phone filled in from its fields.
		Intent contact = open(activity, "MECARD:N:Ann Lee;TEL:5550100;EMAIL:ann@example.org;;");
		assertEquals(Intent.ACTION_INSERT, contact.getAction());
		assertEquals("Ann Lee", contact.getStringExtra(android.provider.Contacts.People.NAME));
		assertEquals("5550100", contact.getStringExtra("phone"));
		Intent mail = open(activity, "mailto:ann@example.org");
		assertEquals("ann@example.org", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertEquals("geo:48.8584,2.2945", open(activity, "geo:48.8584,2.2945").getDataString());
		// An smsto code splits into the number, kept as data, and the message, passed as sms_body.
		Intent sms = open(activity, "smsto:5550100:hi");
		assertEquals("smsto:5550100", sms.getDataString());
		assertEquals("hi", sms.getStringExtra("sms_body"));
		assertEquals("tel:5550100", open(activity, "tel:5550100").getDataString());
		assertEquals("https://example.org/x", open(activity, "https://example.org/x").getDataString());

		// Wi-Fi and plain text start nothing and show a dialog instead; the Wi-Fi one lists
		// network, encryption and password on three lines.
		assertNull(open(activity, "WIFI:S:home;T:WPA;P:secret;;"));
		assertEquals("SSID: home\nEncryption: WPA\nPassword: secret",
				shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(open(activity, "plain words"));
		android.app.AlertDialog text = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		text.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		assertEquals("plain words", ((android.text.ClipboardManager) app().getSystemService(android.content.Context.CLIPBOARD_SERVICE)).getText().toString());
	}
}
