/*
 * Schedules a daily wake-up alarm at 10:00 that starts this service, which then checks whether any
 * friends of the current account have a birthday today and posts one notification listing them. On
 * start it requires a session and the enabled setting; if friend data was never refreshed it
 * fetches friends on a new thread and the callback stores them before checking, otherwise it
 * checks at once and stops. The account id set in handleStart is shared with updateData and the
 * callback, and a notified-today flag in BirthdayHelper gates each check.
 */
package com.elvaza.kate;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.elvaza.kate.api.User;
import com.elvaza.kate.notifications.BirthdayNotification;
import com.elvaza.kate.session.Callback;

import java.util.ArrayList;
import java.util.GregorianCalendar;

public class BirthdayService extends Service{
	/**
	 * Set from the session in handleStart before updateData or the callback read it.
	 */
	long account_id;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * Does nothing when the birthday notification setting is off; scheduleForced skips that check.
	 */
	static void schedule(Context context){
		if (BirthdayHelper.isBirthdayNotificationEnabled(context))
			scheduleForced(context);
	}
	
	static void scheduleForced(Context context){
		try{
			PendingIntent sender = createIntent(context);

			AlarmManager am=(AlarmManager)context.getSystemService(ALARM_SERVICE); 
			// Cancelling first makes repeated calls replace the alarm instead of adding another;
			// createIntent yields a matching PendingIntent because target and request code 0 are
			// the same each time.
			am.cancel(sender);
			long at=getScheduleTime();
			Log.i("Kate.BirthdayService", "at="+at);
			// RTC_WAKEUP wakes the device at wall-clock time, and INTERVAL_DAY repeats every 24
			// hours from the first trigger.
			am.setRepeating(AlarmManager.RTC_WAKEUP, at, AlarmManager.INTERVAL_DAY, sender);		}
		catch (Throwable ex){
			ex.printStackTrace();
			Helper.reportError(ex);
		}
	}

	/**
	 * Next 10:00:00 from now: at 9:30 it returns today 10:00:00, at 10:00 or 15:00 it moves to
	 * tomorrow 10:00:00; milliseconds keep their current value since MILLISECOND is not reset.
	 */
	private static long getScheduleTime() {
	GregorianCalendar cal=new GregorianCalendar();
	//Если уже 10 утра или позже, переносим на следующий день
	if (cal.get(GregorianCalendar.HOUR_OF_DAY)>=10)
		cal.add(GregorianCalendar.DAY_OF_YEAR, 1);
	cal.set(GregorianCalendar.HOUR_OF_DAY, 10);
	cal.set(GregorianCalendar.MINUTE, 0);
	cal.set(GregorianCalendar.SECOND, 0);
	return cal.getTimeInMillis();
	}

	static void cancel(Context context){
		PendingIntent sender = createIntent(context);
		AlarmManager am=(AlarmManager)context.getSystemService(ALARM_SERVICE); 
		am.cancel(sender);
	}

	private static PendingIntent createIntent(Context context) {
		Intent i=new Intent(context, BirthdayService.class);
		PendingIntent result=PendingIntent.getService(context, 0, i , 0);
		return result;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId){
		handleStart(intent);
		// Not restarted if killed; the next alarm starts it again.
		return Service.START_NOT_STICKY;                         
	}

	private void handleStart(Intent intent) {
		try{
			Log.i("Kate.BirthdayService", "birthday time");
			// Also stops when the setting was turned off after the alarm was set.
			if (KApplication.session==null
					|| !BirthdayHelper.isBirthdayNotificationEnabled(this)){
				Log.i("Kate.BirthdayService", "No session, service can't update");
				stopSelf();
				return;
			}

			// ACCOUNT
			account_id = Long.parseLong(KApplication.session.getMid());

			//Если нет данных, обновляем
			if (BirthdayHelper.getLastRefresh(BirthdayService.this, account_id)==0)
				new Thread(){
					@Override
					public void run() {
						updateData();
					};
				}.start();
			else{
				// Friends were refreshed before, so the stored data is checked right away and the
				// service stops.
				checkBirthdays(account_id);
				stopSelf();
			}
		} catch (Throwable ex){
			ex.printStackTrace();
			Helper.reportError(ex);
			stopSelf();
			return;
		}
	}

	private void updateData(){
		Log.i("Kate.BirthdayService", "Update starting");
		try{
			// stopSelf in finally runs whether getFriends returns normally or throws.
			KApplication.session.getFriends(account_id, BirthdaysActivity.fields, callback, null);
		}
		catch(Throwable ex){
			Helper.reportError(ex);
			ex.printStackTrace();
		}
		finally{
			stopSelf();
		}
	}

	//Выполняется в потоке
	@SuppressWarnings("unchecked")
	Callback callback = new Callback(null){
		// Stamps the refresh time, stores the friends under account_id, then checks birthdays.
		@Override
		public void ready(Object result) {
			BirthdayHelper.updateLastRefresh(BirthdayService.this, account_id);
			ArrayList<User> friends = (ArrayList<User>) result;
			KApplication.db.createFriends(friends, account_id);
			checkBirthdays(account_id);
		}
		@Override
		public void error(Throwable ex) {
			// A failed fetch still checks against whatever friends are already stored.
			super.error(ex);
			checkBirthdays(account_id);
		}};


	/**
	 * Marks today as notified even when nobody has a birthday, so later starts on the same day
	 * return early.
	 */
	void checkBirthdays(long user_id){
		if (BirthdayHelper.didNotifyToday(BirthdayService.this))
			return;
		ArrayList<BirthdayHelper.ExUser> items = BirthdayHelper.getParsedBirthdays(user_id);		
		ArrayList<User> today = getTodayBirthdays(items);
		if (today.size()!=0){
			String msg = makeNotificationMessage(today);
			BirthdayNotification.display(msg, BirthdayService.this);
		}
		BirthdayHelper.setNotifiedToday(BirthdayService.this);
	}

	/**
	 * Matches on day of month and month only, so the year is ignored and a birthday is found on
	 * that date every year.
	 */
	private ArrayList<User> getTodayBirthdays(ArrayList<BirthdayHelper.ExUser> users) {
		GregorianCalendar today = new GregorianCalendar();
		int today_day = today.get(GregorianCalendar.DAY_OF_MONTH);
		int today_month = today.get(GregorianCalendar.MONTH);
		ArrayList<User> result = new ArrayList<>();
		for (BirthdayHelper.ExUser user: users){
			if (user.date.getDate()==today_day && user.date.getMonth()==today_month)
				result.add(user);
		}
		return result;
	}
	
	/**
	 * Joins "first last" pairs with ", ", e.g. two friends give "A B, C D"; an empty list gives
	 * "".
	 */
	private String makeNotificationMessage(ArrayList<User> today) {
		String msg="";
		for (User user : today){
			if (!msg.equals(""))
				msg += ", ";
			msg += user.first_name+" " +user.last_name;
		}
		return msg;
	}

	/**
	 * Starts the service directly rather than through the alarm; errors are reported, not thrown.
	 */
	public static void startService(Context context){
		Log.i("Kate.BirthdayService", "start service");
		try{
			Intent intent=new Intent(context, BirthdayService.class);
			context.startService(intent);
		}
		catch (Throwable ex){
			ex.printStackTrace();
			Helper.reportError(ex);
		}
	}
}
