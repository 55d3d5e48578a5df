/*
 * Drives the main screen through Robolectric: its options menu and dialogs, every button in its
 * layout, the share and help screens, and the pro purchase. Each time it checks which dialog
 * appears or which intent is started. Each test builds its own MainActivity. The purchase tests
 * run Support.buyPro first, so the screen is created after the purchase's outcome is stored.
 * Billing answers unpaid through the BillingService stub unless the PaidStore shadow is
 * configured.
 */
package com.tormeza.qrcreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.Button;

import com.tormeza.qrcreader.activities.HelpActivity;
import com.tormeza.qrcreader.activities.MainActivity;
import com.tormeza.qrcreader.activities.ShareActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/**
	 * setup() takes the activity through creation and resume, so its layout and menu exist before
	 * a test clicks anything.
	 */
	private static MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * An AlertDialog button delivers its click through a message on the main looper, so idling the
	 * looper makes the listener run before the caller reads the started intent.
	 */
	private static void press(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void menuShowsHelpAndAboutAndLinksToMoreApps() {
		MainActivity main = start();
		// clickMenuItem hands the number to the activity as a menu item id, so 0, 1 and 2 must
		// match the ids the activity's item handler checks.
		shadowOf(main).clickMenuItem(0);
		assertEquals("Help", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		shadowOf(main).clickMenuItem(1);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Info", shadowOf(about).getTitle().toString());
		press(about, AlertDialog.BUTTON_POSITIVE);
		Intent mail = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("support@app.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// Pressing a button closed the Info dialog, so it is opened again to test its neutral
		// button.
		shadowOf(main).clickMenuItem(1);
		press(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
		assertEquals("http://www.codes.example/", shadowOf(main).getNextStartedActivity().getDataString());

		shadowOf(main).clickMenuItem(2);
		assertTrue(shadowOf(main).getNextStartedActivity().getDataString().startsWith("market://search"));
	}

	@Test
	public void eachButtonStartsItsScreen() {
		MainActivity main = start();
		List<String> started = new ArrayList<String>();
		// buttons() walks the view tree depth first, so the expected list below follows the
		// layout's order.
		for (Button button : StartTest.buttons(main.findViewById(android.R.id.content), new ArrayList<Button>())) {
			button.performClick();
			Intent intent = shadowOf(main).getNextStartedActivity();
			// Explicit intents are recorded by their short class name and implicit ones by action
			// and data, giving entries such as .activities.HelpActivity or
			// android.intent.action.CHOOSER null.
			started.add(intent.getComponent() != null ? intent.getComponent().getShortClassName() : intent.getAction() + " " + intent.getData());
		}
		assertEquals("[com.tormeza.qrcreader.QR_SCAN null, android.intent.action.CHOOSER null, .activities.GenerateActivity, "
				+ ".activities.HistoryActivity, .activities.SettingsActivity, .activities.ShareActivity, .activities.HelpActivity, "
				+ "android.intent.action.VIEW http://www.codes.example/, android.intent.action.VIEW http://www.codes.example/, "
				+ "android.intent.action.VIEW http://www.codes.example/, .activities.UnlockProActivity]", started.toString());

		// ShareActivity starts its chooser and finishes as soon as it is created, so both can be
		// checked right after setup.
		ShareActivity share = Robolectric.buildActivity(ShareActivity.class).setup().get();
		Intent chooser = shadowOf(share).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent text = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(text.getStringExtra(Intent.EXTRA_TEXT).contains("market://details?id=com.tormeza.qrcreader"));
		assertTrue(share.isFinishing());
		assertNotNull(Robolectric.buildActivity(HelpActivity.class).setup().get().findViewById(android.R.id.content));
	}

	@Test
	public void unpaidPurchaseLeavesTheFreeScreen() {
		Support.buyPro();
		assertEquals("The purchase was not completed.", ShadowToast.getTextOfLatestToast());
		assertNotNull(start().findViewById(R.id.adView));
	}

	@Test
	@Config(shadows = Support.PaidStore.class, instrumentedPackages = "com.android.vending.billing")
	public void paidPurchaseUnlocksPro() {
		Support.buyPro();
		MainActivity main = start();
		assertNull(main.findViewById(R.id.adView));
		// One button fewer than the 11 the free screen shows in StartTest.
		assertEquals(10, StartTest.buttons(main.findViewById(android.R.id.content), new ArrayList<Button>()).size());
	}
}
