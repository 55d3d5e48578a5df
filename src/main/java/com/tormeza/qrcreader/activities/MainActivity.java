/*
 * Main screen of the reader. It picks a layout by pro status, loads the stored history feed, and
 * starts scans from a button, the widget, a shared image or on launch. Every decoded payload ends
 * in decodeParsedResult, whether it comes back from the scanner activity as extras or is read from
 * an image with the zxing QRCodeReader. That method serializes the typed zxing result to JSON,
 * wraps it in a ScannedResult and stores it through Utils.dbHelper, then refreshes the widgets.
 * Preferences in the "PREFS_NAME" file, written by SettingsActivity, decide auto-launch, widget
 * launch and bulk scanning.
 */
package com.tormeza.qrcreader.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.Result;
import com.google.zxing.client.result.AddressBookParsedResult;
import com.google.zxing.client.result.CalendarParsedResult;
import com.google.zxing.client.result.EmailAddressParsedResult;
import com.google.zxing.client.result.GeoParsedResult;
import com.google.zxing.client.result.ISBNParsedResult;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ProductParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.client.result.SMSParsedResult;
import com.google.zxing.client.result.TelParsedResult;
import com.google.zxing.client.result.TextParsedResult;
import com.google.zxing.client.result.URIParsedResult;
import com.google.zxing.client.result.WifiParsedResult;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.tormeza.qrcreader.MyApplication;
import com.tormeza.qrcreader.R;
import com.tormeza.qrcreader.RGBLuminanceSource;
import com.tormeza.qrcreader.Utils;
import com.tormeza.qrcreader.models.HistoryFeed;
import com.tormeza.qrcreader.models.ParsedResultType;
import com.tormeza.qrcreader.models.ScannedResult;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

public class MainActivity extends Activity {

	/**
	 * Loaded by initFeed from the database. It is static, so all instances share it and it
	 * outlives any single activity instance; scanner results are also appended to it in memory
	 * after they are saved.
	 */
	private static HistoryFeed historyFeed = null;

	/**
	 * Intent action that marks a launch from the home screen widget; onCreate compares the
	 * incoming action against it.
	 */
	public static final String ACTION_SCAN_FROM_WIDGET = "ACTION_SCAN_FROM_WIDGET";

	private SharedPreferences prefs;

	private Resources resources;

	/**
	 * Group, order and item ids for the three options-menu entries. The order values put Help
	 * first, About second and More Apps third, and onOptionsItemSelected switches on the item ids.
	 */
	private static final int MENU_GROUP_ONE = 0;

	private static final int MENU_ORDER_HELP = MENU_GROUP_ONE + 0;

	private static final int MENU_ORDER_ABOUT = MENU_GROUP_ONE + 1;

	private static final int MENU_ORDER_MORE_APPS = MENU_GROUP_ONE + 2;

	private static final int MENU_ITEM_HELP = 0;

	private static final int MENU_ITEM_ABOUT = 1;

	private static final int MENU_ITEM_MORE_APPS = 2;

	/**
	 * Action string used for every scanner launch. It is set once in onCreate, before any scan can
	 * be started.
	 */
	private String scanIntentAction;

	private Tracker mTracker;

	private AdView mAdView;

	private static final String TAG = "MainActivity";

	/**
	 * Request codes that let onActivityResult tell a scanner result from an image picked in the
	 * chooser.
	 */
	private static final int SCANNER_RESULT = 1234;
	private static final int REQUEST_SELECT_PICTURE = 1235;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Same preference file and private mode 0 as SettingsActivity, so toggles saved there are
		// read here.
		prefs = this.getSharedPreferences("PREFS_NAME", 0);
		resources = this.getResources();

		scanIntentAction = "com.tormeza.qrcreader.QR_SCAN";

		// The pro layout is chosen when Utils.isAppPro reports true. The ad lookup below copes
		// with a layout that has no ad view.
		if (Utils.isAppPro(this)) {
			setContentView(R.layout.main_pro);
		} else {
			setContentView(R.layout.main);
		}

		MyApplication application = (MyApplication) getApplication();
		mTracker = application.getDefaultTracker();

		initFeed();

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		String action = intent.getAction();

