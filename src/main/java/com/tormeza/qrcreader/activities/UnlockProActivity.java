/*
 * Builds its screen in code: a text and a buy button. The button starts a purchase of PRODUCT_PRO
 * with this activity as listener, and onPurchaseFinished records a paid purchase in the shared
 * preferences under that same key.
 */
package com.tormeza.qrcreader.activities;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.view.View;

import com.android.vending.billing.BillingService;

/**
 * Offers the pro upgrade and buys it through the store's billing service.
 */
public class UnlockProActivity extends Activity implements BillingService.PurchaseListener {

	/**
	 * Serves both as the product id sent to the billing service and as the preferences key that
	 * marks pro as unlocked.
	 */
	public static final String PRODUCT_PRO = "unlock.pro";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("Pro");
		TextView text = new TextView(this);
		text.setText("Pro saves, e-mails and shares your QR codes, opens more actions in History and removes the ads.");
		Button buy = new Button(this);
		buy.setText("Buy pro");
		buy.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A new BillingService is made for each tap.
				new BillingService().purchase(PRODUCT_PRO, UnlockProActivity.this);
			}
		});
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(text);
		layout.addView(buy);
		setContentView(layout);
	}

	public void onPurchaseFinished(boolean paid) {
		if (paid) {
			// commit writes synchronously, so the flag is stored before the activity finishes.
			getSharedPreferences("PREFS_NAME", 0).edit().putBoolean(PRODUCT_PRO, true).commit();
			Toast.makeText(this, "Pro unlocked", Toast.LENGTH_LONG).show();
			finish();
		} else {
			// The activity stays open, so the buy button can be tapped again.
			Toast.makeText(this, "The purchase was not completed.", Toast.LENGTH_LONG).show();
		}
	}
}
