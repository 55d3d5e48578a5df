/*
 * Drives GenerateActivity under Robolectric and checks each form's text by decoding the image it
 * shows. The helpers pick a form by its label in the type spinner, fill fields by view id, press
 * generate and read the image back through decode. settle waits for the screen's background
 * threads and then drains the main looper. The tests cover each form, geo lookup against a local
 * geocoding server and the device location, the free tap that offers pro, the pro image actions,
 * requests coming from HistoryActivity, and shared text.
 */
package com.tormeza.qrcreader;

import static com.tormeza.qrcreader.Support.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.google.maps.GeocoderServer;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.Decoder;
import com.tormeza.qrcreader.activities.GenerateActivity;
import com.tormeza.qrcreader.activities.HistoryActivity;
import com.tormeza.qrcreader.activities.UnlockProActivity;
import com.tormeza.qrcreader.models.ParsedResultType;
import com.tormeza.qrcreader.models.ScannedResult;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GenerateTest {

	/** Lets the screen's background work (the app's own threads) end and their posts to the UI thread run. */
	static void settle() throws InterruptedException {
		// Joins only threads whose class lives in the app's package, so Robolectric's threads and
		// the JVM's own are left alone.
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getClass().getName().startsWith("com.tormeza.qrcreader")) {
				thread.join();
			}
		}
		// Idling comes after the joins, so callbacks the threads posted are already queued and run
		// here.
		ShadowLooper.idleMainLooper();
	}

	static String shownCode(Activity generate) throws Exception {
		BitmapDrawable drawable = (BitmapDrawable) ((ImageView) generate.findViewById(R.id.image)).getDrawable();
		// A missing drawable or bitmap means no code was drawn, which the tests check with
		// assertNull.
		if (drawable == null || drawable.getBitmap() == null) {
			return null;
		}
		return decode(drawable.getBitmap());
	}

	/**
	 * Reads a code as drawn, module by module: zxing 1.7's camera reader misses the finder patterns of
	 * some perfect codes (for "shared words", say), so the grid is sampled from the corners instead.
	 */
	static String decode(Bitmap bitmap) throws Exception {
		int width = bitmap.getWidth();
		int[] pixels = new int[width * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, bitmap.getHeight());
		// The scan is row-major, so top is the row of the first black pixel, while left and right
		// are the smallest and largest black columns over the whole image, which skips the white
		// margin. The image needs at least one pixel equal to Color.BLACK, or top stays -1.
		int left = width, top = -1, right = -1;
		for (int i = 0; i < pixels.length; i++) {
			if (pixels[i] == Color.BLACK) {
				top = top < 0 ? i / width : top;
				left = Math.min(left, i % width);
				right = Math.max(right, i % width);
			}
		}
		int module = 0;
		// Counts the black run from the top-left corner along the top row. That run is the top
		// edge of a finder pattern, seven modules wide, so 56 black pixels give a module size of
		// 8.
		while (pixels[top * width + left + module] == Color.BLACK) {
			module++;
		}
		module /= 7;
		// Gives the code's width in modules: 168 pixels at 8 per module gives 21.
		int size = (right - left + 1) / module;
		BitMatrix modules = new BitMatrix(size);
		for (int y = 0; y < size; y++) {
			for (int x = 0; x < size; x++) {
				// Samples each module at its centre, module / 2 pixels in from its corner, away
				// from its edges.
				if (pixels[(top + y * module + module / 2) * width + left + x * module + module / 2] == Color.BLACK) {
					modules.set(x, y);
				}
			}
		}
		// Decoder reads the module grid directly, with no finder-pattern search.
		return new Decoder().decode(modules).getText();
	}

	private static GenerateActivity open() {
		// setup runs create, start and resume, so the form is live when it is returned.
		return Robolectric.buildActivity(GenerateActivity.class).setup().get();
	}

	private static void type(Activity generate, int typeId, Object... fields) {
		Spinner spinner = (Spinner) generate.findViewById(R.id.generateType);
		// Picks the form by the position of its label in generate_types, so the tests do not
		// depend on the array's order.
		spinner.setSelection(Arrays.asList(generate.getResources().getStringArray(R.array.generate_types)).indexOf(generate.getString(typeId)));
		// Lets the selection reach the activity before the fields are filled.
		ShadowLooper.idleMainLooper();
		// Fields come in pairs: a view id, then its text.
		for (int i = 0; i < fields.length; i += 2) {
			((EditText) generate.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
		}
	}

	private static String generate(Activity generate, int typeId, Object... fields) throws Exception {
		type(generate, typeId, fields);
		generate.findViewById(R.id.generateButton).performClick();
		// Returns null when no image is shown after the click.
		return shownCode(generate);
	}

	@Test
	public void eachFormMakesItsCode() throws Exception {
		// One activity is reused for every form, so each generate replaces the previous image.
		GenerateActivity g = open();
		// The expected text lists fields in the order N, ADR, TEL, EMAIL, URL, NOTE, whatever
		// order they were typed in.
		assertEquals("MECARD:N:Ann Lee;ADR:1 Main St;TEL:5550100;EMAIL:ann@example.org;URL:https://ann.example;NOTE:friend;",
				generate(g, R.string.generate_type_mecard, R.id.contactName, "Ann Lee", R.id.contactPhone, "5550100", R.id.contactEmail,
						"ann@example.org", R.id.contactAddress, "1 Main St", R.id.contactUrl, "https://ann.example", R.id.contactNote, "friend"));
		assertEquals("WIFI:S:home;T:WPA;P:secret;",
				generate(g, R.string.generate_type_wifi, R.id.wifiSsid, "home", R.id.wifiEncryption, "WPA", R.id.wifiPassword, "secret"));
		assertEquals("mailto:ann@example.org;", generate(g, R.string.generate_type_email, R.id.emailAddress, "ann@example.org"));
		// Only the prefix of the phone code is checked.
		assertTrue(generate(g, R.string.generate_type_phone, R.id.phone, "5550100").startsWith("tel:5550100"));
		assertEquals("https://example.org/b", generate(g, R.string.generate_type_website, R.id.website, "https://example.org/b"));
		assertEquals("smsto:5550100:hi;", generate(g, R.string.generate_type_sms, R.id.smsNumber, "5550100", R.id.smsBody, "hi"));
		assertEquals("plain note", generate(g, R.string.generate_type_text, R.id.text, "plain note"));
		// Text that already reads as a contact is written out as a full MECARD, with every other
		// field empty.
		assertEquals("MECARD:N:Ann Lee;ADR:;TEL:;EMAIL:;URL:;NOTE:;", generate(g, R.string.generate_type_text, R.id.text, "MECARD:N:Ann Lee;;"));

		// Text that is not a web address draws nothing and raises the error toast.
		assertNull(generate(g, R.string.generate_type_website, R.id.website, "hello there"));
		assertEquals("Error creating QR code", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void geoFromAnAddressOrMyLocation() throws Exception {
		GeocoderServer geocoder = new GeocoderServer();
		// This server on port 80 answers the form's geocoding requests. stop runs in finally, so a
		// failing assertion still frees the port.
		geocoder.start(80);
		try {
			GenerateActivity g = open();
			type(g, R.string.generate_type_geo, R.id.geoAddress, "Eiffel Tower, Paris");
			// The lookup runs on an app thread, so settle waits for it before the image is read.
			g.locateClicked(null);
			settle();
			// The coordinates come from the server's answer for that address.
			assertEquals("geo:48.8584,2.2945;", shownCode(g));

			g = open();
			type(g, R.string.generate_type_geo, R.id.geoAddress, "Nowhere Street 0");
			g.locateClicked(null);
			settle();
			// An address the server does not know leaves no code drawn.
			assertNull(shownCode(g));
		} finally {
			geocoder.stop();
		}

		LocationManager locations = (LocationManager) app().getSystemService(android.content.Context.LOCATION_SERVICE);
		GenerateActivity g = open();
		type(g, R.string.generate_type_geo);
		// Permission and an enabled GPS provider are set before the click, and the fix is
		// simulated only after it.
		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		g.myLocationClicked(null);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(-33.8568);
		fix.setLongitude(151.2153);
		shadowOf(locations).simulateLocation(fix);
		settle();
		// Latitude and longitude go into the code as given, negative sign included.
		assertEquals("geo:-33.8568,151.2153;", shownCode(g));

		// With every provider off, the click shows a toast and no code.
		for (String provider : locations.getAllProviders()) {
			shadowOf(locations).setProviderEnabled(provider, false);
		}
		g.myLocationClicked(null);
		assertEquals("Please enable a GPS provider", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void freeImageTapOffersPro() throws Exception {
		GenerateActivity g = open();
		generate(g, R.string.generate_type_text, R.id.text, "free");
		// Without pro, tapping the image opens a dialog titled Pro instead of the list of actions.
		g.findViewById(R.id.image).performClick();
		AlertDialog pro = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Pro", shadowOf(pro).getTitle().toString());
		// The positive button leads to UnlockProActivity.
		pro.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(UnlockProActivity.class.getName(), shadowOf(g).getNextStartedActivity().getComponent().getClassName());
	}

	private static Intent chooseAction(GenerateActivity g, int itemId) throws Exception {
		// Clears earlier started activities, so the returned intent comes only from this action.
		shadowOf(app()).clearNextStartedActivities();
		g.findViewById(R.id.image).performClick();
		AlertDialog actions = ShadowAlertDialog.getLatestAlertDialog();
		// Picks the action by the position of its label in generate_code_dialog_items.
		shadowOf(actions).clickOnItem(Arrays.asList(g.getResources().getStringArray(R.array.generate_code_dialog_items)).indexOf(g.getString(itemId)));
		settle();
		// Null when the action starts no activity, as with save.
		return shadowOf(g).getNextStartedActivity();
	}

	@Test
	@Config(shadows = Support.PaidStore.class, instrumentedPackages = "com.android.vending.billing")
	public void proImageActionsSaveMailShareOpenAndKeep() throws Exception {
		// Pro is bought through the shadowed billing package before the activity opens, and
		// external storage is mounted so the image can be written.
		Support.buyPro();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		GenerateActivity g = open();
		generate(g, R.string.generate_type_website, R.id.website, "https://example.org/p");

		// Saving writes one PNG under Pictures/QRCodeReader and starts no activity.
		assertNull(chooseAction(g, R.string.generate_code_dialog_item_save));
		assertEquals("Image saved to SD card", ShadowToast.getTextOfLatestToast());
		File[] saved = new File(Environment.getExternalStorageDirectory(), "Pictures/QRCodeReader").listFiles();
		assertEquals(1, saved.length);
		assertTrue(saved[0].getName().endsWith(".png"));

		// Mail and share both attach the saved PNG as EXTRA_STREAM.
		Intent mail = chooseAction(g, R.string.generate_code_dialog_item_email);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertTrue(mail.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith(".png"));
		Intent share = chooseAction(g, R.string.generate_code_dialog_item_share);
		assertEquals("image/png", share.getType());
		assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith(".png"));

		// Open passes the code's URL as the intent's data.
		assertEquals("https://example.org/p", chooseAction(g, R.string.generate_code_dialog_item_open).getDataString());
		// Save-to-history stores the code, which then becomes the newest result.
		chooseAction(g, R.string.generate_code_dialog_item_save_history);
		assertEquals("Saved to history", ShadowToast.getTextOfLatestToast());
		assertEquals("https://example.org/p", Support.lastResult().getRawContent());
	}

	@Test
	@Config(shadows = Support.PaidStore.class, instrumentedPackages = "com.android.vending.billing")
	public void historyRequestsDrawTheCodeAndWriteIt() throws Exception {
		Support.buyPro();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		HistoryTest.save("https://example.org/r");
		HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
		// Indexed by position in HistoryActivity's pro menu. Open (0) and delete (2) are skipped;
		// 1 only asks for a drawing, 3 draws and saves, and 4 and 5 draw and then e-mail or share.
		String[] expected = { null, GenerateActivity.ACTION_GENERATE_CODE, null, GenerateActivity.ACTION_GENERATE_CODE_AND_SAVE,
				GenerateActivity.ACTION_GENERATE_CODE_AND_EMAIL, GenerateActivity.ACTION_GENERATE_CODE_AND_SHARE };
		for (int item = 1; item < expected.length; item++) {
			if (expected[item] == null) {
				continue;
			}
			// The menu is reopened from the first row for each item.
			shadowOf(((android.widget.ListView) history.findViewById(R.id.listView))).performItemClick(0);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
			Intent request = shadowOf(history).getNextStartedActivityForResult().intent;
			assertEquals(expected[item], request.getAction());
			shadowOf(app()).clearNextStartedActivities();
			// Replays the request intent that HistoryActivity sent to start GenerateActivity,
			// which draws the result's raw content on creation.
			GenerateActivity g = Robolectric.buildActivity(GenerateActivity.class, request).setup().get();
			assertEquals("https://example.org/r", shownCode(g));
			// The save and send steps run on app threads, so settle comes before their toast or
			// intent is checked.
			settle();
			if (item == 3) {
				assertEquals("Image saved to SD card", ShadowToast.getTextOfLatestToast());
			} else if (item > 3) {
				assertTrue(shadowOf(g).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith(".png"));
			}
		}
	}

	@Test
	public void requestWithoutRawContentIsRebuiltFromItsResult() throws Exception {
		// Raw content is null, so the code has to be built from the JSON and the type: an SMS with
		// body "hi" and no number gives "smsto::hi;".
		ScannedResult sms = new ScannedResult("{\"body\":\"hi\"}", null, new ParsedResultType("SMS"), "QR_CODE");
		Intent request = new Intent(GenerateActivity.ACTION_GENERATE_CODE).putExtra(GenerateActivity.EXTRA_SCANNED_RESULT, sms)
				.putExtra(GenerateActivity.EXTRA_ENCODE_CONTENT_TYPE, com.google.zxing.client.android.Contents.Type.TEXT);
		assertEquals("smsto::hi;", shownCode(Robolectric.buildActivity(GenerateActivity.class, request).setup().get()));
	}

	@Test
	public void sharedTextIsDrawn() throws Exception {
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "shared words");
		// The manifest routes plain-text sends to GenerateActivity.
		assertEquals(GenerateActivity.class.getName(), send.resolveActivity(app().getPackageManager()).getClassName());
		assertEquals("shared words", shownCode(Robolectric.buildActivity(GenerateActivity.class, send).setup().get()));
	}
}
