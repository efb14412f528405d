/*
 * Shows one post at a time from the locally stored news feed in a home-screen widget, with
 * previous and next buttons to step through the posts. Each widget keeps its own post position,
 * stored as a string under the decimal form of its widget id. The buttons send broadcasts back to
 * this provider, and `onReceive` moves the stored position by one before calling `buildUpdate`
 * again. `buildUpdate` clamps the position to the posts that exist, fills in the views and puts a
 * placeholder in place of an avatar that is not yet in the memory cache. For such an avatar it
 * starts `WgUpdateService`, which loads and caches the image on a worker thread and then rebuilds
 * the same widget, so the second pass finds it in the cache.
 */
package com.elvaza.kate;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import com.elvaza.kate.api.Group;

import su.ynd.kate81.R;

/**
 * Провайдер виджета
 * 
 */

public class KateWidgetMed extends AppWidgetProvider {

	/**
	 * Each id is rebuilt on its own, so one widget's position or error does not affect the others.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		for (int i = 0; i < appWidgetIds.length; i++) {
			buildUpdate(context, appWidgetIds[i]);
		}
	}

	// удаление "конфигов" виджетов
	public void onDeleted(Context context, int[] appWidgetIds) {
		// The key is the same decimal id string that `buildUpdate` and `onReceive` use for the
		// stored position.
		super.onDeleted(context, appWidgetIds);
		for (int i = 0; i < appWidgetIds.length; i++) {
			WidgetPreferences.Delete(context, String.valueOf(appWidgetIds[i]));
		}
	}

	/**
	 * Builds a fresh `RemoteViews` and pushes it only at the end, so every early return (no
	 * session, no posts) leaves the widget showing what it showed before.
	 */
	static private void buildUpdate(Context context, int appWidgetId) {
		Cursor newsCursor = null;
		try {
			// Without a session there is no user id for the news query.
			if (KApplication.session == null) {
				return;
			}
			BaseActivity.GetTheme(context);
			// получим позицию новости
			int PostPosition = Integer.parseInt(WidgetPreferences
					.GetPostPosition(context, String.valueOf(appWidgetId)));
			// Основной интент
			Intent intent = Helper.createMainIntent(context);
			// Request code 0 is shared by all widgets here, which is fine because this intent
			// carries no per-widget extras.
			PendingIntent pIntent = PendingIntent
					.getActivity(context, 0, intent, 0);
			// Вызывает активити просмотра новости, позиция берётся из конфига
			Intent postintent = Helper.createMainIntent(context);
			postintent.putExtra("com.elvaza.kate.post_cursor_position",
					PostPosition);
			// Extras are not part of a `PendingIntent`'s identity, so the per-widget request code
			// keeps widgets apart. `FLAG_UPDATE_CURRENT` replaces the stored position extra on
			// every rebuild; without it, a click would open the position saved when the intent was
			// first created.
			PendingIntent pIntentPost = PendingIntent.getActivity(context,
					appWidgetId, postintent, PendingIntent.FLAG_UPDATE_CURRENT);
			// Публикация записи
			PendingIntent pIntentPostWall = PendingIntent
					.getActivity(context, 0, new Intent(context,
							WallPostActivity.class), 0);
			// кнопки предыдущая
			Intent intentpb = new Intent(context, KateWidgetMed.class);
			intentpb.setAction("previous");
			intentpb.putExtra("com.elvaza.kate.id_widget", appWidgetId);
			// The action tells previous from next, and the widget-id request code stops two
			// widgets from sharing one broadcast and therefore one id extra.
			PendingIntent pIntentPrevious = PendingIntent.getBroadcast(context,
					appWidgetId, intentpb, 0);
			// кнопки следующая
			Intent intentnb = new Intent(context, KateWidgetMed.class);
			intentnb.setAction("next");
			intentnb.putExtra("com.elvaza.kate.id_widget", appWidgetId);
			PendingIntent pIntentNext = PendingIntent.getBroadcast(context,
					appWidgetId, intentnb, 0);
			RemoteViews widgetView = new RemoteViews(context.getPackageName(),
					R.layout.widget_med_provider);
			// онклики
			widgetView.setOnClickPendingIntent(R.id.iv_wg_app_acon, pIntent);
			widgetView.setOnClickPendingIntent(R.id.ll_wg_user, pIntentPost);
			widgetView.setOnClickPendingIntent(R.id.ll_wg_post_news,
					pIntentPost);
			widgetView.setOnClickPendingIntent(R.id.fl_wg_field,
					pIntentPostWall);

			widgetView.setOnClickPendingIntent(R.id.iv_wg_button_previous,
					pIntentPrevious);
			widgetView.setOnClickPendingIntent(R.id.iv_wg_button_next,
					pIntentNext);
			// `mid` is parsed as the user id; a non-numeric value throws and ends in the catch
			// below.
			long uid = Long.parseLong(KApplication.session.getMid());

			newsCursor = KApplication.db.fetchPostNews(uid, 0);
			// количество новостей в базе
			int PostCount = newsCursor.getCount();
			// если новостей нет то досвиданья
			if (PostCount == 0) {
				return;
			}
			boolean LeftBut = true;
			boolean RightBut = true;

			// A stored -1, from pressing previous on the first post, is reset to 0 and saved.
			if (PostPosition < 0) {
				// Установка начальной позиции
				PostPosition = 0;
				WidgetPreferences.SetPostPosition(context,
						String.valueOf(appWidgetId), String.valueOf(0));
			}
			// действие когда позиция достигла максимума
			if (PostPosition >= PostCount) {
				// Уст. позицию в последнию новость
				PostPosition = PostCount - 1;
				// With 5 posts a stored 7 becomes 4 and is saved. The next button stays clickable
				// on the last post, so "next" stores 5, which is clamped back to 4 here.
				WidgetPreferences.SetPostPosition(context,
						String.valueOf(appWidgetId),
						String.valueOf(PostPosition));
			}

			// After clamping, 0 <= PostPosition < PostCount, so the move always lands on a row.
			newsCursor.moveToPosition(PostPosition);
			// The ends grey out the buttons: position 0 disables previous, the last post disables
			// next, and a single post disables both.
			if (PostPosition == 0) {
				LeftBut = false;
			}
			if (PostPosition == PostCount - 1) {
				RightBut = false;
			}
			widgetView.setImageViewResource(R.id.iv_wg_button_previous,
					getResourceForButtonByTheme(false, LeftBut));
			widgetView.setImageViewResource(R.id.iv_wg_button_next,
					getResourceForButtonByTheme(true, RightBut));

			String type = newsCursor.getString(newsCursor
					.getColumnIndex("type"));
			String name_user = newsCursor.getString(newsCursor
					.getColumnIndex("first_name"))
					+ " "
					+ newsCursor.getString(newsCursor
							.getColumnIndex("last_name"));
			String date_buble = Helper.getAgo(context,
					newsCursor.getLong(newsCursor.getColumnIndex("date")));
			// A positive `source_id` is a user whose name and photo come from this row. Otherwise
			// the negated id is looked up as a group; for example -42 fetches group 42.
			long sid = newsCursor.getLong(newsCursor
					.getColumnIndex("source_id"));
			String url_img = null;
			if (sid > 0) {
				widgetView.setTextViewText(R.id.tv_wg_posts_news_user_name,
						name_user);
				url_img = newsCursor.getString(newsCursor
						.getColumnIndex("photo"));
			} else {
				url_img = null;
				Group group = KApplication.db.fetchGroup(-sid);
				// An unknown group gets a blank name, and `url_img` stays null, which selects the
				// placeholder avatar.
				if (group != null) {
					widgetView.setTextViewText(
							R.id.tv_wg_posts_news_user_name, group.name);
					url_img = group.photo_medium;
				} else
					widgetView.setTextViewText(
							R.id.tv_wg_posts_news_user_name, "");
			}
			widgetView.setTextViewText(R.id.tv_wg_posts_news_ago, date_buble);

			// `type` picks the body text: fixed strings for photo and photo_tag, a name list for
			// friend, and the post's own `text` column for everything else.
			if (type.equals("photo")) {
				widgetView.setTextViewText(R.id.tv_wg_posts_news_text, context
						.getText(R.string.text_photo_added));
			} else if (type.equals("photo_tag")) {
				widgetView.setTextViewText(R.id.tv_wg_posts_news_text, context
						.getText(R.string.text_photo_tagged));
			} else if (type.equals("friend")) {
				String fr_str = getFriendsString(newsCursor);
				widgetView.setTextViewText(R.id.tv_wg_posts_news_text,
						context.getText(R.string.text_added_friends) + ": "
								+ fr_str);
			} else {
				String pText = newsCursor.getString(newsCursor
						.getColumnIndex("text"));
				widgetView.setTextViewText(R.id.tv_wg_posts_news_text, pText);
			}
			// Обработка аватарки
			if (url_img == null) {
				widgetView.setImageViewResource(
						R.id.img_wg_posts_news_user_photo, R.drawable.no_photo);
			} else {
				// Если в кеше то присваиваем в кеша а если нет то загружаем
				if (KApplication.getImageLoader().isCachedInMemory(url_img)) {
					// Even a URL reported as cached can yield a null bitmap, which falls back to
					// the placeholder.
					@SuppressWarnings("deprecation")
					Bitmap bitmap = KApplication.getImageLoader()
							.getFromMemoryCache(url_img);
					if (bitmap != null) {
						widgetView.setImageViewBitmap(
								R.id.img_wg_posts_news_user_photo, bitmap);
					} else
						widgetView.setImageViewResource(
								R.id.img_wg_posts_news_user_photo,
								R.drawable.no_photo);
				} else {
					// Shows the placeholder now; the service rebuilds this widget once the image
					// is cached.
					widgetView
							.setImageViewResource(
									R.id.img_wg_posts_news_user_photo,
									R.drawable.no_photo);
					requestImage(context, appWidgetId, url_img);
				}
			}
			displayWidget(context, widgetView, appWidgetId);
		} catch (Throwable ex) {
			Helper.reportError(ex);
			ex.printStackTrace();
		} finally {
			if (newsCursor != null)
				newsCursor.close();
		}

	}

