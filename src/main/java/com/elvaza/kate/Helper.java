/*
 * Static helpers shared by the app's screens. They format timestamps, durations, ages and sizes,
 * throttle error and event reports, build, copy and share web links, and open activities through
 * intents. openUrl is the main path: it gives a link to VkLinkParser, routes each recognised type
 * to a screen or a background lookup, and falls back to openUrlInBrowser when the link is unknown
 * or its handling throws. Lookups by screen name, photo, story or short link run on new threads
 * through KApplication.session, with Callback objects that hide the progress bar and act on the
 * result. Static fields hold state shared between calls: cached display density and year start,
 * the base URL for built links, and shared formatters.
 */
package com.elvaza.kate;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.ClipboardManager;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.torrofen.ErrorAgent;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.elvaza.kate.api.Comment;
import com.elvaza.kate.api.Photo;
import com.elvaza.kate.api.Story;
import com.elvaza.kate.api.User;
import com.elvaza.kate.links.VkLink;
import com.elvaza.kate.links.VkLinkParser;
import com.elvaza.kate.links.VkLinkType;
import com.elvaza.kate.photoupload.PhotoChooser;
import com.elvaza.kate.session.Callback;
import com.elvaza.utils.InstagramHelper;
import com.elvaza.utils.Patterns;
import com.elvaza.utils.ProxyManager;
import com.elvaza.utils.RepostHelper;
import com.elvaza.utils.ScaleBitmapDrawable;
import com.elvaza.utils.SmileHelper;
import com.elvaza.utils.TimeFix;
import com.elvaza.utils.UploadProgressListener;
import com.elvaza.utils.UserAgent;
import com.elvaza.utils.WrongResponseCodeException;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLException;

import org.json.JSONObject;

import su.ynd.kate81.R;

public abstract class Helper {
    /**
     * Base for every link built by the copy and share helpers. It is public and mutable, so a
     * change affects all links built afterwards.
     */
    public static String VK_BASE_URL = "https://mirror.example/";
    /**
     * Start of the current year in milliseconds. It stays 0 until thisYear first computes it, and
     * is then kept for the life of the process.
     */
    private static long year_start_long;

    /**
     * Shared formatters used by the date helpers. The pattern-based ones use the default locale
     * for month names and the default time zone.
     */
    public static final DateFormat sdf = DateFormat.getDateInstance(DateFormat.LONG);
    @SuppressLint("SimpleDateFormat")
    public static final DateFormat sdf_date_time = new SimpleDateFormat("dd MMM yyyy H:mm");
    @SuppressLint("SimpleDateFormat")
    public static final DateFormat sdf_date_time_no_year = new SimpleDateFormat("dd MMM H:mm");
    @SuppressLint("SimpleDateFormat")
    public static final DateFormat sdf_date = new SimpleDateFormat("dd MMM yyyy");
    @SuppressLint("SimpleDateFormat")
    public static final DateFormat sdf_date_no_year = new SimpleDateFormat("dd MMM");
    @SuppressLint("SimpleDateFormat")
    public static final DateFormat sdf_time = new SimpleDateFormat("H:mm");

    /**
     * Preference key that holds the wall-clock time of the last cache check, read and written by
     * checkCacheSizeSometimes.
     */
    public static String preference_name = "last_cache_check_1";
    /**
     * Display density. It stays 0 until getDIP or getScale first reads it from the system
     * resources.
     */
    public static float scale = 0;
    /**
     * Formats megabyte sizes for getDocumentDisplaySize with at most two fraction digits, in the
     * default locale.
     */
    static NumberFormat nf;
    static {
        nf = NumberFormat.getInstance();
        nf.setMaximumFractionDigits(2);
    }

    /**
     * Largest number of bytes CopyStream reads and writes per step.
     */
    final static int BUFFER_SIZE = 1024;

    /**
     * Copies with no progress reporting.
     */
    public static void CopyStream (InputStream is, OutputStream os) {
        CopyStream(is, os, null);
    }

    /**
     * Copies until read returns -1, in chunks of at most BUFFER_SIZE bytes, and leaves both
     * streams open, so the caller must close them.
     */
    public static void CopyStream(InputStream is, OutputStream os, UploadProgressListener progressListener)
    {
        try {
            final byte[] bytes = new byte[BUFFER_SIZE];
            int total = 0;
            for (;;)
            {
                int count = is.read(bytes, 0, BUFFER_SIZE);
                if (count == -1)
                    break;

                os.write(bytes, 0, count);
                // The listener gets the running byte total after each write, not the chunk size.
                // Reading 1024 and then 500 bytes reports 1024 and then 1524.
                total += count;
                if(progressListener!=null)
                    progressListener.publishProgress(total);
            }
        } catch (Throwable e) {
            // Any failure, checked I/O errors included, is rethrown unchanged through sneakyThrow,
            // so callers see the original exception even though no checked exception is declared.
            throw sneakyThrow(e);
        }
    }

    /**
     * Downloads and decodes an image over the connection from ProxyManager, with the app's user
     * agent set. On any failure it reports the error, disconnects and returns null. A body that
     * BitmapFactory cannot decode also gives null.
     */
    public static Bitmap loadImageFromWeb(String url) {
        HttpURLConnection conn = null;
        try {
            URL img_value = new URL(url);
            conn = ProxyManager.getConnection(img_value);
            UserAgent.set(conn);
            Bitmap bitmap = BitmapFactory.decodeStream(conn.getInputStream());
            conn.getInputStream().close();
            conn.disconnect();
            return bitmap;
        }
        catch (Throwable ex) {
            reportError(ex);
            ex.printStackTrace();
            if (conn != null)
                conn.disconnect();
        }
        return null;
    }

    /**
     * Returns the hashCode of the first signing signature of the app's own package. It returns
     * null when there are no signatures or when the lookup throws; in the second case the failure
     * is also reported.
     */
    public static Integer getSigHash(){
        try {
            Signature sig[] = KApplication.current.getPackageManager().getPackageInfo(KApplication.current.getPackageName(),
                    PackageManager.GET_SIGNATURES).signatures;
            if (sig==null || sig.length==0)
                return null;
            return sig[0].hashCode();
        } catch (Throwable e) {
            e.printStackTrace();
            Helper.reportError(e);
        }
        return null;
    }

