/*
 * Has no screen of its own. It offers a plain-text share of the app's store link through a chooser
 * and then finishes at once, so the activity does not stay open behind the chooser.
 */
package com.tormeza.qrcreader.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Shares the app's name and store page through a chooser, then finishes.
 */
public class ShareActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
				.putExtra(Intent.EXTRA_SUBJECT, "QRC Reader")
				.putExtra(Intent.EXTRA_TEXT, "QRC Reader, a QR code reader and maker: market://details?id=" + getPackageName());
		startActivity(Intent.createChooser(share, "Share QRC Reader"));
		finish();
	}
}
