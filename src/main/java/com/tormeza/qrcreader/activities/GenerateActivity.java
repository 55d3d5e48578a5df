/*
 * Builds QR code images from form input or from content passed in by an intent, displays them, and
 * hands the bitmap on to be saved, emailed or shared. A spinner picks one of eight input forms.
 * The generate-button handler turns the chosen form into a zxing parsed result, serialises it with
 * Gson into a ScannedResult, asks Utils for its raw text, and passes that to a QRCodeEncoder. When
 * the activity is started with an action and extras, the input UI is hidden and encoding happens
 * at once; the ACTION_GENERATE_CODE_AND_* actions then pass the bitmap to a WriteSDCardTask. Geo
 * codes take coordinates from device location updates or from a background geocoding request, and
 * both paths end by re-running the generate-button path.
 */
package com.tormeza.qrcreader.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.WriterException;
import com.google.zxing.client.android.Contents;
import com.google.zxing.client.android.Intents;
import com.google.zxing.client.android.encode.QRCodeEncoder;
import com.google.zxing.client.result.AddressBookParsedResult;
import com.google.zxing.client.result.EmailAddressParsedResult;
import com.google.zxing.client.result.GeoParsedResult;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.client.result.SMSParsedResult;
import com.google.zxing.client.result.TelParsedResult;
import com.google.zxing.client.result.URIParsedResult;
import com.google.zxing.client.result.WifiParsedResult;
import com.tormeza.qrcreader.MyApplication;
import com.tormeza.qrcreader.R;
import com.tormeza.qrcreader.SDCardWriteListener;
import com.tormeza.qrcreader.Utils;
import com.tormeza.qrcreader.WriteSDCardTask;
import com.tormeza.qrcreader.models.GoogleMapsResult;
import com.tormeza.qrcreader.models.ParsedResultType;
import com.tormeza.qrcreader.models.ScannedResult;

import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.HashMap;

/**
 * The activity is also the LocationListener that requestGpsUpdates registers. Only
 * onLocationChanged does anything; the other listener callbacks are empty.
 */
public class GenerateActivity extends FragmentActivity implements LocationListener {
	private static final String TAG = "GenerateActivity";

	/**
	 * Extras key for a Serializable ScannedResult. When it is present together with a non-null
	 * intent action, onCreate encodes it straight away.
	 */
	public static final String EXTRA_SCANNED_RESULT = "EXTRA_SCANNED_RESULT";
	public static final String EXTRA_ENCODE_CONTENT_TYPE = "EXTRA_ENCODE_CONTENT_TYPE";
	/**
	 * Each ACTION_GENERATE_CODE_AND_* action encodes exactly like ACTION_GENERATE_CODE. The end of
	 * doEncode then starts a WriteSDCardTask with the WriteSDListener type that matches the
	 * action.
	 */
	public static final String ACTION_GENERATE_CODE_AND_SAVE = "ACTION_GENERATE_CODE_AND_SAVE";
	public static final String ACTION_GENERATE_CODE_AND_EMAIL = "ACTION_GENERATE_CODE_AND_EMAIL";
	public static final String ACTION_GENERATE_CODE_AND_SHARE = "ACTION_GENERATE_CODE_AND_SHARE";
	public static final String ACTION_GENERATE_CODE = "ACTION_GENERATE_CODE";
	private EditText contactName;
	private EditText contactPhone;
	private EditText contactEmail;
	private EditText contactAddress;
	private EditText contactBirthday;
	private EditText contactTitle;
	private EditText contactNote;
	private EditText contactUrl;
	private EditText wifiEncryption;
	private EditText wifiSsid;
	private EditText wifiPassword;
	private EditText emailAddress;
	private EditText phone;
	private EditText website;
	private EditText smsNumber;
	private EditText smsVia;
	private EditText smsSubject;
	private EditText smsBody;
	private EditText text;
	private EditText geoAddress;
	private Button generateButton;
	private Spinner generateTypeSpinner;
	private ImageView qrImageView;
	private LinearLayout contactForm;
	private LinearLayout wifiForm;
	private LinearLayout emailForm;
	private LinearLayout phoneForm;
	private LinearLayout websiteForm;
	private LinearLayout smsForm;
	private LinearLayout geoForm;
	private LinearLayout textForm;
	private LocationManager locationManager;
	/**
	 * The last generated code. It is reset to null when the spinner selection changes and at the
	 * start of every encode, and actionDialog offers its menu only while it is non-null.
	 */
	private Bitmap qrBitmap;
	private QRCodeEncoder qrCodeEncoder;
	/**
	 * Action of the launching intent, kept so doEncode can decide after encoding whether to save,
	 * email or share automatically. It is null for a plain launch.
	 */
	private String intentAction;
	/**
	 * Set per choice in the action dialog. It stays null for the items that are handled inline
	 * (open, save to history).
	 */
	private WriteSDListener writeSDListener;
	private Resources resources;
	private SharedPreferences prefs;
	private Tracker mTracker;