    /**
     * Closes quietly: a null stream is skipped, and an exception from close is only printed, which
     * suits cleanup paths.
     */
    public static void closeStream(Closeable stream){
        if (stream!=null){
            try {
                stream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * secs_l is Unix time in seconds. TimeFix.fix adjusts it before it is turned into milliseconds
     * and formatted as day, month, year and time.
     */
    public static String getDate (long secs_l) {
        Date d = new Date(TimeFix.fix(secs_l)*1000);
        return sdf_date_time.format(d);
    }

    public static String getAgo (Context context, long secs_l) {
        return getAgo(context, secs_l, true);
    }

    /**
     * Picks the shortest form. Today shows only the time, whatever with_time is. Earlier dates of
     * this year show day and month, plus the time when with_time is set. Older dates show the full
     * date.
     */
    public static String getAgo (Context context, long secs_l, boolean with_time) {
        Date d = new Date(TimeFix.fix(secs_l)*1000);

        if (DateUtils.isToday(1000*secs_l))
            return sdf_time.format(d);
        if (thisYear(secs_l))
            return with_time ? sdf_date_time_no_year.format(d) : sdf_date_no_year.format(d);
        return with_time ? sdf_date_time.format(d) : sdf_date.format(d);
    }

    /**
     * Builds a last-seen label in three parts: the prefix for the given gender, then the time
     * description, then the mobile suffix when is_mobile is set.
     */
    public static String getLastSee (Context context, long last_see, boolean is_male, boolean is_mobile) {
        String val;
        Date d = new Date(TimeFix.fix(last_see)*1000);

        // Checks run in order. First is today, using the fixed time. Next is yesterday: a
        // timestamp counts when adding 86400 seconds (one day) lands it on today. Then comes this
        // year without the year, and finally the full date.
        if (DateUtils.isToday(TimeFix.fix(last_see)*1000))
            val = context.getText(R.string.label_today_at) + " " + sdf_time.format(d);
        else if (DateUtils.isToday(1000*(last_see+86400)))
            val = context.getText(R.string.yesteraday_at) + " " + sdf_time.format(d);
        else if (thisYear(last_see)) {
            //no year
            val = sdf_date_time_no_year.format(d);
        }
        else
            val =  sdf_date_time.format(d);

        val = (is_male ?
                context.getText(R.string.label_last_see_male)
                : context.getText(R.string.label_last_see_female))
                + " "
                + val;
        if(is_mobile)
            val+= " " + context.getText(R.string.from_mobile);
        return val;
    }

    /**
     * Compares the timestamp, converted to milliseconds, against midnight of 1 January of the
     * current year in the default time zone.
     */
    static boolean thisYear(long timestamp_in_sec){
        // The year start is computed only once; GregorianCalendar months are zero-based, so 0
        // means January.
        if (year_start_long==0){
            int year = new GregorianCalendar().get(Calendar.YEAR);
            Calendar year_start = new GregorianCalendar(year, 0, 1);
            year_start_long = year_start.getTimeInMillis();
        }

        // A timestamp exactly at midnight of 1 January is not after the start, so it counts as an
        // earlier year.
        return timestamp_in_sec * 1000 > year_start_long;
    }

    /**
     * Formats a length as minutes and two-digit seconds, with no hours field. For example, 125
     * gives "2:05" and 3725 gives "62:05".
     */
    public static String getDurationTextBySeconds(long duration_sec_long){
        int duration_sec = (int) duration_sec_long;
        int minutes = duration_sec/60;
        int seconds = duration_sec - minutes*60;
        String zero = "";
        // Seconds below 10 get a leading zero, so 5 seconds shows as "05".
        if (seconds<10) zero = "0";
        return String.valueOf(minutes) + ":" + zero + String.valueOf(seconds);
    }

    /**
     * The shorter overloads add no extra info and keep throttling on.
     */
    public static void reportError(Throwable e){
        reportError(e, null);
    }

    public static void reportError(Throwable e, String additional_info){
        reportError(e, additional_info, false);
    }

    //throttled error reporting
    //force - ignore drop rate
    public static void reportError(Throwable e, String additional_info, boolean force) {
        // Throttled unless force is set; shouldDrop decides whether this report is skipped.
        // Anything thrown by the reporting itself is printed and swallowed, so a failed report
        // never reaches the caller.
        try {
            if (!force && shouldDrop())
                return;
            ErrorAgent.reportError(e, additional_info);
        } catch (Throwable e2){
            e2.printStackTrace();
        }
    }

    /**
     * Takes the current user's id from the session and asks the local database. Three cases give
     * false: no session, a non-numeric id, or a database error. The last two are also reported.
     */
    static boolean isAdminOrEditorInGroup(long group_id){
        try {
            if (KApplication.session==null)
                return false;
            long my_uid = Long.parseLong(KApplication.session.getMid());
            return KApplication.db.isAdminOrEditorInGroup(my_uid, group_id);
        } catch (Throwable e) {
            e.printStackTrace();
            Helper.reportError(e);
        }
        return false;
    }

    /**
     * Never drops in dev mode, or when the version name contains beta or test in any letter case,
     * so those builds report every error. Otherwise a report goes through only when nanoTime % 100
     * is below 10.
     */
    private static boolean shouldDrop(){
        if (KApplication.is_dev)
            return false;

        // getVersion returns an empty string rather than null on failure, so toLowerCase here has
        // a value to work on.
        String version = Helper.getVersion(KApplication.current).toLowerCase();
        if (version.contains("beta") || version.contains("test")) {
            return false;
        }

        //will be true 90% of time
        return System.nanoTime()%100 >= 10;
    }

    /**
     * IOException alone already matches its socket, host and SSL subclasses, so any I/O failure
     * counts as noise here, along with WrongResponseCodeException.
     */
    public static boolean isNoiseException(Throwable ex) {
        return ex instanceof SocketException
                || ex instanceof SocketTimeoutException
                || ex instanceof UnknownHostException
                || ex instanceof WrongResponseCodeException
                || ex instanceof IOException
                || ex instanceof SSLException ;
    }

    /**
     * Returns the web URLs matched by Patterns.WEB_URL. When replace_vk_links is set, every whole
     * match of NewsCursorAdapter.pattern in the same text is appended after them.
     */
    public static ArrayList extractUrl(String text, boolean replace_vk_links){
        ArrayList<String> list = extractPattern(text, Patterns.WEB_URL);
        if (replace_vk_links){
            Matcher matcher = NewsCursorAdapter.pattern.matcher(text);
            while (matcher.find()) {
                list.add(matcher.group(0));
            }
        }
        return list;
    }

    /**
     * Collects every whole match in order and keeps duplicates. A null text gives an empty list.
     */
    public static ArrayList extractPattern(String text, Pattern pattern){
        ArrayList list = new ArrayList();
        if (text==null)
            return list;
        Matcher m = pattern.matcher(text);
        while(m.find()) {
            list.add(m.group());
        }
        return list;
    }

    /**
     * Shows a dialog that lists the links. A link matched by NewsCursorAdapter.pattern is labelled
     * with match group 3 and opened as the base address plus group 1. Any other link is shown and
     * opened as it is.
     */
    protected static void displayLinksMenu(ArrayList urls, Activity activity){
        ArrayList<String> urls_processed = new ArrayList<>(urls.size());
        ArrayList<String> urls_names = new ArrayList<>(urls.size());
        for (String url : (ArrayList<String>) urls){
            Matcher matcher = NewsCursorAdapter.pattern.matcher(url);
            // Both lists grow in step with urls, so a dialog position picks the same link in each.
            if (matcher.find()) {
                urls_processed.add("https://mirror.example/" + matcher.group(1));
                urls_names.add(matcher.group(3));
            }
            else {
                urls_processed.add(url);
                urls_names.add(url);
            }
        }

        ArrayList menu = new ArrayList();
        // Items carry code 0 because the click handler goes by position, not by code.
        for(int i=0; i<urls.size(); i++){
            menu.add(new MenuItemDetails(urls_names.get(i), 0));
        }
        Dialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.links)
                .setItems(MenuItemDetails.toArray(menu), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // openUrl tries in-app handling first and falls back to the browser.
                        openUrl(urls_processed.get(which), activity);
                    }
                })
                .create();
        // Tapping outside the dialog closes it without opening anything.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    public static void openUrlInBrowser (String url, Context context) {
        openUrlInBrowser(url, context, false);
    }