		// Auto-launch the scanner only on a fresh start. onRetainNonConfigurationInstance always
		// returns an object, so getLastNonConfigurationInstance is non-null after a configuration
		// change and rotating the screen does not start a second scan. A null action or
		// ACTION_MAIN means an ordinary launcher start.
		if (prefs.getBoolean("PREFS_AUTO_LAUNCH", false)
				&& (getLastNonConfigurationInstance() == null)
				&& (action == null || action.equals(Intent.ACTION_MAIN))) {
			Intent i = new Intent(scanIntentAction);
			startActivityForResult(i, SCANNER_RESULT);
		} else if ((action != null) && action.equals(ACTION_SCAN_FROM_WIDGET)
				&& (getLastNonConfigurationInstance() == null)) {
			// A widget launch opens the scanner if either the widget preference (default true) or
			// auto-launch is on. With both off, the main screen is simply shown.
			if (prefs.getBoolean("PREFS_LAUNCH_SCANNER_FROM_WIDGET", true)
					|| prefs.getBoolean("PREFS_AUTO_LAUNCH", false)) {
				Intent i = new Intent(scanIntentAction);
				startActivityForResult(i, SCANNER_RESULT);
			}
		}

		// Images shared into the app arrive as ACTION_SEND with EXTRA_STREAM. The uri is turned
		// into a file path and decoded at once, whichever launch branch above ran, but not again
		// after a configuration change.
		if (Intent.ACTION_SEND.equals(action) && extras != null
				&& (getLastNonConfigurationInstance() == null)) {
			if (extras.containsKey(Intent.EXTRA_STREAM)) {
				Uri uri = (Uri) extras.getParcelable(Intent.EXTRA_STREAM);
				String img_path = getImagePath(uri);
				Bitmap b = BitmapFactory.decodeFile(img_path);
				decodeBitmap(b);
			}
		}

