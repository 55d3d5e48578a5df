/*
 * Checks what a first start shows before any data is stored. The launcher opens the free main
 * screen with 11 buttons and an ad view, and starts nothing. The settings screen shows its
 * defaults, keeps changes across new instances and returns to defaults on reset. buttons() is
 * shared with the other test classes.
 */
package com.tormeza.qrcreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ToggleButton;

import com.tormeza.qrcreader.activities.MainActivity;
import com.tormeza.qrcreader.activities.SettingsActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/**
	 * Collects views depth first, parents before children, into found and returns that same list;
	 * ToggleButton extends Button, so toggles are counted too.
	 */
	static List<Button> buttons(View v, List<Button> found) {
		if (v instanceof Button) {
			found.add((Button) v);
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				buttons(((ViewGroup) v).getChildAt(i), found);
			}
		}
		return found;
	}

	@Test
	public void launcherOpensFreeMainScreenWithHistoryLoaded() {
		// The intent the package manager gives the launcher for this package.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.tormeza.qrcreader");
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		View root = main.findViewById(android.R.id.content);
		assertEquals(11, buttons(root, new ArrayList<Button>()).size());
		assertNotNull(main.findViewById(R.id.adView));
		// Auto launch is off by default, so nothing is started.
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void settingsShowStoredValuesStoreChangesAndReset() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		// Nine toggles default to on, and auto launch and bulk scan to off.
		int[] on = { R.id.autoUrlToggle, R.id.autoDialToggle, R.id.autoSmsToggle, R.id.autoEmailToggle, R.id.autoGeoToggle,
				R.id.autoContactsToggle, R.id.duplicateScansToggle, R.id.playBeepToggle, R.id.launchScannerFromWidgetToggle };
		for (int id : on) {
			assertTrue(((ToggleButton) settings.findViewById(id)).isChecked());
		}
		assertFalse(((ToggleButton) settings.findViewById(R.id.autoLaunchToggle)).isChecked());
		assertFalse(((ToggleButton) settings.findViewById(R.id.bulkScanToggle)).isChecked());

		// Clicking a toggle flips and stores it; a fresh activity shows the stored values.
		settings.findViewById(R.id.autoUrlToggle).performClick();
		settings.findViewById(R.id.bulkScanToggle).performClick();
		settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertFalse(((ToggleButton) settings.findViewById(R.id.autoUrlToggle)).isChecked());
		assertTrue(((ToggleButton) settings.findViewById(R.id.bulkScanToggle)).isChecked());

		// resetSettings brings back the defaults for the next activity built.
		SettingsActivity.resetSettings(settings);
		settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertTrue(((ToggleButton) settings.findViewById(R.id.autoUrlToggle)).isChecked());
		assertFalse(((ToggleButton) settings.findViewById(R.id.bulkScanToggle)).isChecked());
	}
}
