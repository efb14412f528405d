/*
 * Lets the user pick a future date and time and returns it to the caller in seconds. onCreate
 * seeds the choice from the incoming long extra, or from the current time plus four hours when the
 * extra is missing or not positive. setData then stores the choice in the shared date field and
 * its mirror, publish_date. The date and time pickers edit date in place, recompute publish_date
 * and relabel the two buttons. Save returns publish_date only while date is still later than the
 * clock, and cancel just closes the screen.
 */
package com.elvaza.kate;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;
import android.widget.Toast;

import com.elvaza.utils.TimeFix;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import su.ynd.kate81.R;

public class PublishDateActivity extends BaseActivity {

	private Button btn_cancel, btn_save, btn_date, btn_timer;
	/**
	 * Chosen moment in seconds since the epoch; null until an incoming extra sets it, then set by
	 * setData and recomputed from date after each picker change.
	 */
	private Long publish_date;
	/**
	 * Chosen moment with seconds and milliseconds cleared; the pickers change it in place and
	 * saveData compares it with the clock.
	 */
	private Date date;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.publish_date_view);
		this.setHeaderTitle(R.string.label_publish_date);
		setButtonsBg();

		// получаем экземпляры элементов
		btn_cancel = (Button) findViewById(R.id.btn_cancel);
		btn_save = (Button) findViewById(R.id.btn_done);

		// Определяем слушателей
		btn_cancel.setOnClickListener(cancel_OnClickListener);
		btn_save.setOnClickListener(save_OnClickListener);

		// получаем экземпляры элеметов
		btn_date = (Button) findViewById(R.id.btn_date);
		btn_timer = (Button) findViewById(R.id.btn_timer);

		// Определяем слушателей
		btn_date.setOnClickListener(date_OnClickListener);
		btn_timer.setOnClickListener(timer_OnClickListener);

		Intent intent = getIntent();
		long intent_date = intent.getLongExtra("com.elvaza.kate.publish_date", 0);

		// A missing extra reads as 0, so zero or negative values leave publish_date null and
		// setData uses the default instead.
		if (intent_date > 0) {
			publish_date = intent_date;
		}

		// готовим данные для вывода в активити
		setData();
		updateButtonsLabels();
	}

	private void setData() {
		Calendar cal = Calendar.getInstance();
		if (publish_date != null) {
			cal.setTimeInMillis(TimeFix.fix(publish_date) * 1000L);
		} else {
			// Calendar.add carries into the next day, so a screen opened at 22:15 defaults to
			// 02:15 the following day.
			cal.add(Calendar.HOUR, +4);
		}

		int params[] = new int[5];
		params[0] = cal.get(Calendar.YEAR);
		params[1] = cal.get(Calendar.MONTH);
		params[2] = cal.get(Calendar.DAY_OF_MONTH);
		params[3] = cal.get(Calendar.HOUR_OF_DAY);
		params[4] = cal.get(Calendar.MINUTE);
		// Rebuilding the moment from year down to minute drops seconds and milliseconds, so
		// 14:30:47 becomes 14:30:00; publish_date is then those milliseconds divided by 1000.
		date = new Date(params[0] - 1900, params[1], params[2]);
		date.setHours(params[3]);
		date.setMinutes(params[4]);
		publish_date = date.getTime() / 1000;
	}

	private void saveData() {
		// The clock is read at tap time, so a moment that was in the future when it was picked can
		// still be refused; on refusal only a toast appears and the screen stays open.
		if (date.getTime() > System.currentTimeMillis()) {
			publish_date = date.getTime() / 1000;
			Intent intent = new Intent();
			intent.putExtra("publish_date", publish_date);
			setResult(RESULT_OK, intent);
			finish();
		} else
			Toast.makeText(this, getText(R.string.toast_incorrect_publish_date),
					Toast.LENGTH_SHORT).show();
	}

	@SuppressLint("SimpleDateFormat")
	private void updateButtonsLabels() {
		// Both formatters use the default locale and time zone and read publish_date, so the time
		// label is always 24-hour even when the picker shows a 12-hour clock.
		SimpleDateFormat dateFormat = new SimpleDateFormat("d MMMM yyyy");
		SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");

		String formattedDate = dateFormat.format(new Date(
				publish_date * 1000l));
		String formattedTime = timeFormat.format(new Date(
				publish_date * 1000l));

		btn_date.setText(formattedDate);
		btn_timer.setText(formattedTime);
	}

	// ///////////////////////////////////////////////////////////////////
	// слушатель нажатий кнопки save_OnClickListener
	// ///////////////////////////////////////////////////////////////////
	private android.view.View.OnClickListener save_OnClickListener = new android.view.View.OnClickListener() {
		public void onClick(View v) {
			saveData();
		}
	};
	// ///////////////////////////////////////////////////////////////////
	// слушатель нажатий кнопки cancel_OnClickListener
	// ///////////////////////////////////////////////////////////////////
	private android.view.View.OnClickListener cancel_OnClickListener = new android.view.View.OnClickListener() {
		public void onClick(View v) {
			// Finishing without setResult gives the caller RESULT_CANCELED and no data.
			finish();
		}
	};
	// ///////////////////////////////////////////////////////////////////
	// слушатель нажатий кнопки date_OnClickListener
	// ///////////////////////////////////////////////////////////////////
	private android.view.View.OnClickListener date_OnClickListener = new android.view.View.OnClickListener() {
		public void onClick(View v) {
			Calendar c = Calendar.getInstance();
			c.setTime(date);
			int year = c.get(Calendar.YEAR);
			int month = c.get(Calendar.MONTH);
			int day = c.get(Calendar.DAY_OF_MONTH);
			DatePickerDialog.OnDateSetListener callback = new DatePickerDialog.OnDateSetListener() {
				public void onDateSet(DatePicker view, int year, int monthOfYear,
						int dayOfMonth) {
					// Dropping to day 1 first keeps the old day from overflowing a shorter month
					// while year and month change; day 31 with February picked would otherwise
					// roll into March before the new day is set.
					date.setDate(1);
					date.setYear(year - 1900);
					date.setMonth(monthOfYear);
					date.setDate(dayOfMonth);
					publish_date = date.getTime() / 1000;
					updateButtonsLabels();
				}
			};
			Context wrapped_context = PublishDateActivity.this;
			// The dialog is wrapped in the light Holo dialog theme only when
			// MessageThreadFragment's device check returns true.
			if (MessageThreadFragment.isBrokenSamsungDevice())
				wrapped_context = new ContextThemeWrapper(wrapped_context,
						android.R.style.Theme_Holo_Light_Dialog);
			DatePickerDialog dialog = new DatePickerDialog(
					wrapped_context, callback, year, month, day);
			dialog.show();
		}
	};

	// ///////////////////////////////////////////////////////////////////
	// слушатель нажатий кнопки timer_OnClickListener
	// ///////////////////////////////////////////////////////////////////
	private android.view.View.OnClickListener timer_OnClickListener = new android.view.View.OnClickListener() {
		public void onClick(View v) {
			Calendar c = Calendar.getInstance();
			c.setTime(date);
			int hours = c.get(Calendar.HOUR_OF_DAY);
			int minutes = c.get(Calendar.MINUTE);
			TimePickerDialog.OnTimeSetListener time_callback = new TimePickerDialog.OnTimeSetListener() {
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					date.setHours(hourOfDay);
					date.setMinutes(minute);
					publish_date = date.getTime() / 1000;
					updateButtonsLabels();
				}
			};
			Context wrapped_context = PublishDateActivity.this;
			TimePickerDialog timedialog = new TimePickerDialog(
					wrapped_context, time_callback, hours, minutes,
					DateFormat.is24HourFormat(
						PublishDateActivity.this));
			timedialog.show();
		}
	};
}
