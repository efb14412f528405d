/*
 * Shows the user's message dialogs in a home-screen widget, choosing among three layouts by state.
 * The init layout appears when there is no session, the locked layout when the block flag is set,
 * and otherwise the full layout with account name, new-message and refresh buttons and a list fed
 * by `MessagesWidgetService`. The refresh button broadcasts "refresh" back here. That starts
 * `UpdateService` with "widget_refresh" and tells the manager that the list data changed.
 * `updateAll` rebuilds every instance and then does the same notification.
 */
package com.elvaza.kate;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.RemoteViews;

import com.elvaza.kate.api.User;
import com.elvaza.kate.session.Session;

import su.ynd.kate81.R;

/**
 * `setRemoteAdapter` and `notifyAppWidgetViewDataChanged` require API level 11.
 */
@TargetApi(11)
public class KateWidgetMessages extends AppWidgetProvider {
	/**
	 * Each widget id is rebuilt on its own.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		for (int i = 0; i < appWidgetIds.length; i++) {
			buildUpdate(context, appWidgetIds[i]);
		}
		
	}

	// проверки и установка всего
	static private void buildUpdate(Context context, int appWidgetId) {
	
		// Any failure is reported and the widget keeps its previous views.
		try {
		    System.out.println("WIDGET buildUpdate  appWidgetId "+appWidgetId);
		    
		    // `uid` stays null without a session, which selects the init layout.
		    Long uid = null;
			Session ses = KApplication.session;
			if (ses!=null) {
			    uid = Long.parseLong(ses.getMid());     
			}
			
			// The same main-screen intent serves the init layout, the account name and the locked
			// layout.
			PendingIntent pIntent = PendingIntent.getActivity(context, 0,
					Helper.createMainIntent(context), 0);
			RemoteViews widgetView = null;
			
			// если сессия еще не создана выводит init
			if (uid == null) {
			    widgetView = new RemoteViews(context.getPackageName(),
	                    R.layout.widget_messages_provider_init);
			    widgetView.setOnClickPendingIntent(R.id.fl_wg_init_root,
                        pIntent);
			    
			} else {
			    // When the block flag is set, the locked layout replaces the list entirely.
			    if (!BlockActivity.getBlockFlag(context)){
			        widgetView = new RemoteViews(context.getPackageName(),
			             R.layout.widget_messages_provider);
			        User user=KApplication.db.fetchUser(uid);
			         widgetView.setTextViewText(R.id.tv_account_name,user.first_name+" "+user.last_name);
			        widgetView.setOnClickPendingIntent(R.id.tv_account_name,pIntent);
			        Intent intentnm = new Intent(context, CheckMembersActivity.class);
			        intentnm.putExtra("com.elvaza.kate.new_chat",true);
			        PendingIntent pIntentnm = PendingIntent.getActivity(context, 0,intentnm, 0);
			        widgetView.setOnClickPendingIntent(R.id.iv_new_message,pIntentnm);
			        
			        Intent refreshintent = new Intent(context, KateWidgetMessages.class);
			        refreshintent.setAction("refresh");
	                refreshintent.putExtra("com.elvaza.kate.id_widget", appWidgetId);
	                // A per-widget request code keeps each widget's refresh button carrying its
	                // own id extra.
	                PendingIntent pRefreshIntent = PendingIntent.getBroadcast(context,
	                        appWidgetId, refreshintent, 0);
	                widgetView.setOnClickPendingIntent(R.id.iv_refresh,pRefreshIntent);
			        
	                 Intent msgintent = new Intent(context,
	                 MessagesWidgetService.class);
	                 msgintent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
	                 appWidgetId);
	                 // Because extras are ignored when intents are compared, putting the intent's
	                 // own URI in its data makes each widget id's intent distinct. Otherwise
	                 // widgets could share one list adapter.
	                 msgintent.setData(Uri.parse(msgintent.toUri(Intent.URI_INTENT_SCHEME)));
	                 widgetView.setRemoteAdapter(appWidgetId, 
	                 R.id.lv_dialogs,msgintent);
	                  Intent readintent = new
	                  Intent(context,MessageThreadActivity.class );
	                  readintent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
	                  appWidgetId);
	                  
	                  msgintent.setData(Uri.parse(msgintent.toUri(Intent.URI_INTENT_SCHEME)));
	                  // Acts as the template for list-item clicks: each row's fill-in intent is
	                  // merged into `readintent` to open the thread.
	                  PendingIntent pendingIntent =
	                  PendingIntent.getActivity(context,appWidgetId, readintent,
	                  0); widgetView.setPendingIntentTemplate(R.id.lv_dialogs,
	                  pendingIntent);
			    } else {
			        widgetView = new RemoteViews(context.getPackageName(),
                            R.layout.widget_messages_provider_locked);
			        widgetView.setOnClickPendingIntent(R.id.fl_wg_locked,
                            pIntent);
			    }
			}
			
			displayWidget(context, widgetView, appWidgetId);
          
		} catch (Throwable ex) {
			Helper.reportError(ex);
			System.out.println("WIDGET buildUpdate Throwable "+ex.getMessage());
		}
	}

    
	// Обновление 
	static private void displayWidget(Context context, RemoteViews widgetView,
			int widgetId) {
	    System.out.println("WIDGET displayWidget appWidgetId "+widgetId);
		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(context);
		appWidgetManager.updateAppWidget(widgetId, widgetView);
	}
	private static int[] getWidgetIds(Context context) {
        ComponentName cn = new ComponentName(context, KateWidgetMessages.class);
        return AppWidgetManager.getInstance(context).getAppWidgetIds(cn);
    }
	/**
	 * Rebuilds the layouts first, then notifies the lists so they re-query their data.
	 */
	public static void updateAll(Context context) {
         int[] ids = getWidgetIds(context);
         for (int i = 0; i < ids.length; i++) {
            buildUpdate(context, ids[i]);
         }
         KateWidgetMessages.displayNewData(context);	    
	}

	@Override
	public void onReceive(Context context, Intent intent) {
	    try{
	    String action = intent.getAction();
	    // The literal comes first, so a null action is simply not matched.
	    if ("refresh".equals(action)){
 	        startUpdateService(context);
            int widgetID = intent.getIntExtra("com.elvaza.kate.id_widget", -1);
            // If the extra is missing, the id is -1.
            AppWidgetManager.getInstance(context).notifyAppWidgetViewDataChanged(widgetID, R.id.lv_dialogs);
	    }
	    } catch(Throwable ex){
	        
	    }
        // Passes the intent on so standard widget broadcasts still reach `onUpdate`.
        super.onReceive(context, intent);
    }
	public static void startUpdateService(Context context) {
        Intent intent = new Intent(context, UpdateService.class);
        intent.setAction("widget_refresh");
        context.startService(intent);
    }
	/**
	 * Marks every instance's dialog list as changed so its adapter reloads.
	 */
	public static void displayNewData(Context context) {
        for (int id : getWidgetIds(context))
            AppWidgetManager.getInstance(context).notifyAppWidgetViewDataChanged(id, R.id.lv_dialogs);
    }
}
