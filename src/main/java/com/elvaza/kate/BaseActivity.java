/*
 * Base class for the app's activities: it applies the saved theme, font scale, locale and
 * status/navigation bar colours before and after window creation, and redirects to the block
 * screen when a block flag is set. A static theme cache plus a shared visible-activity counter
 * drive app-wide work: the first onStart restarts long polling, and when the last visible activity
 * stops, polling is stopped at once (finishing) or after ten minutes, and the theme cache is
 * cleared. It also wires optional header buttons (menu, compose, refresh, search, albums, add,
 * player, filter spinner) to overridable callbacks, and keeps the progress indicator and refresh
 * button mutually exclusive.
 */
package com.elvaza.kate;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;

import com.flurry.android.FlurryAgent;
import com.elvaza.kate.api.Audio;
import com.elvaza.kate.api.User;
import com.elvaza.kate.smile.SmileKeyboard;
import com.elvaza.kate.theme.ColorTheme;
import com.elvaza.kate.theme.ThemeColorsHelper;
import com.elvaza.kate.theme.ThemeSettingsHelper;
import com.elvaza.utils.BackgroundMusicCounter;
import com.elvaza.utils.LeakDetector;
import com.elvaza.utils.NightThemeHelper;
import com.elvaza.utils.TaskDescriptionWrapper;
import com.elvaza.utils.TranslucentStatus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;
import java.util.TreeMap;

import su.ynd.kate81.R;

@SuppressLint("Registered")
public abstract class BaseActivity extends AppCompatActivity {

    /**
     * Cached style resource for the whole process; -1 means not loaded yet, so GetTheme reads
     * preferences again. onStop sets it back to -1 when the last visible activity is finishing.
     */
    public static int Theme = -1;
    /**
     * Raw preference value behind Theme, kept as a string because it is read with getString; "11"
     * maps to KateMaterialDark in GetThemeByValue.
     */
    public static String theme_id = "11";

    /**
     * Set by setFullScreen so setContentView skips the translucent status bar on API 19.
     */
    boolean no_translucent_status = false;
    boolean blocked = false;
    /**
     * Last value passed to showProgressBar; read later by progressBarRunnable on the UI thread, so
     * the runnable always applies the most recent value.
     */
    boolean refreshState = false;

    SmileKeyboard smileKeyboard;
    protected boolean goHomeOnHeaderClick = true;
    /**
     * Static, so the first activity that asks decides the answer for every later activity in the
     * process.
     */
    private static Boolean showMenuButton;
    private static TargetingParams targeting_params_cache;
    public static boolean IsCustomTheme;
    Handler handler = new Handler();
    /**
     * Bound to the main looper and static so one activity can post the delayed stopper and another
     * can cancel it.
     */
    private static final Handler longPollHandler = new Handler(Looper.getMainLooper());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Theme must be resolved and set before super.onCreate so the window and decor are built
        // with it.
        GetTheme(this);
        setTheme(Theme);

        super.onCreate(savedInstanceState);

        setFullScreen();

        // The blocked flag is set and the block screen started, but the rest of onCreate still
        // runs for this instance while it finishes.
        if (getBlockFlag()) {
            blocked = true;
            finish();
            startBlockActivity();
        }
        setStatusBarBg(this);
        Helper.checkTransparentTheme(this);
        if (IsCustomTheme && Build.VERSION.SDK_INT >= 21)
            TaskDescriptionWrapper.setTaskDescription(this);
        
        scaleText(this);
        reportActivityCreate();
        LeakDetector.getInstance().monitorObject(this);
        ForceLocale.changeLocale(this);

