/*
 * Builds the app's settings screen on the framework PreferenceActivity: onCreate loads one
 * preference hierarchy from XML, looks up each entry by key, removes entries that do not apply to
 * the running API level or device, and attaches the listener objects held in the fields below.
 * Change listeners run before the framework stores the new value, so each one sees the old stored
 * value and the new one only through its argument, and returning false rejects the change. Work
 * that leaves the screen goes out through request codes: pickers started with
 * startActivityForResult come back through onActivityResult, and runtime permission requests come
 * back through onRequestPermissionsResult, which re-runs the click that asked. The static helpers
 * getLedColor and getPrefferedMic, and the nested Values class, read the same default
 * SharedPreferences from outside this activity.
 */
package com.elvaza.kate;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.flurry.android.FlurryAgent;
import com.elvaza.kate.audio_cache.AudioCache;
import com.elvaza.kate.color_picker.widget.ColorPickerPreference;
import com.elvaza.kate.notifications.RunningNotification;
import com.elvaza.kate.notifications.Utils;
import com.elvaza.kate.push.Push;
import com.elvaza.kate.push.PushService;
import com.elvaza.kate.session.Session;
import com.elvaza.kate.theme.ColorTheme;
import com.elvaza.kate.theme.ThemeColorsHelper;
import com.elvaza.kate.theme.ThemeSettingsHelper;
import com.elvaza.kate.video_cache.VideoCache;
import com.elvaza.utils.FingerprintManager;
import com.elvaza.utils.LeakDetector;
import com.elvaza.utils.MusicTimer;
import com.elvaza.utils.NightThemeHelper;
import com.elvaza.utils.SettingsBackup;
import com.elvaza.utils.SilentMode;
import com.elvaza.utils.SleepModeHelper;
import com.elvaza.utils.SmileHelper;
import com.elvaza.utils.SpamHelper;
import com.elvaza.utils.TaskDescriptionWrapper;
import com.elvaza.utils.UpdateChecker;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

import su.ynd.kate81.R;

/**
 * The suppression covers the framework preference classes, addPreferencesFromResource,
 * findPreference and ProgressDialog, which this class uses throughout.
 */
@SuppressWarnings("deprecation")
public class Settings extends PreferenceActivity {
    /**
     * Returns a new, stateless Values on every call, so each getter reads SharedPreferences at the
     * moment it is called and callers never hold a reference to this activity.
     */
    public static Values get() {
        return new Values();
    }

    /**
     * Settings read outside this screen.
     */
    public static class Values {
        /**
         * When set, a tap on the profile photo offers the photo menu instead of opening the photo.
         */
        public boolean getShowProfileImage() {
            // Reads through the application context held in KApplication.current, so it works
            // without an activity; it returns false when the key has never been stored.
            return PreferenceManager.getDefaultSharedPreferences(KApplication.current).getBoolean("key_show_profile_image", false);
        }
    }

    /**
     * These three hold the text field of the most recently opened directory dialog of each kind,
     * so that onActivityResult can write the folder chosen in FileManager into it. They stay null
     * until the matching dialog has been opened once, and onActivityResult checks for that.
     */
    private EditText audio_input;
    private EditText video_input;
    private EditText photo_input;
    private PreferenceScreen key_custom_theme_colors;

    /**
     * Pickers for the editable custom theme colours. Both report to
     * general_colors_ChangedListener, and the second is enabled only for material themes by
     * updateEnabledThemeGeneralColor2.
     */
    ColorPickerPreference key_theme_general_color1;
    ColorPickerPreference key_theme_general_color2;

    /**
     * Kept as fields so each sound listener can read the other checkbox. The ringtone picker is
     * enabled only while sound is on and the default sound is off.
     */
    private CheckBoxPreference notify_sound;
    private CheckBoxPreference notify_sound_default;
    private RingtonePreference notify_ringtone;

    /**
     * Card style news is disabled while old style news is checked; see setEnabledCardStyleNews.
     */
    private CheckBoxPreference old_style_news;
    private CheckBoxPreference card_style_news;

    /**
     * Kept so startSilentMode and resetSilentMode can refresh its summary after each change.
     */
    private Preference silence_mode;

    /**
     * Kept so the time-set callbacks can refresh these summaries after saving a new time.
     */
    private Preference sleep_mode_start;
    private Preference sleep_mode_end;

    /**
     * Wires every preference in the XML hierarchy: it reads stored values to set summaries and
     * enabled states, attaches listeners, and removes entries that do not apply to the API level,
     * the screen size or the device hardware.
     */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // The theme is set before super.onCreate and before the preferences are inflated, so the
        // preference views pick it up: Material on API 21 and later, Holo before that.
        if (Build.VERSION.SDK_INT >= 21)
            setTheme(android.R.style.Theme_Material);
        else
            setTheme(android.R.style.Theme_Holo);

        super.onCreate(savedInstanceState);
        // Each findPreference call below relies on a key defined in this XML; a key missing from
        // it returns null, and the chained call on the next line would then throw a
        // NullPointerException.
        addPreferencesFromResource(R.xml.preferences);

        // The summary is filled from the currently selected entry here, and intervalChange sets it
        // again from the new value on each change; the same pattern is repeated below for the
        // other list preferences.
        ListPreference pref = (ListPreference) findPreference("key_notify_interval");
        pref.setSummary(pref.getEntry());
        pref.setOnPreferenceChangeListener(intervalChange);

        findPreference(getText(R.string.key_autoupdate)).setOnPreferenceChangeListener(updateChange);
        findPreference("camera_save_1").setOnPreferenceChangeListener(cameraSaveChange);
        findPreference(getText(R.string.key_images)).setOnPreferenceChangeListener(imagesChange);
        pref = (ListPreference) findPreference(getText(R.string.key_first_tab));
        pref.setSummary(pref.getEntry());
        pref.setOnPreferenceChangeListener(firstTabChange);
        ((CheckBoxPreference)findPreference(getText(R.string.key_news_post))).setOnPreferenceChangeListener(newsFilterChange);
        ((CheckBoxPreference)findPreference(getText(R.string.key_news_photo))).setOnPreferenceChangeListener(newsFilterChange);
        ((CheckBoxPreference)findPreference(getText(R.string.key_news_photo_tag))).setOnPreferenceChangeListener(newsFilterChange);
        ((CheckBoxPreference)findPreference(getText(R.string.key_news_friend))).setOnPreferenceChangeListener(newsFilterChange);


        ((ListPreference) findPreference(getText(R.string.key_long_pull))).setOnPreferenceChangeListener(long_pullChange);
        pref = (ListPreference) findPreference(getText(R.string.key_online));
        pref.setSummary(pref.getEntry());
        pref.setOnPreferenceChangeListener(onlineChange);


        pref = (ListPreference) findPreference(getText(R.string.key_hd_quality_video));
        pref.setSummary(pref.getEntry());
        pref.setOnPreferenceChangeListener(key_hd_quality_videoChange);
        findPreference("sync_contacts").setOnPreferenceClickListener(syncClick);
        findPreference("proxy").setOnPreferenceClickListener(proxyClick);


        // The microphone choice is offered only on API 28 and later; on older releases it is
        // removed from the advanced group, so micClick is never reached there.
        Preference mic = findPreference("mic_pref");
        if (Build.VERSION.SDK_INT >= 28)
            mic.setOnPreferenceClickListener(micClick);
        else {
            PreferenceGroup advancedScreen = (PreferenceGroup) findPreference("advanced");
            advancedScreen.removePreference(mic);
        }

        findPreference("clear_file_cache").setOnPreferenceClickListener(clearFileCacheClick);

        findPreference("export").setOnPreferenceClickListener(exportClick);
        findPreference("import").setOnPreferenceClickListener(importClick);

        pref = (ListPreference) findPreference("key_theme");
        pref.setOnPreferenceChangeListener(themeChangeListener);
        pref.setSummary(pref.getEntry());

        // Font size, like the other preferences given restartListener, only shows a note that a
        // restart is needed.
        findPreference(getText(R.string.key_notify_birthdays)).setOnPreferenceChangeListener(birthdaysChange);
        findPreference(getText(R.string.key_font_size)).setOnPreferenceChangeListener(restartListener);
        findPreference(getText(R.string.key_push_notifications)).setOnPreferenceChangeListener(pushChange);

        findPreference("about").setOnPreferenceClickListener(aboutClick);

        // On the tablet UI the profile tab option is left visible but disabled; its listener warns
        // when the value "1" is chosen.
        Preference profile_tab = findPreference("key_profile_tab");
        profile_tab.setOnPreferenceChangeListener(deprecatedListener2);
        if (KApplication.isTabletUi) {
            profile_tab.setEnabled(false);
        }

        findPreference("change_block_password").setOnPreferenceClickListener(blockPasswordClick);
        findPreference("clear_data_cache").setOnPreferenceClickListener(clearDataCacheClick);
        findPreference("key_banned_news").setOnPreferenceClickListener(bannedNewsClick);
        findPreference("key_send_on_enter").setOnPreferenceClickListener(onSendEnterClick);
        // The three notification sound preferences are looked up here even on API 26 and later,
        // where checkPreferencesForOreo then removes them from the screen.
        notify_sound = (CheckBoxPreference) findPreference(getText(R.string.key_notify_sound));
        notify_sound.setOnPreferenceChangeListener(notify_soundChangeListener);
        notify_sound_default = (CheckBoxPreference) findPreference(getText(R.string.key_notify_sound_default));
        notify_sound_default.setOnPreferenceChangeListener(notify_sound_defaultChangeListener);
        notify_ringtone = (RingtonePreference) findPreference(getText(R.string.key_notify_ringtone));
        // The initial enabled state uses the same rule as the two sound listeners, so the screen
        // is consistent before any change is made.
        notify_ringtone.setEnabled(notify_sound.isChecked() && !notify_sound_default.isChecked());