	// запрос загрузки аватарки через сервис
	static private void requestImage(Context context, int appWidgetId,
			String photo_url) {
		// The action and both extras are the keys that `WgUpdateService.handleStart` reads.
		Intent intent = new Intent(context,
				KateWidgetMed.WgUpdateService.class);
		intent.setAction("get_image");
		intent.putExtra("com.elvaza.kate.id_widget", appWidgetId);
		intent.putExtra("com.elvaza.kate.url_photo", photo_url);
		context.startService(intent);
	}

	/**
	 * Pairs the comma-separated first and last names by index and stops at the shorter list, so
	 * "Ann,Bob" and "Lee,Roe" give "Ann Lee, Bob Roe". If either column is null, the result is "".
	 */
	private static String getFriendsString(Cursor cursor) {
		String fr_list_name = cursor.getString(cursor
				.getColumnIndex("friend_first_names"));
		String fr_list_last_name = cursor.getString(cursor
				.getColumnIndex("friend_last_names"));
		if (fr_list_name == null || fr_list_last_name == null)
			return "";
		String[] ar_fr_list_name = fr_list_name.split(",");
		String[] ar_fr_list_last_name = fr_list_last_name.split(",");
		String ret = "";
		for (int i = 0; i < ar_fr_list_name.length
				&& i < ar_fr_list_last_name.length; i++) {
			// Puts the separator before every name except the first.
			if (!ret.equals(""))
				ret += ", ";

			ret += ar_fr_list_name[i];
			ret += " ";
			ret += ar_fr_list_last_name[i];
		}
		return ret;

	}

