/*
 * Draws a fixed single-icon widget whose click opens `WallPostActivity`.
 */
package com.elvaza.kate;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import su.ynd.kate81.R;

/**
 * Провайдер виджета
 * 
 */

public class KateWidgetMini extends AppWidgetProvider {

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		for (int i = 0; i < appWidgetIds.length; i++) {
			buildUpdate(context, appWidgetIds[i]);
		}
	}

	/**
	 * Uses no stored state, so every widget gets the same view.
	 */
	static private void buildUpdate(Context context, int appWidgetId) {
		try {

			// Публикация записи
			PendingIntent pIntentPostWall = PendingIntent
					.getActivity(context, 0, new Intent(context,
							WallPostActivity.class), 0);

			// The icon is the only view that reacts to clicks.
			RemoteViews widgetView = new RemoteViews(context.getPackageName(),
					R.layout.widget_mini_provider);
 
			widgetView.setOnClickPendingIntent(R.id.iv_wg_app_acon,
					pIntentPostWall);
 
			displayWidget(context, widgetView, appWidgetId);
        
				
		} catch (Throwable ex) {
			// Errors are reported and the widget keeps its previous views.
			Helper.reportError(ex);
		}
    
		
	}

	
	/**
	 * Replaces the widget's whole view with `widgetView`.
	 */
	static private void displayWidget(Context context, RemoteViews widgetView,
			int widgetId) {
		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(context);
		appWidgetManager.updateAppWidget(widgetId, widgetView);
	}
    
}