	/**
	 * Geocoding endpoint. locateClicked appends the UTF-8 URL-encoded address and a sensor
	 * parameter before sending the request.
	 */
	private static final String GOOGLE_MAPS_URL = "http://maps.googleapis.com/maps/api/geocode/json?address=";

	/**
	 * locateClicked starts a new geocoding thread only when none exists or the previous one has
	 * finished, so repeated taps never run overlapping requests.
	 */
	private Thread locationThread = null;
	private Location myLocation = null;
	/**
	 * Coordinates used for geo codes. They are written by the geocoding thread or by
	 * foundMyLocation and read by buttonClicked; both stay 0.0 until one of those runs.
	 */
	private double lat;
	private double lng;
	/**
	 * Dialog shown while waiting for a location fix. Whether it is showing also serves as the flag
	 * that a fix is still wanted; onResume and foundMyLocation both check it.
	 */
	private ProgressDialog myLocationProgress = null;

	private SupportMapFragment mapFragment;
	private GoogleMap mapView;

	/**
	 * Display text of the last encoded code. The open and save-to-history dialog items parse it
	 * again.
	 */
	private String qrText;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, otherwise the framework throws.
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		requestWindowFeature(Window.FEATURE_PROGRESS);
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

		setContentView(R.layout.generate);

		setProgressBarVisibility(false);
		setTitle(R.string.title_generate);

		MyApplication application = (MyApplication) getApplication();
		mTracker = application.getDefaultTracker();

		resources = getResources();
		// These preferences are passed to Utils.openScannedResult when a generated code is opened.
		prefs = getSharedPreferences("PREFS_NAME", Context.MODE_PRIVATE);

		generateButton = (Button) findViewById(R.id.generateButton);
		contactForm = (LinearLayout) findViewById(R.id.contactForm);
		wifiForm = (LinearLayout) findViewById(R.id.wifiForm);
		emailForm = (LinearLayout) findViewById(R.id.emailForm);
		phoneForm = (LinearLayout) findViewById(R.id.phoneForm);
		websiteForm = (LinearLayout) findViewById(R.id.websiteForm);
		smsForm = (LinearLayout) findViewById(R.id.smsForm);
		geoForm = (LinearLayout) findViewById(R.id.geoForm);
		textForm = (LinearLayout) findViewById(R.id.textForm);

		contactName = (EditText) findViewById(R.id.contactName);
		contactPhone = (EditText) findViewById(R.id.contactPhone);
		contactEmail = (EditText) findViewById(R.id.contactEmail);
		contactNote = (EditText) findViewById(R.id.contactNote);
		contactAddress = (EditText) findViewById(R.id.contactAddress);
		contactBirthday = (EditText) findViewById(R.id.contactBirthday);
		contactTitle = (EditText) findViewById(R.id.contactTitle);
		contactUrl = (EditText) findViewById(R.id.contactUrl);
		wifiEncryption = (EditText) findViewById(R.id.wifiEncryption);
		wifiSsid = (EditText) findViewById(R.id.wifiSsid);
		wifiPassword = (EditText) findViewById(R.id.wifiPassword);
		emailAddress = (EditText) findViewById(R.id.emailAddress);
		phone = (EditText) findViewById(R.id.phone);
		website = (EditText) findViewById(R.id.website);
		smsNumber = (EditText) findViewById(R.id.smsNumber);
		smsVia = (EditText) findViewById(R.id.smsVia);
		smsSubject = (EditText) findViewById(R.id.smsSubject);
		smsBody = (EditText) findViewById(R.id.smsBody);
		geoAddress = (EditText) findViewById(R.id.geoAddress);
		text = (EditText) findViewById(R.id.text);