	// обновление виджета
	static private void displayWidget(Context context, RemoteViews widgetView,
			int widgetId) {
		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(context);
		appWidgetManager.updateAppWidget(widgetId, widgetView);
	}

	/**
	 * Handles this provider's own actions, then hands the intent to the superclass so the standard
	 * widget broadcasts still reach `onUpdate` and `onDeleted`.
	 */
	public void onReceive(Context context, Intent intent) {
		try {
			String action = intent.getAction();
			if (action == null || action.equals(""))
				return;

			if (action.equals("previous") || action.equals("next")) {
				// If the extra is missing, the id is -1.
				int widgetID = intent.getIntExtra("com.elvaza.kate.id_widget", -1);
				// The new position is saved without bounds checks; `buildUpdate` clamps it against
				// the current post count.
				int PostPosition = Integer.parseInt(WidgetPreferences
						.GetPostPosition(context, String.valueOf(widgetID)));
				// -1 для предыдущей +1 для следующей
				int param = action.equals("previous") ? -1 : 1;
				PostPosition += param;
				WidgetPreferences.SetPostPosition(context,
						String.valueOf(widgetID),
						String.valueOf(PostPosition));
				buildUpdate(context, widgetID);
			}
			// Sends every widget back to the first post before rebuilding it.
			if (action.equals("refresh_widgets")) {
				Log.i("Kate.KateWidgetMed", "refresh_widgets received");
				int[] ids = getWidgetIds(context);
				for (int i = 0; i < ids.length; i++) {
					WidgetPreferences.SetPostPosition(context,
							String.valueOf(ids[i]), "0");
					buildUpdate(context, ids[i]);
				}
			}
		} catch (Throwable ex) {
			Helper.reportError(ex);
		}
		// Runs even after a caught error, so the standard dispatch is never skipped.
		super.onReceive(context, intent);
	}