        fixNavBarColor();
    }

    /**
     * Only on API 21+ and only for dark themes: the navigation bar is opaque black, or black with
     * alpha 0xCB (203 of 255, about 80% opacity) for the transparent theme unless the device model
     * equals "G8441".
     */
    private void fixNavBarColor()
    {
        if (Build.VERSION.SDK_INT < 21)
            return;
        if (ThemeColorsHelper.isLightTheme())
            return;

        String model = Build.MODEL;
        boolean isxiaomi = model.equals("G8441");
        boolean transparent_theme = Theme == R.style.KateTransparent && !isxiaomi;
        int color;
        if (!transparent_theme)
            color = 0xFF000000;
        else
            color = 0xCB000000;

        getWindow().setNavigationBarColor(color);
    }

    /**
     * Samples about one create in 100000: nanoTime modulo 100000 lies in 0..99999 and only the
     * value 99999 passes the check. Any failure is reported and swallowed so analytics can't break
     * onCreate.
     */
    private void reportActivityCreate() {
        try
        {
            long r = System.nanoTime() % 100000;
            if (r < 99999)
                return;

            Map<String, String> params = new TreeMap<String, String>();
            params.put("screen", this.getClass().getName()); // получаем реальное имя дочернего класса
            FlurryAgent.logEvent("ACTIVITY_CREATE_1", params);
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
            Helper.reportError(ex);
        }
    }

    /**
     * Runs after super.onCreate so the window exists; fullscreen also disables the translucent
     * status bar, since both would fight over the status area.
     */
    private void setFullScreen() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        boolean fullscreen = settings.getBoolean("key_fullscreen",false);

        if (fullscreen)
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (fullscreen)
            no_translucent_status = true;
    }

    /**
     * Fields stay null when the value is unknown.
     */
    static class TargetingParams
    {
        Integer age;
        Integer gender;
    }

    /**
     * Lazily builds and caches age and gender of the signed-in user. Returns null without caching
     * when there is no session, so a later call can try again. The cache object is stored before
     * the database read, so a missing user or an exception still leaves a cached object with null
     * fields that is never rebuilt.
     */
    static TargetingParams getTargetingParams()
    {
        if (targeting_params_cache != null)
            return targeting_params_cache;
        if (KApplication.session == null)
            return null;

        targeting_params_cache = new TargetingParams();
        try
        {
            User user = KApplication.db.fetchUserTargetingParams(Long.parseLong(KApplication.session.getMid()));
            if (user != null)
            {
                if (!TextUtils.isEmpty(user.birthdate))
                {
                    BirthdayHelper.DateInfo date = BirthdayHelper.parseDateInfo(user.birthdate);
                    // Years of 5 or less are treated as absent. Age uses years only: birth year
                    // 1990 with current year 2020 gives 30, whatever the month and day.
                    if (date != null && date.year != null && date.year > 5)
                    {
                        Calendar c = Calendar.getInstance();
                        int current_year = c.get(Calendar.YEAR);

                        targeting_params_cache.age = current_year - date.year;
                    }
                }
                targeting_params_cache.gender = user.sex;
            }
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
            Helper.reportError(ex);
        }
        return targeting_params_cache;
    }

    private boolean getBlockFlag() {
        return BlockActivity.getBlockFlag(this);
    }

    private void startBlockActivity() {
        Intent intent = new Intent(this, BlockActivity.class);
        // Passes along the intent that opened this activity so the block screen can hand it on
        // later.
        intent.putExtra("first_intent", this.getIntent());
        startActivity(intent);
    }

    /**
     * No-op once Theme is set; otherwise picks the night or day preference key, stores the id in
     * theme_id, maps it to a style and sets IsCustomTheme. Called from onCreate and onStart, so a
     * reset in onStop is picked up by the next activity.
     */
    public static void GetTheme(Context context) {
        if (Theme != -1)
            return;
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        boolean night = NightThemeHelper.isNight(context);
        String key = night ? "key_night_theme" : "key_theme";
        theme_id = settings.getString(key, "11");
        int theme_int = Integer.parseInt(BaseActivity.theme_id);

        reportTheme(theme_int);

        Theme = GetThemeByValue(theme_int);
        IsCustomTheme = ThemeSettingsHelper.getIsCustomTheme(BaseActivity.theme_id, context);
    }

    /**
     * Samples about 2 in 1000 loads: it logs only when nanoTime modulo 1000 is 0 or 1.
     */
    private static void reportTheme(int theme_int){
        try
        {
            long r = System.nanoTime() % 1000;
            if (r >= 2)
                return;

            Map<String, String> params = new TreeMap<String, String>();
            params.put("theme", Integer.toString(theme_int));
            FlurryAgent.logEvent("THEME", params);
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
            Helper.reportError(ex);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads the theme here too, for the case where onStop cleared the cache while this
        // activity stayed alive.
        GetTheme(this);

        ActivityCounter.increment();
        FlurryAgent.onStartSession(this, "FLURRY_API_KEY_PLACEHOLDER");

        // Header click listeners are attached once per instance, on the first start, after the
        // layout is in place.
        if (!header_flag)
        {
            header_flag = true;
            if (goHomeOnHeaderClick)
                setHeaderClick();
        }

        // Restarts polling and cancels any stop pending from a previous onStop, so switching
        // between activities keeps polling running without a gap.
        KApplication.longPoll.start();
        longPollHandler.removeCallbacks(longPollStopper);

        BackgroundMusicCounter.backgroundStop();
    }

    @Override
    public void onStop() {
        super.onStop();
        ActivityCounter.decrement();
        FlurryAgent.onEndSession(this);

        // Every block below acts only when this was the last visible activity.
        if (ActivityCounter.getVisibleCount() == 0 && isFinishing())
            BlockActivity.checkAlwaysBlock(this);

        if (ActivityCounter.getVisibleCount() == 0)
        {
            // A finishing last activity means the app is closing, so polling stops at once;
            // otherwise the app went to the background and polling stops after a delay unless an
            // activity starts again.
            if (isFinishing())
                KApplication.longPoll.stop(); //закрываем приложение
            else
                stopLongpollDelayed(); //запускаем таймер
            if (isFinishing())
            {
                // Clearing the theme caches makes the next launch re-read the theme preferences.
                Theme = -1;
                ColorTheme.reset();
            }
        }

        if (ActivityCounter.getVisibleCount() == 0)
        {
            Audio episode = PlaybackService.episode;
            // Playback that is a podcast is exempt from the background counter. For other audio,
            // once the counter reports its limit and the player state is 0, a "pause" action is
            // sent to the playback service and a toast is shown.
            if (!(episode != null && episode.isPodcast()))
            {
                BackgroundMusicCounter.backgroundStart();
                if (BackgroundMusicCounter.isLimit())
                {
                    Player player = PlaybackService.player;
                    if (player != null && player.state == 0)
                    {
                        Intent i = new Intent(this, PlaybackService.class);
                        i.setAction("pause");
                        startService(i);
                        BackgroundMusicCounter.toast();
                    }
                }
            }
        }

        if (ActivityCounter.getVisibleCount() == 0)
        {
            KApplication.getImageLoader().reportFileCacheEfficiency();
        }

        if (ActivityCounter.getVisibleCount() == 0)
        {
            KApplication.getImageLoader().saveFileCount();
        }

        if (ActivityCounter.getVisibleCount() == 0 && !ImageLoader.lastModifiedSupported())
        {
            // Saving cache stats runs on a new thread so onStop doesn't block on it.
            new Thread(() -> KApplication.getImageLoader().saveFileCacheStats(true)).start();
        }
    }

    /**
     * 10*60*1000 = 600000 ms, i.e. ten minutes. Below API 19 nothing is posted, so polling keeps
     * running until an activity finishes as the last one.
     */
    private void stopLongpollDelayed() {
        if (Build.VERSION.SDK_INT < 19)
            return;
        longPollHandler.postDelayed(longPollStopper, 10*60*1000);
    }

    /**
     * The runnable is static, so the handler queue holds no reference to an activity. It is posted
     * to the shared main-thread handler, so whichever activity starts next removes it in onStart.
     */
    private static Runnable longPollStopper = new Runnable() {

        @Override
        public void run() {
            KApplication.longPoll.stop();
        }
    };

    /**
     * May be called from any thread; the view change is posted to the UI thread.
     */
    public void showProgressBar(boolean value) {
        refreshState = value;
        this.runOnUiThread(progressBarRunnable);
    }

    /**
     * Shows the exception message, or toString() when the message is null.
     */
    public static void show_error_dialog_non_static(Activity activity, Throwable ex) {
        Helper.showError(activity, ex.getMessage() != null ? ex.getMessage() : ex.toString());
    }

    /**
     * Posts to the UI thread so it can be called from background threads; the toast uses the
     * application context.
     */
    public static void displayToast(CharSequence text, Activity activity)
    {
        final Activity activity2 = activity;
        final CharSequence text2 = text;
        activity.runOnUiThread(new Runnable() { @Override public void run() {
            Toast toast = Toast.makeText(activity2.getApplicationContext(), text2, Toast.LENGTH_LONG);
            toast.show();
            } });
    }

    void displayToast(CharSequence text)
    {
        displayToast(text, this);
    }

    public void displayToast(int res_id)
    {
        displayToast(this.getText(res_id));
    }

    public void newWallPost() {
        Intent intent = new Intent(this, WallPostActivity.class);
        startActivity(intent);
    }

    public static void goSearch(Activity activity) {
        Intent intent = new Intent(activity, SearchActivity.class);
        activity.startActivity(intent);
    }
    /**
     * Hook for the header menu popup: subclasses add items and return true. The default false
     * makes MenuOnClickListener fall back to the system options menu.
     */
    protected boolean fillMenuItems(Menu menu)
    {
        return false;
    }

    View pb_header_progress;

    View.OnClickListener playerClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(BaseActivity.this,PlayerActivity.class);
            startActivity(intent);
        }
    };

    /**
     * Finds the progress view lazily and caches it, then hides the refresh button while progress
     * is visible.
     */
    Runnable progressBarRunnable = new Runnable() {

        @Override
        public void run() {
            if(pb_header_progress == null)
                pb_header_progress = findViewById(R.id.pb_header_progress);
            if (pb_header_progress != null)
            {
                pb_header_progress.setVisibility(refreshState ? View.VISIBLE : View.GONE);
            }
            hideRefreshButtonByProgress();
        }
    };

    /**
     * True once setHeaderClick has run for this instance; checked in onStart.
     */
    boolean header_flag = false;

    /**
     * Both the home button area and the title text, when present, call onGoHome.
     */
    private void setHeaderClick() {
        View.OnClickListener listener = new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                onGoHome();
            }
        };
        View header = findViewById(R.id.ll_home_button);
        if (header!=null){
            header.setOnClickListener(listener);
        }
        header = findViewById(R.id.header_text);
        if (header!=null){
            header.setOnClickListener(listener);
        }
    }

    protected void onGoHome()
    {
        goHome(this);
    }

    /**
     * Finishes the current activity and opens the main screen built by Helper.createMainIntent.
     */
    public static void goHome(Activity activity)
    {
        activity.finish();
        activity.startActivity(Helper.createMainIntent(activity));
    }

    @Override
    protected void onDestroy() {
        // super.onDestroy is guarded so an exception there doesn't skip the keyboard cleanup
        // below.
        try
        {
            super.onDestroy();
        }
        catch (Throwable ex)
        {
            ex.printStackTrace();
            Helper.reportError(ex);
        }
        if (smileKeyboard!=null)
            smileKeyboard.destroy();
        smileKeyboard = null;

        handler = null;
    }

    /**
     * The preference stores a percentage; 115 gives a global text scale of 1.15f, and the default
     * 100 gives 1.0f. A failure leaves the previous global scale unchanged.
     */
    public static void scaleText(Context context) {
        float scale;
        try
        {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            int font = settings.getInt((String) context.getText(R.string.key_font_size), 100);
            scale = (float) font / 100;
            ScaleTextView.setGlobalScale(scale);
        }
        catch (Throwable ex)
        {
            Helper.reportError(ex);
            ex.printStackTrace();
            return;
        }
    }

    @Override
    public void onLowMemory()
    {
        Log.i("Kate.BaseActivity", "onLowMemory");
        // Drops in-memory images; disk cache is left alone.
        KApplication.getImageLoader().clearMemoryCache();
        super.onLowMemory();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    /**
     * Handles the header menu button: tries a popup filled by the activity, and opens the standard
     * options menu when no popup was shown.
     */
    static class MenuOnClickListener implements View.OnClickListener
    {
        final BaseActivity activity;

        MenuOnClickListener(BaseActivity a)
        {
            activity = a;
        }

        @Override
        @TargetApi(11)
        public void onClick(View v) {
            boolean popup = showPopupMenu(v);
            if (popup)
                return;

            activity.openOptionsMenu();
        }

        @TargetApi(11)
        protected boolean showPopupMenu(View v)
        {
            try
            {
                final BaseActivity activity2 = activity;
                PopupMenu menu = new PopupMenu(activity, v);
                Menu m = menu.getMenu();

                // No popup is shown when the activity adds nothing, either by returning false or
                // by leaving the menu empty.
                boolean created = activity.fillMenuItems(m);
                if (!created)
                    return false;
                if (m.size() == 0)
                    return false;

                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // Popup clicks go through onOptionsItemSelected, so subclasses handle
                        // popup and options-menu items in one place.
                        return activity2.onOptionsItemSelected(item);
                    }
                });

                menu.show();

                return true;
            }
            catch (Throwable ex)
            {
                //при плохом раскладе может залетать все, начиная с NullPointerException,
                //тогда вернём false и покажем стандартное меню
                ex.printStackTrace();
                Helper.reportError(ex);
                return false;
            }
        }
    }

    protected void onAddButton()
    {

    }

    protected void onComposeButton()
    {
        newWallPost();
    }

    protected void onSearchButton()
    {
        goSearch(this);
    }

    protected void onAlbumsButton()
    {

    }

    protected void onRefreshButton()
    {

    }

    public boolean showMenuButton()
    {
        if (showMenuButton != null)
            return showMenuButton;

        showMenuButton = getShowMenuFlag(this);
        return showMenuButton;
    }

    /**
     * Currently always true, so the menu button is shown whenever the layout has one.
     */
    static boolean getShowMenuFlag(Context context)
    {
        return true;
    }

    /**
     * Does nothing unless the layout contains fl_button_menu; the button is then made visible and
     * opens the popup or options menu.
     */
    protected void setupMenuButton()
    {
        if (!showMenuButton())
            return;
        View menuButton = findViewById(R.id.fl_button_menu);
        if (menuButton == null)
            return;
        menuButton.setVisibility(View.VISIBLE);
        menuButton.setOnClickListener(new MenuOnClickListener(this));
    }

    public void setupComposeButton()
    {
        View compose = findViewById(R.id.fl_button_compose);
        if (compose == null)
            return;
        compose.setVisibility(View.VISIBLE);
        compose.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                onComposeButton();
            }
        });
    }

    private View fl_refresh_button = null;
    private boolean setupedRefreshButton = false;

    /**
     * Only acts after setupRefreshButton found the button; the button is hidden while the progress
     * indicator is showing.
     */
    final void hideRefreshButtonByProgress()
    {
        if (!setupedRefreshButton)
            return;

        if (fl_refresh_button == null)
            return;

        fl_refresh_button.setVisibility(refreshState ? View.GONE : View.VISIBLE);
    }

    /**
     * The found view is stored even when null, and setupedRefreshButton becomes true only when the
     * button exists, so hideRefreshButtonByProgress stays inert otherwise.
     */
    public void setupRefreshButton()
    {
        View refresh = findViewById(R.id.fl_refresh_button);
        fl_refresh_button = refresh;
        if (refresh == null)
            return;
        refresh.setVisibility(View.VISIBLE);
        refresh.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                onRefreshButton();
            }
        });
        setupedRefreshButton = true;
    }

    public void setupSearchButton()
    {
        View search = findViewById(R.id.fl_button_search);
        if (search == null)
            return;
        search.setVisibility(View.VISIBLE);
        search.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                onSearchButton();
            }
        });
    }

    public void setupAlbumsButton()
    {
        View compose = findViewById(R.id.fl_albums_button);
        if (compose == null)
            return;
        compose.setVisibility(View.VISIBLE);
        compose.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                onAlbumsButton();
            }
        });
    }

    public void setupAddButton()
    {
        View add = findViewById(R.id.fl_button_add);
        if (add == null)
            return;
        add.setVisibility(View.VISIBLE);
        add.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                onAddButton();
            }
        });
    }

    /**
     * Assumes ll_header exists whenever ll_home_button does; its left padding becomes 16 dip to
     * fill the space the home button used.
     */
    protected void hideHomeButton()
    {
        View ll_home_button = findViewById(R.id.ll_home_button);
        if (ll_home_button != null)
        {
            ll_home_button.setVisibility(View.GONE);
            findViewById(R.id.ll_header).setPadding(Helper.getDIP(16), 0, 0, 0);
        }
    }

    /**
     * Also sets the activity title, not only the header text view.
     */
    protected void setHeaderTitle(int id)
    {
        setHeaderTitle(getString(id));
        this.setTitle(id);
    }

    protected void setHeaderTitle(String t)
    {
        TextView header_text = (TextView) findViewById(R.id.header_text);
        if (header_text != null)
            header_text.setText(t);
    }

    /**
     * Unlike the other setup methods this has no null check, so the layout must contain
     * fl_button_player.
     */
    protected void setupPlayerButton()
    {
        View view = findViewById(R.id.fl_button_player);
        view.setVisibility(View.VISIBLE);
        view.setOnClickListener(playerClick);
    }

    /**
     * Replaces the header title with a spinner of 48 dip height in spinner_placeholder;
     * removeAllViews keeps repeated calls from stacking spinners. Position 0 is not set explicitly
     * because a new spinner already selects its first item. Failures are reported and leave the
     * header as it was.
     */
    public void setupFilterSpinner(ArrayList spinnerArray, AdapterView.OnItemSelectedListener listener, int pos) {
        try {

            LinearLayout ll = (LinearLayout) findViewById(R.id.spinner_placeholder);
            if (ll == null)
                return;

            ll.setVisibility(View.VISIBLE);
            ll.removeAllViews();

            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, Helper.getDIP(48));

            Spinner s = new Spinner(this);
            s.setBackgroundResource(R.drawable.filter_spinner_bg_material);
            ll.addView(s, p);

            View header = findViewById(R.id.header_text);
            if (header != null)
                header.setVisibility(View.GONE);

            ArrayAdapter<ArrayList> spinnerArrayAdapter = new ArrayAdapter<ArrayList>(
                    this, R.layout.filter_spinner_item, spinnerArray);

            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            s.setAdapter(spinnerArrayAdapter);
            s.setOnItemSelectedListener(listener);

            if (pos != 0)
                s.setSelection(pos);

        } catch (Throwable ex) {
            ex.printStackTrace();
            Helper.reportError(ex);
        }
    }

    /**
     * Every subclass layout gets the custom-theme header colours right after inflation; the
     * translucent status bar applies on API 19 only and not in fullscreen.
     */
    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        setBgForColorTheme();

        if (Build.VERSION.SDK_INT == 19 && !no_translucent_status)
            TranslucentStatus.makeTranslucentStatus(this, IsCustomTheme);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The emoji keyboard, when open, gets the key first and may consume it.
        if (smileKeyboard != null && smileKeyboard.onKeyDown())
            return true;
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Only for custom colour themes: tints the header, and under KateHolo also replaces the header
     * bottom line drawable.
     */
    public void setBgForColorTheme()
    {
        if (!IsCustomTheme)
            return;
        View header = findViewById(R.id.ll_header);
        if (header != null) {
            header.setBackgroundColor(ColorTheme.getColorTheme().getHeaderBgColor());
        }

        if (BaseActivity.Theme == R.style.KateHolo)
        {
            ImageView iv = (ImageView) findViewById(R.id.iv_header_bottom_line);
            if (iv != null)
                iv.setImageDrawable(ColorTheme.getColorTheme().getHeaderBottomLineDrawable());
        }
    }

    /**
     * Delegates to BaseFragment.setButtonsBg with the three button background ids looked up from
     * the window's decor view.
     */
    protected void setButtonsBg()
    {
        if (!IsCustomTheme)
            return;
        View root = getWindow().getDecorView();
        int[] ids = new int[]{R.id.fl_button_bg, R.id.fl_button_bg2, R.id.fl_button_bg3};
        BaseFragment.setButtonsBg(root, ids);
    }

    /**
     * Only for custom themes on API 21+; the status bar becomes a darker shade of the header
     * colour. Skipped when the header colour is exactly 0x60000000.
     */
    public static void setStatusBarBg(Activity context)
    {
        if (!IsCustomTheme)
            return;
        if (Build.VERSION.SDK_INT < 21)
            return;
        int header_color = ColorTheme.getColorTheme().getHeaderBgColor();

        //если на заднем фоне полупрозрачный цвет
        if (header_color == 0x60000000)
            return;

        int color = makeDarker(header_color);
        context.getWindow().setStatusBarColor(color);
    }

    /**
     * Divides each channel by 1.3 and truncates; alpha is dropped, so the result is opaque.
     * Example: 0xFF3F51B5 gives red 63→48, green 81→62, blue 181→139.
     */
    private static int makeDarker(int color)
    {
        int red = (int) (Color.red(color) / 1.3f);
        int green = (int) (Color.green(color) / 1.3f);
        int blue = (int) (Color.blue(color) / 1.3f);

        try {
            return Color.rgb(red, green, blue);
        } catch (Throwable e) {
            e.printStackTrace();
            Helper.reportError(e);
            return color;
        }
    }

    /**
     * An IllegalStateException or NullPointerException from the default back handling is reported
     * with the class name and the activity just finishes.
     */
    @Override
    public void onBackPressed() {
        try {
            super.onBackPressed();
        } catch (IllegalStateException ex) {
            Helper.reportError(ex, getClass().getSimpleName());
            finish();
        } catch (NullPointerException ex) {
            Helper.reportError(ex, getClass().getSimpleName());
            finish();
        }
    }

    /**
     * Maps the stored theme number to a style; 1–12 have their own styles, and any other value,
     * including 0, gives KateLight.
     */
    public static int GetThemeByValue(int theme_int)
    {
        switch(theme_int){
            case 1:
                return R.style.KateDark;

            case 2:
                return R.style.KatePink;
            case 3:
                return R.style.KateGreen;
            case 4:
                return R.style.KateLightGreen;
            case 5:
                return R.style.KateOrange;
            case 6:
                return R.style.KateMetal;
            case 7:
                return R.style.KateCoffee;
            case 8:
                return R.style.KateHolo;
            case 9:
                return R.style.KateOldLight;
            case 10:
                return R.style.KateIndigo;
            case 11:
                return R.style.KateMaterialDark;
            case 12:
                return R.style.KateTransparent;
            default:
                return R.style.KateLight; //светлая по умолчанию;
        }
    }
}
