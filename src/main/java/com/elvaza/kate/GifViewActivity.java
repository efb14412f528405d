/*
 * Shows an animated document either as a looping video or as decoded GIF bytes, downloading the
 * file first when the image loader has no cached copy. onCreate reads the intent; unless the
 * preference turns optimization off, it resolves the document's video link through a session
 * lookup on a background thread and memoizes it per document key in a static map.
 * downloadOrDisplay then picks the URL, downloads if needed with percentage progress in tv_gif,
 * and display chooses video or GIF. If MediaPlayer cannot be created, force_gif is set and the
 * same flow repeats with the original URL. Static helpers also serve the menu actions: adding the
 * document to the user's docs and sending it to a friend.
 */
package com.elvaza.kate;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.felipecsl.gifimageview.library.GifImageView;
import com.elvaza.kate.api.Document;
import com.elvaza.kate.session.Callback;
import com.elvaza.utils.UploadProgressListener;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import su.ynd.kate81.R;

public class GifViewActivity extends BaseActivity {

    private String url = null;
    private String title = "Gif";
    private View gifView;
    private File gif_file;
    private TextView tv_gif;
    /**
     * Maps a document key to its resolved video link and is shared by every instance in the
     * process. An empty string records a failed lookup, so later opens fall back to url without
     * asking the server again.
     */
    static HashMap cache = new HashMap();
    String video;
    /**
     * When true, getUrl returns url and display decodes the file as a GIF. It is set when the
     * preference is off, or after MediaPlayer creation fails.
     */
    boolean force_gif = false;
    MediaPlayer mp;
    SurfaceView surfaceView;
    private Long document_id;
    private Long owner_id;
    private String access_key;
    /**
     * Document key in the form owner_document or owner_document_accesskey; it is used for the
     * cache and for error reports.
     */
    String doc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.gif_activity_2);
            setupMenuButton();

            String title_extra = getIntent().getStringExtra("com.elvaza.kate.title");
            if(title_extra!=null)
                title = title_extra;
            setHeaderTitle(title);
            url = getIntent().getStringExtra("com.elvaza.kate.url");
            // Without a URL there is nothing to show, so the activity closes before any view
            // setup.
            if (TextUtils.isEmpty(url)) {
                finish();
                return;
            }
            // Missing extras default to 0, which still produces a key such as "0_0".
            document_id = getIntent().getLongExtra("document_id", 0L);
            owner_id = getIntent().getLongExtra("owner_id", 0L);
            access_key = getIntent().getStringExtra("access_key");
            tv_gif =  (TextView) findViewById(R.id.tv_gif);
            gifView = findViewById(R.id.gifView);
            // Stays hidden until GIF bytes have been decoded into it, so the text view shows
            // progress or errors meanwhile.
            gifView.setVisibility(View.GONE);

            if(!isGifOptimizationEnabled()) {
                force_gif = true;
            }

            if (force_gif) {
                downloadOrDisplay();
            } else {
                // Example: owner 5, document 7 and access key "ab" give "5_7_ab"; with no key the
                // result is "5_7".
                doc = owner_id + "_" + document_id;
                if (!TextUtils.isEmpty(access_key))
                    doc += "_" + access_key;

                // Any cached entry, even an empty or null one, skips the network lookup.
                if (cache.containsKey(doc)) {
                    video = (String) cache.get(doc);
                    downloadOrDisplay();
                } else {
                    getVideoInThread(doc);
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            Helper.reportError(ex);
        }
    }

    private void getVideoInThread(final String doc) {
        Log.i("Kate.GifViewActivity", "getVideoInThread");
        Thread thread = new Thread() {
            @Override
            public void run() {
                Callback callback = new Callback(GifViewActivity.this) {
                    @Override
                    public void ready(Object result) {
                        showProgressBar(false);

                        // Only the first document's video is used; with an empty list, video stays
                        // null and getUrl falls back to url.
                        ArrayList<Document> docs = (ArrayList<Document>) result;

                        Log.i("Kate.GifViewActivity", "docs.size()=" + docs.size());
                        if (docs.size() > 0) {
                            video = docs.get(0).video;
                        }
                        Log.i("Kate.GifViewActivity", "video=" + video);
                        // The entry is stored even when video is null, so the lookup is not
                        // repeated for this key.
                        cache.put(doc, video);
                        downloadOrDisplayOnUiThread();
                    }
                    @Override
                    public void error(Throwable ex) {
                        showProgressBar(false);

                        // A failed lookup is cached as an empty string, so display proceeds with
                        // the original url.
                        cache.put(doc, "");
                        downloadOrDisplayOnUiThread();
                    }
                };
                showProgressBar(true);
                KApplication.session.getDocsById(doc, callback, GifViewActivity.this);
            }
        };
        thread.start();
    }

    final void downloadOrDisplayOnUiThread() {
        // Lookups can finish after the user has left, so nothing is scheduled for a finishing
        // activity.
        if (isFinishing())
            return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                downloadOrDisplay();
            }
        });
    }

    private void downloadOrDisplay() {
        Log.i("Kate.GifViewActivity", "downloadOrDisplay");
        if (isFinishing())
            return;
        Log.i("Kate.GifViewActivity", "getUrl()=" + getUrl());
        // Asks the image loader for the cache file of whichever URL getUrl picks; an existing file
        // is shown without downloading.
        gif_file = KApplication.getImageLoader().getCacheFile(getUrl());
        Log.i("Kate.GifViewActivity", "gif_file=" + gif_file.getAbsolutePath());
        if (gif_file.exists()) {
            display(true);
        } else {
            loadGifByUrl();
        }
    }

    private String getUrl() {
        if(force_gif) return url;
        // The video link wins only when optimization is on and the lookup produced a non-empty
        // link.
        if(TextUtils.isEmpty(video)) {
            return url;
        } else {
            return video;
        }
    }

    private void loadGifByUrl() {
        // The text view doubles as the progress display, and any earlier video surface is hidden
        // during the download.
        tv_gif.setVisibility(View.VISIBLE);
        if(surfaceView!=null)
            surfaceView.setVisibility(View.GONE);

        showProgressBar(true);
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean success = true;
                try {
                    // Runs off the UI thread; ProgressDisplayer posts percentage updates to
                    // tv_gif. Any throwable marks failure, but only exceptions Helper does not
                    // classify as noise are reported.
                    KApplication.getImageLoader().downloadImage(
                            getUrl(),
                            gif_file,
                            new ProgressDisplayer(tv_gif)
                    );
                } catch (Throwable e) {
                    e.printStackTrace();
                    if (!Helper.isNoiseException(e))
                        Helper.reportError(e);
                    success = false;
                }
                // Called on both success and failure so that display can show either the media or
                // the error text.
                displayInUIThread(success);
            }
        }).start();
    }

    private void displayInUIThread(final boolean success) {
        if (isFinishing())
            return;
        this.showProgressBar(false);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                display(success);
            }
        });
    }

    private void display(boolean success) {
        // A missing file overrides the caller's success flag, so a download that reported success
        // but left no file still shows the error.
        if (gif_file == null || !gif_file.exists()) {
            success = false;
        }
        if (success) {
            try {
                Log.i("Kate.GifViewActivity", "gif_file.length()=" + gif_file.length());

                // The video path is taken only when a video link was used to name the downloaded
                // file.
                if (!force_gif && !TextUtils.isEmpty(video)) {
                    displayVideo();
                } else {
                    Log.i("Kate.GifViewActivity", "displaying gif");
                    RandomAccessFile raf = new RandomAccessFile(gif_file, "r");
                    byte[] bytes;
                    try {
                        // Reads the entire file into memory; its length is cast to int.
                        bytes = new byte[(int) raf.length()];
                        raf.read(bytes);
                    } finally {
                        raf.close();
                    }
                    // A file starting with "<!D" is treated as an HTML page saved in place of the
                    // media. An empty file makes bytes[0] throw, and that is caught below as a
                    // failure.
                    if(bytes[0]=='<' && bytes[1]=='!' && bytes[2]=='D') {
                        Log.i("Kate.GifViewActivity", "html found insted of gif");
                        success = false;
                    } else {
                        ((GifImageView)gifView).setBytes(bytes);
                        tv_gif.setVisibility(View.GONE);
                        gifView.setVisibility(View.VISIBLE);
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
                Helper.reportError(e, "url="+url+" link="+owner_id+"_"+document_id);
                success = false;
            }
        }
        // Any failure ends with the failed-to-load message and a hidden GIF view.
        if (!success) {
            if (tv_gif != null) {
                tv_gif.setVisibility(View.VISIBLE);
                tv_gif.setText(getString(R.string.failed_to_load_file));
            }
            if (gifView != null) {
                gifView.setVisibility(View.GONE);
            }
        }

    }

    private void displayVideo() {
        Log.i("Kate.GifViewActivity", "playing video");
        surfaceView = (SurfaceView) findViewById(R.id.surface_view);
        surfaceView.setVisibility(View.VISIBLE);
        tv_gif.setVisibility(View.GONE);

        SurfaceHolder holder = surfaceView.getHolder();
        // Playback is deferred to surfaceCreated because MediaPlayer.create needs a holder whose
        // surface exists.
        holder.addCallback(new SurfaceHolder.Callback() {

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                Log.i("Kate.GifViewActivity", "surfaceCreated");
                startVideoPlayback(holder);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {

            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

            }
        });
    }

    private void startVideoPlayback(SurfaceHolder holder) {
        try {
            // MediaPlayer.create returns null instead of throwing when the file cannot be
            // prepared.
            mp = MediaPlayer.create(getApplicationContext(), Uri.fromFile(gif_file), holder);
            if(mp==null) {
                Log.i("Kate.GifViewActivity", "MediaPlayer create failed");
                // The failure is reported only when the nanoTime remainder modulo 100 is zero or
                // below, not on every failure.
                if((System.nanoTime()%100)<=0)
                    Helper.reportError(new Exception("mp failed"), doc);
                // Fallback path: with force_gif set, getUrl returns the original url, so
                // downloadOrDisplay fetches or reuses the GIF file and decodes it as bytes.
                force_gif = true;
                downloadOrDisplay();
                return;
            }
            Log.i("Kate.GifViewActivity", "MediaPlayer created");
            mp.setLooping(true);
            // The surface must be sized before start so the first frames render at the fitted
            // size.
            adjustSize(mp);
            mp.start();
        } catch (Throwable e) {
            e.printStackTrace();
            Helper.reportError(e, doc);
        }
    }

    /**
     * Fits the video inside the screen while keeping its aspect ratio. Example: a 320x240 video on
     * a 1080-wide screen leaving 1760 px of height gives k1=3.375 and k2≈7.33, so k=3.375 and the
     * surface becomes 1080x810.
     */
    private void adjustSize(MediaPlayer mp) {
        int width = mp.getVideoWidth();
        int height = mp.getVideoHeight();

        int scr_width = getWindowManager().getDefaultDisplay().getWidth();
        int scr_height = getWindowManager().getDefaultDisplay().getHeight() - Helper.getDIP(64.0);
        float k1 = (float)scr_width/width;
        float k2 = (float)scr_height/height;
        float k = Math.min(k1, k2);
        ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
        lp.width = (int)(width*k);
        lp.height = (int)(height*k);
        Log.i("Kate.GifViewActivity", "lp.width="+lp.width+" lp.height="+lp.height);
        surfaceView.setLayoutParams(lp);
    }

    /**
     * The extra keys written here are the ones onCreate reads back.
     */
    public static void startGifActivity(Activity activity, String title, String url, long document_id, long owner_id, String access_key) {
        Intent View = new Intent(activity, GifViewActivity.class);
        View.putExtra("com.elvaza.kate.title", title);
        View.putExtra("com.elvaza.kate.url", url);
        View.putExtra("document_id", document_id);
        View.putExtra("owner_id", owner_id);
        View.putExtra("access_key", access_key);
        activity.startActivity(View);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        fillMenuItems(menu);
        return true;
    }

    @Override
    protected boolean fillMenuItems(Menu menu) {
        menu.add(0, 0, 0, R.string.label_open_profile_web);
        // Adding to the user's own docs is offered only when the document belongs to someone else,
        // compared against the session's id parsed as a long.
        if(owner_id != Long.parseLong(KApplication.session.getMid()))
            menu.add(0, 1, 0, R.string.add_to_my_docs);
        menu.add(0, 2, 0, R.string.label_menu_send_to_friend);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Item 0 consumes the event; items 1 and 2 start their action and then still pass the
            // event to the superclass.
            case 0:
                Helper.openUrlInBrowser(url, this);
                return true;
            case 1:
                addToMyDocs(owner_id, document_id, access_key, this);
                break;
            case 2:
                sendToFriend(owner_id, document_id, access_key, this);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The session call runs on a new thread; a toast confirms success, and no error handler is
     * overridden here.
     */
    public static void addToMyDocs(final long owner_id, final long document_id, final String access_key, final BaseActivity activity) {
        Thread thread = new Thread() {
            @Override
            public void run() {
                Callback callback = new Callback(activity) {
                    @Override
                    public void ready(Object result) {
                        activity.displayToast(R.string.document_added);
                    }
                };
                KApplication.session.docsAdd(owner_id, document_id, access_key, callback, activity);
            }
        };
        thread.start();
    }

    public static void sendToFriend(long ownerId, long id, String access_key, final BaseActivity activity) {
        // Example: owner 5, id 7 and key "ab" give the attachment "doc5_7_ab".
        String attachment = "doc" + String.valueOf(ownerId) + "_" + String.valueOf(id);
        if (!TextUtils.isEmpty(access_key))
            attachment += "_" + access_key;
        Intent View = new Intent();
        View.setClass(activity, MembersActivity.class);
        View.putExtra("com.elvaza.kate.only_members", false);
        View.putExtra("com.elvaza.kate.new_message", true);
        View.putExtra("com.elvaza.kate.photo_attachment", attachment);
        activity.startActivity(View);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Resources are dropped only when the activity is really closing, not on a plain pause.
        if (isFinishing() && gifView != null)
            ((GifImageView)gifView).clear();
        if (isFinishing()) {
            gifView = null;
            gif_file = null;
            tv_gif = null;
            surfaceView = null;
            if (mp != null) {
                // The display is detached before release so the player no longer holds the
                // surface.
                mp.setDisplay(null);
                mp.release();
                mp = null;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Animation follows visibility: it starts here and stops in onStop.
        if (gifView != null)
            ((GifImageView)gifView).startAnimation();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (gifView != null)
            ((GifImageView)gifView).stopAnimation();
    }

    static boolean isGifOptimizationEnabled() {
        SharedPreferences defaultSP = PreferenceManager.getDefaultSharedPreferences(KApplication.current);

        // Reads the key exactly as spelled; when the key is absent, optimization defaults to on.
        return defaultSP.getBoolean("gif_opimization", true);
    }

    static class ProgressDisplayRunnable implements Runnable {

        long total;
        long current;
        WeakReference textView;

        ProgressDisplayRunnable(long total, long current, WeakReference textView) {
            this.total = total;
            this.current = current;
            this.textView = textView;
        }

        @Override
        public void run() {
            long progress;
            try {
                // Example: current 25000 of total 50000 gives 25000/(50000/100) = 50%; values
                // above 100 are clamped when current exceeds total.
                progress = (long) ((double) current / ((double) total / 100));
                if (progress > 100)
                    progress = 100;

                String status = KApplication.current.getText(R.string.photo_progress)
                        + " " + String.valueOf(progress) + "%";
                if (textView != null && textView.get() != null) {
                    ((TextView)textView.get()).setText(status);
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
                Helper.reportError(ex);
            }
        }
    }

    static class ProgressDisplayer implements UploadProgressListener {

        private WeakReference textView = null;
        /**
         * Used when setTotalAmount is never called with a positive size, so percentages are then
         * relative to 50000 bytes.
         */
        private long total = 50000;

        public ProgressDisplayer(TextView textView) {
            if (textView != null) {
                this.textView = new WeakReference(textView);
            }
        }

        public void setTotalAmount(long total) {
            if (total > 0)
                this.total = total;
        }

        public void publishProgress(long current) {
            // Updates are posted to the view's thread because downloads report from a worker
            // thread; the weak reference lets a closed screen's view be collected.
            if (textView != null && textView.get() != null) {
                ((TextView)textView.get()).post(new ProgressDisplayRunnable(total, current, textView));
            }
        }

    }
}
