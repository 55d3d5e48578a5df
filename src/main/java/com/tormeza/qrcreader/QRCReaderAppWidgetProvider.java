/*
 * Sets up the widgets so that a tap starts MainActivity with the scan-from-widget action, then
 * hands over to Utils.updateWidgets.
 */
package com.tormeza.qrcreader;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.tormeza.qrcreader.activities.MainActivity;

/**
 * Home-screen widget: a tap scans, until Utils.updateWidgets shows the last result and makes the tap open it.
 */
public class QRCReaderAppWidgetProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.appwidget);
		Intent scanIntent = new Intent(context, MainActivity.class).setAction(MainActivity.ACTION_SCAN_FROM_WIDGET);
		// Uses request code 0 and no flags; the same views and pending intent go to every widget
		// id passed in.
		views.setOnClickPendingIntent(R.id.qrCode, PendingIntent.getActivity(context, 0, scanIntent, 0));
		appWidgetManager.updateAppWidget(appWidgetIds, views);
		// Runs after the scan tap has been applied, so whatever Utils.updateWidgets sets replaces
		// it.
		Utils.updateWidgets(context);
	}
}