    /**
     * Opens a link outside the app in three cases: block_internal is set, the internal-browser
     * preference is off, or the link is on the host checked below. Otherwise it opens in
     * WebActivity2. Any failure, such as no activity to handle the intent, is reported and
     * swallowed.
     */
    public static void openUrlInBrowser (String url, Context context, boolean block_internal) {
        try {
            if(!url.startsWith("http://") && !url.startsWith("https://"))
               url = "http://"+url;

            boolean open_in_browser = false;
            // Links to this host always leave the app, whatever the preference says.
            if (url.contains("://t.me/"))
                open_in_browser = true;

            if(block_internal || !useInternalWebBrowser(context) || open_in_browser) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                context.startActivity(intent);
            }
            else {
                Intent intent = new Intent(context, WebActivity2.class);
                intent.putExtra("url", url);
                context.startActivity(intent);
            }

        } catch (Throwable e) {
            e.printStackTrace();
            Helper.reportError(e);
        }
    }

    /**
     * Reads the key_internal_browser preference, which is off by default.
     */
    public static boolean useInternalWebBrowser(Context context){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean("key_internal_browser", false);
    }

    /**
     * Tries the in-app route first. Only links that openVK_COMlink declines or fails on go to the
     * browser.
     */
    public static void openUrl(String url, Context context){
        if (openVK_COMlink(url, context))
            return;
        openUrlInBrowser(url, context);
    }

    /**
     * Returns true when the link was handed to an in-app screen or lookup. It returns false when
     * the parser does not recognise the link, its type has no case here, or handling threw.
     */
    public static boolean openVK_COMlink(String link, final Context context){
        //https://vk.com/feed
        //https://vk.com/#/safe_money
        //https://new.vk.com/safe_money

        try {
            // VkLinkParser returns null for links it does not know; the caller then opens them in
            // a browser.
            VkLink vk_link = VkLinkParser.parse(link);
            if (vk_link == null) {
                return false;
            }

            // Id fields are parsed with Long.parseLong. A non-numeric value throws, lands in the
            // catch below and yields false, so the link is then opened in a browser.
            switch (vk_link.type) {
                case PAGE:
                case ARTICLE:
                    showWebActivity(link, null, context);
                    return true;

                case STORY:
                    getStory(vk_link.id, vk_link.owner_id, context);
                    return true;

                case PHOTO:
                    getPhotoById(vk_link.photo, context);
                    return true;

                case ALBUM:
                    ShowAlbum(vk_link.owner_id, Long.parseLong(vk_link.album_id), context);
                    return true;

                case PROFILE:
                    showActivity(0, vk_link.id, 0, null, context);
                    return true;

                case GROUP:
                    showActivity(1, null, Long.parseLong(vk_link.id), null, context);
                    return true;

                case TOPIC:
                    ShowComments(4, Long.parseLong(vk_link.topic_id), Long.parseLong(vk_link.owner_id), context);
                    return true;

                case WALL_POST:
                    showWallPost(Long.parseLong(vk_link.id), Long.parseLong(vk_link.owner_id), context);
                    return true;

                case WALL_COMMENT:
                case TOPIC_COMMENT:
                    openComment(vk_link, context);
                    return true;

                case DOMAIN:
                    // If a locally stored user has this domain, the profile opens at once;
                    // otherwise the name is resolved over the network in the background.
                    User user = KApplication.db.fetchUserByDomain(vk_link.domain);
                    if (user!=null)
                        showActivity(0, String.valueOf(user.uid), user.uid, null, context);
                    else
                        resolveScreenName(vk_link.domain, context);
                    return true;

                case VKCC:
                    openVkcc(link, context);
                    return true;

                case EXTERNAL_LINK:
                    openUrl(vk_link.link, context);
                    return true;

                case POLL:
                    Intent intent_poll = new Intent();
                    intent_poll.setClass(context, PollActivity.class);
                    intent_poll.putExtra("com.elvaza.kate.poll_id", Long.parseLong(vk_link.id));
                    intent_poll.putExtra("com.elvaza.kate.owner_id", Long.parseLong(vk_link.owner_id));
                    context.startActivity(intent_poll);
                    return true;

                case CHAT_INVITE:
                    Intent chat_invite_intent = new Intent(context, ChatInviteActivity.class);
                    chat_invite_intent.putExtra("link", link);
                    context.startActivity(chat_invite_intent);
                    return true;

                case AUDIO_PLAYLIST:
                    // These cases cast the context to Activity or BaseActivity. Any other context
                    // throws ClassCastException, which the catch turns into false.
                    Helper.openAudioPlaylist(Long.parseLong(vk_link.id), Long.parseLong(vk_link.owner_id), vk_link.access_key, (Activity) context, false);
                    return true;

                case VIDEO:
                    VideoLogic.fetchAndPlay(Long.parseLong(vk_link.id), Long.parseLong(vk_link.owner_id), null, (BaseActivity) context, false);
                    return true;

                case VIDEO_ALBUM:
                    Helper.openVideoAlbum(Long.parseLong(vk_link.id), Long.parseLong(vk_link.owner_id), false, (Activity) context);
                    return true;

                case MARKET_ITEM:
                    Helper.openMarketItem(Long.parseLong(vk_link.id), Long.parseLong(vk_link.owner_id), context);
                    return true;

                case MARKET_ALBUM:
                    Helper.openMarketAlbum(Long.parseLong(vk_link.album_id), Long.parseLong(vk_link.owner_id), context);
                    return true;

                case MARKET:
                    Helper.openMarket(Long.parseLong(vk_link.owner_id), context);
                    return true;


                case MAIL:
                    context.startActivity(new Intent(context, DialogsActivity.class));
                    return true;

                case DIALOG:
                    showMessages(Long.parseLong(vk_link.id), context);
                    return true;

                case ALBUMS:
                    openPhotoAlbums(context, Long.parseLong(vk_link.id));
                    return true;

                case WALL:
                    ProfileFragment.ShowWallAcivity((Activity) context, Long.parseLong(vk_link.owner_id));
                    return true;

                default:
                    break;
            }
            // Link types with no case here are left to the browser.
            return false;
        } catch (Throwable e) {
            e.printStackTrace();
            Helper.reportError(e, link);
            return false;
        }
    }


    /**
     * Expands a short link off the main thread, because getLongUrl does network I/O. The result is
     * posted back to the main looper before any activity is started.
     */
    private static void openVkcc(final String link, final Context context) {
        new Thread() {
            @Override
            public void run() {
                // Without a target the short link itself goes to the browser, not back here.
                final String url = getLongUrl(link);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (TextUtils.isEmpty(url))
                            openUrlInBrowser(link, context);
                        else
                            openUrl(url, context);
                    }
                });
            }
        }.start();
    }


    /**
     * Sends a GET and returns the Location header of a 301 or 302 answer without following it. Any
     * other status, or an IOException, gives an empty string. The call blocks on the network, so
     * it must not run on the main thread.
     */
    public static String getLongUrl(String url) {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            // Redirects must not be followed; otherwise the response would be the target page and
            // its Location header would be lost.
            con.setInstanceFollowRedirects(false);
            con.setRequestMethod("GET");
            switch (con.getResponseCode()) {
                case HttpURLConnection.HTTP_MOVED_PERM:
                case HttpURLConnection.HTTP_MOVED_TEMP:
                    return con.getHeaderField("Location");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(con != null) {
                con.disconnect();
            }
        }
        return "";
    }

    /**
     * Builds the web address of a wall or topic comment, with the comment id both as a query
     * parameter and as the fragment. It then shows that address in WebActivity2, titled with the
     * comment label.
     */
    static void openComment(VkLink vk_link, Context context) {
        String url;
        if (vk_link.type == VkLinkType.TOPIC_COMMENT)
            url = "https://mirror.example/topic-" + vk_link.owner_id + "_" + vk_link.topic_id + "?post="
                    + vk_link.comment_id + "#" + "post" + vk_link.comment_id;
        else
            url = "https://mirror.example/wall" + vk_link.owner_id + '_' + vk_link.id + "?reply=" + vk_link.comment_id
                + "#" + "reply" + vk_link.comment_id;

        Intent intent = new Intent(context, WebActivity2.class);
        intent.putExtra("com.elvaza.kate.title", context.getString(R.string.text_comment));
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    /**
     * Opens the album list for the owner passed as user_id.
     */
    private static void openPhotoAlbums(Context context, long user_id){
        Intent intent = new Intent();
        intent.setClass(context, AlbumsActivity2.class);
        intent.putExtra("com.elvaza.kate.owner_id", user_id);
        context.startActivity(intent);
    }

    /**
     * The title extra is set only when title is non-empty.
     */
    static void showWebActivity(String link, String title, Context context){
        Intent intent = new Intent();
        intent.setClass(context, WebActivity2.class);
        intent.putExtra("url", link);
        if (Helper.isNotEmpty(title))
            intent.putExtra("com.elvaza.kate.title", title);
        context.startActivity(intent);
    }

    static void openMarketItem(long item_id, long owner_id, Context context){
        Intent intent = new Intent();
        intent.setClass(context, MarketItemActivity.class);
        intent.putExtra("item_id", item_id);
        intent.putExtra("owner_id", owner_id);
        context.startActivity(intent);
    }

    /**
     * The owner id from the link is passed on as group_id.
     */
    static void openMarketAlbum(long album_id, long group_id, Context context) {
        Intent intent = new Intent();
        intent.setClass(context, MarketItemsActivity.class);
        intent.putExtra("album_id", album_id);
        intent.putExtra("group_id", group_id);
        context.startActivity(intent);
    }

    static void openMarket(long group_id, Context context) {
        Intent intent = new Intent();
        intent.setClass(context, MarketAlbumsActivity.class);
        intent.putExtra("group_id", group_id);
        context.startActivity(intent);
    }

    /**
     * Starts the playlist screen for a result with request code 11, so the calling activity
     * receives what was picked when select_audio is set.
     */
    static void openAudioPlaylist(long album_id, long owner_id, String access_key, Activity activity, boolean select_audio) {
        Intent intent = new Intent();
        intent.setClass(activity, AudioActivity2.class);
        intent.putExtra("playlist_id", album_id);
        intent.putExtra("com.elvaza.kate.owner_id", owner_id);
        intent.putExtra("access_key", access_key);
        intent.putExtra("com.elvaza.kate.select_audio",select_audio);
        activity.startActivityForResult(intent, 11);
    }

    /**
     * Same pattern as openAudioPlaylist: request code 11, with select_video passed on as an extra.
     */
    static void openVideoAlbum(long album_id, long user_id, boolean select_video, Activity activity) {
        Intent intent = new Intent();
        intent.setClass(activity, VideoActivity2.class);
        intent.putExtra("album_id", album_id);
        intent.putExtra("com.elvaza.kate.user_id", user_id);
        intent.putExtra("com.elvaza.kate.select_video",select_video);
        activity.startActivityForResult(intent, 11);
    }

    /**
     * Resolves a screen name on a background thread. A positive id opens a profile and a negative
     * one a community. An id of 0 opens nothing, though the progress bar is still hidden.
     */
    private static void resolveScreenName(final String screen_name, final Context context) {
        Activity activity;
        // A non-Activity context passes a null activity to Callback and to the session call.
        if (!(context instanceof Activity))
            activity = null;
        else
            activity = (Activity) context;

        final Callback callback = new Callback(activity) {
            @Override
            public void ready(Object res) {
                showProgressBar(false, context);
                // screenNameToId gives a user id, a negated community id or 0. A community opens
                // with the sign removed, so -42 opens community 42.
                long id = screenNameToId(res);
                if (id > 0)
                    showActivity(0, String.valueOf(id), id, null, context);
                else if (id < 0)
                    showActivity(1, null, -id, null, context);
            }

            @Override
            public void error(Throwable e) {
                showProgressBar(false, context);
                super.error(e);
            }
        };
        // The bar is shown before the thread starts and hidden in both ready and error, so it does
        // not stay on after a failure.
        showProgressBar(true, context);

        new Thread() {
            @Override
            public void run() {
                KApplication.session.resolveScreenName(screen_name, callback, activity);
            }
        }.start();
    }

    /**
     * Reads a resolveScreenName reply: a user's id, a community's id negated, or 0 when the name
     * is unknown or names something else.
     */
    static long screenNameToId(Object res) {
        // Any non-JSON reply, null included, maps to 0, and optLong also gives 0 when object_id is
        // missing.
        if (!(res instanceof JSONObject))
            return 0;
        JSONObject o = (JSONObject) res;
        long id = o.optLong("object_id");
        String type = o.optString("type");
        if (type.equals("user"))
            return id;
        if (type.equals("group") || type.equals("page") || type.equals("event"))
            return -id;
        return 0;
    }

    /**
     * Fetches photos by the id string taken from the link and opens the viewer with them. The
     * context is cast to Activity, so any other context throws before the thread starts.
     */
    private static void getPhotoById(final String act, final Context context){
        final Callback callback = new Callback((Activity) context) {
            @Override
            public void ready(Object res) {
                showProgressBar(false, context);
                ArrayList photos = (ArrayList) res;
                // A null or empty result only hides the progress bar.
                if (photos != null && photos.size() > 0)
                    showActivity(2, null, 0, photos, context);
            }

            @Override
            public void error(Throwable e) {
                showProgressBar(false, context);
                super.error(e);
            }
        };
        showProgressBar(true, context);

        new Thread() {
            @Override
            public void run() {
                KApplication.session.getPhotosById(act, null, null, callback, (Activity) context);
            }
        }.start();
    }

    /**
     * type picks the screen: 0 opens a profile with user_id, 1 a community with item_id, and 2 the
     * photo viewer with photos. The arguments a type does not use are ignored.
     */
    static void showActivity(int type, String user_id, long item_id, ArrayList photos, Context context) {
        Intent intent = new Intent();

        switch (type){
            case 0: //Profile
                intent.setClass(context, ProfileInfoActivity.class);
                intent.putExtra("com.elvaza.kate.user_id", user_id);
                break;

            case 1: //Group
                intent.setClass(context, GroupActivity.class);
                intent.putExtra("com.elvaza.kate.group_id", item_id);
                break;

            case 2: //Photo
                intent.setClass(context, PhotoViewerActrivity.class);
                intent.putExtra("com.elvaza.kate.photos", photos);
                break;

            default:
                // Any other type starts nothing.
                return;
        }
        context.startActivity(intent);
    }

    public static final String ONCE_REPOST_ERROR = "once_repost_error";
    public static long openUser_id;
    public static long openGroup_id;

    /**
     * Shows the message in a dialog on the activity; callable from any thread.
     */
    public static void showError(final Activity activity, final String message) {
        // A null or finishing activity gets no dialog, since it has no window left to show one on.
        if (activity == null || activity.isFinishing())
            return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity).setTitle(R.string.error).setMessage(message).setPositiveButton(R.string.ok, null).show();
            }
        });
    }

    /**
     * Shows the dialog the first time only; key is the preference that remembers it was shown.
     */
    public static void showOnce(final Activity activity, String key, final int title, final int message) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        if (prefs.getBoolean(key, false))
            return;
        // The key is stored before the dialog is posted, so a dialog that never appears still
        // counts as shown.
        prefs.edit().putBoolean(key, true).apply();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setPositiveButton(R.string.ok, null).show();
            }
        });
    }

    /**
     * These build intents without starting them. The user id goes in as a string, while the
     * community id stays a long, matching showActivity.
     */
    public static Intent getUserOpenIntent(BaseActivity activity, long user_id) {
        Intent intent = new Intent(activity, ProfileInfoActivity.class);
        intent.putExtra("com.elvaza.kate.user_id", String.valueOf(user_id));
        return intent;
    }

    public static Intent getGroupOpenIntent(BaseActivity activity, long group_id) {
        Intent intent = new Intent(activity, GroupActivity.class);
        intent.putExtra("com.elvaza.kate.group_id", group_id);
        return intent;
    }

    /**
     * Only a BaseActivity has a progress bar; other contexts are ignored, which lets the lookup
     * helpers take any context.
     */
    static void showProgressBar(boolean show, Context context) {
        if (context instanceof BaseActivity)
            ((BaseActivity) context).showProgressBar(show);
    }

    /**
     * Puts the text on the clipboard and confirms with a long toast. Any failure is reported and
     * swallowed.
     */
    public static void copyText(String str, Context context){
        try {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(str);

            // The clipboard keeps the full text; only the toast shortens it. Text longer than 55
            // characters is cut to its first 54 plus "...", so a 60-character text shows 54
            // characters and the ellipsis.
            str = str==null || str.length()<=55 ? str : str.substring(0, 54) + "...";
            str = context.getString(R.string.toast_copied_to_buffer)+ ": " + str;//'asdas' скопированы в буфер обмена
            Toast toast = Toast.makeText(context.getApplicationContext(),
                    str,
                    Toast.LENGTH_LONG);
            toast.show();
        } catch (Throwable e) {
            Helper.reportError(e);
            e.printStackTrace();
        }
    }

    /**
     * A null photo copies nothing.
     */
    public static void copyPhotoLink(Photo p, Context context, String post_id){
        if(p==null)
            return;
        try {
            // The link is the base, then "photo", owner id, "_" and photo id; owner 5 and id 7 end
            // in "photo5_7". "?tag=" plus post_id is appended only when post_id is non-empty.
            String str = VK_BASE_URL + "photo" + p.owner_id + "_" + String.valueOf(p.pid);
            if(post_id!=null && post_id.length()>0)
                str += "?tag=" + post_id;
            copyText(str, context);
        } catch (Throwable e) {
            Helper.reportError(e);
            e.printStackTrace();
        }
    }

    public static void copyVideoLink(long owner_id, long vid, Context context){
        try {
            // Same shape as the photo link, with "video".
            String str = VK_BASE_URL + "video" + String.valueOf(owner_id) + "_" + String.valueOf(vid);
            copyText(str, context);
        } catch (Throwable e) {
            Helper.reportError(e);
            e.printStackTrace();
        }
    }

    public static void copyPostLink(String owner_id, String post_id, Context context){
        try {
            // The wall link is the base, "wall", owner id, "_" and post id; sharePost builds the
            // same string.
            String str =  VK_BASE_URL + "wall" + owner_id + "_" + post_id;
            copyText(str, context);
        } catch (Throwable e) {
            Helper.reportError(e);
            e.printStackTrace();
        }
    }

    public static void copyProfileLink(String user_id, Context context){
        try {
            // The profile link is the base, "id" and the user id.
            String str = VK_BASE_URL + "id" + user_id;
            copyText(str, context);
        } catch (Throwable e) {
            Helper.reportError(e);
            e.printStackTrace();
        }
    }

    public static void copyGroupLink(long group_id, Context context){
        try {
            // The community link is the base, "club" and the positive community id.
            String str = VK_BASE_URL +"club" + String.valueOf(group_id);
            copyText(str, context);
        } catch (Throwable e) {
            Helper.reportError(e);
            e.printStackTrace();
        }
    }

    public static void copyGroupTopicLink(long topic_id, long _group_id, Context context){
        try {
            // The topic link puts a minus sign before the community id, so community 5 and topic 9
            // give "topic-5_9".
            String str = VK_BASE_URL + "topic-" + String.valueOf(_group_id) + "_" + String.valueOf(topic_id);
            copyText(str, context);
        } catch (Throwable e) {
            Helper.reportError(e);
            e.printStackTrace();
        }
    }

    /**
     * aid is cast to int before it is matched against the special negative ids. Any other id gives
     * "album", uid, "_" and aid. For uid 5, aid -6 ends in "album5_0" and aid 3 in "album5_3".
     */
    public static void copyPhotoAlbumLink(long aid, long uid, Context context){
        int album = (int)aid;
        try {
            String str;
                if(album == -6) { // uploaded list
                    str = VK_BASE_URL + "album" + uid + "_0";
                }
                else if (album == -7) { // wall
                    str = VK_BASE_URL + "album" + uid + "_00";
                }
                else if (album == -15) { // saved
                    str = VK_BASE_URL + "album" + uid + "_000";
                }
                else if(album == -9000) { //photos with user
                    str = VK_BASE_URL + "tag" + uid;
                }
                else if(album == -1000) { //all my photos
                    str = VK_BASE_URL + "photos" + uid;
                }
                else {
                    str =  VK_BASE_URL + "album" + uid + "_" + String.valueOf(aid);
                }
            copyText(str, context);
        } catch (Throwable e) {
            Helper.reportError(e);
            e.printStackTrace();
        }
    }

    public static void copyDocLink(long did1, long did2, Context context){
        try {
            // The document link is the base, "doc", then both ids joined by "_".
            String str = VK_BASE_URL + "doc" + String.valueOf(did1) + "_" + String.valueOf(did2);
            copyText(str, context);
        } catch (Throwable e) {
            Helper.reportError(e);
            e.printStackTrace();
        }
    }

    /**
     * Returns 0 when the package lookup fails.
     */
    public static int getVersionCode(Context context) {
        int v;
        try {
            v = context.getPackageManager().getPackageInfo(context.getApplicationInfo().packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            v = 0;
        }
        return v;
    }

    /**
     * Returns an empty string on failure, so callers can call toLowerCase or split on the result
     * without a null check.
     */
    public static String getVersion (Context context){
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionName;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns only the size bits of screenLayout, for comparison with the SCREENLAYOUT_SIZE_
     * constants, and NORMAL on failure.
     */
    static int getScreenSize(Context context){
        try {
            Configuration config = context.getResources().getConfiguration();
            return config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        } catch (Throwable e) {
            e.printStackTrace();
            Helper.reportError(e);
            return Configuration.SCREENLAYOUT_SIZE_NORMAL;
        }
    }


    /**
     * Starts CleanupService. A failure to start it is reported, not thrown.
     */
    public static void cleanup(Context context){
        try {
            Intent intent = new Intent(context, CleanupService.class);
            context.startService(intent);
        } catch (Throwable e) {
            e.printStackTrace();
            Helper.reportError(e);
        }
    }


    /**
     * Runs the image-cache size check and the ad-event cleanup at most about once every 20 hours.
     * A check stored 19 hours ago is skipped; one stored 21 hours ago runs.
     */
    static void checkCacheSizeSometimes(Context context){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        long last_check = sp.getLong(preference_name, 0);
        long current_time = System.currentTimeMillis();
        //check every 20h, or if the stored time is in the future (clock was changed)
        if (current_time-last_check > 20*60*60*1000L || last_check-current_time>24*60*60*1000L) {
            //call garbage
            KApplication.getImageLoader().checkCacheSize();

            // The nanosecond start time both measures the cleanup and decides, inside
            // reportDbWriteDuration, whether this duration is sampled.
            long t = System.nanoTime();
            KApplication.db.cleanAdEvents();
            reportDbWriteDuration(t,"h_cleanAdEvents");

            // The time is stored only after the work finishes, so if the work throws, the next
            // call tries again.
            SharedPreferences.Editor editor = sp.edit();
            editor.putLong(preference_name, current_time);
            editor.apply(); //async better than commit
        }
    }

    /**
     * Converts dp to pixels with the system display density, which is cached in scale after the
     * first call. With density 2.0, getDIP(1.5) gives 3 and getDIP(0.3) rounds 0.6 up to 1.
     */
    public static int getDIP(double value){
        if(scale==0)
            scale = Resources.getSystem().getDisplayMetrics().density;
        return (int) Math.round((scale*value));
    }

    public static float getScale(){
        if(scale==0)
            scale = Resources.getSystem().getDisplayMetrics().density;
        return scale;
    }


    /**
     * Follows getParent up to the top activity; an activity with no parent is returned as it is.
     */
    public static Activity getBaseActivity(Activity activity) {
        while(activity.getParent()!=null)
            activity = activity.getParent();
        return activity;
    }

    public static void showMessages(Long uid, Context context){
        Intent intent = new Intent();
        intent.setClass(context, MessageThreadActivity.class);
        intent.putExtra("com.elvaza.kate.message_uid", uid);
        context.startActivity(intent);
    }

    /**
     * The numeric id is turned into a string, the form the profile screen's extra takes here.
     */
    public static void ShowProfile(long uid, Activity activity){
        ShowProfile("" + uid, activity);
    }

    public static void ShowProfile(String uid, Activity activity){
        Intent intent = new Intent();
        intent.setClass(activity, ProfileInfoActivity.class);
        intent.putExtra("com.elvaza.kate.user_id", uid);
        activity.startActivity(intent);
    }

    public static void showGroup(long group_id, Activity activity){
        Intent intent = new Intent();
        intent.setClass(activity, GroupActivity.class);
        intent.putExtra("com.elvaza.kate.group_id", group_id);
        activity.startActivity(intent);
    }

    /**
     * The overloads fill in defaults: last_page false and can_comment true.
     */
    public static void ShowComments(int comment_type, Long pid, long oid, Context context) {
        ShowComments(comment_type, pid, oid, context, true);
    }

    public static void ShowComments(int comment_type, Long pid, long oid, Context context, boolean can_comment) {
        ShowComments(comment_type, pid, oid, false, context, can_comment);
    }

    public static void ShowComments(int comment_type, Long pid, long oid, boolean last_page, Context context) {
        ShowComments(comment_type, pid, oid, last_page, context, true);
    }

    /**
     * pid goes in as a boxed Long and the owner id as a plain long. comment_type selects what the
     * comments belong to; openVK_COMlink uses 4 for topics.
     */
    public static void ShowComments(int comment_type, Long pid, long oid, boolean last_page, Context context, boolean can_comment) {
        Intent intent = new Intent();
        intent.setClass(context, CommentsActivity.class);
        intent.putExtra("com.elvaza.kate.current_photo_pid", pid);
        intent.putExtra("com.elvaza.kate.current_owner_id", oid);
        intent.putExtra("com.elvaza.kate.comment_type", comment_type);
        intent.putExtra("last_page", last_page);
        intent.putExtra("can_post", can_comment);

        context.startActivity(intent);
    }

    /**
     * A null pid starts nothing, as in the photo and video variants below.
     */
    public static void ShowCreateComment(String pid, String oid, Activity activity) {
        if(pid==null)
            return;
        Intent intent = new Intent();
        intent.setClass(activity, NewCommentActivity.class);
        intent.putExtra("com.elvaza.kate.pid", pid);
        intent.putExtra("com.elvaza.kate.owner_id", oid);
        intent.putExtra("com.elvaza.kate.comment_type", 1);//1=post
        activity.startActivity(intent);
    }

    public static void showCreatePhotoComment(String pid, String oid, Activity activity) {
        if(pid==null)
            return;
        Intent intent = new Intent();
        intent.setClass(activity, NewCommentActivity.class);
        intent.putExtra("com.elvaza.kate.pid", pid);
        intent.putExtra("com.elvaza.kate.owner_id", oid);
        intent.putExtra("com.elvaza.kate.comment_type", 0);//0=photo
        activity.startActivity(intent);
    }

    public static void showCreateVideoComment(String vid, String owner_id, Activity activity) {
        if(vid==null)
            return;
        Intent intent = new Intent();
        intent.setClass(activity, NewCommentActivity.class);
        intent.putExtra("com.elvaza.kate.pid", vid);
        intent.putExtra("com.elvaza.kate.owner_id", owner_id);
        intent.putExtra("com.elvaza.kate.comment_type", 2);//2=video
        activity.startActivity(intent);
    }

    /**
     * uid stays a string, while aid is a long that may be a special negative id, such as the -1000
     * used by showAllPhotos.
     */
    public static void ShowAlbum(String uid, long aid, Context context) {
        Intent intent = new Intent();
        intent.setClass(context, PhotosActivity.class);
        intent.putExtra("com.elvaza.kate.uid", uid);
        intent.putExtra("com.elvaza.kate.aid", aid);
        context.startActivity(intent);
    }

    /**
     * Gathers the comment authors, the users they reply to and the authors of thread replies, and
     * asks KApplication to fetch the missing ones. Positive ids go to the user list. Any other id
     * is negated into the community list, so -30 becomes community 30.
     */
    public static void getMissingUsers(ArrayList comments){
        ArrayList<Long> users_ids = new ArrayList<Long>();
        ArrayList<Long> group_ids = new ArrayList<Long>();
        for(Comment c : (ArrayList<Comment>) comments){
            if (c.from_id>0)
                users_ids.add(c.from_id);
            else
                group_ids.add(-c.from_id);
            // A reply target of 0 means there is no reply, so it is skipped.
            if(c.reply_to_uid!=0){
                if (c.reply_to_uid>0)
                    users_ids.add(c.reply_to_uid);
                else
                    group_ids.add(-c.reply_to_uid);
            }
            // For thread replies only the authors are gathered, not their reply targets.
            if(c.thread_comments!=null && c.thread_comments.size()>0){
               for(Comment t : c.thread_comments){
                   if (t.from_id>0)
                       users_ids.add(t.from_id);
                   else
                       group_ids.add(-t.from_id);
               }
            }
        }
        // The lists may hold duplicates and are passed on as built.
        KApplication.getMissingUsers(users_ids);
        KApplication.getMissingGroups(group_ids);
    }

    /**
     * Takes the first attachment containing "location:" out of the list, changing the list in
     * place, and returns its two coordinates. It returns two nulls when there is no such
     * attachment.
     */
    public static String[] extractLocationFromAttachments(ArrayList attachs){
        if (attachs!=null) {
            for (String str : (ArrayList<String>) attachs) {
                if (str.contains("location:")) {
                    // The removal inside the for-each is followed at once by return, so the
                    // iterator never moves over the changed list.
                    attachs.remove(str);
                    return parseLocationString(str);
                }
            }
        }
        return new String[]{null, null};
    }

    /**
     * Strips the prefix and splits on ";", so "location:1.5;2.5" gives {"1.5", "2.5"}. Any other
     * number of parts gives two nulls.
     */
    public static String[] parseLocationString(String location){
        String[] str = location.replace("location:","").split(";");
        if (str.length==2)
            return str;
        return new String[]{null, null};
    }

    /**
     * Opens the in-app map when Google Play services are available. Otherwise it opens a geo:
     * intent with the coordinates as the query, so any map app can show the point. If no app
     * handles it, the error is reported and nothing opens.
     */
    public static void openMap(String latitude, String longitude, Activity activity){
        try {
            if (isGoogleMapsSupported()) {
                Intent map_intent = new Intent();
                map_intent.setClass(activity, GoogleMapsActivity.class);
                map_intent.putExtra("com.elvaza.kate.only_show", true);
                map_intent.putExtra("com.elvaza.kate.latitude", latitude);
                map_intent.putExtra("com.elvaza.kate.longitude", longitude);
                activity.startActivity(map_intent);
            } else {
                String geo = String.format("geo:0,0?q=%s,%s", latitude, longitude);
                Intent geo_intent = new Intent(Intent.ACTION_VIEW, Uri.parse(geo));
                activity.startActivity(geo_intent);
            }
        }
        catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
            Helper.reportError(ex);
        }
    }

    /**
     * Returns false when there is no active network, otherwise whether the active one is Wi-Fi.
     */
    public static boolean isWifi(){
        ConnectivityManager connManager = (ConnectivityManager) KApplication.current.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
        if (networkInfo == null)
            return false;
        return networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /**
     * Returns true for null or zero length; a string of spaces is not empty.
     */
    public static boolean empty(String s){
        if (s==null)
            return true;
        if (s.length()==0)
            return true;
        return false;
    }

    public static boolean isNotEmpty(String s){
        //same code as empty()
        //explicit function designed for !String.isEmpty()
        return !empty(s);
    }

    /**
     * The result code is logged, and any failure counts as unavailable.
     */
    public static boolean isGoogleMapsSupported(){
        try {
            GoogleApiAvailability gapi = GoogleApiAvailability.getInstance();
            int resultCode = gapi.isGooglePlayServicesAvailable(KApplication.current);
            Log.i("Kate.Helper","resultCode="+resultCode);
            return resultCode == ConnectionResult.SUCCESS;
        }
        catch (Throwable ex){
            ex.printStackTrace();
            Helper.reportError(ex);
        }
        return false;
    }

    /**
     * Cuts the name to 125 characters first, then replaces nine characters that are not allowed in
     * file names with spaces. The replacements keep the length, so the result has at most 125
     * characters. For example, "a:b?.jpg" becomes "a b .jpg".
     */
    public static String limitFilename(String filename){
        if(filename.length()>125)
            filename = filename.substring(0, 125);
        return filename.replace('?',' ')
        .replace('"',' ')
        .replace('*',' ')
        .replace('/',' ')
        .replace(':',' ')
        .replace('>',' ')
        .replace('<',' ')
        .replace('\\',' ')
        .replace('|',' ');
    }


    public static Class getLoginActivity(){
        return LoginActivity2.class;
    }

    /**
     * The thresholds are binary. Below 1024 the size is shown in bytes. Below 1048576 it is shown
     * in whole kilobytes by integer division. Anything larger is shown in megabytes with up to two
     * decimals from nf. So 1536 gives "1KB" and 1572864 gives "1.5MB".
     */
    public static String getDocumentDisplaySize(long size){
        if (size<1024) {
            return size + "B";
        }
        if (size<1024*1024){
            return size/1024 + "KB";
        }
        return nf.format(size/1024d/1024d) + "MB";
    }

    /**
     * CLEAR_TOP together with SINGLE_TOP reuses a running MainActivity and drops the activities
     * above it, instead of stacking a new one.
     */
    public static Intent createMainIntent(Context context){
        Intent i = new Intent(context, MainActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return i;
    }

    /**
     * A one-item menu whose click checks the item's code, 6, rather than its position; failures
     * are reported.
     */
    public static void createCopyTextContextMenu(final String text, Context context){
        try {
            ArrayList menu = new ArrayList();
            menu.add(new MenuItemDetails(R.string.copy_text, 6));
            Dialog dialog = new AlertDialog.Builder(context)
                    .setItems(MenuItemDetails.toArray(menu), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (((MenuItemDetails) menu.get(which)).code == 6)
                                copyText(text, context);
                        }
                    })
                    .create();
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        } catch (Throwable e) {
            e.printStackTrace();
            Helper.reportError(e);
        }
    }

    /**
     * The copy-text item is left out when text is empty, which shifts the positions, so the click
     * reads each item's code instead.
     */
    public static void createCopyContextMenu(final String text, final String owner_id, final String video_id, final Context context){
        ArrayList menu = new ArrayList();
        if(Helper.isNotEmpty(text))
            menu.add(new MenuItemDetails(R.string.copy_text, 7));
        menu.add(new MenuItemDetails(R.string.label_copy_video_link, 8));
        Dialog dialog = new AlertDialog.Builder(context)
                .setItems(MenuItemDetails.toArray(menu), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Code 7 copies the text and code 8 the video link. owner_id and video_id
                        // must be numeric strings, or parseLong throws.
                        int code = ((MenuItemDetails) menu.get(which)).code;
                        if (code == 7)
                            copyText(text, context);
                        if (code == 8)
                            copyVideoLink(Long.parseLong(owner_id), Long.parseLong(video_id), context);
                    }
                })
                .create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * aid -1000 is the same special id that copyPhotoAlbumLink turns into the all-photos link.
     */
    public static void showAllPhotos(Activity activity, String uid){
        Intent intent = new Intent();
        intent.setClass(activity, PhotosActivity.class);
        intent.putExtra("com.elvaza.kate.aid", (long)-1000);
        intent.putExtra("com.elvaza.kate.uid", uid);
        activity.startActivity(intent);
    }

    /**
     * Reads key_secret2, which is off by default; the setter writes it in the background with
     * apply.
     */
    public static boolean footerAddButtonEnabled(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean("key_secret2", false);
    }

    public static void setFooterAddButtonEnabled(Context context, boolean enabled){
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putBoolean("key_secret2", enabled).apply();
    }

    public static void showWallPost (Long postId, Long ownerId, Context context) {
        showWallPost(postId, ownerId, false, false, context);
    }

    //dont_refresh, for wallReply viewing
    public static void showWallPost (Long postId, Long ownerId, boolean is_suggested, boolean dont_refresh, Context context) {
        // Both ids go in boxed. The short overload passes false for both is_suggested and
        // dont_refresh.
        Intent intent = new Intent();
        intent.setClass(context, WallMessageActivity.class);
        intent.putExtra("post_id", postId);
        intent.putExtra("owner_id", ownerId);
        intent.putExtra("dont_refresh", dont_refresh);
        intent.putExtra("is_suggested", is_suggested);
        context.startActivity(intent);
    }

    /**
     * A chooser lets the user pick the target app; the shared text is the link alone.
     */
    public static void share(String link, Context context) {
        Intent sharingIntent = new Intent();
        sharingIntent.setAction(android.content.Intent.ACTION_SEND);
        sharingIntent.setType("text/plain");
        sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, link);
        context.startActivity(Intent.createChooser(sharingIntent,null));
    }

    public static void sharePost(String owner_id, String post_id, Context context) {
        // Same wall link shape as copyPostLink.
        String link = VK_BASE_URL + "wall" + owner_id + "_" + post_id;
        share(link, context);
    }

    public static void sharePhoto(String owner_id, String pid, Context context) {
        String link = VK_BASE_URL + "photo" + owner_id + "_" + pid;
        share(link, context);
    }

    public static void showGroupBlockActivity(long group_id, long user_id, Activity activity) {
        //public groups sometimes returns negative value
        group_id = group_id < 0 ? group_id*-1 : group_id;

        Intent intent = new Intent();
        intent.setClass(activity, GroupBanActivity.class);
        intent.putExtra("com.elvaza.kate.group_id", group_id);
        intent.putExtra("com.elvaza.kate.user_id", user_id);
        activity.startActivity(intent);
    }

    /**
     * Only fills in the number in the dialer rather than calling; failures are reported.
     */
    public static void onDial(Context context, String phone){
        try {
            Intent intent = new Intent(android.content.Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
            context.startActivity(intent);
        } catch (Throwable e) {
            Helper.reportError(e);
            e.printStackTrace();
        }
    }

    /**
     * If no email app is installed, a short toast is shown; other failures are reported.
     */
    public static void onEmail(Context context, String email, String subject, String description){
        try {
            Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
            emailIntent.setType("text/plain");
            emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{email});
            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, description);
            context.startActivity(emailIntent);
        }
        catch (ActivityNotFoundException ex){
            Toast toast = Toast.makeText(context.getApplicationContext(),
                    R.string.no_email,
                    Toast.LENGTH_SHORT);
            toast.show();
        }
        catch (Throwable e) {
            Helper.reportError(e);
            e.printStackTrace();
        }

    }

    /**
     * Asks for confirmation, then posts the text to the wall given by group_id on a background
     * thread and shows a toast once it succeeds. from_group is passed on to createWallPost.
     */
    public static void showPublishStatusDialog(Activity activity, long group_id, String text, boolean from_group){
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(R.string.text_publish_new_status)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // group_id is the wall's owner: the user, or the community negated.
                        final Callback callback = new Callback(activity) {
                            @Override
                            public void ready(Object res) {
                                BaseActivity.displayToast(activity.getText(R.string.done), activity);
                            }
                        };
                        new Thread() {
                            @Override
                            public void run() {
                                KApplication.session.createWallPost(group_id, text, null, null, from_group, false, false, null, null, null, 0, null, callback, activity);
                            }
                        }.start();
                    }
                })
                .setNegativeButton(R.string.no, null);
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Opens the member picker in new-message mode with the post as an attachment string. The
     * string is "wall" or "wall_ads", then owner id, "_" and post id, so owner -5 and post 9 give
     * "wall-5_9".
     */
    public static void sendToFriend(String owner_id, String post_id, Activity activity, boolean is_ads){
        String post = (is_ads ? "wall_ads" : "wall") + owner_id +"_" + post_id;
        Intent intent = new Intent();
        intent.setClass(activity, MembersActivity.class);

        intent.putExtra("com.elvaza.kate.only_members", false);
        intent.putExtra("com.elvaza.kate.new_message", true);
        intent.putExtra("com.elvaza.kate.photo_attachment", post);

        activity.startActivity(intent);
    }

    /**
     * Both ids must be numeric strings, or parseLong throws before anything starts. The community
     * picker then starts for a result with request code 11.
     */
    public static void repostToGroup(String oid, String post_id, Activity activity, Fragment fragment){
        long _post_id = Long.parseLong(post_id);
        long _oid = Long.parseLong(oid);

        Intent intent = new Intent();
        intent.setClass(activity, GroupsActivity2.class);

        intent.putExtra("com.elvaza.kate.select_group", true);
        intent.putExtra("repost_post_id", _post_id);
        intent.putExtra("repost_post_owner_id", _oid);
        PhotoChooser.startActivity(activity, fragment, intent, 11);
    }

    /**
     * Builds the menu from the flags, then acts on each item's code, so leaving out optional items
     * does not shift the actions.
     */
    public static void showShareDialog(final BaseActivity activity, final String text, final String attachments, boolean check_publish, boolean check_group, final RepostHelper.RepostCallback callback, final Fragment fragment, boolean is_own){
        ArrayList menu = new ArrayList();
        // Items are added in this order: publish when check_publish is set, send to friend,
        // publish to group when check_group is set, then send to.
        if(check_publish)
            menu.add(new MenuItemDetails(R.string.publish_desc, 1010));
        menu.add(new MenuItemDetails(R.string.label_menu_send_to_friend, 1014));
        if(check_group)
            menu.add(new MenuItemDetails(R.string.publish_to_group, 1012));
        menu.add(new MenuItemDetails(R.string.label_send_to, 1016));

        Dialog dialog = new AlertDialog.Builder(activity)
                .setItems(MenuItemDetails.toArray(menu), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // text is the post id and attachments its owner id.
                        switch (((MenuItemDetails) menu.get(which)).code) {
                            case 1010:
                                // Both strings are parsed as numbers here and in repostToGroup;
                                // non-numeric values throw from the click handler.
                                new RepostHelper(activity, callback).createRepostDialog(Long.parseLong(text), Long.parseLong(attachments), 0, is_own);
                                break;
                            case 1012:
                                repostToGroup(attachments, text, activity, fragment);
                                break;
                            case 1014:
                                sendToFriend(attachments, text, activity, is_own);
                                break;
                            case 1016:
                                sharePost(attachments, text, activity);
                                break;
                        }
                    }
                })
                .create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Counts full years from the birth date to today, with a zero-based month as Calendar uses.
     * Someone born in this month of a past year, on a day later than today, gets one less than the
     * difference in years.
     */
    public static int getAge(int DOByear, int DOBmonth, int DOBday) {
        GregorianCalendar dob = new GregorianCalendar();
        int currentyear = dob.get(Calendar.YEAR);
        int currentmonth = dob.get(Calendar.MONTH);
        int currentday = dob.get(Calendar.DAY_OF_MONTH);

        // The same calendar was read for today's fields before it is reused for the birth date.
        dob.set(DOByear, DOBmonth, DOBday);

        int age = currentyear -dob.get(Calendar.YEAR);

        // One year comes off while this year's birthday has not yet come.
        if( currentmonth < dob.get(Calendar.MONTH) ||
                ((currentmonth == dob.get(Calendar.MONTH) && currentday < dob.get(Calendar.DAY_OF_MONTH)))){
            age--;
        }

        // A birth date in the future gives a negative age and throws.
        if(age<0)
            throw new IllegalArgumentException("Age < 0");

        return age;
    }

    /**
     * Formats " (age word)" from a day.month.year string. A date without a year gives an empty
     * string. A parse error or a future date also gives an empty string, after a report.
     */
    public static String getStringAge(String bdate, Context context){
        int age;
        String sAge = "";
        int r = 0;
        try {
            String[] sbdate = bdate.split("\\.");
            if(sbdate.length==3){
                int bYear = Integer.parseInt(sbdate[2]);
                // The month is shifted to zero-based for getAge.
                int bMonth = Integer.parseInt(sbdate[1])-1;
                int bDay = Integer.parseInt(sbdate[0]);
                age = getAge(bYear, bMonth, bDay);
                // Ages 11 to 14 take label_years0. Otherwise the last digit decides: 1 takes
                // label_years2, 2 to 4 take label_years1, and the rest label_years0. So 21 takes
                // years2, 23 takes years1, and 12 and 25 take years0.
                if (age>10 && age <15)
                    r = R.string.label_years0;
                else {
                    switch (age % 10) {
                        case 1:
                            r = R.string.label_years2;
                            break;
                        case 2:
                        case 3:
                        case 4:
                            r = R.string.label_years1;
                            break;
                        default:
                            r = R.string.label_years0;
                    }
                }
                sAge = " (" + String.valueOf(age)+" "+context.getString(r)+")";
            }
        }
        catch (Throwable e) {
            Helper.reportError(e);
            e.printStackTrace();
        }
        return sAge;
    }

    /**
     * uer is in seconds and is adjusted with TimeFix. The output is day, full month name and year,
     * then the label_at word, then 24-hour time. Any failure gives an empty string.
     */
    public static String getStringDate(long uer, Context context){
        String date = "";
        try {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(TimeFix.fix(uer)*1000);
            // New formatters are created on each call rather than shared.
            SimpleDateFormat sdf = new SimpleDateFormat("d MMMM yyyy");
            SimpleDateFormat sdft = new SimpleDateFormat("HH:mm");

            date = sdf.format(calendar.getTime()) + " " + context.getString(R.string.label_at) +" " + sdft.format(calendar.getTime());
        }
        catch (Throwable e) {
            Helper.reportError(e);
            e.printStackTrace();
        }
        return date;
    }

    public static void openPhoto(String src_b, Activity activity, String src){
        openPhoto(src_b, activity, null, src);
    }

    /**
     * Wraps the two urls and the caption in a single Photo, so the viewer, which takes a list,
     * shows one image.
     */
    public static void openPhoto(String src_b, Activity activity, String phototext, String src) {
        Intent intent = new Intent(activity,PhotoViewerActrivity.class);
        Photo p = new Photo();
        p.src=src;
        p.src_big = src_b;
        p.phototext = phototext;
        ArrayList<Photo> photos = new ArrayList<>();
        photos.add(p);
        intent.putExtra("com.elvaza.kate.photos",photos);
        activity.startActivity(intent);
    }

    /**
     * Wraps one uri in a list, the same form the list overload returns.
     */
    static ArrayList makeUriList(Uri uri){
        ArrayList uris = new ArrayList();
        uris.add(uri);
        return uris;
    }

    /**
     * Each item is cast to Uri; any other Parcelable throws ClassCastException.
     */
    static ArrayList makeUriList(ArrayList images){
        ArrayList uris = new ArrayList();
        for (Parcelable parcelable : (ArrayList<Parcelable>)images){
            Uri uri = (Uri)parcelable;
            uris.add(uri);
        }
        return uris;
    }

    // return true if no need to attach more items
    public static boolean checkLimitAttachments(BaseActivity activity, int attachments_size, boolean share, boolean need_record){
        // Sharing allows 2 attachments; otherwise the limit is 10.
        int limit = 10;

        if (share)
            limit = 2;

        // With need_record the count must stay below the limit, since one more item is about to be
        // added; without it, only going past the limit counts. So sharing with 2 attachments gives
        // true with need_record and false without.
        if (need_record && attachments_size >= limit ||
           !need_record && attachments_size > limit) {
            String resume = activity.getString(R.string.toast_limit_attachments);
            resume = String.format(resume, limit);
            activity.displayToast(resume);
            return true;
        }

        return false;
    }

    /**
     * Acts only under the KateTransparent theme. It sets the chosen background image on the
     * window, or the wallpaper flag when there is none.
     */
    public static void checkTransparentTheme (Activity activity) {
        if (BaseActivity.Theme != R.style.KateTransparent)
            return;

        Drawable background = getAppBackground(activity);

        if (background != null)
            activity.getWindow().setBackgroundDrawable(background);
        else
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER, WindowManager.LayoutParams.FLAG_SHOW_WALLPAPER); // show the wallpaper behind KateTransparent when no background is set
    }

    /**
     * Returns null when the background preference is off, no image uri is stored, or AppBackground
     * gives no bitmap.
     */
    private static Drawable getAppBackground(Activity activity) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
        boolean use_background = sp.getBoolean("key_use_background", false);

        if (use_background) {
            String background_uri_str = sp.getString("key_background", null);
            if (background_uri_str != null) {
                Uri background_uri = Uri.parse(background_uri_str);
                Bitmap bm = AppBackground.get(background_uri);
                if (bm != null)
                    return new ScaleBitmapDrawable(bm);
            }
        }

        return null;
    }

    /**
     * Returns the round stub when round avatars are on, else the square one.
     */
    public static int getAvaStubId(){
        if(ImageLoader.roundAvatarsEnabled())
            return R.drawable.no_photo_circle;
        return getSquareStubId();
    }

    /**
     * Decodes the resource on each call and rounds it when round avatars are on; getLinksAvatar
     * does the same with its own icon.
     */
    public static Bitmap getDeletedAva(){
        Bitmap r = BitmapFactory.decodeResource(KApplication.current.getResources(), R.drawable.ic_deleted_avatar);
        if(ImageLoader.roundAvatarsEnabled())
            return ImageLoader.getRoundedBitmap(r);
        return r;
    }

    public static Bitmap getLinksAvatar(){
        Bitmap r = BitmapFactory.decodeResource(KApplication.current.getResources(), R.drawable.links_icon);
        if(ImageLoader.roundAvatarsEnabled())
            return ImageLoader.getRoundedBitmap(r);
        return r;
    }

    /**
     * Returns true only when the whole message is one web URL, allowing a single trailing slash.
     * Any text around the link, or a second link, gives false.
     */
    public static boolean isLink(String message) {
        if(TextUtils.isEmpty(message))
            return false;

        ArrayList links = extractUrl(message, false);
        if(links==null || links.size() != 1)
            return  false;
        String simplified_link =  (String) links.get(0);
        return message.equals(simplified_link) || message.equals(simplified_link + "/");
    }

    /**
     * Gives the callback a user id, or a negated community id. Profile and community links answer
     * at once. Domain links answer from the local database or from a background resolve. Unparsed
     * links and other types get no answer.
     */
    public static void getUserIdFromLink(String link, Callback callback, Context context){
        VkLink vk_link = VkLinkParser.parse(link);
        if (vk_link == null) {
            return;
        }

        if (vk_link.type == VkLinkType.PROFILE){
            if(callback !=null)
                callback.ready(Long.parseLong(vk_link.id));
        }
        else if (vk_link.type == VkLinkType.GROUP) {
            callback.ready(-Long.parseLong(vk_link.id));
        }
        else if (vk_link.type == VkLinkType.DOMAIN) {
            // When no local user is found, the name is resolved over the network, and a 0 from
            // screenNameToId is not passed on.
            User user = KApplication.db.fetchUserByDomain(vk_link.domain);
            if (user!=null && callback !=null) {
                callback.ready(user.uid);
            }
            else {
                final Callback request_callback = new Callback((Activity) context) {
                    @Override
                    public void ready(Object res) {
                        showProgressBar(false, context);
                        long id = screenNameToId(res);
                        if (id != 0 && callback != null)
                            callback.ready(id);
                    }

                    @Override
                    public void error(Throwable e) {
                        showProgressBar(false, context);
                        super.error(e);
                    }
                };
                showProgressBar(true, context);

                new Thread() {
                    @Override
                    public void run() {
                        KApplication.session.resolveScreenName(vk_link.domain, request_callback, (Activity) context);
                    }
                }.start();
            }
        }
    }


    /**
     * Asks for a photo link in the add_friend layout's text field and hands it to checkPhotoLink
     * on OK. When a fragment is given, its activity hosts the dialog.
     */
    public static void showPhotoLinkDialog(Activity activity, Fragment fragment){
        LayoutInflater inflater = LayoutInflater.from(fragment !=null ? fragment.getActivity() : activity);
        View layout = inflater.inflate(R.layout.add_friend,null);
        EditText et = (EditText)layout.findViewById(R.id.et_message);

        // The field comes from a reused layout, so only its hint is changed.
        et.setHint("http://");

        AlertDialog.Builder builder = new AlertDialog.Builder(fragment != null ? fragment.getActivity() : activity);
        builder.setTitle(R.string.link_to_photo)
                .setView(layout)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        checkPhotoLink(et.getText().toString(), activity, fragment);
                    }
                })
                .setNegativeButton(R.string.label_cancel, null);
        builder.create().show();
    }

    /**
     * A match anywhere in the lowercased link counts, so an uppercase .PNG, or a query after .jpg,
     * still passes.
     */
    private static boolean isPhotoLink(String link) {
        String link_lowercase = link.toLowerCase();
        return link_lowercase.contains(".jpg") || link_lowercase.contains(".jpeg") || link_lowercase.contains(".png");
    }

    static void checkPhotoLink(String link, final Activity activity, Fragment fragment) {
        if (link != null) {
            link = link.trim();
        }

        if (TextUtils.isEmpty(link)) {
            return;
        }

        if(!link.startsWith("http://")&&!link.startsWith("https://")) {
            link = "http://" + link;
        }

        boolean is_photo_link = isPhotoLink(link);

        // A link that already names a photo file is downloaded directly, even if InstagramHelper
        // would recognise it.
        if (!is_photo_link && InstagramHelper.isInstagramLink(link)) {
            processInstagramLink(link, activity, fragment);
            return;
        }

        if (!is_photo_link) {
            Toast.makeText(fragment != null ? fragment.getActivity() : activity, R.string.open_link_failed, Toast.LENGTH_SHORT).show();
            return;
        }

        processPhotoLink(link, activity, fragment);
    }

    /**
     * The answer is handled through runOnUiThread, so processPhotoLink, which shows toasts and the
     * progress bar, runs on the UI thread.
     */
    private static void processInstagramLink(String link, final Activity activity, Fragment fragment) {
        final Activity fragment_activity = fragment !=null ? fragment.getActivity() : activity;
        // The helper answers with the image's url.
        Callback callback = new Callback(fragment_activity) {
            @Override
            public void ready(final Object res) {
                fragment_activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        processPhotoLink((String) res, activity, fragment);
                    }
                });
            }
        };
        new InstagramHelper(callback).getPhotoUrl(link);
    }

    static void processPhotoLink(String link, final Activity activity, Fragment fragment) {
        final Activity fragment_activity;
        if(fragment != null)
            fragment_activity = fragment.getActivity();
        else
            fragment_activity = activity;

        // The saved file goes to the screen as a gallery pick (request 1001), so its
        // PhotoChooser.Callback gets it.
        Callback callback = new Callback(fragment_activity) {
            @Override
            public void ready(final Object res) {
                fragment_activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showProgressBar(false, fragment_activity);
                        Intent data = new Intent();
                        data.setData(Uri.fromFile((File) res));
                        // A fragment gets the result through a direct onActivityResult call.
                        if (fragment != null) {
                            fragment.onActivityResult(1001, Activity.RESULT_OK, data);
                            return;
                        }
                        try {
                            // An activity gets the result through a one-shot pending result
                            // delivered to its own onActivityResult. Newer Android versions
                            // require a mutability flag on a PendingIntent, hence FLAG_IMMUTABLE.
                            activity.createPendingResult(1001, data, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE).send(Activity.RESULT_OK);
                        } catch (PendingIntent.CanceledException e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            @Override
            public void error(Throwable e) {
                showProgressBar(false, fragment_activity);
                super.error(e);
            }
        };

        // Only a BaseActivity shows the downloading toast and the progress bar, which ready and
        // error hide again.
        if(fragment_activity instanceof BaseActivity) {
            BaseActivity ba = (BaseActivity)fragment_activity;
            ba.displayToast(R.string.downloading_photo_from_site);
            ba.showProgressBar(true);
        }

        // PhotoSaver downloads the link to a temporary file and passes the File to ready.
        PhotoSaver.saveTempPhoto(fragment_activity, link, callback);
    }

    /**
     * Returns a random UUID created on the first call and kept in its own preference file. The
     * method is synchronized so that two first calls cannot create and return different ids.
     */
    public synchronized static String installation_id() {
        String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";
        final SharedPreferences sharedPrefs = KApplication.current.getSharedPreferences(PREF_UNIQUE_ID, Context.MODE_PRIVATE);
        String id = sharedPrefs.getString(PREF_UNIQUE_ID, null);
        if (id != null) {
            return id;
        } else {
            id = UUID.randomUUID().toString();

            // apply writes in the background but updates the in-memory preferences at once, so the
            // next call reads the same id.
            sharedPrefs.edit().putString(PREF_UNIQUE_ID, id).apply();
            return id;
        }
    }

    /**
     * probability is a percentage. With 5, an event is logged when nanoTime % 100 is 0 to 4, about
     * one event in 20; with 100, every event is logged.
     */
    public static void reportEvent(String event_id, Map parameters, int probability){
        if (System.nanoTime() % 100 >= probability)
            return;
        if (parameters!=null)
            FlurryAgent.logEvent(event_id, parameters);
        else
            FlurryAgent.logEvent(event_id);
    }

    /**
     * Returns a JSON string with the app version and build, system and device details, the Android
     * id and, when it can be read, the advertising id and its limit-tracking flag. The advertising
     * lookup has its own try, so its failure, for example on the main thread, drops only those two
     * fields. Other failures keep the fields already set.
     */
    @SuppressLint("HardwareIds")
    public static String getDeviceInfo() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("app_version", getVersion(KApplication.current).split(" ")[0]);//use profile name in version for beta-testing
            jo.put("app_build", getVersionCode(KApplication.current));
            jo.put("system_name", "Android");
            jo.put("system_version", android.os.Build.VERSION.RELEASE);
            jo.put("manufacturer", android.os.Build.MANUFACTURER );
            jo.put("device_model", android.os.Build.MODEL);
            jo.put("ads_android_id", android.provider.Settings.Secure.getString(KApplication.current.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID));
            try {
                AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(KApplication.current);
                jo.put("ads_device_id", adInfo.getId());
                jo.put("ads_tracking_disabled", adInfo.isLimitAdTrackingEnabled()?1:0);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        } catch (Throwable e) {
            e.printStackTrace();
            Helper.reportError(e);
        }
        return jo.toString();
    }

    /**
     * With no focused view, a new unattached View is used; its window token is null.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = activity.getCurrentFocus();
        if (v==null)
            v = new View(activity);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Does nothing below API 21, where setNavigationBarColor does not exist; otherwise it sets an
     * opaque white or black bar.
     */
    public static void fixNavBarColor(Activity activity, boolean is_light) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) //21
            return;
        activity.getWindow().setNavigationBarColor(is_light ? 0xFFFFFFFF : 0xFF000000);
    }

    /**
     * A null text is returned unchanged.
     */
    public static String removeBrokenChar(String text) {
        if (text==null)
            return text;
        //8.0(26)-9.0(28)
        if (Build.VERSION.SDK_INT>=26 && Build.VERSION.SDK_INT<=28)
            return text.replace("\u200f", ""); //U+200F
        return text;
    }

    /**
     * Fetches one story by the "owner_id" string and opens its photo in the viewer, or plays its
     * video when it has no photo. An empty result opens nothing.
     */
    private static void getStory(final String vid, final String oid, final Context context){
        String sid = oid + "_" + vid;
        final Callback callback = new Callback((Activity) context) {
            @Override
            public void ready(Object res) {
                showProgressBar(false, context);
                ArrayList<Story> stories = (ArrayList<Story>) res;
                if (stories == null || stories.size() == 0)
                    return;
                Story story = stories.get(0);
                // A story with a photo never reaches the video branch, even if it also has a
                // video.
                if (story.photo != null) {
                    ArrayList<Photo> photos = new ArrayList<>();
                    photos.add(story.photo);
                    showActivity(2, null, 0, photos, context);
                } else if (story.video != null) {
                    VideoLogic.fetchAndPlay(story.video.vid, story.video.owner_id, null, (BaseActivity) context, false);
                }
            }

            @Override
            public void error(Throwable e) {
                showProgressBar(false, context);
                super.error(e);
            }
        };
        showProgressBar(true, context);

        new Thread() {
            @Override
            public void run() {
                KApplication.session.getStoriesById(sid, callback, (Activity) context);
            }
        }.start();
    }

    /**
     * The square placeholder used when round avatars are off.
     */
    public static int getSquareStubId(){
        return R.drawable.d_no_photo4;
    }

    /**
     * Shows the text with smileys in a closable dialog, followed by a hint toast. The activity
     * must be a BaseActivity for the toast cast.
     */
    public static void showTextDialogForCopy(String text, final Activity activity){
        LayoutInflater inflater = LayoutInflater.from(activity);
        TextView tv_text = (TextView) inflater.inflate(R.layout.text_item, null);

        final SpannableStringBuilder s = new SpannableStringBuilder(text);
        tv_text.setText(SmileHelper.getSmiledText(activity, s));

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(tv_text)
                .setPositiveButton(R.string.close, null);

        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
        ((BaseActivity) activity).displayToast(R.string.toast_select_text);
    }

    //Debug
    public static void reportDbWriteDuration(long timeStampNanos, String name) {
        // Samples about one call in 100000: only a start time whose last five digits are 99999 is
        // reported. The duration in milliseconds goes in as extra info, with force set to bypass
        // shouldDrop.
        if ((timeStampNanos % 100000L)<99999L)
            return;
        long duration = (System.nanoTime() - timeStampNanos)/1000000L;
        Exception ex = new Exception(name);
        // The single synthetic frame replaces the real stack, so reports differ only by name and
        // duration.
        ex.setStackTrace(new StackTraceElement[] { new StackTraceElement("FakeClass", "dbWriteDur", "FakeClass.java", 1) });
        Helper.reportError(ex, Long.toString(duration), true);
    }
    public static void reportDbReadDuration(long timeStampNanos, String name, Cursor cursor) {
        // Sampling is stricter here: four values in a million, where the last six digits must be
        // 999996 to 999999.
        if ((timeStampNanos % 1000000L)<999996L)
            return;
        //getCount forces the query to run before the duration is measured
        if (cursor!=null)
            cursor.getCount();
        long duration = (System.nanoTime() - timeStampNanos)/1000000L; //ms
        Exception ex = new Exception(name);
        ex.setStackTrace(new StackTraceElement[] { new StackTraceElement("FakeClass", "dbReadDur", "FakeClass.java", 1) });
        Helper.reportError(ex, Long.toString(duration), true);
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generic types are erased, so the cast checks nothing and the throwable leaves unchanged.
        // The RuntimeException return type lets callers write throw sneakyThrow(e), so the
        // compiler sees that path end.
        throw (T) thrown;
    }

}