	/**
	 * The explicit component means only this provider receives "refresh_widgets".
	 */
	public static void refresh(Context context) {
		Intent intent = new Intent(context, KateWidgetMed.class);
		intent.setAction("refresh_widgets");
		context.sendBroadcast(intent);
	}

	private static int[] getWidgetIds(Context context) {
		ComponentName cn = new ComponentName(context, KateWidgetMed.class);
		return AppWidgetManager.getInstance(context).getAppWidgetIds(cn);
	}

	// Возвращает картинку для кнопки
	// direction = true вправо (next)
	// direction = false влево (previous)
	// Если false то серая :)
	private static int getResourceForButtonByTheme(boolean direction,
			boolean state) {
		if (direction) {
			return state ? R.drawable.wg_button_next_white
					: R.drawable.wg_button_next_disabled_gray;
		} else {
			return state ? R.drawable.wg_button_previous_white
					: R.drawable.wg_button_previous_disabled_gray;
		}
	}

	// Сервис обновления виджета
	public static class WgUpdateService extends Service {
		/**
		 * `START_NOT_STICKY` means the system does not restart the service with a null intent
		 * after killing it. The loading happens on a separate thread, so this returns at once.
		 */
		public int onStartCommand(Intent intent, int flags, int startId) {
			handleStart(intent);
			return START_NOT_STICKY;
		}

		private void handleStart(Intent intent) {
			try {
				String action = intent.getAction();
				if (action == null || action.equals(""))
					return;
				// If the extra is missing, the widget id is -1.
				final int widgetId = intent.getIntExtra(
						"com.elvaza.kate.id_widget", -1);

				if (action.equals("get_image")) {
				
					final String photo_url = intent
							.getStringExtra("com.elvaza.kate.url_photo");

					// Loads a 90x90 bitmap off the main thread, caches it under its URL and
					// rebuilds the widget. `stopSelf` runs after either success or failure.
					Thread thread = new Thread() {
						@SuppressWarnings("deprecation")
						public void run() {
							try {
								ImageLoader imageLoader = KApplication
										.getImageLoader();
								Bitmap bitmap;
								bitmap = imageLoader.getBitmap(photo_url, 90,
										90, false, null, false);
								imageLoader.putToMemoryCache(photo_url, bitmap);
								KateWidgetMed.buildUpdate(
										WgUpdateService.this, widgetId);
							} catch (Throwable ex) {
								ex.printStackTrace();
							}
                            WgUpdateService.this.stopSelf();
						}
					};
					thread.start();
				} else
                    WgUpdateService.this.stopSelf();
			} catch (Throwable ex) {
				ex.printStackTrace();
				Helper.reportError(ex);
			}
		}

		/**
		 * The service is only started, never bound.
		 */
		public IBinder onBind(Intent intent) {
			return null;
		}
	}
}