		mAdView = (AdView) findViewById(R.id.adView);
		// findViewById returns null when the inflated layout has no adView, so ads load only when
		// the layout contains one.
		if (mAdView != null) {
			AdRequest adRequest = new AdRequest.Builder()
					.build();

			mAdView.loadAd(adRequest);
		}
	}

	private String getImagePath(Uri uri) {
		String fileScheme = "file://";

		String select_image_path = "";
		if (uri.toString().startsWith(fileScheme)) {
			File file;
			try {
				file = new File(new URI(uri.toString()));
				select_image_path = file.getPath();
			} catch (URISyntaxException e) {

			}

		} else {
			String[] projection = { MediaStore.Images.Media.DATA };
			// managedQuery ties the cursor's lifecycle to this activity.
			Cursor cursor = managedQuery(uri, projection, null, null, null);
			int column_index = cursor == null ? -1 : cursor
					.getColumnIndex(MediaStore.Images.Media.DATA);
			if (column_index >= 0 && cursor.moveToFirst()) {
				select_image_path = cursor.getString(column_index);
			}
		}

		return select_image_path;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(MENU_GROUP_ONE, MENU_ITEM_HELP, MENU_ORDER_HELP, "Help")
				.setIcon(android.R.drawable.ic_menu_help);

		menu.add(MENU_GROUP_ONE, MENU_ITEM_ABOUT, MENU_ORDER_ABOUT, "About")
				.setIcon(android.R.drawable.ic_menu_info_details);

		menu.add(MENU_GROUP_ONE, MENU_ITEM_MORE_APPS, MENU_ORDER_MORE_APPS,
				"More Apps").setIcon(android.R.drawable.ic_menu_more);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Each case shows a dialog or starts an activity. Every path then returns the superclass
		// result.
		switch (item.getItemId()) {
		case MENU_ITEM_HELP:
			new AlertDialog.Builder(MainActivity.this)
					.setTitle("Help")
					.setView(vi.inflate(R.layout.info_help_dialog, null))
					.setNegativeButton("Close",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// do nothing
								}
							}).create().show();

			break;
		case MENU_ITEM_ABOUT:
			new AlertDialog.Builder(MainActivity.this)
					.setTitle("Info")
					.setView(vi.inflate(R.layout.info_about_dialog, null))
					.setPositiveButton("Contact us",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {

									startActivity(new Intent(
											Intent.ACTION_SEND)
											.setType("plain/text")
											.putExtra(
													Intent.EXTRA_EMAIL,
													new String[] { "support@app.example" })
											.putExtra(Intent.EXTRA_SUBJECT,
													"QRC Reader Android")
											.putExtra(Intent.EXTRA_TEXT, ""));
								}
							})
					.setNeutralButton("QRC Maker",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									startActivity(new Intent(
											Intent.ACTION_VIEW, Uri
													.parse("http://www.codes.example/")));
								}
							}).create().show();
			break;
		case MENU_ITEM_MORE_APPS:
			startActivity(new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("market://search?q=pub:%22Example%20Publisher%22")));
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Any non-null object is enough here. onCreate only checks whether the retained instance is
	 * null, to tell a configuration change from a fresh start.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		return new Object();
	}

	/**
	 * Replaces the static historyFeed with a fresh read from the database. It runs from onCreate
	 * and again on every onPause, so items appended in memory are replaced by the stored list.
	 */
	private void initFeed() {
		historyFeed = Utils.dbHelper(this).getHistoryFeed(false, 0);
	}

	@Override
	public void onDestroy() {
		// Destroy the AdView.
		if (mAdView != null) {
			mAdView.destroy();
		}

		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Resume the AdView.
		if (mAdView != null) {
			mAdView.resume();
		}

		// setup analytics
		mTracker.setScreenName("Main");
		// The screen name is set on the tracker before the hit is sent. mTracker is assigned in
		// onCreate, which always runs before onResume.
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());

	}

	@Override
	protected void onPause() {
		// Reloading on pause refreshes the shared feed from the database each time this screen is
		// left.
		initFeed();

		// Pause the AdView.
		if (mAdView != null) {
			mAdView.pause();
		}

		super.onPause();
	}

	/**
	 * onClick target for the main-screen buttons. It matches the view's tag against the tag string
	 * resources, so each button needs a non-null tag equal to one of them. The first matching
	 * branch wins, and an unmatched tag does nothing.
	 */
	public void buttonClicked(View v) {
		String tag = v.getTag().toString();

		if (tag.equals(resources.getString(R.string.tag_scanbutton))) {
			startActivityForResult(new Intent(scanIntentAction), SCANNER_RESULT);
		} else if (tag.equals(resources.getString(R.string.tag_sharebutton))) {
			startActivity(new Intent(MainActivity.this, ShareActivity.class));
		} else if (tag.equals(resources.getString(R.string.tag_settingsbutton))) {
			startActivity(new Intent(MainActivity.this, SettingsActivity.class));
		} else if (tag.equals(resources.getString(R.string.tag_historybutton))) {
			// FLAG_ACTIVITY_NO_HISTORY keeps the history screen off the back stack once the user
			// leaves it.
			startActivity(new Intent(MainActivity.this, HistoryActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
		} else if (tag.equals(resources.getString(R.string.tag_helpbutton))) {
			startActivity(new Intent(MainActivity.this, HelpActivity.class));
		} else if (tag.equals(resources.getString(R.string.tag_generatebutton))) {
			startActivity(new Intent(MainActivity.this, GenerateActivity.class));
		} else if (tag.equals(resources.getString(R.string.tag_linkbutton))) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse("http://www.codes.example/")));
		} else if (tag.equals(resources.getString(R.string.tag_aboutbutton))) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse("http://www.codes.example/")));
		} else if (tag.equals(resources.getString(R.string.tag_buyprobutton))) {
			startActivity(new Intent(MainActivity.this,
					UnlockProActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
		} else if (tag.equals(resources.getString(R.string.tag_statsbutton))) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri
					.parse("http://www.codes.example/")));
		} else if (tag.equals(resources.getString(R.string.tag_decodebutton))) {
			// decode an image
			startActivityForResult(
					Intent.createChooser(
							new Intent(Intent.ACTION_GET_CONTENT)
									.setType("image/*"), "Select image"),
					REQUEST_SELECT_PICTURE);
		}

	}

	/**
	 * Persists one result, then refreshes the home-screen widgets so they show the new entry. It
	 * is static and needs only a Context.
	 */
	public static void saveScannedResult(ScannedResult scannedResult,
			Context context) {
		Utils.dbHelper(context).insertScannedResult(scannedResult);
		Utils.updateWidgets(context);
	}

	/**
	 * Builds a ScannedResult from a zxing ParsedResult. The branch taken is the zxing type whose
	 * name equals the name from the app's ParsedResultType; it casts to the concrete result class
	 * and serializes it with Gson, so the JSON carries that class's fields. For a URI code, the
	 * URIParsedResult becomes JSON stored with the raw contents, type and format. Unlisted types
	 * leave scannedResult null, show the not-recognized toast and return null, which callers
	 * check.
	 */
	public static ScannedResult decodeParsedResult(Context context,
			ParsedResult pr, String contents, String format, boolean doSave) {
		ParsedResultType type = new ParsedResultType(pr.getType());

		String typeName = type.getName();
		Gson gson = new Gson();
		ScannedResult scannedResult = null;

		boolean foundItem = true;

		if (typeName.equals(com.google.zxing.client.result.ParsedResultType.ADDRESSBOOK.toString())) {
			AddressBookParsedResult apr = (AddressBookParsedResult) pr;
			String json = gson.toJson(apr);
			scannedResult = new ScannedResult(json, contents, type, format);
		} else if (typeName.equals(com.google.zxing.client.result.ParsedResultType.CALENDAR.toString())) {
			CalendarParsedResult cpr = (CalendarParsedResult) pr;
			String json = gson.toJson(cpr);
			scannedResult = new ScannedResult(json, contents, type, format);
		} else if (typeName.equals(com.google.zxing.client.result.ParsedResultType.EMAIL_ADDRESS.toString())) {
			EmailAddressParsedResult epr = (EmailAddressParsedResult) pr;
			String json = gson.toJson(epr);
			scannedResult = new ScannedResult(json, contents, type, format);
		} else if (typeName.equals(com.google.zxing.client.result.ParsedResultType.GEO.toString())) {
			GeoParsedResult gpr = (GeoParsedResult) pr;
			String json = gson.toJson(gpr);
			scannedResult = new ScannedResult(json, contents, type, format);
		} else if (typeName.equals(com.google.zxing.client.result.ParsedResultType.ISBN.toString())) {
			ISBNParsedResult isbnpr = (ISBNParsedResult) pr;
			String json = gson.toJson(isbnpr);
			scannedResult = new ScannedResult(json, contents, type, format);
		} else if (typeName.equals(com.google.zxing.client.result.ParsedResultType.PRODUCT.toString())) {
			ProductParsedResult ppr = (ProductParsedResult) pr;
			String json = gson.toJson(ppr);
			scannedResult = new ScannedResult(json, contents, type, format);
		} else if (typeName.equals(com.google.zxing.client.result.ParsedResultType.SMS.toString())) {
			SMSParsedResult spr = (SMSParsedResult) pr;
			String json = gson.toJson(spr);
			scannedResult = new ScannedResult(json, contents, type, format);
		} else if (typeName.equals(com.google.zxing.client.result.ParsedResultType.TEL.toString())) {
			TelParsedResult tpr = (TelParsedResult) pr;
			String json = gson.toJson(tpr);
			scannedResult = new ScannedResult(json, contents, type, format);
		} else if (typeName.equals(com.google.zxing.client.result.ParsedResultType.TEXT.toString())) {
			TextParsedResult tpr = (TextParsedResult) pr;
			String json = gson.toJson(tpr);
			scannedResult = new ScannedResult(json, contents, type, format);
		} else if (typeName.equals(com.google.zxing.client.result.ParsedResultType.URI.toString())) {
			URIParsedResult upr = (URIParsedResult) pr;
			String json = gson.toJson(upr);
			scannedResult = new ScannedResult(json, contents, type, format);
		} else if (typeName.equals(com.google.zxing.client.result.ParsedResultType.WIFI.toString())) {
			WifiParsedResult wpr = (WifiParsedResult) pr;
			String json = gson.toJson(wpr);
			scannedResult = new ScannedResult(json, contents, type, format);
		} else {
			foundItem = false;
		}

		// Saving happens only when doSave is true. A recognized result with doSave false is
		// returned without saving and without a toast.
		if (foundItem && (scannedResult != null) && doSave) {
			MainActivity.saveScannedResult(scannedResult, context);
		} else if (!foundItem || (scannedResult == null)) {
			Toast.makeText(context,
					"The code you scanned was not recognized.",
					Toast.LENGTH_LONG).show();
		}

		return scannedResult;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
		case SCANNER_RESULT:
			if (resultCode == RESULT_OK) {
				// The scanner activity returns its payload as extras. The intent is read only on
				// RESULT_OK, since a cancelled scan may deliver no data.
				String contents = intent.getStringExtra("SCAN_RESULT");
				String format = intent.getStringExtra("SCAN_RESULT_FORMAT");
				byte[] rawBytes = intent.getByteArrayExtra("rawBytes");

				// The format is fixed to QR_CODE and the result points are null. ResultParser
				// works from the text, and the scanner's own format string is passed on separately
				// for storage.
				Result r = new Result(contents, rawBytes, null,
						BarcodeFormat.QR_CODE);

				ParsedResult pr = ResultParser.parseResult(r);
				ScannedResult scannedResult = decodeParsedResult(
						MainActivity.this, pr, contents, format, true);

				// auto launch if desired
				if (scannedResult != null) {

					// Utils.openScannedResult may start another app, depending on preferences.
					// When no activity handles its intent, the failure is reported by a toast
					// instead of crashing.
					try {
						Utils.openScannedResult(scannedResult, prefs,
								MainActivity.this, true);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(MainActivity.this,
								"The code failed to open.", Toast.LENGTH_LONG)
								.show();
					}

					// Appended in memory after the database insert, so the shared feed matches
					// without a reload. historyFeed is null when initFeed produced no feed.
					if (historyFeed != null) {
						historyFeed.add(scannedResult);
					}
				}
			}

			// handle bulk scanning
			if (prefs.getBoolean("PREFS_BULK_SCAN", false)
					&& (resultCode == RESULT_OK)) {
				// Bulk mode relaunches the scanner after each successful scan. A cancel returns a
				// result code other than RESULT_OK and ends the loop.
				Intent i = new Intent(scanIntentAction);
				startActivityForResult(i, SCANNER_RESULT);
			}

			break;
		// A picked image is decoded the same way as a shared one. After this case, control falls
		// into default, which only breaks.
		case REQUEST_SELECT_PICTURE:
			if (resultCode == RESULT_OK) {
				Uri selectedImage = intent.getData();
				String img_path = getImagePath(selectedImage);
				Bitmap b = BitmapFactory.decodeFile(img_path);
				decodeBitmap(b);
			}
		default:
			break;
		}
	}

	/**
	 * Decodes one QR code from a bitmap in memory. RGBLuminanceSource turns the pixels into
	 * luminance, HybridBinarizer turns that into black and white, and QRCodeReader searches the
	 * result. QRCodeReader throws when no code is found, which leads to the generic error toast.
	 * OutOfMemoryError is an Error rather than an Exception, so it needs its own catch to show the
	 * size message. A null bitmap, from an unreadable file or an empty path, also shows the
	 * generic error.
	 */
	private void decodeBitmap(Bitmap bitmap) {
		if (bitmap != null) {
			// converts the bitmap into a readable format for the decoder
			BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(
					new RGBLuminanceSource(bitmap)));
			QRCodeReader reader = new QRCodeReader();
			try {
				// tries to read a QR code from the bitmap
				Result result = reader.decode(binaryBitmap);
				
				ParsedResult pr = ResultParser.parseResult(result);
				// The text and the format name reported by the reader are stored with doSave set
				// to true, so the result goes to the database and the widgets.
				if (decodeParsedResult(MainActivity.this, pr, result.getText(), result.getBarcodeFormat().getName(), true) != null) {
					Toast.makeText(MainActivity.this, "Decoded and saved to history", Toast.LENGTH_LONG).show();
				}
			}  catch (OutOfMemoryError e) {
				Toast.makeText(MainActivity.this, "Error decoding image: image size too large", Toast.LENGTH_LONG).show();
			} catch (Exception e) {
				Toast.makeText(MainActivity.this, "Error decoding image", Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(MainActivity.this, "Error decoding image", Toast.LENGTH_LONG).show();
		}
	}

}
