/*
 * Static helpers shared across the app's screens. They take a stored ScannedResult, rebuild the
 * zxing parsed-result object from its JSON with Gson (the type tag picks the class), and turn it
 * into an action (intent, dialog or contact insert), a content string or a list icon. The widget
 * refresh reads the latest scan through the database helper and draws it as a QR bitmap with
 * GenerateActivity.doEncode. Pro status comes from a preference flag or the package name. A small
 * HTTP helper sends a GET or a form POST, unzips gzip replies and returns the body as text through
 * convertStreamToString.
 */
package com.tormeza.qrcreader;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.provider.Contacts;
import android.text.ClipboardManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.zxing.WriterException;
import com.google.zxing.client.result.AddressBookParsedResult;
import com.google.zxing.client.result.CalendarParsedResult;
import com.google.zxing.client.result.EmailAddressParsedResult;
import com.google.zxing.client.result.GeoParsedResult;
import com.google.zxing.client.result.ISBNParsedResult;
import com.google.zxing.client.result.ParsedResultType;
import com.google.zxing.client.result.ProductParsedResult;
import com.google.zxing.client.result.SMSParsedResult;
import com.google.zxing.client.result.TelParsedResult;
import com.google.zxing.client.result.TextParsedResult;
import com.google.zxing.client.result.URIParsedResult;
import com.google.zxing.client.result.WifiParsedResult;
import com.tormeza.qrcreader.activities.GenerateActivity;
import com.tormeza.qrcreader.activities.HistoryActivity;
import com.tormeza.qrcreader.models.ScannedResult;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class Utils {

	private static final String TAG = "Utils";

	/**
	 * Looks up the helper through MyApplication.getInstance on every call instead of caching it in
	 * this class.
	 */
	public static DBHelper dbHelper(Context context) {
		return MyApplication.getInstance(context).getDbHelper();
	}
	
	/**
	 * The empty listener does nothing, so the Ok button only closes the dialog.
	 */
	public static void showAlert(Context context, String title, String message) {
		new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		}).create().show();
	}

	/**
	 * Redraws the QRCReaderAppWidgetProvider widgets with the most recent scan; when
	 * getLastScannedResult returns null, the widgets are left as they were. Tapping the image
	 * opens HistoryActivity with the action that asks it to show the last result.
	 */
	public static void updateWidgets(Context context) {
		ScannedResult scannedResult = dbHelper(context).getLastScannedResult(context);
		if (scannedResult != null) {
			ComponentName thisWidget = new ComponentName(context, QRCReaderAppWidgetProvider.class);
			AppWidgetManager manager = AppWidgetManager.getInstance(context);
			RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget);
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, new Intent(context, HistoryActivity.class).setAction(HistoryActivity.ACTION_OPEN_LAST_RESULT), 0);
			views.setOnClickPendingIntent(R.id.qrCode, pendingIntent);
			// The QR side is 7/8 of the smaller of these two sizes, e.g. min(360, 360) * 7 / 8 =
			// 315 pixels.
			int width = 360;
			int height = 360;
			try {
				// Fixed size for the widget's QR image
				int smallerDimension = Math.min(width, height) * 7 / 8;
				if (smallerDimension == 0) {
					smallerDimension = 360;
				}
				views.setImageViewBitmap(R.id.qrCode, GenerateActivity.doEncode(context, scannedResult, smallerDimension));
			} catch (WriterException e) {
				// If encoding throws WriterException, the widget shows a placeholder drawable, so
				// the update is still pushed.
				views.setImageViewResource(R.id.qrCode, R.drawable.qrcmaker_noimage_widget);
			}
			// Updating by ComponentName applies the same views to every instance of this
			// provider's widget.
			manager.updateAppWidget(thisWidget, views);
		}
	}
	
	/**
	 * Any package name that contains the substring "pro" anywhere counts, because contains is
	 * case-sensitive and not anchored.
	 */
	public static boolean isOriginallyPro(Context context) {
		return context.getPackageName().contains("pro");
	}
	
	/**
	 * True when the unlock.pro flag in the PREFS_NAME preferences is set (it defaults to false
	 * when absent) or when the package name already marks a pro build.
	 */
	public static boolean isAppPro(Context context) {
		return context.getSharedPreferences("PREFS_NAME", 0).getBoolean("unlock.pro", false) || isOriginallyPro(context);
	}
	
	/**
	 * The view's window token tells the input method manager which window's keyboard to hide; flag
	 * 0 requests no special hide behaviour.
	 */
	public static void dismissKeyboard(Context context, View v) {
		InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
	}
	
	/**
	 * Dispatches on the stored type name and launches the matching action. When isAfterScan is
	 * true, an auto-action runs only if its PREFS_AUTO_* switch is on (default true). When
	 * isAfterScan is false, the action runs regardless of the switch. Text, Wi-Fi and fallback
	 * dialogs appear only when isAfterScan is false. An ActivityNotFoundException from
	 * startActivity reaches the caller when no app handles the intent.
	 */
	public static void openScannedResult(final ScannedResult scannedResult, final SharedPreferences prefs, final Context context, boolean isAfterScan) throws ActivityNotFoundException {
		Gson gson = new Gson();
		// Types are compared by name, so the stored type's toString must match the
		// ParsedResultType constant's name.
		final String type = scannedResult.getType().toString();
		if (type.equals(ParsedResultType.ADDRESSBOOK.toString())) {
			AddressBookParsedResult apr = gson.fromJson(scannedResult.getJson(), AddressBookParsedResult.class);  
			// This condition reduces to "not right after a scan, or the preference is on"; the
			// same pattern guards every auto-action below.
			if ((prefs.getBoolean("PREFS_AUTO_CONTACTS", true) && isAfterScan) || !isAfterScan) {
				
				startAddContactActivity(context, apr);
			}
		} else if (type.equals(ParsedResultType.CALENDAR.toString())) {
			CalendarParsedResult result = gson.fromJson(scannedResult.getJson(), CalendarParsedResult.class);  

		} else if (type.equals(ParsedResultType.EMAIL_ADDRESS.toString())) {
			EmailAddressParsedResult epr = gson.fromJson(scannedResult.getJson(), EmailAddressParsedResult.class);
			if ((prefs.getBoolean("PREFS_AUTO_EMAIL", true) && isAfterScan) || !isAfterScan) {
				
				// EXTRA_EMAIL takes a String array, hence the single-element wrapper around the
				// one address.
				context.startActivity(new Intent(Intent.ACTION_SEND).setType("plain/text").
						   putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { epr.getEmailAddress() }).
						   putExtra(android.content.Intent.EXTRA_SUBJECT, epr.getSubject()).
						   putExtra(android.content.Intent.EXTRA_TEXT, epr.getBody()));
			}
		} else if (type.equals(ParsedResultType.GEO.toString())) {
			GeoParsedResult gpr = gson.fromJson(scannedResult.getJson(), GeoParsedResult.class);
			if ((prefs.getBoolean("PREFS_AUTO_GEO", true) && isAfterScan) || !isAfterScan) {
				// Viewing the geo URI lets whichever app handles geo: links, typically a map, open
				// the location.
				context.startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(gpr.getGeoURI())));
			}
		} else if (type.equals(ParsedResultType.ISBN.toString())) {
			ISBNParsedResult result = gson.fromJson(scannedResult.getJson(), ISBNParsedResult.class);

		} else if (type.equals(ParsedResultType.PRODUCT.toString())) {
			ProductParsedResult result = gson.fromJson(scannedResult.getJson(), ProductParsedResult.class);

		} else if (type.equals(ParsedResultType.SMS.toString())) {
			SMSParsedResult spr = gson.fromJson(scannedResult.getJson(), SMSParsedResult.class);
			String[] numbers = spr.getNumbers();
			// Only the first recipient is used; with null or empty numbers the URI is just
			// "smsto:" and no recipient is filled in.
			String number = "";
			if (numbers != null && numbers.length > 0) {
				number = numbers[0];
			}
			if ((prefs.getBoolean("PREFS_AUTO_SMS", true) && isAfterScan) || !isAfterScan) {
				// The sms_body extra carries the message text into the messaging app.
				context.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number)).putExtra("sms_body", spr.getBody()));
			}
		} else if (type.equals(ParsedResultType.TEL.toString())) {
			TelParsedResult tpr = gson.fromJson(scannedResult.getJson(), TelParsedResult.class);
			if ((prefs.getBoolean("PREFS_AUTO_DIAL", true) && isAfterScan) || !isAfterScan) {
				// ACTION_VIEW on a tel: URI opens the dialer with the number rather than placing
				// the call.
				context.startActivity(new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(tpr.getTelURI())));

			}
		} else if (type.equals(ParsedResultType.TEXT.toString())) {
			// The dialog body shows the raw content, while Copy puts the parsed text on the
			// clipboard.
			if (!isAfterScan) {
				final TextParsedResult tpr = gson.fromJson(scannedResult.getJson(), TextParsedResult.class);
				new AlertDialog.Builder(context).setMessage(scannedResult.getRawContent()).setPositiveButton("Copy", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						@SuppressWarnings("deprecation")
						ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
						clipboard.setText(tpr.getText());
						Toast.makeText(context, "text copied", Toast.LENGTH_LONG).show();
					}
				}).setNegativeButton("Close", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create().show();
			}
		} else if (type.equals(ParsedResultType.URI.toString())) {
			try {
				URIParsedResult upr = gson.fromJson(scannedResult.getJson(), URIParsedResult.class);

				if ((prefs.getBoolean("PREFS_AUTO_URLS", true) && isAfterScan) || !isAfterScan) {
					context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(upr.getURI())));
				}
			} catch (ActivityNotFoundException e) {
				throw e;
			} catch (Throwable t) {

			}
		} else if (type.equals(ParsedResultType.WIFI.toString())) {
			// The credentials are only displayed; the dialog lists SSID, encryption type and
			// password, each on its own line.
			final WifiParsedResult wpr = gson.fromJson(scannedResult.getJson(), WifiParsedResult.class);
			if (!isAfterScan) {
				new AlertDialog.Builder(context).setMessage("SSID: " + 
						wpr.getSsid() +
						"\nEncryption: " + wpr.getNetworkEncryption() + 
								"\nPassword: " + wpr.getPassword()).setNegativeButton("Close", new DialogInterface.OnClickListener() {
					
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create().show();
			}
		} else {
			// Any type not matched above gets a dialog of the raw content, and its Copy button
			// copies that same raw content.
			if (!isAfterScan) {
				new AlertDialog.Builder(context).setMessage(scannedResult.getRawContent()).setPositiveButton("Copy", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						ClipboardManager clipboard = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
						clipboard.setText(scannedResult.getRawContent());
						Toast.makeText(context, "text copied", Toast.LENGTH_LONG).show();
					}
				}).setNegativeButton("Close", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).create().show();
			}
		}
	}
	
	/**
	 * Builds an insert intent on the legacy Contacts.People URI, with string extras for the name,
	 * up to three emails, up to three phones and the note.
	 */
	public static void startAddContactActivity(Context context, AddressBookParsedResult apr) {
		Intent addContactIntent = new Intent(Intent.ACTION_INSERT,Contacts.People.CONTENT_URI);
		String name = "";
		String[] names = apr.getNames();
		if (names != null) {
			for (String n : names) {
				// Names are joined with single spaces and the trailing space is cut afterwards,
				// e.g. {"Ann", "Lee"} gives "Ann Lee " and then "Ann Lee".
				name += n + " ";
			}
			name = name.substring(0, name.length() -1);
		}
		String[] emails = apr.getEmails();
		if (emails != null) {
			for (int i = 0, emailLength = emails.length; i < emailLength; i++) {
				// Only indexes 0 to 2 map to extras, so a fourth or later address matches no case
				// and is ignored.
				switch (i) {
					case 0: {
						addContactIntent.putExtra("email", emails[i]);
						break;
					}
					case 1: {
						addContactIntent.putExtra("secondary_email", emails[i]);
						break;
					}
					case 2: {
						addContactIntent.putExtra("tertiary_email", emails[i]);
						break;
					}
				}
			}
			
		}
		
		String[] phoneNumbers = apr.getPhoneNumbers();
		if (phoneNumbers != null) {
			// Same slotting as emails: phone, secondary_phone and tertiary_phone take the first
			// three numbers, and the rest are ignored.
			for (int i = 0, phoneNumbersLength = phoneNumbers.length; i < phoneNumbersLength; i++) {
				switch (i) {
					case 0: {
						addContactIntent.putExtra("phone", phoneNumbers[i]);
						break;
					}
					case 1: {
						addContactIntent.putExtra("secondary_phone", phoneNumbers[i]);
						break;
					}
					case 2: {
						addContactIntent.putExtra("tertiary_phone", phoneNumbers[i]);
						break;
					}
				}
			}
		}
		
		// The note is put even when getNote returns null.
		addContactIntent.putExtra("notes", apr.getNote());
		
		addContactIntent.putExtra(Contacts.People.NAME, name.trim());
		context.startActivity(addContactIntent);
	}
	
	/**
	 * Rebuilds a content string from the stored JSON: a MECARD for contacts, VEVENT-style fields,
	 * mailto, geo, smsto or tel URIs, a WIFI string, or the bare ISBN, product ID or URI. Anything
	 * else falls back to the stored raw content.
	 */
	public static String getRawContent(ScannedResult scannedResult) {
		
		Gson gson = new Gson();

		String type = scannedResult.getType().toString();
		String data;
		if (type.equals(ParsedResultType.ADDRESSBOOK.toString())) {
			AddressBookParsedResult apr = gson.fromJson(scannedResult.getJson(), AddressBookParsedResult.class);
			String names = "";
			if (apr.getNames() != null) {
				for (String name: apr.getNames()) {
					// Commas are stripped from each value because the comma is used as the
					// separator, and the final comma is cut below. For example, {"Doe, Jane"}
					// becomes "Doe Jane," and then "Doe Jane".
					names += name.replace(",", "") + ",";
				}
			}
			String addresses = "";
			if (apr.getAddresses() != null) {
				for (String name: apr.getAddresses()) {
					addresses += name.replace(",", "") + ",";
				}
			}
			String numbers = "";
			if (apr.getPhoneNumbers() != null) {
				for (String number: apr.getPhoneNumbers()) {
					numbers += number.replace(",", "") + ",";
				}
			}
			String emails = "";
			if (apr.getEmails() != null) {
				for (String email: apr.getEmails()) {
					emails += email.replace(",", "") + ",";
				}
			}
			data = "MECARD:";
			// Every MECARD field is emitted even when empty, e.g. "N:;", and each field ends with
			// a semicolon.
			data += "N:" + (names.length() > 0 ? names.substring(0, names.length() -1) : "") + ";";
			data += "ADR:" + (addresses.length() > 0 ? addresses.substring(0, addresses.length() -1) : "") + ";";
			data += "TEL:" + (numbers.length() > 0 ? numbers.substring(0, numbers.length() -1) : "") + ";";
			data += "EMAIL:" + (emails.length() > 0 ? emails.substring(0, emails.length() -1) : "") + ";";
			data += "URL:" + (apr.getURL() != null ? apr.getURL() : "") + ";";
			data += "NOTE:" + (apr.getNote() != null ? apr.getNote() : "") + ";";
		} else if (type.equals(ParsedResultType.CALENDAR.toString())) {
			CalendarParsedResult cpr = gson.fromJson(scannedResult.getJson(), CalendarParsedResult.class);
			data = "BEGIN:VEVENT;";
			// Getters are concatenated as they are, so a null field appears as the text "null" in
			// the output.
			data += "SUMMARY:" + cpr.getSummary() + ";";
			data += "DTSTART:" + cpr.getStart() + ";";
			data += "DTEND:" + cpr.getEnd() + ";";
			data += "LOCATION:" + cpr.getLocation() + ";";
			data += "DESCRIPTION:" + cpr.getDescription() + ";";
			data += "END:VEVENT;";
		} else if (type.equals(ParsedResultType.EMAIL_ADDRESS.toString())) {
			EmailAddressParsedResult epr = gson.fromJson(scannedResult.getJson(), EmailAddressParsedResult.class);
			data = "mailto:" + epr.getEmailAddress() + ";";
		} else if (type.equals(ParsedResultType.GEO.toString())) {
			GeoParsedResult gpr = gson.fromJson(scannedResult.getJson(), GeoParsedResult.class);
			// Gives at most six decimals with trailing zeros dropped; DecimalFormat rounds
			// half-even, so 48.8583701 becomes 48.85837.
			DecimalFormat f = new DecimalFormat("###.######");
			data = "geo:" + f.format(gpr.getLatitude()) + "," + f.format(gpr.getLongitude()) + ";";
		} else if (type.equals(ParsedResultType.ISBN.toString())) {
			ISBNParsedResult isbnpr = gson.fromJson(scannedResult.getJson(), ISBNParsedResult.class);
			data = isbnpr.getISBN();
		} else if (type.equals(ParsedResultType.PRODUCT.toString())) {
			ProductParsedResult ppr = gson.fromJson(scannedResult.getJson(), ProductParsedResult.class);
			data = ppr.getProductID();
		} else if (type.equals(ParsedResultType.SMS.toString())) {
			SMSParsedResult spr = gson.fromJson(scannedResult.getJson(), SMSParsedResult.class);
			String numbers = "";
			if (spr.getNumbers() != null) {
				for (String number: spr.getNumbers()) {
					numbers += number.replace(",", "") + ",";
				}
			}
			// Output has the form smsto:numbers:body; e.g. numbers {"123", "456"} and body "hi"
			// give "smsto:123,456:hi;".
			data = "smsto:" + (numbers.length() > 0 ? numbers.substring(0, numbers.length() - 1) : "") + ":" + spr.getBody() + ";";
		} else if (type.equals(ParsedResultType.TEL.toString())) {
			TelParsedResult tpr = gson.fromJson(scannedResult.getJson(), TelParsedResult.class);
			data = "tel:" + tpr.getNumber() + ";";
		} else if (type.equals(ParsedResultType.URI.toString())) {
			URIParsedResult upr = gson.fromJson(scannedResult.getJson(), URIParsedResult.class);
			data = upr.getURI();
			if (data.toLowerCase().startsWith("www")) {
				data = "http://" + data;
			}
		} else if (type.equals(ParsedResultType.WIFI.toString())) {
			WifiParsedResult wpr = gson.fromJson(scannedResult.getJson(), WifiParsedResult.class);
			data = "WIFI:";
			data += "S:" + wpr.getSsid() + ";";
			data += "T:" + wpr.getNetworkEncryption() + ";";
			data += "P:" + wpr.getPassword() + ";";
		} else if (type.equals(ParsedResultType.TEXT)) {
			TextParsedResult tpr = gson.fromJson(scannedResult.getJson(), TextParsedResult.class);
			data = tpr.getText();
		} else {
			data = scannedResult.getRawContent();
		}
		// An empty result is replaced by the fixed text "No Data".
		if (data.length() == 0) {
			data = "No Data";
		}
		return data;
	}
	
	/**
	 * Picks a list icon. Zero means no icon chosen yet, and any branch that leaves it at zero ends
	 * on the text icon.
	 */
	public static int getIconResource(ScannedResult scannedResult) {
		
		String type = scannedResult.getType().toString();
		int iconResource = 0;
		// Null raw content is checked first because the geo test below calls startsWith on it.
		if (scannedResult.getRawContent() == null) {
			iconResource = R.drawable.all;
		} else if (type.equals(ParsedResultType.ADDRESSBOOK.toString())) {
			iconResource = R.drawable.contacts;
		} else if (type.equals(ParsedResultType.CALENDAR.toString())) {
			// no dedicated icon, falls back to the text icon
		} else if (type.equals(ParsedResultType.EMAIL_ADDRESS.toString())) {
			iconResource = R.drawable.email;
		} else if (type.equals(ParsedResultType.GEO.toString()) || scannedResult.getRawContent().startsWith("geo:")) {
			iconResource = R.drawable.locations;
		} else if (type.equals(ParsedResultType.ISBN.toString()) || type.equals(ParsedResultType.PRODUCT.toString())) {
			// no dedicated icon, falls back to the text icon
		} else if (type.equals(ParsedResultType.SMS.toString())) {
			iconResource = R.drawable.sms;
		} else if (type.equals(ParsedResultType.TEL.toString())) {
			iconResource = R.drawable.phone;
		} else if (type.equals(ParsedResultType.TEXT)) {
			iconResource = R.drawable.text;
		} else if (type.equals(ParsedResultType.URI.toString())) {
			iconResource = R.drawable.website;
		} else if (type.equals(ParsedResultType.WIFI.toString())) {
			// Wi-Fi shares the website icon.
			iconResource = R.drawable.website;
		}
		if (iconResource == 0) {
			iconResource = R.drawable.text;
		}
		return iconResource;
	}
	
	/**
	 * Sends a form POST when params is non-empty and a GET otherwise, and both ask for gzip. An
	 * IOException yields the literal "CONNECTION_ERROR", and a response without an entity yields
	 * an empty string. params must not be null, because size() is called on it.
	 */
	public static String execRequest(String url, Map<String, String> params) {
		String resultString;
		try {
			resultString = "";
			DefaultHttpClient defaultHttpClient = new DefaultHttpClient();
			HttpPost httpPost = null;
			HttpGet httpGet = null;
			HttpResponse httpResponse = null;
			
			if (params.size() > 0) {
				httpPost = new HttpPost(url);
				httpPost.setHeader("Accept-Encoding", "gzip");
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				// Each map entry becomes one form field, in the map's iteration order.
				for (String key: params.keySet()) {
					nameValuePairs.add(new BasicNameValuePair(key, params.get(key)));				
				}
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			} else {
				httpGet = new HttpGet(url);
				httpGet.setHeader("Accept-Encoding", "gzip");
			}
			
			if (params.size() > 0) {
				httpResponse = defaultHttpClient.execute(httpPost);
			} else {
				httpResponse = defaultHttpClient.execute(httpGet);
			}
			HttpEntity httpEntity = httpResponse.getEntity();
			if (httpEntity != null) {
				InputStream inputStream = httpEntity.getContent();
				Header contentEncoding = httpResponse.getFirstHeader("Content-Encoding");
				// The stream is wrapped only when the reply actually says gzip, because
				// Accept-Encoding is only a request and the server may answer uncompressed.
				if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
					inputStream = new GZIPInputStream(inputStream);
				}
				
				resultString = convertStreamToString(inputStream);
				inputStream.close();
			}
		} catch (IOException e) {
			resultString = "CONNECTION_ERROR";
		}
		return resultString;
	}
	
	protected static String convertStreamToString(InputStream inputStream) {
        // Reads in 1024-byte chunks until read returns -1. An IOException ends the loop, and the
        // bytes read so far are returned. toString decodes them with the platform default charset.
        byte[] bytes = new byte[1024];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int numRead = 0;
        try {
			while ((numRead = inputStream.read(bytes)) >= 0) {
				out.write(bytes, 0, numRead);
			}
		} catch (IOException e) {
		}
        return out.toString();
    }
}
