/*
 * Settings screen that shows eleven boolean preferences from the "PREFS_NAME" file as toggle
 * buttons and writes each change back at once. onCreate binds the toggles, refreshToggles sets
 * them from the stored values, and toggleClicked maps a clicked toggle's tag to its preference key
 * and commits. The defaults here match those in resetSettings and those MainActivity reads for
 * auto-launch, widget launch and bulk scanning. Change a key's default in all of these places
 * together.
 */
package com.tormeza.qrcreader.activities;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ToggleButton;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.tormeza.qrcreader.MyApplication;
import com.tormeza.qrcreader.R;

public class SettingsActivity extends Activity {
	
	private Tracker mTracker;

	private static final String TAG = "SettingsActivity";

	private SharedPreferences prefs;

	/**
	 * One editor, created in onCreate, is reused for every toggle. Each click commits it, so no
	 * edits are left pending between clicks.
	 */
	private SharedPreferences.Editor editor;

	private Resources resources;

	private ToggleButton autoLaunchToggle;

	private ToggleButton autoUrlToggle;

	private ToggleButton autoDialToggle;

	private ToggleButton autoSmsToggle;

	private ToggleButton autoEmailToggle;

	private ToggleButton autoGeoToggle;

	private ToggleButton autoContactsToggle;

	private ToggleButton bulkScanToggle;

	private ToggleButton duplicateScansToggle;

	private ToggleButton playBeepToggle;

