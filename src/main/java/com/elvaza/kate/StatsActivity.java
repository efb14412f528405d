/*
 * Shows a community's statistics for a chosen date range as three line charts: views and visitors,
 * visitors by sex, and visitors by age bracket. onCreate sets up the views, colours and a default
 * one-month range, then refreshInThread hides the charts and calls KApplication.session.getStats
 * on a new thread. The Callback hands the result list to diplayDataInUiThread, which runs
 * diplayData on the main thread to build the series and configure each ChartView. The two date
 * buttons change date_from and date_to in place and start the same refresh, so every fetch reads
 * whatever those two Date objects hold at that moment.
 */
package com.elvaza.kate;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elvaza.kate.api.PeriodStats;
import com.elvaza.kate.chartview.ChartView;
import com.elvaza.kate.chartview.LinearSeries;
import com.elvaza.kate.session.Callback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import su.ynd.kate81.R;

/**
 * Silences the lint warning for SimpleDateFormat built without an explicit Locale; both formats
 * below use the device's default locale for month names.
 */
@SuppressLint("SimpleDateFormat")
public class StatsActivity extends BaseActivity {
    private FrameLayout fl_button_bg;
    private FrameLayout fl_button_bg2;
    private Button btn_date_from;
    private Button btn_date_to;
    private TextView tv_loading_data;
    private TextView tv_info;
    private LinearLayout ll_visitors_views;
    private LinearLayout ll_sex;
    private LinearLayout ll_age;

    private ChartView visitors_views_chart_view;
    private ChartView sex_chart_view;
    private ChartView age_chart_view;

    /**
     * Group id read from the launching Intent; it is passed unchanged to getStats on every
     * refresh.
     */
    private Long group_id = null;
    /**
     * Start and end of the requested range, created in initDates and then changed in place by the
     * date pickers rather than replaced.
     */
    private Date date_from;
    private Date date_to;
    /**
     * Long format for the date button labels, e.g. a day number, full month name and four-digit
     * year.
     */
    private SimpleDateFormat display_df = new SimpleDateFormat("d MMMM yyyy");
    /**
     * Shorter format without the year, used by parseDate for the charts' bottom axis labels.
     */
    private SimpleDateFormat label_df = new SimpleDateFormat("d MMMM");

    /**
     * Stroke width and point radius shared by every series, filled from Helper.getDIP in
     * initFields before any chart is built.
     */
    private int lineWidth;
    private int pointRadius;