		generateTypeSpinner = (Spinner) findViewById(R.id.generateType);
		// Clears any previous code, then compares the selected label with the type string
		// resources and shows the matching form. A label that matches none of them hides all forms
		// and disables the generate button.
		generateTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			public void onItemSelected(AdapterView<?> av, View v, int position, long id) {
				qrBitmap = null;
				// qrImageView is looked up further down in onCreate. The listener reads the field
				// when it fires, not when it is created.
				qrImageView.setImageBitmap(null);
				String selection = generateTypeSpinner.getSelectedItem().toString();

				if (selection.equals(resources.getString(R.string.generate_type_mecard))) {
					showLayout(contactForm);
					generateButton.setEnabled(true);
				} else if (selection.equals(resources.getString(R.string.generate_type_wifi))) {
					wifiForm.setVisibility(View.VISIBLE);
					showLayout(wifiForm);
					generateButton.setEnabled(true);
				} else if (selection.equals(resources.getString(R.string.generate_type_email))) {
					showLayout(emailForm);
					generateButton.setEnabled(true);
				} else if (selection.equals(resources.getString(R.string.generate_type_phone))) {
					showLayout(phoneForm);
					generateButton.setEnabled(true);
				} else if (selection.equals(resources.getString(R.string.generate_type_website))) {
					showLayout(websiteForm);
					generateButton.setEnabled(true);
				} else if (selection.equals(resources.getString(R.string.generate_type_sms))) {
					showLayout(smsForm);
					generateButton.setEnabled(true);
				} else if (selection.equals(resources.getString(R.string.generate_type_geo))) {
					showLayout(geoForm);
					generateButton.setEnabled(true);
				} else if (selection.equals(resources.getString(R.string.generate_type_text))) {
					showLayout(textForm);
					generateButton.setEnabled(true);
				} else {
					showLayout(null);
					generateButton.setEnabled(false);
				}

			}

