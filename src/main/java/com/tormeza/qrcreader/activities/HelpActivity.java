/*
 * Displays the info_help_dialog layout as its whole screen and has no other behaviour.
 */
package com.tormeza.qrcreader.activities;

import android.app.Activity;
import android.os.Bundle;

import com.tormeza.qrcreader.R;

/**
 * Shows the help text.
 */
public class HelpActivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.info_help_dialog);
	}
}