	private ToggleButton launchScannerFromWidgetToggle;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.settings);
		setTitle(R.string.title_settings);
		
		MyApplication application = (MyApplication) getApplication();
		mTracker = application.getDefaultTracker();

		resources = this.getResources();

		// Mode 0 is private mode. The file name must match the one MainActivity reads.
		prefs = this.getSharedPreferences("PREFS_NAME", 0);
		editor = prefs.edit();

		autoLaunchToggle = (ToggleButton) findViewById(R.id.autoLaunchToggle);
		autoUrlToggle = (ToggleButton) findViewById(R.id.autoUrlToggle);
		autoDialToggle = (ToggleButton) findViewById(R.id.autoDialToggle);
		autoSmsToggle = (ToggleButton) findViewById(R.id.autoSmsToggle);
		autoEmailToggle = (ToggleButton) findViewById(R.id.autoEmailToggle);
		autoGeoToggle = (ToggleButton) findViewById(R.id.autoGeoToggle);
		autoContactsToggle = (ToggleButton) findViewById(R.id.autoContactsToggle);
		bulkScanToggle = (ToggleButton) findViewById(R.id.bulkScanToggle);
		duplicateScansToggle = (ToggleButton) findViewById(R.id.duplicateScansToggle);
		playBeepToggle = (ToggleButton) findViewById(R.id.playBeepToggle);
		launchScannerFromWidgetToggle = (ToggleButton) findViewById(R.id.launchScannerFromWidgetToggle);

		refreshToggles();
	}

	/**
	 * Writes every setting to its default and commits synchronously; being static, it needs only a
	 * Context. Toggles already on screen are not refreshed, so an open settings screen shows the
	 * old states until refreshToggles runs again.
	 */
	public static void resetSettings(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("PREFS_NAME", 0);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("PREFS_AUTO_LAUNCH", false);
		editor.putBoolean("PREFS_AUTO_URLS", true);
		editor.putBoolean("PREFS_AUTO_DIAL", true);
		editor.putBoolean("PREFS_AUTO_SMS", true);
		editor.putBoolean("PREFS_AUTO_EMAIL", true);
		editor.putBoolean("PREFS_AUTO_GEO", true);
		editor.putBoolean("PREFS_AUTO_CONTACTS", true);
		editor.putBoolean("PREFS_BULK_SCAN", false);
		editor.putBoolean("PREFS_ALLOW_DUPLICATE_RESULTS", true);
		editor.putBoolean("PREFS_PLAY_BEEP", true);
		editor.putBoolean("PREFS_LAUNCH_SCANNER_FROM_WIDGET", true);
		editor.commit();
	}

	/**
	 * Sets each toggle from its stored value. A key that was never stored falls back to the same
	 * default that resetSettings writes. The toggles must already be bound, which onCreate does
	 * before calling this.
	 */
	private void refreshToggles() {
		autoLaunchToggle.setChecked(prefs.getBoolean("PREFS_AUTO_LAUNCH",
				false));
		autoUrlToggle.setChecked(prefs.getBoolean("PREFS_AUTO_URLS", true));
		autoDialToggle.setChecked(prefs.getBoolean("PREFS_AUTO_DIAL", true));
		autoSmsToggle.setChecked(prefs.getBoolean("PREFS_AUTO_SMS", true));
		autoEmailToggle.setChecked(prefs.getBoolean("PREFS_AUTO_EMAIL", true));
		autoGeoToggle.setChecked(prefs.getBoolean("PREFS_AUTO_GEO", true));
		autoContactsToggle
				.setChecked(prefs.getBoolean("PREFS_AUTO_CONTACTS", true));
		bulkScanToggle.setChecked(prefs.getBoolean("PREFS_BULK_SCAN", false));
		duplicateScansToggle.setChecked(prefs.getBoolean(
				"PREFS_ALLOW_DUPLICATE_RESULTS", true));
		playBeepToggle.setChecked(prefs.getBoolean("PREFS_PLAY_BEEP", true));
		launchScannerFromWidgetToggle.setChecked(prefs.getBoolean(
				"PREFS_LAUNCH_SCANNER_FROM_WIDGET", true));
	}

	@Override
	protected void onResume() {
		super.onResume();
		mTracker.setScreenName("Settings");
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	/**
	 * onClick target for every toggle in the layout. ToggleButton flips its checked state before
	 * the click reaches this handler, so isChecked already holds the new value: a toggle just
	 * turned on stores true. The tag must be non-null and equal to one of the tag strings; an
	 * unknown tag puts nothing, and the commit then changes nothing.
	 */
	public void toggleClicked(View v) {
		String tag = v.getTag().toString();

		ToggleButton toggle = (ToggleButton) v;
		boolean checked = toggle.isChecked();

		if (tag.equals(resources.getString(R.string.tag_toggle_auto_launch))) {
			editor.putBoolean("PREFS_AUTO_LAUNCH", checked);
		} else if (tag
				.equals(resources.getString(R.string.tag_toggle_auto_url))) {
			editor.putBoolean("PREFS_AUTO_URLS", checked);
		} else if (tag.equals(resources
				.getString(R.string.tag_toggle_launch_scanner_from_widget))) {
			editor.putBoolean("PREFS_LAUNCH_SCANNER_FROM_WIDGET", checked);
		} else if (tag.equals(resources.getString(R.string.tag_toggle_auto_dial))) {
			editor.putBoolean("PREFS_AUTO_DIAL", checked);
		} else if (tag.equals(resources.getString(R.string.tag_toggle_auto_sms))) {
			editor.putBoolean("PREFS_AUTO_SMS", checked);
		} else if (tag.equals(resources
				.getString(R.string.tag_toggle_auto_email))) {
			editor.putBoolean("PREFS_AUTO_EMAIL", checked);
		} else if (tag.equals(resources.getString(R.string.tag_toggle_auto_geo))) {
			editor.putBoolean("PREFS_AUTO_GEO", checked);
		} else if (tag.equals(resources
				.getString(R.string.tag_toggle_auto_contacts))) {
			editor.putBoolean("PREFS_AUTO_CONTACTS", checked);
		} else if (tag.equals(resources.getString(R.string.tag_toggle_bulk_scan))) {
			editor.putBoolean("PREFS_BULK_SCAN", checked);
		} else if (tag.equals(resources
				.getString(R.string.tag_toggle_duplicate_scans))) {
			editor.putBoolean("PREFS_ALLOW_DUPLICATE_RESULTS", checked);
		} else if (tag.equals(resources.getString(R.string.tag_toggle_play_beep))) {
			editor.putBoolean("PREFS_PLAY_BEEP", checked);
		}

		// commit writes to disk synchronously and returns whether it succeeded. That result is not
		// checked here.
		editor.commit();

	}

}