        // Sleep mode summaries are formatted from the stored hour and minute by
        // SleepModeHelper.getStringTime; the click listeners save new times and refresh these
        // summaries.
        sleep_mode_start = getPreferenceScreen().findPreference(getString(R.string.key_sleep_mode_start));
        sleep_mode_start.setOnPreferenceClickListener(sleep_mode_startClick);
        sleep_mode_start.setSummary(SleepModeHelper.getStringTime(SleepModeHelper.getStartTime(this)));

        sleep_mode_end = getPreferenceScreen().findPreference(getString(R.string.key_sleep_mode_end));
        sleep_mode_end.setOnPreferenceClickListener(sleep_mode_endClick);
        sleep_mode_end.setSummary(SleepModeHelper.getStringTime(SleepModeHelper.getEndTime(this)));

        // The main tabs option is disabled in the tablet UI, in the same way as the profile tab.
        if (KApplication.isTabletUi) {
            findPreference("key_main_tabs").setEnabled(false);
        }

        findPreference("key_news_tab").setOnPreferenceChangeListener(restartListener);
        findPreference(getText(R.string.key_friends_button)).setOnPreferenceChangeListener(restartListener);
        findPreference("key_show_tabs").setOnPreferenceChangeListener(restartListener);

        findPreference("feedback_group").setOnPreferenceClickListener(groupClick);
        findPreference("feedback_faq").setOnPreferenceClickListener(faqClick);
        findPreference("feedback_reformal").setOnPreferenceClickListener(reformalClick);
        findPreference("feedback_log").setOnPreferenceClickListener(logClick);
        findPreference(getText(R.string.key_notify_led_color)).setOnPreferenceClickListener(ledColorClick);
        findPreference("photo_save_dir_virtual").setOnPreferenceClickListener(photoSaveDirClick);
        findPreference("audio_cache_dir_virtual").setOnPreferenceClickListener(audioCacheDirClick);
        findPreference("video_cache_dir_virtual").setOnPreferenceClickListener(videoCacheDirClick);

        // The force phone UI option only makes sense on a tablet, so it is removed from the UI
        // group on any other device.
        Preference force_phone_ui = findPreference("key_force_phone_ui");
        force_phone_ui.setOnPreferenceChangeListener(restartListener);
        if (!KApplication.isTablet)
        {
            PreferenceGroup ui_screen = (PreferenceGroup) findPreference("key_ui");
            ui_screen.removePreference(force_phone_ui);
        }

        findPreference("running_notification").setOnPreferenceChangeListener(runningNotificationChange);

        old_style_news = (CheckBoxPreference) findPreference(getText(R.string.key_old_style_news));
        old_style_news.setOnPreferenceChangeListener(oldStyleNewsChange);
        card_style_news = (CheckBoxPreference) findPreference(getText(R.string.key_card_style_news));
        card_style_news.setOnPreferenceChangeListener(restartListener);
        // The card style checkbox is disabled if old style news is already checked, and
        // oldStyleNewsChange keeps this in step afterwards.
        setEnabledCardStyleNews(old_style_news.isChecked());

        key_custom_theme_colors = (PreferenceScreen) findPreference("key_custom_theme_colors");
        key_custom_theme_colors.setOnPreferenceClickListener(custom_theme_onPreferenceClickListener);
        ((PreferenceScreen) findPreference("key_custom_theme_colors_reset")).setOnPreferenceClickListener(colors_reset_onPreferenceClickListener);

        findPreference("key_language").setOnPreferenceChangeListener(restartListener);
        findPreference("key_chat_background").setOnPreferenceClickListener(chatBackgroundListener);
        key_theme_general_color1 = (ColorPickerPreference) findPreference("key_theme_general_color1");
        key_theme_general_color1.setOnColorChangedListener(general_colors_ChangedListener);

