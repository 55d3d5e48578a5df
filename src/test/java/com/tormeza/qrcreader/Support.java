package com.tormeza.qrcreader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import com.android.vending.billing.BillingService;
import com.google.zxing.client.android.CaptureActivity;
import com.tormeza.qrcreader.activities.GenerateActivity;
import com.tormeza.qrcreader.activities.MainActivity;
import com.tormeza.qrcreader.activities.UnlockProActivity;
import com.tormeza.qrcreader.models.ParsedResultType;
import com.tormeza.qrcreader.models.ScannedResult;

import java.io.File;
import java.io.FileOutputStream;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** What the tests share: pictures of codes, the scanner's round trip, the device's parts they set. */
final class Support {

	static android.app.Application app() {
		return RuntimeEnvironment.getApplication();
	}

	static File qrPicture(String name, String text) throws Exception {
		File file = new File(app().getExternalFilesDir(null), name);
		Bitmap picture = text == null ? Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)
				: GenerateActivity.doEncode(app(), new ScannedResult(null, text, new ParsedResultType("TEXT"), "QR_CODE"), 300);
		FileOutputStream out = new FileOutputStream(file);
		picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	/** Points the camera at a code (null: at nothing). */
	static void camera(String text) throws Exception {
		qrPicture("camera.png", text);
	}

	/** Runs the scanner that the activity started and hands its answer back; returns the answer's code. */
	static int scan(Activity activity) {
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals("com.tormeza.qrcreader.QR_SCAN", started.intent.getAction());
		ComponentName scanner = started.intent.resolveActivity(app().getPackageManager());
		assertEquals(CaptureActivity.class.getName(), scanner.getClassName());
		Activity capture = Robolectric.buildActivity(CaptureActivity.class, new Intent(started.intent)).setup().get();
		int code = shadowOf(capture).getResultCode();
		shadowOf(app()).clearNextStartedActivities();
		shadowOf(activity).receiveResult(started.intent, code, shadowOf(capture).getResultIntent());
		return code;
	}

	/** Taps Buy on the unlock screen; with PaidStore the store answers paid. */
	static void buyPro() {
		UnlockProActivity unlock = Robolectric.buildActivity(UnlockProActivity.class).setup().get();
		for (android.widget.Button button : StartTest.buttons(unlock.findViewById(android.R.id.content), new java.util.ArrayList<android.widget.Button>())) {
			button.performClick();
		}
	}

	/** Parses a code's text and makes its result as the app does, saved to history when save is true. */
	static ScannedResult parse(String code, boolean save) {
		return MainActivity.decodeParsedResult(app(),
				com.google.zxing.client.result.ResultParser.parseResult(new com.google.zxing.Result(code, null, null, null)), code, "QR_CODE", save);
	}

	static ScannedResult lastResult() {
		return Utils.dbHelper(app()).getLastScannedResult(app());
	}

	static int historySize() {
		return Utils.dbHelper(app()).getHistoryFeed(false, 0).getItems().size();
	}

	/** The launcher's part of a home screen: an update for the provider reaches each of its widgets. */
	@Implements(android.appwidget.AppWidgetManager.class)
	public static class HomeScreen extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	/** The store, when the user pays: tests that buy pro run with this shadow of the billing stand-in. */
	@Implements(BillingService.class)
	public static class PaidStore {
		@Implementation
		protected boolean isPaid(String productId) {
			return true;
		}
	}
}
