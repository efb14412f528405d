/*
 * Text view that shows a duration given in seconds as zero-padded clock text.
 */
package com.elvaza.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class TimerTextView extends AppCompatTextView {
    /**
     * Never set to true within this class, so setTime(3725) shows "02:05" with the hour left out;
     * with it on the text would be "01:02:05".
     */
    private boolean enableViewHours = false;
    public TimerTextView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public void setTime(int time) {
        super.setText(timeToString(time));
    }

    private String timeToString(int time) {
        int hours = time / 3600;
        int minutes = (time % 3600) / 60;
        int seconds = time % 60;

        String hoursWithZero = hours < 10 ? "0" + hours : "" + hours;
        String minutesWithZero = minutes < 10 ? "0" + minutes : "" + minutes;
        String secondsWithZero = seconds < 10 ? "0" + seconds : "" + seconds;

        if(enableViewHours) {
            return hoursWithZero + ":"  + minutesWithZero + ":" + secondsWithZero;
        } else {
            return minutesWithZero + ":" + secondsWithZero;
        }
    }
}