        // Heads-up notifications are removed before API 21. From API 21 they are disabled while
        // popup reply is on, the same rule popupReplyChangedListener applies when popup reply
        // changes.
        if (Build.VERSION.SDK_INT < 21) {
            PreferenceGroup customize_screen = (PreferenceGroup) findPreference("key_customize_notifications");
            customize_screen.removePreference(findPreference("headsup_notifications"));
        } else {
            CheckBoxPreference popupReplyPref = (CheckBoxPreference) findPreference("key_popup_reply");
            popupReplyPref.setOnPreferenceChangeListener(popupReplyChangedListener);
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("key_popup_reply", false))
                findPreference("headsup_notifications").setEnabled(false);
        }

        // The translucent status option is kept only when the API level is exactly 19; on every
        // other level it is removed.
        if (Build.VERSION.SDK_INT != 19) {
            PreferenceGroup ui_screen = (PreferenceGroup) findPreference("key_ui");
            ui_screen.removePreference(findPreference("translucent_status"));
        }

        // The second picker is assigned before updateEnabledThemeGeneralColor2 runs, so that call
        // sets its enabled state from the current theme.
        key_theme_general_color2 = (ColorPickerPreference) findPreference("key_theme_general_color2");
        key_theme_general_color2.setOnColorChangedListener(general_colors_ChangedListener);
        updateEnabledThemeGeneralColor2();

        findPreference("change_password").setOnPreferenceClickListener(changePasswordClickListener);
        findPreference("black_list").setOnPreferenceClickListener(blackListClickListener);

        // The second banned news entry opens the same BannedActivity as the first one through the
        // shared listener.
        findPreference("key_banned_news2").setOnPreferenceClickListener(bannedNewsClick);
        this.silence_mode = findPreference("key_silent_mode");
        this.silence_mode.setOnPreferenceClickListener(silentModeClickListener);
        // The summary is taken from SilentMode when the screen opens, so a silent mode that is
        // already running shows its state at once.
        this.silence_mode.setSummary(SilentMode.getSilentSummary());

        findPreference("key_privacy_settings").setOnPreferenceClickListener(privacySettingsClick);

        findPreference("key_round_ava").setOnPreferenceChangeListener(roundAvaChange);

        findPreference("key_wide_ava").setOnPreferenceChangeListener(wideAvaChange);

        findPreference("key_update").setOnPreferenceClickListener(updateClick);

        // Each deprecated listener warns on a different value: deprecatedListener when a checkbox
        // is turned off, deprecatedListener1 when "0" is chosen, and deprecatedListener2 when "1"
        // is chosen.
        findPreference("key_reverse_message_2").setOnPreferenceChangeListener(deprecatedListener);
        findPreference("key_messages_reverse_2").setOnPreferenceChangeListener(deprecatedListener1);
        findPreference("news_click_key_4").setOnPreferenceChangeListener(deprecatedListener2);
        findPreference("key_messages_in_bubbles_2").setOnPreferenceChangeListener(deprecatedListener);

        pref = (ListPreference) findPreference("image_cache_size_2");
        pref.setOnPreferenceChangeListener(imageCacheSizeChangeListener);
        pref.setSummary(pref.getEntry());

        // Dashboard link configuration is offered only on the phone UI; on the tablet UI the entry
        // stays but is disabled.
        if (!KApplication.isTabletUi) {
            findPreference("dash_links").setOnPreferenceClickListener(dashLinksClick);
        } else {
            findPreference("dash_links").setEnabled(false);
        }

        findPreference("key_hide_news_spam").setOnPreferenceChangeListener(spamNewsListener);
        findPreference("new_spam_words").setOnPreferenceChangeListener(spamNewsWordsListener);

        pref = (ListPreference) findPreference("key_night_theme");
        pref.setOnPreferenceChangeListener(nightThemeChangeListener);
        pref.setSummary(pref.getEntry());

        // Night theme times are stored by NightThemeHelper but formatted with the same
        // SleepModeHelper.getStringTime as the sleep mode times.
        Preference night_start = getPreferenceScreen().findPreference("key_night_start");
        night_start.setOnPreferenceClickListener(night_startClick);
        night_start.setSummary(SleepModeHelper.getStringTime(NightThemeHelper.getStartTime(this)));

        Preference night_end = getPreferenceScreen().findPreference("key_night_end");
        night_end.setOnPreferenceClickListener(night_endClick);
        night_end.setSummary(SleepModeHelper.getStringTime(NightThemeHelper.getEndTime(this)));

        Preference header_scroll = findPreference("key_header_scroll");
        // Header scroll is removed before API 21; from API 21 a change only prompts for a restart.
        if (Build.VERSION.SDK_INT < 21) {
            PreferenceGroup ui_screen = (PreferenceGroup) findPreference("key_news");
            ui_screen.removePreference(header_scroll);
        } else {
            header_scroll.setOnPreferenceChangeListener(restartListener);
        }

        Preference timer = findPreference("key_audio_timer");
        timer.setOnPreferenceChangeListener(musicTimerListener);
        // The timer summary shows minutes only while a timer is running; otherwise the XML summary
        // is kept.
        if (MusicTimer.isTimerActive()) {
            timer.setSummary(getString(R.string.audio_timer_summary, MusicTimer.getStopMinutes()));
        }

        findPreference("key_background").setOnPreferenceClickListener(backgroundListener);

        findPreference("hidden_mess_change_pass").setOnPreferenceClickListener(changeHiddenMessagesPasswordListener);

        // Fingerprint unlock is offered only on API 23 and later, and only when fingerprint
        // hardware is detected; otherwise the checkbox is removed from the block screen group.
        CheckBoxPreference unblockByFingerprint = (CheckBoxPreference) findPreference("key_unblock_by_fingerprint");
        if (Build.VERSION.SDK_INT < 23) {
            PreferenceGroup blockscreen_screen = (PreferenceGroup) findPreference("block_screen_pref");
            blockscreen_screen.removePreference(unblockByFingerprint);
        } else {
            if (!FingerprintManager.isHardwareDetected(this)) {
                PreferenceGroup blockscreen_screen = (PreferenceGroup) findPreference("block_screen_pref");
                blockscreen_screen.removePreference(unblockByFingerprint);
            } else {
                // Enabling fingerprint unlock needs both an enrolled fingerprint and an existing
                // block password. Returning false leaves the box unchecked, while turning the box
                // off is accepted without checks.
                unblockByFingerprint.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        Boolean val = (Boolean) newValue;
                        // With no enrolled fingerprint, a dialog explains what is missing and the
                        // change is rejected before the block password is checked.
                        if (val && !FingerprintManager.hasEnrolledFingerprints(Settings.this)) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this);
                            builder.setTitle(R.string.label_unblock_by_fingerprint);
                            builder.setMessage(R.string.register_one_fingerprint);
                            builder.setPositiveButton(R.string.ok, null);
                            AlertDialog dialog = builder.create();
                            dialog.setCanceledOnTouchOutside(true);
                            dialog.show();

                            return false;
                        }

                        if (val) {
                            if (!BlockActivity.hasBlockPassword(KApplication.current)) {
                                Toast.makeText(KApplication.current, R.string.no_block_code_alert, Toast.LENGTH_LONG).show();
                                return false;
                            }
                        }
                        return true;
                    }
                });
            }

        }

        findPreference("smiles_vk").setOnPreferenceChangeListener(smilesVkListener);
        findPreference("background_blur").setOnPreferenceChangeListener(blurListener);

        // On API 26 and later, a new vibration length is followed by a note from
        // resetNotificationsAlert; on older releases the change is accepted silently.
        findPreference(getString(R.string.key_vibration_length)).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                resetNotificationsAlert();
                return true;
            }
        });

        // Runs after all the notification preferences above have been wired, because on API 26 and
        // later it removes several of them in favour of the system channel screen.
        checkPreferencesForOreo();

        // Instant read and close unread exclude each other: turning one on writes false for the
        // other straight into SharedPreferences, while turning one off leaves the other as it is.
        findPreference("instant_read").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean val = (Boolean) newValue;
                if (val){
                    PreferenceManager.getDefaultSharedPreferences(Settings.this).edit().putBoolean("key_close_unread", false).apply();
                }
                return true;
            }
        });
        findPreference("key_close_unread").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                boolean val = (Boolean) newValue;
                if (val){
                    PreferenceManager.getDefaultSharedPreferences(Settings.this).edit().putBoolean("instant_read", false).apply();
                }
                return true;
            }
        });

        // The exo preference is removed when PlaybackService.useExo() reports false.
        if (!PlaybackService.useExo()) {
            PreferenceGroup advancedScreen = (PreferenceGroup) findPreference("advanced");
            advancedScreen.removePreference(findPreference("exo"));
        }
    }

    /**
     * Card style news is enabled only when old style news is off; for example, checking old style
     * passes true here and disables the card style box.
     */
    private void setEnabledCardStyleNews(boolean is_old_style) {
        if (is_old_style) {
            this.card_style_news.setEnabled(false);
        } else {
            this.card_style_news.setEnabled(true);
        }
    }

    /**
     * ActivityCounter.increment here is paired with decrement in onStop, and the Flurry session is
     * opened here and closed there on the same lifecycle pair.
     */
    @Override
    public void onStart() {
        super.onStart();
        ActivityCounter.increment();
        FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
    }

    @Override
    public void onStop() {
        super.onStop();
        ActivityCounter.decrement();
        FlurryAgent.onEndSession(this);
    }

    /**
     * On API 26 and later checkPreferencesForOreo has already removed the heads-up preference, so
     * findPreference returns null and only the new value is stored.
     */
    private Preference.OnPreferenceChangeListener popupReplyChangedListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference pref, Object prop) {
            CheckBoxPreference headsUpPref = (CheckBoxPreference) Settings.this.findPreference("headsup_notifications");
            if (headsUpPref != null)
                headsUpPref.setEnabled(!((Boolean)prop));
            return true;
        }
    };

    /**
     * Updates the card style box from the new value and warns that the old news style is
     * deprecated only when it is being turned on.
     */
    private Preference.OnPreferenceChangeListener oldStyleNewsChange = new Preference.OnPreferenceChangeListener() {
        public boolean onPreferenceChange(Preference pref, Object prop) {
            setEnabledCardStyleNews((Boolean) prop);
            if (prop.equals(true)){
                displayDeprecatedDialog();
            }
            return true;
        }
    };

    /**
     * The preference still holds its old state while this runs, so the new value is taken from
     * prop and only the other checkbox is read through isChecked.
     */
    private Preference.OnPreferenceChangeListener notify_soundChangeListener = new Preference.OnPreferenceChangeListener() {
        public boolean onPreferenceChange(Preference pref, Object prop) {
            boolean on = (Boolean) prop;
            notify_ringtone.setEnabled(on && !notify_sound_default.isChecked());
            return true;
        }
    };

    /**
     * This is the mirror image of notify_soundChangeListener: the new default-sound state comes
     * from prop, and the main sound box is read directly.
     */
    private Preference.OnPreferenceChangeListener notify_sound_defaultChangeListener = new Preference.OnPreferenceChangeListener() {
        public boolean onPreferenceChange(Preference pref, Object prop) {
            boolean on = (Boolean) prop;
            notify_ringtone.setEnabled(notify_sound.isChecked() && !on);
            return true;
        }
    };
    /**
     * The stored string value is used as an index into both arrays, so the list values must be
     * "0", "1" and so on, in the same order as notify_interval_values and timer_values. For value
     * "2", element 2 of timer_values goes through UpdateService.limitPeriod and is multiplied by
     * 1000 before schedule is called, so a result of 900 would reach it as 900000.
     */
    private Preference.OnPreferenceChangeListener intervalChange = new Preference.OnPreferenceChangeListener() {

        public boolean onPreferenceChange(Preference pref, Object prop) {
            Integer selectedinterval = Integer.parseInt((String) prop);
            pref.setSummary(getResources().getTextArray(R.array.notify_interval_values)[selectedinterval]);
            int timer_values[] = getResources().getIntArray(R.array.timer_values);
            UpdateService.schedule(getApplicationContext(), UpdateService.limitPeriod(timer_values[selectedinterval])*1000);
            return true;
        }
    };

    /**
     * Turning automatic updates on schedules the service with scheduleForced, and turning it off
     * cancels the schedule.
     */
    private Preference.OnPreferenceChangeListener updateChange = new Preference.OnPreferenceChangeListener() {

        public boolean onPreferenceChange(Preference pref, Object prop) {
            if((Boolean) prop)
                UpdateService.scheduleForced(Settings.this);
            else
                UpdateService.cancel(Settings.this);
            return true;
        }
    };

    /**
     * The loader's download flag follows the checkbox straight away; its memory cache is cleared
     * only when downloads are turned on.
     */
    private Preference.OnPreferenceChangeListener imagesChange = new Preference.OnPreferenceChangeListener() {

        public boolean onPreferenceChange(Preference pref, Object prop) {
            KApplication.getImageLoader().download_images = (Boolean) prop;
            if((Boolean)prop)
                KApplication.getImageLoader().clearMemoryCache();
            return true;
        }
    };

    /**
     * Like intervalChange, this uses the stored value as an index, here into first_tab_values, and
     * only updates the summary.
     */
    private Preference.OnPreferenceChangeListener firstTabChange = new Preference.OnPreferenceChangeListener() {

        public boolean onPreferenceChange(Preference pref, Object prop) {
            Integer selectedinterval = Integer.parseInt((String) prop);
            pref.setSummary(getResources().getTextArray(R.array.first_tab_values)[selectedinterval]);
            return true;
        }
    };

    /**
     * Removing the pending runnable before posting it again makes rapid changes produce a single
     * checkSettings call five seconds after the last change. The delay also means the check runs
     * after the framework has stored the value, since this listener runs before that happens.
     */
    private Preference.OnPreferenceChangeListener long_pullChange = new Preference.OnPreferenceChangeListener() {

        public boolean onPreferenceChange(Preference pref, Object prop) {
            handler.removeCallbacks(longPollRunnavle);
            handler.postDelayed(longPollRunnavle, 5000);
            return true;
        }
    };

    /**
     * Created during field initialisation on the UI thread, so the delayed long poll check runs on
     * the main looper.
     */
    Handler handler = new Handler();
    Runnable longPollRunnavle = new Runnable() {
        public void run() {
            KApplication.longPoll.checkSettings();
        }
    };

    /**
     * Only raises a static flag on NewsFragment; the list is not redrawn from here.
     */
    private Preference.OnPreferenceChangeListener newsFilterChange = new Preference.OnPreferenceChangeListener() {

        public boolean onPreferenceChange(Preference pref, Object prop) {
            NewsFragment.redisplay_data=true;
            return true;
        }
    };


    /**
     * The value doubles as an index into online_values. "0" starts the online status updater, and
     * any other value stops it; value 1 also shows the offline explanation dialog, rendered from
     * HTML.
     */
    private Preference.OnPreferenceChangeListener onlineChange = new Preference.OnPreferenceChangeListener() {

        public boolean onPreferenceChange(Preference pref, Object prop) {
            String str_prop = (String) prop;
            Integer selectedinterval = Integer.parseInt(str_prop);
            pref.setSummary(getResources().getTextArray(R.array.online_values)[selectedinterval]);
            if (str_prop.equals("0"))
                KApplication.online.startUnchecked();
            else
                KApplication.online.stop(true);
            if (selectedinterval==1)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this);
                builder.setMessage(Html.fromHtml(getString(R.string.offline_info)))
                        .setPositiveButton(R.string.ok, null);
                AlertDialog dialog = builder.create();
                dialog.show();
            }
            return true;
        }
    };

    /**
     * Only updates the summary, using the value as an index into quality_video_values.
     */
    private Preference.OnPreferenceChangeListener key_hd_quality_videoChange = new Preference.OnPreferenceChangeListener() {

        public boolean onPreferenceChange(Preference pref, Object prop) {
            Integer selectedinterval = Integer.parseInt((String) prop);
            pref.setSummary(getResources().getTextArray(R.array.quality_video_values)[selectedinterval]);
            return true;
        }
    };



    /**
     * The sync and proxy entries only open their own activities; nothing is read back into this
     * screen.
     */
    Preference.OnPreferenceClickListener syncClick = new Preference.OnPreferenceClickListener() {
        public boolean onPreferenceClick(Preference preference) {
            startActivity(new Intent(Settings.this, SyncActivity.class));
            return true;
        }
    };


    Preference.OnPreferenceClickListener micClick = new Preference.OnPreferenceClickListener() {

        /**
         * Called when a Preference has been clicked.
         *
         * @param preference The Preference that was clicked.
         * @return True if the click was handled.
         */
        public boolean onPreferenceClick(Preference preference) {

            // Entry 0 is always "default" with id -1, matching the fallback of getPrefferedMic, so
            // names and ids stay aligned by position.
            final ArrayList<CharSequence> names = new ArrayList<>();
            final ArrayList<Integer> ids = new ArrayList<>();
            names.add("default");
            ids.add(-1);

            AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            // Only built-in microphone inputs are listed, each labelled with its device address;
            // other input types are skipped.
            AudioDeviceInfo[] devices = am.getDevices(AudioManager.GET_DEVICES_INPUTS);
            for (AudioDeviceInfo info : devices) {
                if (info.getType() == AudioDeviceInfo.TYPE_BUILTIN_MIC) {
                    names.add(info.getAddress());
                    ids.add(info.getId());
                }
            }

            // If the stored id no longer matches any listed device, indexOf returns -1 and the
            // dialog opens with no item checked. For example, with built-in devices of id 7 and 9
            // and 9 stored, the lists are [default, addr7, addr9] and item 2 is checked.
            int selected = ids.indexOf(getPrefferedMic());

            new AlertDialog.Builder(Settings.this)
                    .setSingleChoiceItems(names.toArray(new CharSequence[0]), selected,
                            (dialog, whichButton) -> {
                                // Choosing an item stores its device id, or -1 for default, and
                                // closes the dialog; nothing is stored on cancel.
                                setPrefferedMic(ids.get(whichButton));
                                dialog.dismiss();
                            })
                    .setNegativeButton(R.string.label_cancel, null)
                    .create()
                    .show();
            return true;
        }
    };


    Preference.OnPreferenceClickListener proxyClick = new Preference.OnPreferenceClickListener() {
        public boolean onPreferenceClick(Preference preference) {
            startActivity(new Intent(Settings.this, ProxyActivity.class));
            return true;
        }
    };






    /**
     * The summary is found by looking up the value, not by treating it as an index, so the theme
     * list values need not be 0..n-1.
     */
    Preference.OnPreferenceChangeListener themeChangeListener = new Preference.OnPreferenceChangeListener() {

        public boolean onPreferenceChange(Preference pref, Object prop) {
            String new_theme_value = (String) prop;
            int new_theme = Integer.parseInt(new_theme_value);
            ListPreference listPref = (ListPreference) pref;
            pref.setSummary(listPref.getEntries()[listPref.findIndexOfValue(new_theme_value)]);
            // While the night theme is in effect, the choice is only stored: BaseActivity's theme
            // fields are left unchanged and no restart note is shown. The second picker's enabled
            // state and the task description are refreshed in both cases.
            if (!NightThemeHelper.isNight(Settings.this)){
                BaseActivity.theme_id = new_theme_value;
                BaseActivity.Theme = BaseActivity.GetThemeByValue(new_theme);
                ColorTheme.getColorTheme().updateTheme(BaseActivity.Theme, new_theme_value);
                BaseActivity.IsCustomTheme = ThemeSettingsHelper.getIsCustomTheme(new_theme_value, Settings.this);
                displayRestartDialog();
            }
            updateEnabledThemeGeneralColor2();
            if (Build.VERSION.SDK_INT >= 21) {
                TaskDescriptionWrapper.resetTaskDescription();
            }
            return true;
        }
    };


    /**
     * Turning birthday notifications on schedules the service and also starts it at once; turning
     * them off cancels the schedule.
     */
    private Preference.OnPreferenceChangeListener birthdaysChange = new Preference.OnPreferenceChangeListener() {

        public boolean onPreferenceChange(Preference pref, Object prop) {
            if((Boolean) prop){
                BirthdayService.scheduleForced(Settings.this);
                BirthdayService.startService(Settings.this);
            } else
                BirthdayService.cancel(Settings.this);
            return true;
        }
    };

    /**
     * This only tells the user that a restart is needed; it does not restart anything itself.
     */
    final void displayRestartDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.theme_restart)
                .setPositiveButton(R.string.ok, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Shared by every preference that only takes effect after a restart; it always accepts the new
     * value.
     */
    Preference.OnPreferenceChangeListener restartListener = new Preference.OnPreferenceChangeListener() {

        public boolean onPreferenceChange(Preference pref, Object prop) {
            displayRestartDialog();
            return true;
        }
    };

    /**
     * Returns the stored input device id, or -1 when none has been chosen, which matches the
     * "default" entry in micClick.
     */
    public static int getPrefferedMic(){
        return PreferenceManager.getDefaultSharedPreferences(KApplication.current).getInt("mic", -1);
    }

    /**
     * Written with apply, so the value is saved asynchronously through the application context.
     */
    private static void setPrefferedMic(int mic)
    {
        PreferenceManager.getDefaultSharedPreferences(KApplication.current).edit().putInt("mic", mic).apply();
    }

    /**
     * Any Throwable from turning push on or off is reported and the change is rejected, so the
     * checkbox keeps its previous state.
     */
    Preference.OnPreferenceChangeListener pushChange = new Preference.OnPreferenceChangeListener() {

        public boolean onPreferenceChange(Preference pref, Object prop) {
            try {
                if ((Boolean) prop)
                    turnPushOn();
                else {
                    turnPushOff();
                }
                return true;
            } catch (Throwable ex) {
                Helper.reportError(ex);
                ex.printStackTrace();
                return false;
            }
        }
    };


    /**
     * The file cache is cleared on a background thread, and the confirmation dialog is shown at
     * once without waiting for it to finish.
     */
    Preference.OnPreferenceClickListener clearFileCacheClick = new Preference.OnPreferenceClickListener() {
        public boolean onPreferenceClick(Preference preference) {
            new Thread() {
                public void run() {
                    KApplication.getImageLoader().clearFileCache();
                    Log.i("Kate.Settings", "clearFileCache complete");
                }
            }.start();

            AlertDialog.Builder adb = new AlertDialog.Builder(Settings.this);
            adb.setMessage(R.string.clear_file_cache_message)
                    .setPositiveButton(R.string.ok, null);
            AlertDialog alert = adb.create();
            alert.show();

            return true;
        }
    };




    /**
     * Unregisters this device for push on every session on a background thread, while the local
     * push state is reset straight away on the calling thread.
     */
    private void turnPushOff() {
        // The token is copied into a final local before Push.gotNewToken(null) runs below, so the
        // background thread works with the token as it was when this method was called.
        final String token=Push.token;
        new Thread() {
            public void run() {
                for (Session session : KApplication.sessions){
                    Session.CallbackApi callback = new Session.CallbackApi() {

                        public void success(Object result) {
                            // The success callback can arrive on a non-UI thread, so stopping
                            // PushService is posted to the main looper.
                            Handler hndlr = new Handler(Looper.getMainLooper());
                            hndlr.post(new Runnable() {
                                public void run() {
                                    PushService.stopService(Settings.this);
                                }
                            });
                        }
                    };

                    // Push.unregister runs once per session inside this loop, and its failures are
                    // reported without stopping the remaining sessions.
                    session.unregisterDevice(Helper.installation_id(),callback, Settings.this);

                    try {Push.unregister(Settings.this, token);} catch (Throwable ex) {
                        ex.printStackTrace();
                        Helper.reportError(ex);
                    }

                }
            }
        }.start();
        // These resets run on the calling thread right after the thread starts, without waiting
        // for any session to unregister.
        Push.gotNewToken(null);
        Push.resetRetryInterval();
        PushService.cancelRetry(this);


    }

    /**
     * Turning push on only starts PushService.
     */
    private void turnPushOn() {
        PushService.startService(this);
    }

    /**
     * Builds the about dialog from a layout: version text from Helper.getVersion, and a privacy
     * link rendered from HTML that LinkMovementMethod makes clickable inside the TextView.
     */
    private void aboutClick() {
        View view = LayoutInflater.from(this).inflate(R.layout.about, null);
        TextView version_text=(TextView)view.findViewById(R.id.version_text);
        version_text.setText(getString(R.string.text_about, Helper.getVersion(this)));
        TextView privacy=(TextView)view.findViewById(R.id.privacy);
        privacy.setText(Html.fromHtml("<a href=\"http://app-site.example/privacy.html\">" + getString(R.string.privacy) + "</a>"));
        privacy.setMovementMethod(LinkMovementMethod.getInstance());
        AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this);
        builder.setView(view)
                .setPositiveButton(R.string.ok, null);
        AlertDialog dialog = builder.create();
        dialog.show();

        // Each tap on the version text counts toward the hidden action in clickEasterEgg.
        version_text.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                clickEasterEgg();
            }
        });

        Log.i("Kate.Settings", "s: "+Helper.getSigHash());
    }

    /**
     * Counts taps on the version text in the about dialog; clickEasterEgg sets it back to 0 on the
     * seventh tap.
     */
    private int count=0;

    /**
     * Every tap schedules showLeaks, which does nothing outside dev builds. On the seventh tap a
     * toast is shown and a new message to the current session's own mid is opened, and the count
     * starts over, so taps 7, 14 and so on trigger it.
     */
    private void clickEasterEgg(){
        showLeaks();
        if (++count==7){
            Toast.makeText(Settings.this, R.string.toast_congratulation_easter_egg1, Toast.LENGTH_LONG).show();
            ProfileFragment. showNewMessage(KApplication.session.getMid(), this);
            count=0;
        }
    }




    /**
     * Only for dev builds: after five seconds it asks LeakDetector for the classes it reports,
     * drops a fixed set of names, and shows the rest in a toast, one per line, or "No leaks" when
     * none remain.
     */
    private void showLeaks(){
        if (!KApplication.is_dev)
            return;
        Handler h=new Handler();
        h.postDelayed(new Runnable() {

            @Override
            public void run() {
                Vector<String> leaks=LeakDetector.getInstance().checkLeaks();
                // These class names are removed from the report before it is shown, so they never
                // appear in the toast.
                leaks.remove("com.elvaza.kate.MainActivity");
                leaks.remove("com.elvaza.kate.MessagesFragment");
                leaks.remove("com.elvaza.kate.DashboardFragment");
                leaks.remove("com.elvaza.kate.NewsFragment");
                leaks.remove("com.elvaza.kate.WallMessageActivity");
                leaks.remove("com.elvaza.kate.MessageThreadActivity");
                leaks.remove("com.elvaza.kate.MessageThreadFragment");
                leaks.remove("com.elvaza.kate.GroupActivity");
                leaks.remove("com.elvaza.kate.GroupTopicsActivity");
                leaks.remove("com.elvaza.kate.WallActivity2");
                leaks.remove("com.elvaza.kate.WallFragment");
                leaks.remove("com.elvaza.kate.MiniPlayer");
                leaks.remove("com.elvaza.kate.FavesActivity");
                leaks.remove("com.elvaza.kate.FaveVideosFragment");
                leaks.remove("com.elvaza.kate.FavePhotosFragment");
                leaks.remove("com.elvaza.kate.FaveUsersFragment");
                leaks.remove("com.elvaza.kate.VideoUploadActivity");
                String txt="";
                if (leaks.size()==0)
                    txt="No leaks";
                else
                    for (String leak:leaks){
                        txt+=leak+"\n";
                    }
                Toast.makeText(getApplicationContext(), txt, Toast.LENGTH_LONG).show();
            }
        }, 5000);

    }

    /**
     * Any error while building the about dialog is reported instead of being thrown, and the click
     * is still marked as handled.
     */
    Preference.OnPreferenceClickListener aboutClick = new Preference.OnPreferenceClickListener() {
        public boolean onPreferenceClick(Preference preference) {
            try{
                aboutClick();
            } catch (Throwable ex) {
                ex.printStackTrace();
                Helper.reportError(ex);
            }
            return true;
        }
    };

    /**
     * Opens BlockActivity with the change_block_password extra set to true.
     */
    private Preference.OnPreferenceClickListener blockPasswordClick
            = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            Intent intent = new Intent(Settings.this, BlockActivity.class);
            intent.putExtra("change_block_password", true);
            startActivity(intent);
            return true;
        }
    };


    /**
     * The progress dialog stays up while the database cache is cleared on a background thread. The
     * friends list refresh date is then reset to 0, and the dialog is dismissed on the UI thread,
     * where any error from dismiss is ignored.
     */
    Preference.OnPreferenceClickListener clearDataCacheClick = new Preference.OnPreferenceClickListener() {
        public boolean onPreferenceClick(Preference preference) {
            final ProgressDialog pd = ProgressDialog.show(Settings.this, "", Settings.this.getText(R.string.please_wait));
            Thread t=new Thread() {
                public void run() {
                    Log.i("Kate.Settings", "clearDataCache start");
                    KApplication.db.clearCache();
                    Log.i("Kate.Settings", "clearDataCache complete");
                    FriendsFragment.setLastRefreshedDate(0);
                    Settings.this.runOnUiThread(new Runnable() {

@Override
                        public void run() {
                            try{
                            pd.dismiss();
                            }catch(Throwable ex){}
                        }
                    });
                }
            };
            t.start();
            return true;
        }
    };

    /**
     * Used by both banned news entries; it opens BannedActivity.
     */
    Preference.OnPreferenceClickListener bannedNewsClick = new Preference.OnPreferenceClickListener() {
        public boolean onPreferenceClick(Preference preference) {
            Intent intent = new Intent(Settings.this, BannedActivity.class);
            startActivity(intent);
            return true;
        }
    };

    /**
     * Counts clicks on the send-on-enter preference; clickEasterEgg2 sets it back to 0 on the
     * seventh click.
     */
    private int secret2_count=0;

    /**
     * Returns false, so the click is not marked consumed and the preference's own handling carries
     * on; each click still counts toward clickEasterEgg2.
     */
    Preference.OnPreferenceClickListener onSendEnterClick = new Preference.OnPreferenceClickListener() {
        public boolean onPreferenceClick(Preference preference) {
            clickEasterEgg2();
            return false;
        }
    };


    /**
     * The picker opens at the stored start time, where index 0 is the hour and index 1 the minute,
     * in 24-hour mode. On set, the time is saved and the summary is re-read from storage rather
     * than built from the picker's values.
     */
    private Preference.OnPreferenceClickListener sleep_mode_startClick
            = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            int[] time = SleepModeHelper.getStartTime(Settings.this);
            TimePickerDialog.OnTimeSetListener listener = new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker timePicker, int hour, int minutes) {
                    SleepModeHelper.saveStartTime(Settings.this, hour, minutes);
                    sleep_mode_start.setSummary(SleepModeHelper.getStringTime(SleepModeHelper.getStartTime(Settings.this)));
                }
            };

            TimePickerDialog tpd = new TimePickerDialog(Settings.this, listener, time[0], time[1], true);
            tpd.setTitle(R.string.label_sleep_mode_start);
            tpd.show();
            return true;
        }
    };

    /**
     * Same flow as the start time, using the end-time getters and setters of SleepModeHelper.
     */
    private Preference.OnPreferenceClickListener sleep_mode_endClick
            = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            int[] time = SleepModeHelper.getEndTime(Settings.this);
            TimePickerDialog.OnTimeSetListener listener = new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker timePicker, int hour, int minutes) {
                    SleepModeHelper.saveEndTime(Settings.this, hour, minutes);
                    sleep_mode_end.setSummary(SleepModeHelper.getStringTime(SleepModeHelper.getEndTime(Settings.this)));
                }
            };

            TimePickerDialog tpd = new TimePickerDialog(Settings.this, listener, time[0], time[1], true);
            tpd.setTitle(R.string.label_sleep_mode_end);
            tpd.show();
            return true;
        }
    };

    /**
     * Opens GroupTopicsActivity with the group id passed as a string extra.
     */
    Preference.OnPreferenceClickListener groupClick = new Preference.OnPreferenceClickListener() {
        public boolean onPreferenceClick(Preference preference) {
            Intent i=new Intent(Settings.this, GroupTopicsActivity.class);
            i.putExtra("com.elvaza.kate.gid", "26062647");
            startActivity(i);
            return true;
        }
    };


    /**
     * The FAQ opens in the in-app web activity, while the feedback site opens in an external
     * browser.
     */
    Preference.OnPreferenceClickListener faqClick = new Preference.OnPreferenceClickListener() {
        public boolean onPreferenceClick(Preference preference) {
            Helper.showWebActivity("https://api-mirror.example/pages?oid=-26062647&p=faq", null, Settings.this);
            return true;
        }
    };


    Preference.OnPreferenceClickListener reformalClick = new Preference.OnPreferenceClickListener() {
        public boolean onPreferenceClick(Preference preference) {
            Helper.openUrlInBrowser("http://app-feedback.example", Settings.this);
            return true;
        }
    };


    /**
     * Opens SendLogActivity with an explicit class intent.
     */
    Preference.OnPreferenceClickListener logClick = new Preference.OnPreferenceClickListener() {
        public boolean onPreferenceClick(Preference preference) {
            Intent i=new Intent();
            i.setClass(Settings.this, SendLogActivity.class);
            startActivity(i);
            return true;
        }
    };


    /**
     * Starts the colour picker seeded with the current LED colour and flagged as an LED pick;
     * request code 2003 brings the chosen colour back to onActivityResult.
     */
    Preference.OnPreferenceClickListener ledColorClick = new Preference.OnPreferenceClickListener() {
        public boolean onPreferenceClick(Preference preference) {

            Intent i=new Intent();
            i.setClass(Settings.this, ColorPickerActivity.class);
            i.putExtra("com.elvaza.kate.default_color", getLedColor(Settings.this));
            i.putExtra("com.elvaza.kate.is_led", true);
            startActivityForResult(i, 2003);
            return true;
        }
    };

    /**
     * Without storage write permission this only requests it with code 3 and returns;
     * onRequestPermissionsResult calls this listener again once the permission is granted.
     */
    Preference.OnPreferenceClickListener photoSaveDirClick = new Preference.OnPreferenceClickListener() {
        public boolean onPreferenceClick(Preference preference) {
            if (ContextCompat.checkSelfPermission(Settings.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(Settings.this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        3);
                return true;
            }
            AlertDialog.Builder adb = new AlertDialog.Builder(Settings.this);
            View view = LayoutInflater.from(Settings.this).inflate(R.layout.photo_save_dir_dialog, null);

            photo_input = (EditText)view.findViewById(R.id.editText);
            // The field starts with PhotoSaver's current directory, so pressing OK unchanged
            // stores that same path.
            photo_input.setText(PhotoSaver.getSaveDir().getAbsolutePath());

            Button btnSelect = (Button)view.findViewById(R.id.btnSelect);
            btnSelect.setVisibility(View.VISIBLE);
            btnSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Settings.this, FileManager.class);
                    intent.putExtra("select_folder", true);
                    intent.putExtra("default_dir_name", "KatePhotos");
                    // The folder picker answers with request code 2012, and onActivityResult
                    // writes its path into photo_input; nothing is stored until OK is pressed.
                    startActivityForResult(intent, 2012);
                }
            });

            adb.setView(view);
            adb.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // A non-empty path is created with mkdirs and stored only if it exists
                    // afterwards; otherwise a toast is shown and the old value is kept. An empty
                    // path skips this check and is stored as it is.
                    String path = photo_input.getText().toString();
                    if (!TextUtils.isEmpty(path)) {
                        File dir = new File(path);
                        dir.mkdirs();
                        if (!dir.exists()) {
                            Toast.makeText(KApplication.current, R.string.incorrect_path, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    PreferenceManager.getDefaultSharedPreferences(KApplication.current).edit()
                            .putString("photo_save_dir", path).apply();
                }
            });
            adb.setNegativeButton(R.string.label_cancel, null);
            AlertDialog alertDialog = adb.create();
            alertDialog.setCanceledOnTouchOutside(true);
            alertDialog.show();
            return true;
        }
    };

    /**
     * Same dialog flow as the photo directory, but with no permission check, the request code 2011
     * and the key AudioCache.PATH_PREF_NAME.
     */
    Preference.OnPreferenceClickListener audioCacheDirClick = new Preference.OnPreferenceClickListener() {
        public boolean onPreferenceClick(Preference preference) {
            AlertDialog.Builder adb = new AlertDialog.Builder(Settings.this);
            View view = LayoutInflater.from(Settings.this).inflate(R.layout.audio_cache_dir_dialog, null);
            audio_input = (EditText)view.findViewById(R.id.editText);
            audio_input.setText(AudioCache.getCacheDir().getAbsolutePath());

            Button btnSelect = (Button)view.findViewById(R.id.btnSelect);
            btnSelect.setVisibility(View.VISIBLE);
            btnSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Settings.this, FileManager.class);
                    intent.putExtra("select_folder", true);
                    intent.putExtra("default_dir_name", "audio_cache");
                    startActivityForResult(intent, 2011);
                }
            });

            adb.setView(view);
            adb.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    String path = audio_input.getText().toString();
                    if (!TextUtils.isEmpty(path)) {
                        File dir = new File(path);
                        dir.mkdirs();
                        if (!dir.exists()) {
                            Toast.makeText(KApplication.current, R.string.incorrect_path, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    PreferenceManager.getDefaultSharedPreferences(KApplication.current).edit()
                            .putString(AudioCache.PATH_PREF_NAME, path).apply();
                }
            });
            adb.setNegativeButton(R.string.label_cancel, null);
            AlertDialog alertDialog = adb.create();
            alertDialog.setCanceledOnTouchOutside(true);
            alertDialog.show();
            return true;
        }
    };

    /**
     * Same dialog flow as the photo directory, using permission request code 2 and folder request
     * code 2013.
     */
    Preference.OnPreferenceClickListener videoCacheDirClick = new Preference.OnPreferenceClickListener() {
        public boolean onPreferenceClick(Preference preference) {
            if (ContextCompat.checkSelfPermission(Settings.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(Settings.this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        2);
                return true;
            }
            AlertDialog.Builder adb = new AlertDialog.Builder(Settings.this);
            // Reuses the audio cache dialog layout, since both dialogs need the same text field
            // and select button.
            View view = LayoutInflater.from(Settings.this).inflate(R.layout.audio_cache_dir_dialog, null);
            video_input = (EditText)view.findViewById(R.id.editText);
            video_input.setText(VideoCache.getCacheDir().getAbsolutePath());

            Button btnSelect = (Button)view.findViewById(R.id.btnSelect);
            btnSelect.setVisibility(View.VISIBLE);
            btnSelect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Settings.this, FileManager.class);
                    intent.putExtra("select_folder", true);
                    intent.putExtra("default_dir_name", "video_cache");
                    startActivityForResult(intent, 2013);
                }
            });

            adb.setView(view);
            adb.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    String path = video_input.getText().toString();
                    if (!TextUtils.isEmpty(path)) {
                        File dir = new File(path);
                        dir.mkdirs();
                        if (!dir.exists()) {
                            Toast.makeText(KApplication.current, R.string.incorrect_path, Toast.LENGTH_LONG).show();
                            return;
                        }
                    }
                    PreferenceManager.getDefaultSharedPreferences(KApplication.current).edit()
                            .putString(VideoCache.PATH_PREF_NAME, path).apply();
                    // After a valid path is stored, VideoCache.fixCacheIfRequired(true) is called;
                    // it is not reached when the path is rejected.
                    VideoCache.fixCacheIfRequired(true);
                }
            });
            adb.setNegativeButton(R.string.label_cancel, null);
            AlertDialog alertDialog = adb.create();
            alertDialog.setCanceledOnTouchOutside(true);
            alertDialog.show();
            return true;
        }
    };

    /**
     * Turning camera saving on without storage permission requests it with code 1 and rejects the
     * change. onRequestPermissionsResult then checks the box when the permission is granted, and
     * turning the box off is always accepted.
     */
    private Preference.OnPreferenceChangeListener cameraSaveChange = new Preference.OnPreferenceChangeListener() {
        public boolean onPreferenceChange(Preference pref, Object prop) {
            if ((Boolean) prop) {
                if (ContextCompat.checkSelfPermission(Settings.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(Settings.this,
                            new String[]{
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            1);
                    return false;
                }
            }
            return true;
        }
    };

    /**
     * The running notification is shown or cancelled as soon as the checkbox changes.
     */
    Preference.OnPreferenceChangeListener runningNotificationChange = new Preference.OnPreferenceChangeListener() {
        public boolean onPreferenceChange(Preference pref, Object prop) {
            if ((Boolean) prop)
                RunningNotification.display();
            else
                RunningNotification.cancel();
            return true;
        }
    };

    /**
     * Loads the current theme colours into the two pickers when the custom colours screen is
     * clicked; it returns false, so the click is not marked consumed.
     */
    Preference.OnPreferenceClickListener custom_theme_onPreferenceClickListener = new Preference.OnPreferenceClickListener() {
        public boolean onPreferenceClick(Preference preference) {
            setGeneralColorValues();
            return false;
        }
    };

    /**
     * Whichever picker changed, both values are read back into ColorTheme. The custom theme flag
     * is then recomputed, the task description is reset on API 21 and later, and a restart note is
     * shown.
     */
    ColorPickerPreference.OnColorChangedListener general_colors_ChangedListener = new ColorPickerPreference.OnColorChangedListener() {
        @Override
        public void colorChanged(int i) {
            getGeneralColorValues();
            BaseActivity.IsCustomTheme = ThemeSettingsHelper.getIsCustomTheme(Settings.this);
            if (Build.VERSION.SDK_INT >= 21) {
                TaskDescriptionWrapper.resetTaskDescription();
            }
            displayRestartDialog();
        }
    };


    /**
     * Clears the stored custom colours and ColorTheme's colours, recomputes the custom theme flag,
     * then reloads the pickers from the reset theme so they match it.
     */
    private Preference.OnPreferenceClickListener colors_reset_onPreferenceClickListener
            = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            ThemeSettingsHelper.resetCustomTheme(Settings.this);
            ColorTheme.getColorTheme().resetColor();
            BaseActivity.IsCustomTheme = ThemeSettingsHelper.getIsCustomTheme(Settings.this);
            setGeneralColorValues();
            displayRestartDialog();
            return true;
        }
    };

    /**
     * Starts an image pick with request code 2004; any failure to start it, such as no app
     * handling the intent, is reported instead of crashing.
     */
    private Preference.OnPreferenceClickListener chatBackgroundListener
            = new Preference.OnPreferenceClickListener() {
        @Override
        @SuppressLint("IntentReset")
        public boolean onPreferenceClick(Preference preference) {
            try {
                // setType clears the data URI passed to the constructor, so the intent ends up as
                // a pick by MIME type; the IntentReset suppression covers this.
                Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                i.setType("image/*");
                startActivityForResult(i, 2004);
            } catch (Throwable ex) {
                ex.printStackTrace();
                Helper.reportError(ex);
            }
            return true;
        }
    };

    /**
     * Same pick flow as the chat background, with request code 2006 for the app background.
     */
    private Preference.OnPreferenceClickListener backgroundListener
            = new Preference.OnPreferenceClickListener() {
        @Override
        @SuppressLint("IntentReset")
        public boolean onPreferenceClick(Preference preference) {
            try {
                Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                i.setType("image/*");
                startActivityForResult(i, 2006);
            } catch (Throwable ex) {
                ex.printStackTrace();
                Helper.reportError(ex);
            }
            return true;
        }
    };

    /**
     * The password and black list entries only open their own activities.
     */
    private Preference.OnPreferenceClickListener changePasswordClickListener
            = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            Intent intent = new Intent();
            intent.setClass(Settings.this, ChangePasswordActivity.class);
            startActivity(intent);
            return true;
        }
    };

    private Preference.OnPreferenceClickListener blackListClickListener
            = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            Intent intent = new Intent();
            intent.setClass(Settings.this, BlackListActivity.class);
            startActivity(intent);
            return true;
        }
    };

    /**
     * A click switches silent mode: when it is active the click ends it, otherwise the duration
     * dialog is shown.
     */
    private Preference.OnPreferenceClickListener silentModeClickListener
            = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            if (SilentMode.isEnabled()) {
                resetSilentMode();
            } else {
                showSilenceDialog();
            }
            return true;
        }

    };

    /**
     * The array is sized by the current theme's editable colour count, and the second picker is
     * read only when there are two or more colours, so one-colour themes store a single value.
     */
    private void getGeneralColorValues(){
        int count = ThemeColorsHelper.getEditableColorCount(BaseActivity.Theme);
        int[] colors = new int[count];
        colors[0] = key_theme_general_color1.getValue();
        if (count > 1){
            colors[1] = key_theme_general_color2.getValue();
        }
        ColorTheme.getColorTheme().setColors(colors);
    }

    /**
     * When the theme has one colour, the second picker is set to black so it does not show a stale
     * value.
     */
    private void setGeneralColorValues(){
        int[] colors = ColorTheme.getColorTheme().Colors();

        key_theme_general_color1.forceSetValue(colors[0]);
        if (colors.length > 1){
            key_theme_general_color2.forceSetValue(colors[1]);
        } else {
            key_theme_general_color2.forceSetValue(Color.BLACK);
        }
    }

    /**
     * The list position picks the duration in seconds: 0 means 1800 (30 minutes), 1 means 3600, 2
     * means 7200, 3 means 14400 and 4 means 28800 (8 hours).
     */
    private void showSilenceDialog() {
        CharSequence s[] = new CharSequence[]{
                getText(R.string.str_silent_mode0),
                getText(R.string.str_silent_mode1),
                getText(R.string.str_silent_mode2),
                getText(R.string.str_silent_mode4),
                getText(R.string.str_silent_mode8)};
        new AlertDialog.Builder(this).setItems(s, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    startSilentMode(1800);
                } else if (which == 1) {
                    startSilentMode(3600);
                } else if (which == 2) {
                    startSilentMode(7200);
                } else if (which == 3) {
                    startSilentMode(14400);
                } else if (which == 4) {
                    startSilentMode(28800);
                }
            }
        }).show();

    }

    /**
     * Stores the end time as epoch milliseconds. For 28800 seconds, time * 1000 is 28800000, which
     * fits in an int before it is added to the current time as a long.
     */
    private void startSilentMode(int time) {
        SilentMode.saveSilentValue(System.currentTimeMillis() + (time * 1000));
        this.silence_mode.setSummary(SilentMode.getSilentSummary());
    }

    /**
     * Storing 0 ends silent mode, which the click listener then reads back through
     * SilentMode.isEnabled.
     */
    private void resetSilentMode() {
        SilentMode.saveSilentValue(0);
        this.silence_mode.setSummary(SilentMode.getSilentSummary());
    }

    /**
     * On the seventh click the footer add button setting is flipped, the toast shows the new
     * state, and the counter starts over.
     */
    private void clickEasterEgg2() {
        this.secret2_count++;
        if (this.secret2_count == 7) {
            boolean enabled = !Helper.footerAddButtonEnabled(this);
            Toast.makeText(this, enabled ? R.string.toast_easter_egg2_1 : R.string.toast_easter_egg2_2, Toast.LENGTH_LONG).show();
            Helper.setFooterAddButtonEnabled(this, enabled);
            this.secret2_count = 0;
        }
    }

    /**
     * Under scoped storage no permission is needed. Otherwise a missing write permission is
     * requested with code 4, and the export runs again once it is granted; a successful backup
     * shows the directory it was written to.
     */
    Preference.OnPreferenceClickListener exportClick = new Preference.OnPreferenceClickListener() {
        public boolean onPreferenceClick(Preference preference) {
            if (!PhotoSaver.isScopedStorage() && ContextCompat.checkSelfPermission(Settings.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(Settings.this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        4);
                return true;
            }
            boolean result = SettingsBackup.backup();
            if (result) {
                new AlertDialog.Builder(Settings.this).setMessage(getString(R.string.settings_saved) + " " + SettingsBackup.getSettingsDir().getAbsolutePath()).setPositiveButton(R.string.ok, null).show();
            } else {
                Toast.makeText(KApplication.current, R.string.error, Toast.LENGTH_LONG).show();
            }
            return true;
        }
    };


    /**
     * Shared warning dialog used by old style news and by the three deprecated listeners.
     */
    private void displayDeprecatedDialog() {
        new AlertDialog.Builder(this).setMessage(R.string.option_deprecated)
                .setPositiveButton(R.string.ok, null).show();
    }


    /**
     * Round and wide avatar changes both clear the image loader's memory cache, so images cached
     * in memory are not reused with the old setting.
     */
    private Preference.OnPreferenceChangeListener roundAvaChange = new Preference.OnPreferenceChangeListener() {

        public boolean onPreferenceChange(Preference pref, Object prop) {
            KApplication.getImageLoader().clearMemoryCache();
            return true;
        }
    };


    private Preference.OnPreferenceChangeListener wideAvaChange = new Preference.OnPreferenceChangeListener() {

        public boolean onPreferenceChange(Preference pref, Object prop) {
            KApplication.getImageLoader().clearMemoryCache();
            return true;
        }
    };


    private Preference.OnPreferenceClickListener privacySettingsClick = new Preference.OnPreferenceClickListener() {
        public boolean onPreferenceClick(Preference preference) {
            Intent intent = new Intent();
            intent.setClass(Settings.this, PrivacyActivity.class);
            startActivity(intent);
            return true;
        }
    };

    /**
     * Warns only when the checkbox is turned off; the change is accepted either way.
     */
    private Preference.OnPreferenceChangeListener deprecatedListener = new Preference.OnPreferenceChangeListener() {

        public boolean onPreferenceChange(Preference pref, Object prop) {
            if (prop.equals(false)){
                displayDeprecatedDialog();
            }
            return true;
        }
    };

    private Preference.OnPreferenceChangeListener deprecatedListener1 = new Preference.OnPreferenceChangeListener() {

        public boolean onPreferenceChange(Preference pref, Object prop) {
            if (prop.equals("0")){
                displayDeprecatedDialog();
            }
            return true;
        }
    };

    private Preference.OnPreferenceChangeListener deprecatedListener2 = new Preference.OnPreferenceChangeListener() {

        public boolean onPreferenceChange(Preference pref, Object prop) {
            if (prop.equals("1")){
                displayDeprecatedDialog();
            }
            return true;
        }
    };

    /**
     * The summary is found by looking up the value. The stored timestamp under
     * Helper.preference_name is then set to 24 * 60 * 60 * 1000 = 86400000 ms before now, and
     * Helper.cleanup runs at once.
     */
    Preference.OnPreferenceChangeListener imageCacheSizeChangeListener = new Preference.OnPreferenceChangeListener() {
        public boolean onPreferenceChange(Preference pref, Object prop) {
            String image_cache_size = (String)prop;
            ListPreference listPref = (ListPreference)pref;
            pref.setSummary(listPref.getEntries()[listPref.findIndexOfValue(image_cache_size)]);
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(Settings.this);
            sp.edit().putLong(Helper.preference_name, System.currentTimeMillis() - 24 * 60 * 60 * 1000).apply();
            Helper.cleanup(Settings.this);
            return true;
        }
    };

    Preference.OnPreferenceClickListener dashLinksClick = new Preference.OnPreferenceClickListener() {
        public boolean onPreferenceClick(Preference preference) {
            startActivity(new Intent(Settings.this, DashConfigActivity.class));
            return true;
        }
    };

    /**
     * Starts an update check through UpdateChecker.checkOnThread with both flags set to true.
     */
    Preference.OnPreferenceClickListener updateClick = new Preference.OnPreferenceClickListener() {
        public boolean onPreferenceClick(Preference preference) {
            UpdateChecker.checkOnThread(Settings.this, true, true);
            return true;
        }
    };


    /**
     * Hiding news spam is passed straight to SpamHelper, and a change to the spam word list only
     * drops SpamHelper's cached words.
     */
    private Preference.OnPreferenceChangeListener spamNewsListener = new Preference.OnPreferenceChangeListener() {

        public boolean onPreferenceChange(Preference pref, Object prop) {
            SpamHelper.setHideSpamEnabled((Boolean) prop);
            return true;
        }
    };

    private Preference.OnPreferenceChangeListener spamNewsWordsListener = new Preference.OnPreferenceChangeListener() {

        public boolean onPreferenceChange(Preference pref, Object prop) {
            SpamHelper.resetWordsCache();
            return true;
        }
    };

    /**
     * Unlike themeChangeListener, this only updates the summary and leaves BaseActivity's theme
     * fields alone.
     */
    Preference.OnPreferenceChangeListener nightThemeChangeListener = new Preference.OnPreferenceChangeListener() {
        public boolean onPreferenceChange(Preference pref, Object prop) {
            String new_theme_value = (String) prop;
            ListPreference listPref = (ListPreference) pref;
            pref.setSummary(listPref.getEntries()[listPref.findIndexOfValue(new_theme_value)]);
            return true;
        }
    };

    /**
     * Works like the sleep mode start picker but stores through NightThemeHelper; it reuses the
     * sleep mode title and updates the summary of the clicked preference.
     */
    private Preference.OnPreferenceClickListener night_startClick
            = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            int[] time = NightThemeHelper.getStartTime(Settings.this);
            TimePickerDialog.OnTimeSetListener listener = new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker timePicker, int hour, int minutes) {
                    NightThemeHelper.saveStartTime(Settings.this, hour, minutes);
                    preference.setSummary(SleepModeHelper.getStringTime(NightThemeHelper.getStartTime(Settings.this)));
                }
            };

            TimePickerDialog tpd = new TimePickerDialog(Settings.this, listener, time[0], time[1], true);
            tpd.setTitle(R.string.label_sleep_mode_start);
            tpd.show();
            return true;
        }
    };

    /**
     * Mirror of night_startClick for the end time, again with the sleep mode end title.
     */
    private Preference.OnPreferenceClickListener night_endClick
            = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            int[] time = NightThemeHelper.getEndTime(Settings.this);
            TimePickerDialog.OnTimeSetListener listener = new TimePickerDialog.OnTimeSetListener() {
                @Override
                public void onTimeSet(TimePicker timePicker, int hour, int minutes) {
                    NightThemeHelper.saveEndTime(Settings.this, hour, minutes);
                    preference.setSummary(SleepModeHelper.getStringTime(NightThemeHelper.getEndTime(Settings.this)));
                }
            };

            TimePickerDialog tpd = new TimePickerDialog(Settings.this, listener, time[0], time[1], true);
            tpd.setTitle(R.string.label_sleep_mode_end);
            tpd.show();
            return true;
        }
    };

    /**
     * An empty value is rejected, so the stored value stays as it was. Otherwise the number of
     * minutes starts MusicTimer and is shown in the summary.
     */
    private Preference.OnPreferenceChangeListener musicTimerListener
            = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            if ("".equals(newValue)) {
                return false;
            }
            int minutes = Integer.parseInt((String) newValue);
            MusicTimer.startTimer(minutes);
            preference.setSummary(getString(R.string.audio_timer_summary, minutes));
            return true;
        }
    };

    /**
     * The entered old PIN must equal HiddenChats.getPin() and the new PIN must not be empty; if
     * either check fails a toast is shown and the PIN is left as it was. The dialog closes in
     * every case.
     */
    private Preference.OnPreferenceClickListener changeHiddenMessagesPasswordListener
            = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            View view = LayoutInflater.from(Settings.this).inflate(R.layout.hidden_chat_change_pin_dialog, null);
            final EditText edittext1 = (EditText) view.findViewById(R.id.editText1);
            final EditText edittext2 = (EditText) view.findViewById(R.id.editText2);
            AlertDialog.Builder builder = new AlertDialog.Builder(Settings.this);
            builder.setView(view);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String oldPin = edittext1.getText().toString();
                    String pin = edittext2.getText().toString();
                    if (!oldPin.equals(HiddenChats.getPin())){
                        Toast.makeText(Settings.this, R.string.incorrect_pin, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (TextUtils.isEmpty(pin)){
                        Toast.makeText(Settings.this, R.string.incorrect_pin, Toast.LENGTH_LONG).show();
                        return;
                    }
                    HiddenChats.setPin(pin);
                    Toast.makeText(Settings.this, R.string.done, Toast.LENGTH_LONG).show();
                }
            });
            builder.setNegativeButton(R.string.label_cancel, null);
            AlertDialog alertDialog = builder.create();
            alertDialog.setCanceledOnTouchOutside(true);
            alertDialog.show();
            return true;
        }
    };

    /**
     * Passes the new checkbox value straight to SmileHelper.replaceVkSmiles.
     */
    private Preference.OnPreferenceChangeListener smilesVkListener = new Preference.OnPreferenceChangeListener() {
        public boolean onPreferenceChange(Preference pref, Object prop) {
            boolean val = (Boolean) prop;
            SmileHelper.replaceVkSmiles(val);
            return true;
        }
    };

    /**
     * Drops the cached app background under the "[app_background]" key, the same key
     * onActivityResult clears after picking a new background.
     */
    private Preference.OnPreferenceChangeListener blurListener = new Preference.OnPreferenceChangeListener() {
        public boolean onPreferenceChange(Preference pref, Object prop) {
            ImageLoader image_loader = KApplication.getImageLoader();
            image_loader.memoryCache.remove("[app_background]");
            return true;
        }
    };

    /**
     * Uses the same permission gate as exportClick with code 5, then asks for confirmation before
     * restoring. A successful restore only shows the restart note, and a failed one shows an error
     * toast.
     */
    Preference.OnPreferenceClickListener importClick = new Preference.OnPreferenceClickListener() {
        public boolean onPreferenceClick(Preference preference) {
            if (!PhotoSaver.isScopedStorage() && ContextCompat.checkSelfPermission(Settings.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(Settings.this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        5);
                return true;
            }
            AlertDialog.Builder dlg = new AlertDialog.Builder(Settings.this);
            dlg.setMessage(getString(R.string.settings_will_be_restored) + " " + SettingsBackup.getSettingsDir().getAbsolutePath());
            dlg.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    boolean result = SettingsBackup.restore();
                    if (result) {
                        displayRestartDialog();
                    } else {
                        Toast.makeText(KApplication.current, R.string.error, Toast.LENGTH_LONG).show();
                    }
                }
            });
            dlg.setNegativeButton(R.string.label_cancel, null);
            AlertDialog alertDialog = dlg.create();
            alertDialog.setCanceledOnTouchOutside(true);
            alertDialog.show();
            return true;
        }
    };

    /**
     * Sorts results by request code: 2003 LED colour, 2004 chat background, 2005 colour
     * preference, 2006 app background, 2011 audio folder, 2012 photo folder and 2013 video folder.
     * Only RESULT_OK is acted on, and any Throwable, for example from a null data intent, is
     * reported instead of being thrown.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (requestCode == 2005) {
                if (resultCode == Activity.RESULT_OK) {
                    // The chosen colour defaults to the theme's first colour, and it goes to the
                    // ColorPickerPreference whose key came back in the extras; without a key
                    // nothing happens.
                    int color_selected = data.getIntExtra("com.elvaza.kate.color_selected", ColorTheme.getColorTheme().Colors()[0]);
                    String key_preference = data.getStringExtra("com.elvaza.kate.key_preference");
                    if (key_preference != null) {
                        ColorPickerPreference pref = (ColorPickerPreference) findPreference(key_preference);
                        pref.onSettingsActivityResult(color_selected);
                    }
                }
            }
            if (requestCode == 2003) {
                if (resultCode == Activity.RESULT_OK) {
                    // The fallback matches the default in getLedColor. After storing the colour,
                    // resetNotificationsAlert explains on API 26 and later how to apply it.
                    int color_selected = data.getIntExtra("com.elvaza.kate.color_selected", 0xff0a64a4);
                    setLedColor(color_selected);
                    resetNotificationsAlert();
                }
            }
            if (requestCode == 2004) {
                if (resultCode == Activity.RESULT_OK) {
                    // The picked image is copied locally, and the URI of that copy is stored, not
                    // the picker's own URI. The cached chat background is then dropped so it
                    // reloads.
                    Uri imageUri = MessageThreadBackground.makeLocalCopy(data.getData(), null);
                    PreferenceManager.getDefaultSharedPreferences(this).edit().putString("key_chat_background", imageUri.toString()).apply();
                    KApplication.getImageLoader().memoryCache.remove("[message_thread_background]");
                }
            }
            if (requestCode == 2006) {
                if (resultCode == Activity.RESULT_OK) {
                    // Same flow as the chat background, through AppBackground and the
                    // "[app_background]" cache key.
                    Uri imageUri = AppBackground.makeLocalCopy(data.getData());
                    PreferenceManager.getDefaultSharedPreferences(this).edit().putString("key_background", imageUri.toString()).apply();
                    KApplication.getImageLoader().memoryCache.remove("[app_background]");
                }
            }
            if (requestCode == 2011) {
                if (resultCode == Activity.RESULT_OK) {
                    // Each folder result fills the text field of the dialog last opened for that
                    // kind; the path is saved only when that dialog's OK is pressed.
                    if (audio_input != null)
                        audio_input.setText(data.getStringExtra("path"));
                }
            }
            if (requestCode == 2012) {
                if (resultCode == Activity.RESULT_OK) {
                    if (photo_input != null)
                        photo_input.setText(data.getStringExtra("path"));
                }
            }
            if (requestCode == 2013) {
                if (resultCode == Activity.RESULT_OK) {
                    if (video_input != null)
                        video_input.setText(data.getStringExtra("path"));
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            Helper.reportError(ex);
        }
    }

    /**
     * If reading fails, for example because a non-int value is stored under the key, getInt throws
     * and the same default colour as the missing-key case is returned.
     */
    public static int getLedColor(Context ctx) {
        try {
            return PreferenceManager.getDefaultSharedPreferences(ctx).getInt(ctx.getString(R.string.key_notify_led_color), 0xff0a64a4);
        } catch (Throwable ex) {
            return 0xff0a64a4;
        }
    }

    private void setLedColor(int color) {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putInt(getString(R.string.key_notify_led_color), color).apply();
    }

    /**
     * Shows the note only on API 26 and later, where notification settings are kept in channels;
     * on older releases it returns without showing anything.
     */
    private void resetNotificationsAlert(){
        if(Build.VERSION.SDK_INT<26)
            return;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.reset_to_apply)
                .setPositiveButton(R.string.ok, null);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Request codes match those used above: 1 camera saving, 2 video folder, 3 photo folder, 4
     * export, 5 import. On a grant the waiting action is run again, and a denial does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    ((CheckBoxPreference) findPreference("camera_save_1")).setChecked(true);
                }
                return;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Passing null works because none of the four listeners re-run here reads its
                    // preference argument.
                    videoCacheDirClick.onPreferenceClick(null);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    photoSaveDirClick.onPreferenceClick(null);
                }
                break;
            }
            case 4: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    exportClick.onPreferenceClick(null);
                }
                break;
            }
            case 5: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    importClick.onPreferenceClick(null);
                }
                break;
            }
        }
    }

    /**
     * The second colour is editable only when BaseActivity.Theme is a material theme; the null
     * check covers calls made before the field is assigned.
     */
    private void updateEnabledThemeGeneralColor2(){
        if (key_theme_general_color2 != null){
            key_theme_general_color2.setEnabled(ThemeColorsHelper.isMaterial(BaseActivity.Theme));
        }
    }

    /**
     * Before API 26, the channel screen and the channel reset entry are removed and the method
     * returns. From API 26 the per-app sound, vibration, LED and heads-up entries are removed
     * instead, and the channel screen and reset entry get their listeners.
     */
    private void checkPreferencesForOreo(){
        PreferenceScreen screenCustomize = (PreferenceScreen) findPreference("key_customize_notifications");
        PreferenceScreen screenChannel = (PreferenceScreen) findPreference("key_notification_channels");
        if(Build.VERSION.SDK_INT<26){
            screenCustomize.removePreference(screenChannel);
            screenCustomize.removePreference(findPreference("key_notifications_reset"));
            return;
        }
        screenCustomize.removePreference(findPreference("key_notify_vibration"));
        screenCustomize.removePreference(findPreference("key_notify_led"));
        screenCustomize.removePreference(findPreference(getText(R.string.key_notify_sound_default)));
        screenCustomize.removePreference(findPreference(getText(R.string.key_notify_sound)));
        screenCustomize.removePreference(findPreference(getText(R.string.key_notify_ringtone)));
        screenCustomize.removePreference(findPreference("headsup_notifications"));
        screenChannel.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                openAllChannels();
                return true;
            }
        });
        Preference reset = (Preference) findPreference("key_notifications_reset");
        reset.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                // The channels are reset only after the user confirms in the dialog.
                new android.app.AlertDialog.Builder(Settings.this).setTitle(R.string.please_confirm).setMessage(R.string.reset_notifications).setPositiveButton(R.string.yes, (dialogInterface, i) -> Utils.resetChannels()).setNegativeButton(R.string.no, null).create().show();
                return true;
            }
        });
    }

    /**
     * Opens the system notification settings page for this package; it is only reached on API 26
     * and later, through the channel screen listener.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void openAllChannels(){
        Intent intent = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, getPackageName());
        startActivity(intent);
    }

}