    /**
     * Eight series colours: the first two are used by the views/visitors and sex charts, all eight
     * by the age chart.
     */
    private int color_chart_line1;
    private int color_chart_line2;
    private int color_chart_line3;
    private int color_chart_line4;
    private int color_chart_line5;
    private int color_chart_line6;
    private int color_chart_line7;
    private int color_chart_line8;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stats_layout);
        setHeaderTitle(R.string.title_community_statistics);
        setupRefreshButton();
        setButtonsBg();

        Intent i=getIntent();
        // getLongExtra returns 0 when the extra is missing, so group_id is never left null after
        // this line.
        group_id=i.getLongExtra("com.elvaza.kate.group_id", 0);

        fl_button_bg=(FrameLayout)findViewById(R.id.fl_button_bg);
        fl_button_bg2=(FrameLayout)findViewById(R.id.fl_button_bg2);
        btn_date_from=(Button)findViewById(R.id.btn_date_from);
        btn_date_from.setOnClickListener(date_from_OnClickListener);
        btn_date_to=(Button)findViewById(R.id.btn_date_to);
        btn_date_to.setOnClickListener(date_to_OnClickListener);

        tv_loading_data=(TextView)findViewById(R.id.tv_loading_data);
        tv_info=(TextView)findViewById(R.id.tv_info);

        ll_visitors_views=(LinearLayout)findViewById(R.id.ll_visitors_views);
        ll_sex=(LinearLayout)findViewById(R.id.ll_sex);
        ll_age=(LinearLayout)findViewById(R.id.ll_age);


        visitors_views_chart_view=(ChartView)findViewById(R.id.visitors_views_chart_view);
        sex_chart_view=(ChartView)findViewById(R.id.sex_chart_view);
        age_chart_view=(ChartView)findViewById(R.id.age_chart_view);

        // Order matters: colours and sizes must be set before diplayData builds series, and
        // initDates must run before refresh reads date_from.getTime().
        this.initFields();
        this.initDates();
        this.refreshInThread();
    }

    /**
     * Opens a date picker on the current start date; choosing a day rewrites date_from and fetches
     * again.
     */
    private View.OnClickListener date_from_OnClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Splits the current date_from into year, month and day so the dialog opens on that
            // date.
            Calendar cal = Calendar.getInstance();
            cal.setTime(date_from);
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH);
            int day = cal.get(Calendar.DAY_OF_MONTH);


            // The listener's year, month and dayOfMonth parameters hide the outer locals of the
            // same names, so the values the user picked are the ones applied.
            DatePickerDialog.OnDateSetListener myCallBack = new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                    //сначала первое число, чтобы смена месяца не перескочила на следующий
                    date_from.setDate(1);
                    // Date.setYear expects years since 1900, so a picked year of 2000 is stored as
                    // 100.
                    date_from.setYear(year - 1900);
                    date_from.setMonth(month);//starts from 0
                    date_from.setDate(dayOfMonth);
                    // Labels are updated right away so the button shows the new date even while
                    // the charts are reloading.
                    updateButtonsLabels();
                    refreshInThread();
                }
            };

            DatePickerDialog dpd = new DatePickerDialog(StatsActivity.this, myCallBack, year, month, day);
            dpd.show();
        }
    };

    /**
     * Same flow as the start-date listener, but reads and rewrites date_to.
     */
    private View.OnClickListener date_to_OnClickListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(date_to);
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH);
            int day = cal.get(Calendar.DAY_OF_MONTH);


            DatePickerDialog.OnDateSetListener myCallBack = new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                    //сначала первое число, чтобы смена месяца не перескочила на следующий
                    date_to.setDate(1);
                    date_to.setYear(year - 1900);
                    date_to.setMonth(month);//starts from 0
                    date_to.setDate(dayOfMonth);
                    updateButtonsLabels();
                    refreshInThread();
                }
            };

            DatePickerDialog dpd = new DatePickerDialog(StatsActivity.this, myCallBack, year, month, day);
            dpd.show();
        }
    };

    /**
     * Rebuilds both button captions from a localized prefix plus the long-format date; called
     * after each date pick and after data is shown.
     */
    @SuppressLint("SetTextI18n")
    private void updateButtonsLabels(){
        btn_date_from.setText(getText(R.string.label_from2)+" "+display_df.format(date_from));
        btn_date_to.setText(getText(R.string.label_to2)+" "+display_df.format(date_to));
    }

    /**
     * Caches the sizes and eight colours once so the three chart builds in diplayData do not look
     * them up again.
     */
    private void initFields(){
        lineWidth=Helper.getDIP(2);
        pointRadius=Helper.getDIP(3);

        color_chart_line1=getResources().getColor(R.color.solid_color_chart_line1);
        color_chart_line2=getResources().getColor(R.color.solid_color_chart_line2);
        color_chart_line3=getResources().getColor(R.color.solid_color_chart_line3);
        color_chart_line4=getResources().getColor(R.color.solid_color_chart_line4);
        color_chart_line5=getResources().getColor(R.color.solid_color_chart_line5);
        color_chart_line6=getResources().getColor(R.color.solid_color_chart_line6);
        color_chart_line7=getResources().getColor(R.color.solid_color_chart_line7);
        color_chart_line8=getResources().getColor(R.color.solid_color_chart_line8);
    }

    /**
     * Sets date_to to today at local midnight and date_from to the same day one month earlier,
     * both built from year, month and day only so the time of day is dropped.
     */
    private void initDates(){
        //по умолчанию сегодня минус месяц
        Calendar cal = Calendar.getInstance();

        int year_today = cal.get(Calendar.YEAR);
        int month_today = cal.get(Calendar.MONTH);
        int day_today = cal.get(Calendar.DAY_OF_MONTH);

        // The deprecated Date constructor takes years since 1900 and a zero-based month, matching
        // the Calendar fields read above.
        date_to=new Date(year_today-1900, month_today, day_today);

        // Calendar.add clamps the day, so day 31 with a previous month of 30 days gives day 30
        // there.
        cal.add(Calendar.MONTH, -1);

        int month_month_back = cal.get(Calendar.MONTH);
        int day_month_back = cal.get(Calendar.DAY_OF_MONTH);

        //в январе месяц назад был в прошлом году
        if(month_today==0){
            year_today=year_today-1;
        }

        date_from=new Date(year_today-1900, month_month_back, day_month_back);
    }

    //REFRESH
    @Override
    protected void onRefreshButton() {
        // The header refresh button reloads the same group and range.
        refreshInThread();
    }


    /**
     * Hides the charts and buttons and shows the loading text and progress bar before the request
     * starts, so the old charts are not visible while new data is fetched.
     */
    private void refreshInThread(){
        this.showHideFields(false);
        this.showProgressBar(true);
        // The session call runs off the main thread; its result comes back through callback.
        new Thread(){
            @Override public void run(){
                refresh();
            }
        }.start();
    }


    private void refresh(){
        this.showProgressBar(true);
        // Date.getTime() is in milliseconds and the range is sent in seconds, e.g. 1,000,000 ms
        // becomes 1000.
        KApplication.session.getStats(group_id,null, date_from.getTime()/1000, date_to.getTime()/1000, callback,this);
    }

    /**
     * Both outcomes stop the progress bar and go through diplayDataInUiThread, so the screen
     * always leaves the loading state.
     */
    private Callback callback=new Callback(this){
        @SuppressWarnings("unchecked")
        @Override
        public void ready(Object result) {
            showProgressBar(false);
            // The result is assumed to be a list of PeriodStats; any other type would throw a
            // ClassCastException here.
            ArrayList<PeriodStats> stats = (ArrayList<PeriodStats>) result;
            diplayDataInUiThread(stats);
        }

        @Override
        public void error(Throwable e) {
            showProgressBar(false);
            // Passing null makes diplayData show the no-statistics message before the base class
            // handles the error.
            diplayDataInUiThread(null);
            super.error(e);
        }
    };


    //--------------------------------------------------------------------

    private void diplayDataInUiThread(final ArrayList<PeriodStats> stats8){
        // Skips the update once the activity is closing, so no views of a finishing screen are
        // changed.
        if (isFinishing())
            return;
        // View changes must happen on the main thread; runOnUiThread posts the work there, or runs
        // it at once if already on it.
        runOnUiThread(new Runnable(){
            public void run(){
                diplayData(stats8);
            }
        });
    }

    /**
     * With show false only the loading text is visible; with show true the buttons and the three
     * chart blocks are visible and the loading text is hidden.
     */
    private void showHideFields(boolean show){
        tv_loading_data.setVisibility(show?View.GONE:View.VISIBLE);

        fl_button_bg.setVisibility(show?View.VISIBLE:View.GONE);
        fl_button_bg2.setVisibility(show?View.VISIBLE:View.GONE);
        // tv_info is hidden in both cases; only the empty-data branch of diplayData makes it
        // visible.
        tv_info.setVisibility(View.GONE);

        ll_visitors_views.setVisibility(show?View.VISIBLE:View.GONE);
        ll_sex.setVisibility(show?View.VISIBLE:View.GONE);
        ll_age.setVisibility(show?View.VISIBLE:View.GONE);
    }


    /**
     * Builds all three charts from one list of per-day stats, all sharing the same x positions,
     * bottom labels and horizontal grid count.
     */
    private void diplayData(ArrayList<PeriodStats> stats){
        // For a null or empty list the charts stay hidden from refreshInThread; only the date
        // buttons and the no-statistics text appear so the user can pick another range.
        if(stats==null||stats.size()==0){
            tv_loading_data.setVisibility(View.GONE);

            fl_button_bg.setVisibility(View.VISIBLE);
            fl_button_bg2.setVisibility(View.VISIBLE);
            tv_info.setVisibility(View.VISIBLE);

            tv_info.setText(R.string.label_no_stats);

            return;
        }
        this.showHideFields(true);

        // Button labels are first set here, once data has arrived, because onCreate does not set
        // them.
        updateButtonsLabels();

        // Reverses the list in place; x positions and bottom labels are both taken from this
        // reversed order, so they stay aligned.
        Collections.reverse(stats);

        try{
            // Points are drawn on every series only when there are fewer than 64 days, e.g. 30
            // days get points and 90 days get lines only.
            boolean dif25=false;

            int size=stats.size();
            if(size<64){
                dif25=true;
            }

            LinearSeries series1=new LinearSeries();
            series1.setLineColor(color_chart_line1);
            series1.setLineWidth(lineWidth);
            series1.setDrawPoint(dif25, pointRadius);

            LinearSeries series2=new LinearSeries();
            series2.setLineColor(color_chart_line2);
            series2.setLineWidth(lineWidth);
            series2.setDrawPoint(dif25,pointRadius);

            //----
            int grid_lines_horizontal=2;
            // Example counts before the subtraction below: 5 days give 5; 20 days give ceil(20 /
            // 2.8) = 8; 45 days give 45 / 10 = 4 in integer division, then ceil(45.0 / 4) = 12.
            if(size<=9){
                grid_lines_horizontal=size;
            }else if(size<31){
                grid_lines_horizontal=(int)Math.ceil((double)size/2.8d);
            }else{
                grid_lines_horizontal=(int)Math.ceil((double)size/(int)(size/10));
            }

            // Two are subtracted from the count above, so the examples end at 3, 6 and 10 grid
            // lines.
            grid_lines_horizontal=grid_lines_horizontal-2;

            //---- bottom labels
            ArrayList<String> date_labels=new ArrayList<String>();
            // One label per day in the same order as the points, converting each day's seconds
            // through parseDate.
            for(int i=0;i<size;i++){
                date_labels.add(parseDate(stats.get(i).day));
            }

            //---- points
            int max_value=0;

            // The x coordinate is the day's index in the reversed list, as a double because
            // LinearPoint takes one.
            double i=0;
            for (PeriodStats stats1 : stats) {
                series1.addPoint(new LinearSeries.LinearPoint(i, stats1.views));
                series2.addPoint(new LinearSeries.LinearPoint(i, stats1.visitors));
                // max_value tracks the larger of views and visitors across all days, so one
                // vertical scale fits both lines.
                if(stats1.views>max_value)
                    max_value=stats1.views;
                if(stats1.visitors>max_value)
                    max_value=stats1.visitors;
                i++;
            }

            //---- 2 кофигурим, добавляем надписи
            int grid_lines_vertical=0;
            // Vertical grid count from the peak value: below 2 none; 2 to 6 gives max - 1 (e.g. 5
            // gives 4); 7 to 13 gives ceil(max / 2.8) (e.g. 10 gives 4); 14 or more gives 5.
            if(max_value<2){
                grid_lines_vertical=0;
            }else if(max_value<7){
                grid_lines_vertical=max_value-1;
            }else if(max_value>=14){
                grid_lines_vertical=5;
            }else {
                grid_lines_vertical=(int)Math.ceil(max_value/2.8);
            }
            // Clearing first makes a refresh replace the earlier lines instead of adding to them.
            visitors_views_chart_view.clearSeries();
            visitors_views_chart_view.setGridLinesVertical(grid_lines_vertical);
            visitors_views_chart_view.setGridLinesHorizontal(grid_lines_horizontal);
            visitors_views_chart_view.addSeries(series1);
            visitors_views_chart_view.addSeries(series2);

            // Values go on the left axis; the bottom adapter gets the date_labels list built
            // above.
            ValueLabelAdapter vl=new ValueLabelAdapter(this, ValueLabelAdapter.LabelOrientation.VERTICAL);
            visitors_views_chart_view.setLeftLabelAdapter(vl);
            ValueLabelAdapter bl=new ValueLabelAdapter(this, ValueLabelAdapter.LabelOrientation.HORIZONTAL, true);
            visitors_views_chart_view.setBottomLabelAdapter(bl, date_labels);




            // Fresh series objects are needed because the previous two are now held by the first
            // chart.
            series1=new LinearSeries();
            series1.setLineColor(color_chart_line1);
            series1.setLineWidth(lineWidth);
            series1.setDrawPoint(dif25, pointRadius);

            series2=new LinearSeries();
            series2.setLineColor(color_chart_line2);
            series2.setLineWidth(lineWidth);
            series2.setDrawPoint(dif25,pointRadius);

            i=0;
            max_value=0;

            // For each day, finds the positions of the entries whose value is "m" and "f"; if a
            // value appears twice, the later position wins, and other values are ignored.
            for (PeriodStats stats1 : stats) {
                int index1=-1;
                int index2=-1;
                if(stats1.sex!=null){
                    for(int j=0;j<stats1.sex.size();j++){
                        String value=stats1.sex.get(j).value;
                        if("m".equals(value)){
                            index1=j;
                        }else if("f".equals(value)){
                            index2=j;
                        }
                    }
                }
                // A day with no matching entry still gets a 0 point, so each series has exactly
                // one point per day and stays in line with the labels.
                if(index1>-1){
                    series1.addPoint(new LinearSeries.LinearPoint(i, stats1.sex.get(index1).visitors));
                    if(stats1.sex.get(index1).visitors>max_value)
                        max_value=stats1.sex.get(index1).visitors;
                }else{
                    series1.addPoint(new LinearSeries.LinearPoint(i, 0));
                }

                if(index2>-1){
                    series2.addPoint(new LinearSeries.LinearPoint(i, stats1.sex.get(index2).visitors));
                    if(stats1.sex.get(index2).visitors>max_value)
                        max_value=stats1.sex.get(index2).visitors;
                }else{
                    series2.addPoint(new LinearSeries.LinearPoint(i, 0));
                }
                i++;
            }

            //---- 2 кофигурим, добавляем надписи
            grid_lines_vertical=0;
            if(max_value<2){
                grid_lines_vertical=0;
            }else if(max_value<7){
                grid_lines_vertical=max_value-1;
            }else if(max_value>=14){
                grid_lines_vertical=5;
            }else {
                grid_lines_vertical=(int)Math.ceil(max_value/2.8);
            }

            sex_chart_view.clearSeries();
            sex_chart_view.setGridLinesVertical(grid_lines_vertical);
            // Same day count as the first chart, so the horizontal grid value computed earlier is
            // reused.
            sex_chart_view.setGridLinesHorizontal(grid_lines_horizontal);
            sex_chart_view.addSeries(series1);
            sex_chart_view.addSeries(series2);

            sex_chart_view.setLeftLabelAdapter(new ValueLabelAdapter(this, ValueLabelAdapter.LabelOrientation.VERTICAL));
            sex_chart_view.setBottomLabelAdapter(new ValueLabelAdapter(this, ValueLabelAdapter.LabelOrientation.HORIZONTAL, true), date_labels);






            // Eight new series for the age chart, one per bracket, each with its own colour in
            // order.
            series1=new LinearSeries();
            series1.setLineColor(color_chart_line1);
            series1.setLineWidth(lineWidth);
            series1.setDrawPoint(dif25, pointRadius);

            series2=new LinearSeries();
            series2.setLineColor(color_chart_line2);
            series2.setLineWidth(lineWidth);
            series2.setDrawPoint(dif25,pointRadius);

            LinearSeries series3=new LinearSeries();
            series3.setLineColor(color_chart_line3);
            series3.setLineWidth(lineWidth);
            series3.setDrawPoint(dif25,pointRadius);

            LinearSeries series4=new LinearSeries();
            series4.setLineColor(color_chart_line4);
            series4.setLineWidth(lineWidth);
            series4.setDrawPoint(dif25,pointRadius);

            LinearSeries series5=new LinearSeries();
            series5.setLineColor(color_chart_line5);
            series5.setLineWidth(lineWidth);
            series5.setDrawPoint(dif25,pointRadius);

            LinearSeries series6=new LinearSeries();
            series6.setLineColor(color_chart_line6);
            series6.setLineWidth(lineWidth);
            series6.setDrawPoint(dif25,pointRadius);

            LinearSeries series7=new LinearSeries();
            series7.setLineColor(color_chart_line7);
            series7.setLineWidth(lineWidth);
            series7.setDrawPoint(dif25,pointRadius);

            LinearSeries series8=new LinearSeries();
            series8.setLineColor(color_chart_line8);
            series8.setLineWidth(lineWidth);
            series8.setDrawPoint(dif25,pointRadius);

            i=0;
            max_value=0;

            // Same lookup as the sex chart, but over the age entries and eight fixed bracket
            // strings; entries with any other value are not plotted.
            for (PeriodStats stats1 : stats) {
                int index1=-1;
                int index2=-1;
                int index3=-1;
                int index4=-1;
                int index5=-1;
                int index6=-1;
                int index7=-1;
                int index8=-1;
                if(stats1.age!=null){
                    for(int j=0;j<stats1.age.size();j++){
                        String value=stats1.age.get(j).value;
                        if("12-18".equals(value)){
                            index1=j;
                        }else if("18-21".equals(value)){
                            index2=j;
                        }else if("21-24".equals(value)){
                            index3=j;
                        }else if("24-27".equals(value)){
                            index4=j;
                        }else if("27-30".equals(value)){
                            index5=j;
                        }else if("30-35".equals(value)){
                            index6=j;
                        }else if("35-45".equals(value)){
                            index7=j;
                        }else if("45-100".equals(value)){
                            index8=j;
                        }
                    }
                }
                // As in the sex chart, a missing bracket adds a 0 point for that day, and
                // max_value covers all eight brackets together.
                if(index1>-1){
                    series1.addPoint(new LinearSeries.LinearPoint(i, stats1.age.get(index1).visitors));
                    if(stats1.age.get(index1).visitors>max_value)
                        max_value=stats1.age.get(index1).visitors;
                }else{
                    series1.addPoint(new LinearSeries.LinearPoint(i, 0));
                }

                if(index2>-1){
                    series2.addPoint(new LinearSeries.LinearPoint(i, stats1.age.get(index2).visitors));
                    if(stats1.age.get(index2).visitors>max_value)
                        max_value=stats1.age.get(index2).visitors;
                }else{
                    series2.addPoint(new LinearSeries.LinearPoint(i, 0));
                }

                if(index3>-1){
                    series3.addPoint(new LinearSeries.LinearPoint(i, stats1.age.get(index3).visitors));
                    if(stats1.age.get(index3).visitors>max_value)
                        max_value=stats1.age.get(index3).visitors;
                }else{
                    series3.addPoint(new LinearSeries.LinearPoint(i, 0));
                }

                if(index4>-1){
                    series4.addPoint(new LinearSeries.LinearPoint(i, stats1.age.get(index4).visitors));
                    if(stats1.age.get(index4).visitors>max_value)
                        max_value=stats1.age.get(index4).visitors;
                }else{
                    series4.addPoint(new LinearSeries.LinearPoint(i, 0));
                }

                if(index5>-1){
                    series5.addPoint(new LinearSeries.LinearPoint(i, stats1.age.get(index5).visitors));
                    if(stats1.age.get(index5).visitors>max_value)
                        max_value=stats1.age.get(index5).visitors;
                }else{
                    series5.addPoint(new LinearSeries.LinearPoint(i, 0));
                }

                if(index6>-1){
                    series6.addPoint(new LinearSeries.LinearPoint(i, stats1.age.get(index6).visitors));
                    if(stats1.age.get(index6).visitors>max_value)
                        max_value=stats1.age.get(index6).visitors;
                }else{
                    series6.addPoint(new LinearSeries.LinearPoint(i, 0));
                }

                if(index7>-1){
                    series7.addPoint(new LinearSeries.LinearPoint(i, stats1.age.get(index7).visitors));
                    if(stats1.age.get(index7).visitors>max_value)
                        max_value=stats1.age.get(index7).visitors;
                }else{
                    series7.addPoint(new LinearSeries.LinearPoint(i, 0));
                }

                if(index8>-1){
                    series8.addPoint(new LinearSeries.LinearPoint(i, stats1.age.get(index8).visitors));
                    if(stats1.age.get(index8).visitors>max_value)
                        max_value=stats1.age.get(index8).visitors;
                }else{
                    series8.addPoint(new LinearSeries.LinearPoint(i, 0));
                }
                i++;
            }

            //---- 2 кофигурим, добавляем надписи
            grid_lines_vertical=0;
            // Same vertical grid rule as the other two charts, applied to the age peak.
            if(max_value<2){
                grid_lines_vertical=0;
            }else if(max_value<7){
                grid_lines_vertical=max_value-1;
            }else if(max_value>=14){
                grid_lines_vertical=5;
            }else {
                grid_lines_vertical=(int)Math.ceil(max_value/2.8);
            }

            age_chart_view.clearSeries();
            age_chart_view.setGridLinesVertical(grid_lines_vertical);
            age_chart_view.setGridLinesHorizontal(grid_lines_horizontal);

            // Series are added in bracket order, so colour N always marks the Nth bracket listed
            // in the lookup above.
            age_chart_view.addSeries(series1);
            age_chart_view.addSeries(series2);
            age_chart_view.addSeries(series3);
            age_chart_view.addSeries(series4);
            age_chart_view.addSeries(series5);
            age_chart_view.addSeries(series6);
            age_chart_view.addSeries(series7);
            age_chart_view.addSeries(series8);

            age_chart_view.setLeftLabelAdapter(new ValueLabelAdapter(this, ValueLabelAdapter.LabelOrientation.VERTICAL));
            age_chart_view.setBottomLabelAdapter(new ValueLabelAdapter(this, ValueLabelAdapter.LabelOrientation.HORIZONTAL, true), date_labels);

        }catch (Throwable ex){
            ex.printStackTrace();
            Helper.reportError(ex);
        }
    }

    /**
     * The day value is in seconds and Date takes milliseconds, so it is multiplied by 1000 before
     * formatting with label_df.
     */
    private String parseDate (long timestamp){
        Date date=new Date(timestamp*1000);
        return label_df.format(date);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Only landscape and portrait changes notify the charts; other orientation values skip
        // that step, but the base class is called in every case.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            onOrientationChanged();
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            onOrientationChanged();
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Each chart is told about the change only if its view has already been looked up in onCreate.
     */
    private void onOrientationChanged(){
        if(visitors_views_chart_view!=null)
            visitors_views_chart_view.onOrientationChanged();
        if(sex_chart_view!=null)
            sex_chart_view.onOrientationChanged();
        if(age_chart_view!=null)
            age_chart_view.onOrientationChanged();
    }
}