			public void onNothingSelected(AdapterView<?> av) {
				// do nothing
			}
		});

		qrImageView = (ImageView) findViewById(R.id.image);
		// Returning true consumes the long press, so the tap listener below does not also fire and
		// open a second dialog.
		qrImageView.setOnLongClickListener(new View.OnLongClickListener() {
			public boolean onLongClick(View v) {
				actionDialog();
				return true;
			}
		});

		qrImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				actionDialog();
			}
		});

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		intentAction = intent.getAction();

		// Started by another component: the manual input UI is hidden and the code is encoded at
		// once. A launch without an action or without extras keeps the normal form UI.
		if (intentAction != null && extras != null) {
			generateButton.setVisibility(View.GONE);
			generateTypeSpinner.setVisibility(View.GONE);
			showLayout(null);

			// All four known actions encode the same way. The difference between them is applied
			// afterwards in doEncode through intentAction.
			ScannedResult scannedResult = (ScannedResult) extras.getSerializable(GenerateActivity.EXTRA_SCANNED_RESULT);
			if (scannedResult != null) {
				if (intentAction.equals(ACTION_GENERATE_CODE)) {
					String contentType = extras.getString(GenerateActivity.EXTRA_ENCODE_CONTENT_TYPE);
					doEncode(contentType, scannedResult);
				} else if (intentAction.equals(ACTION_GENERATE_CODE_AND_SAVE)) {
					String contentType = extras.getString(GenerateActivity.EXTRA_ENCODE_CONTENT_TYPE);
					doEncode(contentType, scannedResult);
				} else if (intentAction.equals(ACTION_GENERATE_CODE_AND_EMAIL)) {
					String contentType = extras.getString(GenerateActivity.EXTRA_ENCODE_CONTENT_TYPE);
					doEncode(contentType, scannedResult);
				} else if (intentAction.equals(ACTION_GENERATE_CODE_AND_SHARE)) {
					String contentType = extras.getString(GenerateActivity.EXTRA_ENCODE_CONTENT_TYPE);
					doEncode(contentType, scannedResult);
				}
			} else if (intentAction.equals(Intent.ACTION_SEND)) {
				generateButton.setVisibility(View.GONE);
				generateTypeSpinner.setVisibility(View.GONE);
				showLayout(null);

				String dataToGenerate = extras.getString(Intent.EXTRA_TEXT);
				if (dataToGenerate != null) {
					ParsedResult pr = ResultParser.parseResult(new Result(dataToGenerate, dataToGenerate.getBytes(), null, BarcodeFormat.QR_CODE));
					ScannedResult sr = MainActivity.decodeParsedResult(this, pr, dataToGenerate, BarcodeFormat.QR_CODE.getName(), false);
					Utils.getRawContent(sr);
					try {
						doEncode(Contents.Type.TEXT, Utils.getRawContent(sr));
					} catch (Exception e) {
						// A failure on this path shows a toast and closes the activity, because no
						// input UI is left to retry with.
						Toast.makeText(this, "Error creating QR code", Toast.LENGTH_LONG).show();
						finish();
					}
				} else {
					Toast.makeText(this, "Error creating QR code", Toast.LENGTH_LONG).show();
					finish();
				}
			} else {
				// Extras with an unrecognised action and no ScannedResult leave nothing to show,
				// so the activity closes.
				finish();
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops location updates while the activity is not visible. removeUpdates is called only
		// under a granted location permission, the same check that guards the registration.
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

			locationManager.removeUpdates(this);

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A location search was still pending when onPause unregistered the listener, so updates
		// are registered again.
		if (myLocationProgress != null && myLocationProgress.isShowing()) {
			requestGpsUpdates();
		}
		if (mapFragment != null) {
			mapView = mapFragment.getMap();
			if (mapView != null) {

			}
		}
		// Reports a screen view to analytics on every resume, not only on the first creation.
		mTracker.setScreenName("Generate");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	/**
	 * Asks for coarse accuracy with no altitude, bearing, speed or power requirement;
	 * getProviders(c, true) returns only enabled providers that match. The method returns true
	 * only if a listener was actually registered, and false when there is no enabled provider or
	 * no location permission.
	 */
	private boolean requestGpsUpdates() {
		boolean started = false;
		Criteria c = new Criteria();
		c.setAltitudeRequired(false);
		c.setBearingRequired(false);
		c.setPowerRequirement(Criteria.NO_REQUIREMENT);
		c.setSpeedRequired(false);
		c.setAccuracy(Criteria.ACCURACY_COARSE);

		// only the first enabled provider is used
		for (String provider : locationManager.getProviders(c, true)) {
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
					|| ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				// A minimum time and distance of 0 request every update the provider delivers.
				// foundMyLocation only needs the first one.
				locationManager.requestLocationUpdates(provider, 0, 0, this);
				started = true;
			}
			break;
		}
		return started;
	}

	/**
	 * Passing null hides all eight forms. Otherwise the given form is shown and every other form
	 * is hidden, so at most one form is visible afterwards.
	 */
	private void showLayout(LinearLayout layoutToShow) {
		if (layoutToShow == null) {
			contactForm.setVisibility(View.GONE);
			wifiForm.setVisibility(View.GONE);
			emailForm.setVisibility(View.GONE);
			phoneForm.setVisibility(View.GONE);
			websiteForm.setVisibility(View.GONE);
			smsForm.setVisibility(View.GONE);
			geoForm.setVisibility(View.GONE);
			textForm.setVisibility(View.GONE);
		} else {
			layoutToShow.setVisibility(View.VISIBLE);
			if (!contactForm.equals(layoutToShow)) {
				contactForm.setVisibility(View.GONE);
			}
			if (!wifiForm.equals(layoutToShow)) {
				wifiForm.setVisibility(View.GONE);
			}
			if (!emailForm.equals(layoutToShow)) {
				emailForm.setVisibility(View.GONE);
			}
			if (!phoneForm.equals(layoutToShow)) {
				phoneForm.setVisibility(View.GONE);
			}
			if (!websiteForm.equals(layoutToShow)) {
				websiteForm.setVisibility(View.GONE);
			}
			if (!smsForm.equals(layoutToShow)) {
				smsForm.setVisibility(View.GONE);
			}
			if (!geoForm.equals(layoutToShow)) {
				geoForm.setVisibility(View.GONE);
			}
			if (!textForm.equals(layoutToShow)) {
				textForm.setVisibility(View.GONE);
			}
		}
	}

	private void actionDialog() {

		// The menu appears only when a code exists and Utils.isAppPro(this) returns true. With no
		// code yet, even a pro user gets the upgrade prompt below.
		if (qrBitmap != null && Utils.isAppPro(this)) {
			final String[] items = resources.getStringArray(R.array.generate_code_dialog_items);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setItems(items, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String selectedItem = items[which];

					// Reset so that only the save, email and share items start a write below.
					writeSDListener = null;

					if (selectedItem.equals(resources.getString(R.string.generate_code_dialog_item_save))) {
						writeSDListener = new WriteSDListener(WriteSDListener.TYPE_SAVE);
					} else if (selectedItem.equals(resources.getString(R.string.generate_code_dialog_item_email))) {
						writeSDListener = new WriteSDListener(WriteSDListener.TYPE_EMAIL);
					} else if (selectedItem.equals(resources.getString(R.string.generate_code_dialog_item_share))) {
						writeSDListener = new WriteSDListener(WriteSDListener.TYPE_SHARE);
					} else if (selectedItem.equals(resources.getString(R.string.generate_code_dialog_item_open))) {
						// Open: qrText is parsed again into a ScannedResult and handed to
						// Utils.openScannedResult. An ActivityNotFoundException from that call
						// gets its own toast.
						Result result = new Result(qrText, qrText.getBytes(), null, BarcodeFormat.QR_CODE);
						ParsedResult parsedResult = ResultParser.parseResult(result);
						ScannedResult scannedResult = MainActivity.decodeParsedResult(GenerateActivity.this, parsedResult, qrText, BarcodeFormat.QR_CODE.getName(),
								false);
						if (scannedResult != null) {
							try {
								Utils.openScannedResult(scannedResult, prefs, GenerateActivity.this, false);
							} catch (ActivityNotFoundException e) {
								Toast.makeText(GenerateActivity.this, "The code failed to open.", Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(GenerateActivity.this, R.string.error_failed_to_open, Toast.LENGTH_LONG).show();
						}
					} else if (selectedItem.equals(resources.getString(R.string.generate_code_dialog_item_save_history))) {
						// Save to history: the same conversion, but with the final flag set to
						// true. The toast only reports whether decodeParsedResult returned a
						// non-null result.
						Result result = new Result(qrText, qrText.getBytes(), null, BarcodeFormat.QR_CODE);
						ParsedResult parsedResult = ResultParser.parseResult(result);
						ScannedResult scannedResult = MainActivity.decodeParsedResult(GenerateActivity.this, parsedResult, qrText, BarcodeFormat.QR_CODE.getName(),
								true);
						if (scannedResult != null) {
							Toast.makeText(GenerateActivity.this, "Saved to history", Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(GenerateActivity.this, R.string.error_failed_to_save, Toast.LENGTH_LONG).show();
						}
					}

					// The write runs in WriteSDCardTask with the current bitmap, and the chosen
					// listener reacts to its callbacks.
					if (writeSDListener != null) {
						new WriteSDCardTask(qrBitmap, GenerateActivity.this, writeSDListener).start();
					}
				}
			});
			AlertDialog ad = builder.create();
			ad.show();
		} else {
			new AlertDialog.Builder(this).setTitle("Pro").setMessage("Additional options are available here after you upgrade to the pro version of this application.")
					.setNegativeButton("Close", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// do nothing
						}
					}).setPositiveButton("Learn more", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// With FLAG_ACTIVITY_NO_HISTORY the unlock screen is not kept in the
							// back stack once the user leaves it.
							startActivity(new Intent(GenerateActivity.this, UnlockProActivity.class).addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY));
						}
					}).create().show();
		}
	}

	/**
	 * Callback for WriteSDCardTask. It owns a non-cancelable progress dialog that is shown when
	 * the write starts and dismissed when it finishes or fails. The type decides what is done with
	 * the URI of the written file.
	 */
	private class WriteSDListener implements SDCardWriteListener {

		public static final int TYPE_SAVE = 0;
		public static final int TYPE_EMAIL = 1;
		public static final int TYPE_SHARE = 2;

		private ProgressDialog dialog;
		private int type;

		public WriteSDListener(int type) {
			this.type = type;
			dialog = new ProgressDialog(GenerateActivity.this);
			dialog.setCancelable(false);
		}

		public void writeStarted() {
			dialog.show();
			switch (type) {
			case TYPE_SAVE:
				break;
			}
		}

		/**
		 * The task's progress messages replace the dialog text, so the user sees the current step.
		 */
		public void writeProgress(String message) {
			dialog.setMessage(message);
			switch (type) {
			case TYPE_SAVE:
				break;
			}
		}

		/**
		 * Save only confirms with a toast. Email and share both start ACTION_SEND with the file
		 * URI in EXTRA_STREAM and differ only in the MIME type and extras they set.
		 */
		public void writeFinished(Uri uri) {
			dialog.dismiss();
			switch (type) {
			case TYPE_SAVE:
				Toast.makeText(GenerateActivity.this, "Image saved to SD card", Toast.LENGTH_LONG).show();
				break;
			case TYPE_EMAIL:
				startActivity(new Intent(Intent.ACTION_SEND).setType("plain/html").putExtra(Intent.EXTRA_EMAIL, "").putExtra(Intent.EXTRA_SUBJECT, "")
						.putExtra(Intent.EXTRA_TEXT, "").putExtra(Intent.EXTRA_STREAM, uri));
				break;
			case TYPE_SHARE:
				startActivity(new Intent(Intent.ACTION_SEND).setType("image/png")
						.putExtra(Intent.EXTRA_SUBJECT, "").putExtra(Intent.EXTRA_STREAM, uri).putExtra(Intent.EXTRA_TEXT, ""));
				break;
			}
		}

		/**
		 * The failure message comes from WriteSDCardTask and is shown unchanged after the dialog
		 * closes.
		 */
		public void writeFailed(String msg) {
			dialog.dismiss();
			Toast.makeText(GenerateActivity.this, msg, Toast.LENGTH_LONG).show();
			switch (type) {
			case TYPE_SAVE:
				break;
			case TYPE_EMAIL:
				break;
			case TYPE_SHARE:
				break;
			}
		}

		public void writeException(Exception e) {
			switch (type) {
			case TYPE_SAVE:
				break;
			case TYPE_EMAIL:
				break;
			case TYPE_SHARE:
				break;
			}
		}

	}

	/**
	 * Static entry point for other classes. It encodes the result's stored raw content as TEXT at
	 * the size the caller chooses, lets WriterException propagate, and touches no activity state.
	 */
	public static Bitmap doEncode(Context context, ScannedResult scannedResult, int size) throws WriterException {
		Intent intentToEncode = new Intent(Intents.Encode.ACTION);
		intentToEncode.putExtra(Intents.Encode.FORMAT, BarcodeFormat.QR_CODE.getName());
		intentToEncode.putExtra(Intents.Encode.TYPE, Contents.Type.TEXT);
		intentToEncode.putExtra(Intents.Encode.DATA, scannedResult.getRawContent());

		QRCodeEncoder qrCodeEncoder = new QRCodeEncoder(context, intentToEncode, size);

		return qrCodeEncoder.encodeAsBitmap();
	}

	/**
	 * Uses the stored raw content, or rebuilds it with Utils.getRawContent when it is null. Empty
	 * data gives a "Please enter text" toast and no encode. Encode errors only show a toast;
	 * unlike the shared-text path, the activity stays open.
	 */
	private void doEncode(String contentType, ScannedResult scannedResult) {
		String data = scannedResult.getRawContent();
		if (data == null) {
			data = Utils.getRawContent(scannedResult);
		}
		if (data.length() == 0) {
			Toast.makeText(GenerateActivity.this, "Please enter text", Toast.LENGTH_LONG).show();
		} else {
			try {
				doEncode(contentType, data);
			} catch (Exception e) {
				Toast.makeText(GenerateActivity.this, "Error creating QR code", Toast.LENGTH_LONG).show();
			}
		}
	}

	private void doEncode(String contentType, String data) throws Exception {
		// Cleared first, so a failed encode leaves no earlier image on screen and no bitmap for
		// actionDialog.
		qrBitmap = null;
		qrImageView.setImageBitmap(null);

		int screenWidth = 1000;
		int screenHeight = 1000;
		// With the fixed 1000 by 1000 values: min(1000, 1000) * 7 / 8 = 7000 / 8 = 875 pixels per
		// side.
		int smallerDimension = Math.min(screenWidth, screenHeight) * 7 / 8;

		if (smallerDimension == 0)
			smallerDimension = 320;

		Intent intentToEncode = new Intent(Intents.Encode.ACTION);
		intentToEncode.putExtra(Intents.Encode.FORMAT, BarcodeFormat.QR_CODE.getName());
		intentToEncode.putExtra(Intents.Encode.TYPE, contentType);
		intentToEncode.putExtra(Intents.Encode.DATA, data);

		// QRCodeEncoder reads the format, type and data from the intent extras. encodeAsBitmap may
		// throw, and every caller catches that.
		qrCodeEncoder = new QRCodeEncoder(this, intentToEncode, smallerDimension);
		qrBitmap = qrCodeEncoder.encodeAsBitmap();
		qrImageView.setImageBitmap(qrBitmap);
		// The display text is taken before the encoder reference is dropped, because actionDialog
		// needs it later.
		qrText = qrCodeEncoder.getDisplayContents();
		qrCodeEncoder = null;

		// Automatic follow-up after encoding. A plain launch, ACTION_GENERATE_CODE and ACTION_SEND
		// match none of the branches and only display the code.
		if (intentAction != null && !intentAction.equals(ACTION_GENERATE_CODE)) {
			if (intentAction.equals(ACTION_GENERATE_CODE_AND_SAVE)) {
				new WriteSDCardTask(qrBitmap, this, new WriteSDListener(WriteSDListener.TYPE_SAVE)).start();
			} else if (intentAction.equals(ACTION_GENERATE_CODE_AND_EMAIL)) {
				new WriteSDCardTask(qrBitmap, this, new WriteSDListener(WriteSDListener.TYPE_EMAIL)).start();
			} else if (intentAction.equals(ACTION_GENERATE_CODE_AND_SHARE)) {
				new WriteSDCardTask(qrBitmap, this, new WriteSDListener(WriteSDListener.TYPE_SHARE)).start();
			}
		}

	}

	private String getText(EditText e) {
		return e.getText().toString();
	}

	/**
	 * Handler for the generate button, also called directly by the geocoding and my-location
	 * paths. It acts only when the view's tag equals the tag_generatebutton string. Any exception
	 * while building or encoding ends in the error toast.
	 */
	public void buttonClicked(View v) {
		String tag = v.getTag().toString();

		if (tag.equals(resources.getString(R.string.tag_generatebutton))) {
			try {
				// This default is encoded only when the selected label matches none of the
				// branches below.
				String dataToGenerate = "No Data";
				String generateType = generateTypeSpinner.getSelectedItem().toString();

				if (generateType.equals(resources.getString(R.string.generate_type_mecard))) {
					// Contact: each field becomes a single-element array. The result is serialised
					// to JSON inside a ScannedResult tagged ADDRESSBOOK, and Utils.getRawContent
					// turns that back into the text to encode. Every branch pairs the JSON with
					// the matching zxing type.
					AddressBookParsedResult apr = new AddressBookParsedResult(new String[] { getText(contactName) }, null, new String[] { getText(contactPhone) },
							new String[] { getText(contactEmail) }, getText(contactNote), new String[] { getText(contactAddress) }, null, getText(contactBirthday),
							getText(contactTitle), getText(contactUrl));

					dataToGenerate = Utils.getRawContent(new ScannedResult(new Gson().toJson(apr), null, new ParsedResultType(
							com.google.zxing.client.result.ParsedResultType.ADDRESSBOOK), ScannedResult.FORMAT_QR_CODE));
				} else if (generateType.equals(resources.getString(R.string.generate_type_wifi))) {
					WifiParsedResult wpr = new WifiParsedResult(getText(wifiEncryption), getText(wifiSsid), getText(wifiPassword));

					dataToGenerate = Utils.getRawContent(new ScannedResult(new Gson().toJson(wpr), null, new ParsedResultType(
							com.google.zxing.client.result.ParsedResultType.WIFI), ScannedResult.FORMAT_QR_CODE));
				} else if (generateType.equals(resources.getString(R.string.generate_type_email))) {
					// The casts in these branches assume ResultParser recognises the built string.
					// If it returns another result type, the ClassCastException is caught below
					// and shown as the error toast.
					dataToGenerate = "mailto:" + getText(emailAddress);
					EmailAddressParsedResult epr = (EmailAddressParsedResult) ResultParser.parseResult(new Result(dataToGenerate, dataToGenerate.getBytes(), null,
							BarcodeFormat.QR_CODE));

					dataToGenerate = Utils.getRawContent(new ScannedResult(new Gson().toJson(epr), null, new ParsedResultType(
							com.google.zxing.client.result.ParsedResultType.EMAIL_ADDRESS), ScannedResult.FORMAT_QR_CODE));
				} else if (generateType.equals(resources.getString(R.string.generate_type_phone))) {
					// A number of 123 gives "tel:123;" before parsing.
					dataToGenerate = "tel:" + getText(phone) + ";";
					TelParsedResult tpr = (TelParsedResult) ResultParser.parseResult(new Result(dataToGenerate, dataToGenerate.getBytes(), null, BarcodeFormat.QR_CODE));

					dataToGenerate = Utils.getRawContent(new ScannedResult(new Gson().toJson(tpr), null, new ParsedResultType(
							com.google.zxing.client.result.ParsedResultType.TEL), ScannedResult.FORMAT_QR_CODE));
				} else if (generateType.equals(resources.getString(R.string.generate_type_website))) {
					// The website text is parsed exactly as typed. Input that ResultParser does
					// not classify as a URI fails the cast and ends in the error toast.
					dataToGenerate = getText(website);
					URIParsedResult upr = (URIParsedResult) ResultParser.parseResult(new Result(dataToGenerate, dataToGenerate.getBytes(), null, BarcodeFormat.QR_CODE));

					dataToGenerate = Utils.getRawContent(new ScannedResult(new Gson().toJson(upr), null, new ParsedResultType(
							com.google.zxing.client.result.ParsedResultType.URI), ScannedResult.FORMAT_QR_CODE));
				} else if (generateType.equals(resources.getString(R.string.generate_type_sms))) {
					String number = getText(smsNumber);
					String body = getText(smsBody);

					// A number of 123 and a body of hi give "smsto:123:hi".
					dataToGenerate = "smsto:" + number + ":" + body;
					SMSParsedResult spr = (SMSParsedResult) ResultParser.parseResult(new Result(dataToGenerate, dataToGenerate.getBytes(), null, BarcodeFormat.QR_CODE));

					dataToGenerate = Utils.getRawContent(new ScannedResult(new Gson().toJson(spr), null, new ParsedResultType(
							com.google.zxing.client.result.ParsedResultType.SMS), ScannedResult.FORMAT_QR_CODE));
				} else if (generateType.equals(resources.getString(R.string.generate_type_geo))) {
					// Uses whatever lat and lng were last stored. lat 12.5 and lng -3.25 give
					// "geo:12.5,-3.25"; before any lookup the text is "geo:0.0,0.0".
					final String latitude = String.valueOf(lat);
					final String longitude = String.valueOf(lng);
					dataToGenerate = "geo:" + latitude + "," + longitude;
					GeoParsedResult gpr = (GeoParsedResult) ResultParser.parseResult(new Result(dataToGenerate, dataToGenerate.getBytes(), null, BarcodeFormat.QR_CODE));

					dataToGenerate = Utils.getRawContent(new ScannedResult(new Gson().toJson(gpr), null, new ParsedResultType(
							com.google.zxing.client.result.ParsedResultType.GEO), ScannedResult.FORMAT_QR_CODE));
				} else if (generateType.equals(resources.getString(R.string.generate_type_text))) {
					// Free text goes through the same type detection as shared text, so text that
					// parses as a URL, phone number and so on is rebuilt by Utils in that format.
					dataToGenerate = getText(text);
					ParsedResult pr = ResultParser.parseResult(new Result(dataToGenerate, dataToGenerate.getBytes(), null, BarcodeFormat.QR_CODE));
					dataToGenerate = Utils.getRawContent(MainActivity.decodeParsedResult(this, pr, dataToGenerate, BarcodeFormat.QR_CODE.getName(), false));
				}

				// Every branch has already produced the final formatted string, so it is always
				// encoded as plain TEXT.
				doEncode(Contents.Type.TEXT, dataToGenerate);
			} catch (Exception e) {
				Toast.makeText(GenerateActivity.this, "Error creating QR code", Toast.LENGTH_LONG).show();
			}
		}

	}

	/**
	 * Replaces any dialog already showing. Both cancel and dismiss unregister the listener, so
	 * updates stop whether the user backs out or foundMyLocation dismisses the dialog after a fix.
	 */
	public void myLocationClicked(View v) {
		if (myLocationProgress != null && myLocationProgress.isShowing()) {
			myLocationProgress.dismiss();
		}
		myLocationProgress = new ProgressDialog(this);
		myLocationProgress.setTitle("GPS");
		myLocationProgress.setMessage("Finding your location...");
		myLocationProgress.setOnCancelListener(new DialogInterface.OnCancelListener() {

			public void onCancel(DialogInterface dialog) {

				if (ActivityCompat.checkSelfPermission(GenerateActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
						|| ActivityCompat.checkSelfPermission(GenerateActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

					locationManager.removeUpdates(GenerateActivity.this);

				}
			}
		});
		myLocationProgress.setOnDismissListener(new DialogInterface.OnDismissListener() {

			public void onDismiss(DialogInterface dialog) {

				if (ActivityCompat.checkSelfPermission(GenerateActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
						|| ActivityCompat.checkSelfPermission(GenerateActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

					locationManager.removeUpdates(GenerateActivity.this);

				}
			}
		});

		// The dialog is shown only if registration succeeded; otherwise the user is asked to
		// enable a provider.
		if (requestGpsUpdates()) {
			myLocationProgress.show();
		} else {
			Toast.makeText(this, "Please enable a GPS provider", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Geocodes the address typed in geoAddress on a worker thread and posts every UI change back
	 * with runOnUiThread.
	 */
	public void locateClicked(View v) {
		if (locationThread == null || !locationThread.isAlive()) {
			locationThread = new Thread() {
				@Override
				public void run() {
					try {
						String response = Utils.execRequest(GOOGLE_MAPS_URL + URLEncoder.encode(getText(geoAddress), Charset.forName("UTF-8").name()) + "&sensor=false",
								new HashMap<String, String>(0));
						GoogleMapsResult r = new Gson().fromJson(response, GoogleMapsResult.class);
						// Takes the first match. Malformed JSON or an empty results list throws,
						// and the Throwable catch turns that into "Address not found".
						GoogleMapsResult.MapLocation l = r.getResults().get(0).getGeometry().getLocation();

						// The coordinates are written before the runnable is posted, so the
						// generate run on the UI thread reads the new values.
						lat = l.getLat();
						lng = l.getLng();

						GenerateActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								GenerateActivity.this.setProgressBarIndeterminateVisibility(false);
								// This behaves like pressing generate, so it produces a geo code
								// only while the spinner is set to the geo type.
								buttonClicked(generateButton);
							}
						});
					} catch (Throwable e) {
						GenerateActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								GenerateActivity.this.setProgressBarIndeterminateVisibility(false);
								Toast.makeText(GenerateActivity.this, "Address not found", Toast.LENGTH_LONG).show();
							}
						});
					}
				}
			};
			// The title-bar spinner is turned off again in both the success and the failure
			// runnable.
			this.setProgressBarIndeterminateVisibility(true);
			locationThread.start();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Acts only while the dialog is showing, so fixes that arrive after it was cancelled or
	 * dismissed are ignored. Dismissing it fires the listener that removes updates, and then the
	 * code is generated from the new coordinates.
	 */
	private void foundMyLocation() {
		if (myLocationProgress != null && myLocationProgress.isShowing()) {
			myLocationProgress.dismiss();

			lat = myLocation.getLatitude();
			lng = myLocation.getLongitude();

			buttonClicked(generateButton);
		}
	}

	public void onLocationChanged(Location location) {
		// Copies the delivered location instead of keeping the caller's object.
		myLocation = new Location(location);
		foundMyLocation();
	}

	public void onProviderDisabled(String provider) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
