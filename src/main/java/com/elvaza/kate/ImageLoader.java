/*
 * Shows images in ImageViews from a memory cache, a disk cache or the network, and keeps the disk
 * cache within a size limit. DisplayImage and DisplayMultiImage record the key each view last
 * asked for in imageViews. They then either draw a memory hit at once or push a PhotoToLoad onto a
 * shared stack. Five loader threads pop tasks, run load() and post display() to the handler, but
 * only while the view still wants that key. Cached files are written through a temp file and
 * counted; passing 1.2 times the limit starts checkCacheSize on a new thread. Eviction ranks files
 * by last access plus hit count times a per-install coefficient, kept in file modification times
 * on API 24 and up and in the access map saved as cachestats.bin below that.
 */
package com.elvaza.kate;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.elvaza.kate.imagezoom.ImageViewTouchBase;
import com.elvaza.utils.MemoryCache;
import com.elvaza.utils.ProxyManager;
import com.elvaza.utils.UploadProgressListener;
import com.elvaza.utils.UserAgent;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImageLoader {
    /**
     * A unit of loading keyed by key: load() runs on a loader thread and fills bmp, display() runs
     * on the handler's thread, and clear() drops the bitmap reference afterwards. When mergeable
     * is set, queuePhoto can hand a new view to an already running task of the same class and key
     * instead of queuing a second load.
     */
    public abstract static class PhotoToLoad{
        public String key;
        Bitmap bmp;
        boolean mergeable=false;

        public PhotoToLoad(String key) {
            this.key = key;
        }

        abstract View getView();
        abstract void setView(View v);
        abstract void load();
        abstract void display();
        /**
         * Called by PhotosLoader after display or when the result is discarded, so a finished task
         * no longer holds its bitmap.
         */
        void clear(){
            bmp = null;
        }

    }

    /**
     * Holds decoded bitmaps keyed by url, or by the makeKey string for joined images.
     */
    MemoryCache memoryCache=new MemoryCache();
    /**
     * View to the key it last requested; imageViewReused compares a finished task's key with this
     * entry, so a newer request for the same view makes older results stale. Weak keys let views
     * be collected.
     */
    Map imageViews = Collections.synchronizedMap(new WeakHashMap());
    /**
     * When false, getBitmap returns null on a disk miss unless forceNetwork is set.
     */
    public boolean download_images=true;
    /**
     * Created lazily by the first queuePhoto on that caller's looper; if construction throws, it
     * stays null and loader threads discard every result.
     */
    Handler handler;
    /**
     * While true, queuePhoto pushes without notify, so that push does not wake a waiting loader
     * thread.
     */
    boolean paused = false;
    /**
     * Set in the constructor when the heap limit is under 49 MB; decodeFile then asks for RGB_565,
     * two bytes per pixel instead of four.
     */
    private boolean rgb565 = false;
    boolean testMode = false;
    /**
     * Disk cache lookups and hits, overall, for urls containing "sticker" and for urls containing
     * "ava=1"; sent and reset by reportFileCacheEfficiency.
     */
    int tries = 0;
    int hits = 0;
    int tries_stick = 0;
    int hits_stick = 0;
    int tries_ava = 0;
    int hits_ava = 0;
    /**
     * Cache file name to {latest access time in ms, access count}; used for eviction only below
     * API 24. Filled by getCacheFile and loadFileCacheStats, written out and emptied by
     * saveFileCacheStats.
     */
    HashMap access = new HashMap<String, long[]>();

    PhotosQueue photosQueue = new PhotosQueue();
    /**
     * Tasks whose load() is in progress; loader threads add and remove them, and queuePhoto scans
     * this list under its lock to merge duplicates.
     */
    List running_tasks = Collections.synchronizedList(new ArrayList<PhotoToLoad>());
    /**
     * Group 1 captures the "&dl=..." parameter up to the next "&", which getCacheFile strips so
     * that value does not change the file name.
     */
    private static Pattern doc_pattern = Pattern.compile("docs.proxy.example\\/doc.*(&dl=[0-9a-zA-Z:]*)&");
    /**
     * Filled once with five started threads on the first queuePhoto; the threads never exit unless
     * interrupted.
     */
    ArrayList photoLoaderThreads=new ArrayList<PhotosLoader>();
    File baseDir;
    private File cacheDir;
    /**
     * Incremented by extractCount: right when a timestamp has zeros in its seconds digits, as
     * makeFakeDate produces, wrong otherwise.
     */
    int mark_right = 0;
    int mark_wrong = 0;
    /**
     * Null until increaseFileCount loads it from preferences or checkCacheSize sets it from a
     * directory listing.
     */
    private Integer file_count = null;
    /**
     * Volatile so checkFileCount on any thread sees a cleanup already running and does not start
     * another.
     */
    volatile boolean clean_running = false;


    public ImageLoader(Context context){
        //Find the dir to save cached images

        if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)){
            if (android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.M){
                baseDir = context.getExternalCacheDir();
            }else {
                baseDir = new File(android.os.Environment.getExternalStorageDirectory(), ".Kate");
            }
        }else
            baseDir = context.getCacheDir();
        cacheDir = new File(baseDir, "image_cache");
        if (cacheDir.exists() == false)
            cacheDir.mkdirs();
        ensureNomedia();
        // maxMemory is the per-app heap limit; for example a 48 MB limit gives rgb565 true.
        rgb565 = Runtime.getRuntime().maxMemory() < 49 * 1024 * 1024;
        Log.i("Kate.ImageLoader", "Heap: " + ((double) Runtime.getRuntime().maxMemory()) / 1024 / 1024 + " low quality=" + rgb565);
    }

    /**
     * Uses dp for both the decode width and height, with no feed cropping and no refresh.
     */
    public void DisplayImage(String url, ImageView imageView, boolean isRound, int dp, int loader, boolean mergeable) {
        DisplayImage(url, imageView, isRound, dp, dp, loader, false, false, mergeable);
    }

    public void DisplayImage(String url, ImageView imageView, boolean isRound, int dp_width, int width, int loader, boolean isFeed, boolean refresh, boolean mergeable){
        try{
            // The key is recorded before any early return, so an older load still running for this
            // view finds a different tag and does not overwrite the placeholder set below.
            imageViews.put(imageView, url);
            // Null, empty and these fixed placeholder paths only show the loader resource; nothing
            // is queued.
            if (url == null || url.equals("") || url.equals("/images/question_100.gif") || url.equals("/images/m_null.gif") || url.equals("/images/question_c.gif") || url.equals("/images/x_null.gif")){
                imageView.setImageResource(loader);
                return;
            }
            // refresh skips the memory cache and always queues, so the disk or network copy
            // replaces the cached bitmap.
            if (!refresh && isCachedInMemory(url)) {
                this.displayBitmap(imageView, getFromMemoryCache(url), loader);
            }
            else
            {
                // dp_width becomes the task's width and width its height; isFeed is passed to
                // getBitmap as cover, which makes decodeFile use the larger sample ratio.
                queuePhoto(new SimplePhotoToLoad(url, imageView, isRound, dp_width, width, loader, isFeed, mergeable));
                // The placeholder stays until a loader thread posts the result.
                imageView.setImageResource(loader);
            }
        }catch(Throwable e) {
            e.printStackTrace();
            Helper.reportError(e);
            // Clearing the memory cache frees cached bitmaps after an OutOfMemoryError.
            if (e instanceof OutOfMemoryError)
                clearMemoryCache();
        }
    }


    /**
     * Lets callers queue their own PhotoToLoad; recording the key first makes any earlier task for
     * the same view stale.
     */
    public void displayImage(PhotoToLoad post){
        imageViews.put(post.getView(), post.key);
        queuePhoto(post);
    }

    public static String makeKey(List<String> urls){
            // Only the first four urls take part, matching the four tiles join draws at most; a
            // fifth or later url does not change the key.
            List<String> urls_copy = urls.size() > 4 ? urls.subList(0,4) : urls;
            StringBuilder sb = new StringBuilder();
            for (String url : urls_copy){
                sb.append(url);
            }
        return sb.toString();
    }

    public void DisplayMultiImage(ArrayList<String> urls, ImageView imageView, int dp, int width, int loader){

        // No urls show the placeholder; a single url goes through DisplayImage as round and
        // mergeable, so it gets avatar rounding when that preference is on.
        if (urls.size() == 0) {
            imageView.setImageResource(loader);
            return;
        } else if(urls.size() == 1) {
            DisplayImage(urls.get(0), imageView, true, dp, width, loader, false, false, true);
            return;
        }
        try{
            String key = makeKey(urls);
            imageViews.put(imageView, key);
            // There is no refresh here: a joined image already in memory is always reused.
            if (isCachedInMemory(key))
                this.displayBitmap(imageView, getFromMemoryCache(key), loader);
            else
            {
                queuePhoto(new MultiPhotoToLoad(urls, imageView, dp, width, loader, key));
                imageView.setImageResource(loader);
            }
        }catch(Throwable e) {
            e.printStackTrace();
            Helper.reportError(e);
        }
    }

public boolean isCachedInMemory(String url) {
        return memoryCache.isCached(url);
}


    public Bitmap getFromMemoryCache(String url) {
        return memoryCache.get(url);
    }

    private void queuePhoto(PhotoToLoad post)
    {
        // display() later runs on the looper of whichever thread first reached here.
        tryCreateHandler();

        try{
            synchronized(running_tasks) {
                for (Object o: running_tasks){
                    PhotoToLoad p = (PhotoToLoad) o;
                    // Only a mergeable new task can merge, and only with a running task of the
                    // same class and key; that task is retargeted to the new view and nothing is
                    // queued, so the view it had before is no longer served by it.
                    if(post.mergeable && p.key.equals(post.key) && p.getClass().equals(post.getClass()))
                    {
                        p.setView(post.getView());
                        return;
                    }
                }
            }
        }catch(Throwable e) {
            e.printStackTrace();
            Helper.reportError(e);
        }

        //This ImageView might have been used for other images, so we clear
        //the queue of old tasks before starting.
        photosQueue.Clean(post.getView());
        synchronized(photosQueue.photosToLoad){
            // The stack is popped from the top, so the latest request loads first; notify wakes
            // one loader waiting on this monitor.
            photosQueue.photosToLoad.push(post);
            if (!paused)
                photosQueue.photosToLoad.notify();
        }
        //start thread if it's not started yet
        if(photoLoaderThreads.size() == 0){
            // Five threads just below normal priority, so decoding yields to the UI thread.
            for (int i=0;i<5;i++) {
                Thread thread = new PhotosLoader(this, "ImageLoaderThread" + i);
                photoLoaderThreads.add(thread);
                thread.setPriority(Thread.NORM_PRIORITY - 1);

                thread.start();
            }
        }
    }

    private void tryCreateHandler() {
        // A Handler needs a looper on the calling thread; if there is none, the constructor
        // throws, the error is only printed, and a later call tries again.
        if (handler == null){
            try
            {
                handler = new Handler();
            }
            catch(Throwable e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Same as the full overload with forceNetwork false.
     */
    public Bitmap getBitmap(String url, int width, int height, boolean cover, UploadProgressListener listener, boolean skipDensity){
        return getBitmap(url, width, height, cover, listener, skipDensity, false);
    }
    //from web
    public Bitmap getBitmap(String url, int width, int height, boolean cover, UploadProgressListener listener, boolean skipDensity, boolean forceNetwork)
    {
        //network failures make a direct retry from network pointless
        boolean decode_from_network = true;
        if (url == null)
            return null;

        // Looking up the file also records an access in the map below API 24, even when the file
        // turns out to be missing.
        File f = getCacheFile(url);

        boolean is_sticker = false;
        boolean is_ava = false;
        // These substring checks only pick which hit counters to update.
        if (url.contains("sticker"))
            is_sticker = true;
        if (url.contains("ava=1"))
            is_ava = true;


        tries++;
        if (is_sticker)
            tries_stick++;
        if (is_ava == true)
            tries_ava++;

        // Read once and used both to restamp a hit and to stamp a fresh download.
        long coeff = getCoeff();

        if (f.exists())
        {
            hits++;
            if (is_sticker)
                hits_stick++;
            if (is_ava == true)
                hits_ava++;


            if (ImageLoader.lastModifiedSupported()) {

                long new_date = System.currentTimeMillis();

                // With coeff 0 the time is simply now; otherwise the hit count is packed into the
                // timestamp. Example: a file stamped with count 3 gets count 4 and the time
                // extractDate(now) + 400,000 ms.
                if (coeff != 0)
                {
                    long cnt = extractCount(f.lastModified());
                    // The cap at 99 keeps count × 100,000 under 10,000,000, so the count never
                    // spills into the block kept by extractDate.
                    if (cnt < 99)
                        cnt++;
                    new_date = makeFakeDate(cnt);
                }

                // The call is timed in nanoseconds and passed on divided by 1000, a microsecond
                // figure, to the sampled report.
                long stime = System.nanoTime();
                boolean result = f.setLastModified(new_date);
                long etime = System.nanoTime();
                reportSetLastModified(result, (etime - stime) / 1000);
            }
            // A null decode means a damaged or unreadable file; control falls through and the file
            // is downloaded again and replaced by the rename.
            Bitmap bmp = decodeFile(f, width, height, cover, skipDensity);
            if (bmp != null)
                return bmp;
            else {
                Log.i("Kate.ImageLoader", "failed to decode from cache. url=" + url);
            }
        }
        // Disk miss with downloads off and no force: no network access at all.
        if (download_images == false && forceNetwork == false)
            return null;
        try {
            downloadImage(url, f, listener);
            // A newly downloaded file starts with count 1 in the stamped time.
            if (ImageLoader.lastModifiedSupported() && coeff != 0) {
                f.setLastModified(makeFakeDate(1));
            }
            Bitmap b = decodeFile(f, width, height, cover, skipDensity);
            return b;

        }catch (FileNotFoundException ex) {
            ex.printStackTrace();
        }
        catch (IOException io) {
            io.printStackTrace();
            // Other IOExceptions also fall back to the stream, except socket errors, timeouts and
            // unknown hosts; any non-IO Throwable disables it too.
            if (io instanceof SocketException||io instanceof SocketTimeoutException|| io instanceof UnknownHostException)
                decode_from_network = false;
        } catch (Throwable e) {
            if (!Helper.isNoiseException(e))
                Helper.reportError(e);
            e.printStackTrace();
            decode_from_network = false;
        }
        if (decode_from_network) {
            //пытаемся декодировать поток от сети
            return decodeFromNetwork(url);
        } else {
            return null;
        }
    }


    /**
     * Reports only when the current time modulo 1,000,000 ms is 0 or 1, about two calls in a
     * million. The synthetic stack frame puts the result into the method name, so reports group by
     * success or failure.
     */
    private void reportSetLastModified(boolean result, long exec_time_millis) {
        long millis = System.currentTimeMillis() % 1000000;

        if(millis >= 2)
            return;

        Exception e = new Exception(cacheDir.getAbsolutePath());
        e.setStackTrace(new StackTraceElement[] { new StackTraceElement("FakeClass", "setLastModified_"+result, "FakeClass.java", 1) });
        String message = String.valueOf(exec_time_millis);
        Helper.reportError(e, message, true);
    }
    /**
     * Reports only when the current time modulo 1000 ms is 0, about one call in a thousand.
     */
    private void reportGetLastModified(long exec_time_millis) {
        long millis = System.currentTimeMillis() % 1000;

        if(millis >= 1)
            return;

        Exception e = new Exception(cacheDir.getAbsolutePath());
        e.setStackTrace(new StackTraceElement[] { new StackTraceElement("FakeClass", "getLastModified", "FakeClass.java", 1) });
        String message = String.valueOf(exec_time_millis);
        Helper.reportError(e, message, true);
    }

    /**
     * Decodes the response at full size, with no inSampleSize or RGB_565 and nothing written to
     * disk; any error yields null.
     */
    private Bitmap decodeFromNetwork(String url) {
        BufferedInputStream stream = null;
        HttpURLConnection urlConnection = null;
        Log.i("Kate.ImageLoader", "parsing from network directly");
        try {
            urlConnection = makeConnection(url);
            InputStream is = urlConnection.getInputStream();

            stream = new BufferedInputStream(is, 8192);
            Bitmap bitmap = BitmapFactory.decodeStream(stream);

            return bitmap;
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
        finally {
            if (urlConnection != null)
                urlConnection.disconnect();
        }
        return null;
    }

    /**
     * Writes to a unique temp file and renames it into place, so f never holds a partial download.
     * Throws on network, write or rename failure.
     */
    public void downloadImage(String url, File f, UploadProgressListener listener) throws IOException {
        HttpURLConnection urlConnection = null;

        InputStream stream = null;
        OutputStream out = null;

        File temp = null;
        temp = getTempFile(url);
        try {
            Log.i("Kate.ImageLoader", "downloading " + url + " to temp file " + temp.getAbsolutePath());

            urlConnection = makeConnection(url);
            if(listener != null) {
                // getContentLength is -1 when the server sends no length.
                listener.setTotalAmount(urlConnection.getContentLength());
            }
            stream = new BufferedInputStream(urlConnection.getInputStream(), 8192);
            out = new FileOutputStream(temp);
            Helper.CopyStream(stream, out, listener);


            // Both streams are closed before the rename so all bytes are on disk first; the
            // finally block closes them again.
            Helper.closeStream(out);
            Helper.closeStream(stream);

            if(temp.renameTo(f)) {
                // Each new cache file may trigger background trimming through checkFileCount.
                increaseFileCount();
            }
            else {
                Log.i("Kate.ImageLoader", "Failed to rename file " + temp + " " + f);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    onFailed();
                }
                throw new FileNotFoundException("Failed to rename");
            }
        } finally {
            Helper.closeStream(stream);
            if(urlConnection != null) {
                urlConnection.disconnect();
            }
            Helper.closeStream(out);
	        // After a successful rename the temp file no longer exists; after a failure this
	        // removes the partial file.
	        temp.delete();
        }
    }

    private HttpURLConnection makeConnection(String url) throws IOException {
        URL imageUrl;
        imageUrl = new URL(url);
        // The connection comes from ProxyManager; 20 s connect and read timeouts and the user
        // agent are set on it.
        HttpURLConnection conn = (HttpURLConnection)ProxyManager.getConnection(imageUrl);
        conn.setConnectTimeout(20000);
        conn.setReadTimeout(20000);
        UserAgent.set(conn);
        return conn;
    }


    public File getCacheFile(String url) {
        // Recreates the folder if clearFileCache removed it.
        if (cacheDir.exists() == false)
            cacheDir.mkdir();
        if (url.contains("docs.proxy.example/doc")) {
            //в доках меняется только dl параметр
            Matcher matcher = doc_pattern.matcher(url);
            if (matcher.find())
            {
                String part = matcher.group(1);
                url = url.replace(part, "");
            }
        }

        String filename = "";
        // The name is the hash of the url's first half, "_", then the hash of the second half.
        // Example: "abcd" splits at 2 into "ab" (hash 3105) and "cd" (hash 3169), giving
        // "3105_3169".
        int middle = url.length() / 2;
        filename += Integer.toString(url.substring(0, middle).hashCode());
        filename += "_";
        filename += Integer.toString(url.substring(middle).hashCode());

        // Below API 24 every lookup counts as one access at the current time.
        if (!lastModifiedSupported()) {
            addToAccess(filename, System.currentTimeMillis(), 1);
        }

        return new File(cacheDir, filename);
    }

    /**
     * Merges into an existing entry by keeping the later date and adding counts; for example
     * {1000, 2} merged with (900, 3) becomes {1000, 5}. Synchronized because loader threads call
     * it at the same time.
     */
    private synchronized void addToAccess(String filename, long date, long count) {
        long[] meta = (long[])access.get(filename);
        if (meta == null) {
            access.put(filename, new long[] { date, count });
        } else {
            meta[0] = Math.max(meta[0], date);
            meta[1] += count;
        }
    }

    /**
     * Downloads the file if it is missing and returns its full bytes; any exception gives an empty
     * array, never null. Hit counters and timestamps are not touched.
     */
    public byte[] getImageBytes(String url)
    {
        InputStream stream = null;
        try
        {
            byte[] bytes;
            try{
                File f = getCacheFile(url);
                if (f.exists() == false){
                    downloadImage(url, f, null);
                }

                stream = new BufferedInputStream(new FileInputStream(f), 512);

                ByteArrayOutputStream out = new ByteArrayOutputStream();
                Helper.CopyStream(stream, out);
                bytes = out.toByteArray();
            }catch(Exception ex)
            {
                ex.printStackTrace();
                return new byte[0];
            }
            return bytes;
        }
        finally
        {
            Helper.closeStream(stream);
        }
    }

    public Bitmap decodeFile(File f, int width, int height, boolean cover, boolean skipDensity){
        InputStream stream = null;
        try{
            //decode image size
            BitmapFactory.Options o;
            o = new BitmapFactory.Options();
            // First pass reads only the dimensions, so no pixel memory is allocated.
            o.inJustDecodeBounds = true;
            stream = new FileInputStream(f);

            BitmapFactory.decodeStream(stream,null,o);
            Helper.closeStream(stream);

            // Integer ratios of image size to target. Example: 1000×600 into 200×200 gives 5 and
            // 3; cover picks 5, otherwise 3. A 0 ratio for an image smaller than the target asks
            // for no subsampling, and a zero target size throws, which the catch turns into null.
            int scale = cover ? Math.max(o.outWidth / width, o.outHeight / height) : Math.min(o.outWidth / width, o.outHeight / height);

            //decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize=scale;
            if (rgb565)
                o2.inPreferredConfig = Bitmap.Config.RGB_565;
            // The file is opened again because the bounds pass consumed the first stream.
            stream = new FileInputStream(f);
            Bitmap bitmap = BitmapFactory.decodeStream(stream, null, o2);
            if (bitmap != null)
                bitmap.setDensity(KApplication.current.getResources().getDisplayMetrics().densityDpi);

            return bitmap;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            Helper.reportError(e);
            e.printStackTrace();
            // On OutOfMemoryError the memory cache is cleared to free space, and null is returned.
            clearMemoryCache();
        }catch (Throwable t) {
            t.printStackTrace();
            Helper.reportError(t);
        }
        finally {
            Helper.closeStream(stream);
        }
        return null;
    }


    public File getCacheDir() {
        return cacheDir;
    }

    void reportFileCacheEfficiency() {
        // Runs only when the time modulo 100,000 ms is under 16, so most calls return at once.
        long millis = System.currentTimeMillis() % 100000;
        if(millis >= 16)
            return;

        String coeff = Long.toString(getCoeff());
        String message = "";

        // Each pair is reported and reset only if it has lookups. The exception message carries
        // the coefficient in ms and the frame name carries the cache size setting in MB.
        if (tries > 0) {
            Exception e = new Exception(coeff);
            e.setStackTrace(new StackTraceElement[] { new StackTraceElement("FakeClass", "reportFileCacheEff_"+getCacheSizeFromPreferences(), "FakeClass.java", 1) });
            float hit_ratio = (float) hits / tries;
            message = String.valueOf(hit_ratio);
            Helper.reportError(e, message, true);
            hits = 0;
            tries = 0;
        }

        if (tries_stick > 0) {
            Exception e = new Exception(coeff);
            e.setStackTrace(new StackTraceElement[] { new StackTraceElement("FakeClass", "reportFileCacheEffStick_"+getCacheSizeFromPreferences(), "FakeClass.java", 1) });
            float hit_ratio = (float) hits_stick / tries_stick;
            message = String.valueOf(hit_ratio);
            Helper.reportError(e, message, true);
            hits_stick = 0;
            tries_stick = 0;
        }

        if (tries_ava > 0) {
            Exception e = new Exception(coeff);
            e.setStackTrace(new StackTraceElement[] { new StackTraceElement("FakeClass", "reportFileCacheEffAva"+getCacheSizeFromPreferences(), "FakeClass.java", 1) });
            float hit_ratio = (float) hits_ava / tries_ava;
            message = String.valueOf(hit_ratio);
            Helper.reportError(e, message, true);
            hits_ava = 0;
            tries_ava = 0;
        }

        if (mark_right + mark_wrong > 0) {
            Exception e = new Exception(coeff);
            e.setStackTrace(new StackTraceElement[] { new StackTraceElement("FakeClass", "reportFileCacheMark", "FakeClass.java", 1) });
            // Share of extractCount calls that found a stamped time, out of all calls since the
            // last report.
            float hit_ratio = (float) mark_right / (mark_right + mark_wrong);
            message = String.valueOf(hit_ratio);
            Helper.reportError(e, message, true);
            mark_right = 0;
            mark_wrong = 0;
        }
    }

    public static boolean roundAvatarsEnabled(){
        // Defaults to true when the preference has never been set.
        return PreferenceManager.getDefaultSharedPreferences(KApplication.current).getBoolean("key_round_ava", true);
    }

    static Bitmap getRoundedBitmap(Bitmap bitmap) {
        if (bitmap == null)
            return null;
        try
        {
            // Takes the top-left square whose side is the shorter edge; a 120×80 bitmap becomes an
            // 80×80 circle from its left 80 columns.
            final int diameter = Math.min(bitmap.getWidth(), bitmap.getHeight());

            Bitmap output = Bitmap.createBitmap(diameter,
                            diameter, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);

            final int color = Color.RED;
            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, diameter, diameter);
            final RectF rectF = new RectF(rect);

            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(color);
            // The oval is drawn first; SRC_IN then keeps bitmap pixels only where the oval is,
            // leaving the corners transparent.
            canvas.drawOval(rectF, paint);

            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, rect, rect, paint);
            // The input is recycled on success, so callers must use only the returned bitmap; on
            // failure the untouched input is returned instead.
            bitmap.recycle();
            return output;
        } catch (OutOfMemoryError e) {
            KApplication.getImageLoader().clearMemoryCache();
            e.printStackTrace();
            Helper.reportError(e);
            return bitmap;
        } catch(Throwable t) {
            t.printStackTrace();
            Helper.reportError(t);
            return bitmap;
        }
    }

    /**
     * True when the view is gone, has no recorded key, or now wants a different key; in every such
     * case the result must not be shown.
     */
    boolean imageViewReused(PhotoToLoad photoToLoad){
        View view = photoToLoad.getView();
        if (view == null)
            return true;
        String tag=(String)imageViews.get(view);
        return tag == null || !tag.equals(photoToLoad.key);
    }

    public void clearMemoryCache() {
        memoryCache.clear();
    }
    public void putToMemoryCache(String key, Bitmap bmp) {
        memoryCache.put(key, bmp);
    }

    /**
     * Synchronized, so cleanups started from several threads run one at a time. Trims to the file
     * limit, or, with under 10 MB free, removes up to 1000 of the lowest-ranked files.
     */
    public synchronized void checkCacheSize(){

        Log.i("Kate.ImageLoader", "checkCacheSize");
        if (cacheDir == null)
        {
            Log.i("Kate.ImageLoader", "cacheDir==null");
            return;
        }
        long startTime = System.currentTimeMillis();
        File[] files = cacheDir.listFiles();

        if (files != null) {
            Log.i("Kate.ImageLoader", "Number of files in images cache: " + files.length);

            // The listed count includes .nomedia.
            setFileCount(files.length);

            long available_space = getFreeSpace();

            Log.i("Kate.ImageLoader", "Megs available: " + available_space);
            int max_files = getMaxFiles();
            if (files.length > max_files) {
                Log.i("Kate.ImageLoader", "Cache file count limit exceeded");
                removeFilesFromDir(files.length - max_files, files);
            } else if (available_space < 10) {
                Log.i("Kate.ImageLoader", "Too little free space on SD");
                removeFilesFromDir(Math.min(1000, files.length), files);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
                // Stores when the last listing succeeded; onFailed reports the hours since this
                // time.
                p.edit().putLong("succ_clean", System.currentTimeMillis()).apply();
            }
        }

        long time = System.currentTimeMillis() - startTime;
        Log.i("Kate.ImageLoader", "checkCacheSize=" + time);
    }

    private int getMaxFiles() {
        // The cache size in MB times 1024, divided by 41. Example: 60 MB gives 61,440 / 41 = 1498
        // files; 30 MB gives 749; 150 MB gives 3746.
        return (int) (getCacheSizeFromPreferences() * 1024 / 41);
    }

    private int getCacheSizeFromPreferences() {
        SharedPreferences p= PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        // "0" means 30 MB, the default "1" means 60 MB, and any other value 150 MB.
        String max_mb_s=p.getString("image_cache_size_2", "1");
        if(max_mb_s.equals("0"))
            return 30;
        if(max_mb_s.equals("1"))
            return 60;
        return 150;
    }

    public void clearFileCache() {
        // Deletes the whole folder; getCacheFile creates it again on the next lookup.
        removeDir(cacheDir);
    }

    //coefficient is stored in hours and returned in milliseconds
    private static long getCoeff() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        long coeff;
        String key_coeff = "coeff";
        // Chosen once per install and stored: the first call picks one of the 13 listed hour
        // values by the clock modulo 13, and 0 turns off count weighting.
        if (prefs.contains(key_coeff)) {
            coeff = prefs.getLong(key_coeff, 4);
        } else {
            long values[] = new long[] { 0, 2, 4, 8, 16, 24, 48, 56, 72, 96, 120, 144, 168 };
            int index = (int)(((System.currentTimeMillis()) % 13));
            coeff = values[index];
            prefs.edit().putLong(key_coeff, coeff).apply();
        }

        // Hours to ms; for example 8 hours is 28,800,000 ms.
        coeff = coeff * 60L * 60L * 1000L;

        return  coeff;
    }

    /**
     * Ranks files from least to most valuable and deletes the first delete_files_count; callers
     * pass at most files.length.
     */
    private void removeFilesFromDir(int delete_files_count, File[] files) {
        long startTime = System.nanoTime();

        Log.i("Kate.ImageLoader", "Removing "+delete_files_count+" files");

        if (!ImageLoader.lastModifiedSupported())
            Log.i("Kate.ImageLoader", "Access: " + access.size() + " items");

        List<File> filesList = Arrays.asList(files);

        if (!lastModifiedSupported())
            Collections.rotate(filesList, new Random().nextInt(filesList.size()));

        long coeff = getCoeff();
        long startSortTime = System.nanoTime();
        if (ImageLoader.lastModifiedSupported()) {
            long starttime = System.nanoTime();
            //Prepare comparison map
            final HashMap<File, Long> dates = new HashMap<>();
            for (File f : filesList) {
                long modifiedTime = f.lastModified();
                if (coeff != 0)
                {
                    // Rank is the time block plus count times coeff. Example: count 4 with 8-hour
                    // coeff ranks 115,200,000 ms after the block start. An ordinary, unstamped
                    // time gives count 1.
                    long named_time = extractDate(modifiedTime);
                    named_time += extractCount(modifiedTime) * coeff;
                    modifiedTime = named_time;
                }
                dates.put(f, modifiedTime);
            }
            long stime = System.nanoTime();
            reportGetLastModified((stime - starttime) / 1000000);

            //sort the files by date
            Collections.sort(filesList, (o1, o2) -> {
                @SuppressWarnings("unchecked")
                long diff = dates.get(o1) - dates.get(o2);
                if (diff <  0)
                    return -1;
                else if (diff == 0)
                    return 0;
                return 1;
            });
        } else {
            long starttime = System.nanoTime();
            // Persisted stats are merged into the map before ranking; a file with no entry ranks 0
            // and goes first.
            loadFileCacheStats();
            final HashMap<String, Long> dates = new HashMap<>();
            for (Map.Entry<String, long[]> e : (Set<Map.Entry<String, long[]>>) this.access.entrySet()) {
                long modifiedTime = ((long[])e.getValue())[0];
                modifiedTime += ((long[])e.getValue())[1] * coeff;
                dates.put((String) e.getKey(), modifiedTime);
            }
            long stime = System.nanoTime();
            reportGetLastModified((stime - starttime) / 1000000);

            //sort the files by date
            Collections.sort(filesList, (o1, o2) -> {
                @SuppressWarnings("unchecked")
                Long date1 = dates.get(o1.getName());
                if (date1 == null)
                    date1 = 0L;
                Long date2 = dates.get(o2.getName());
                if (date2 == null)
                    date2 = 0L;
                return date1.compareTo(date2);
            });
        }
        Log.i("Kate.ImageLoader", "Sort took " + (System.nanoTime() - startSortTime) / 1000000 + " ms");

        for (int i=0; i<delete_files_count; i++) {
            // .nomedia is skipped but still uses one of the slots, so one fewer file may be
            // removed.
            if (filesList.get(i).getPath().endsWith(".nomedia"))
                continue;
            if (!filesList.get(i).delete())
                Log.i("Kate.ImageLoader", "File was not deleted " + filesList.get(i).getAbsolutePath());
            else
            {
                access.remove(filesList.get(i).getName());
            }
        }
        // Rewrites cachestats.bin from the access map, which the save then empties.
        saveFileCacheStats(false);

        long time = (System.nanoTime() - startTime) / 1000000;
        Log.i("Kate.ImageLoader", "removeFilesFromDir took " + time + " ms. Removed " + delete_files_count + " files.");
        // Assumes every requested deletion succeeded.
        setFileCount(files.length - delete_files_count);
    }

    private long extractDate(long last_modified) {
        // Rounds down to a multiple of 10,000,000 ms; 1,234,567,890,123 becomes 1,234,560,000,000.
        long date = last_modified / (1000 * 10000) * (1000 * 10000);
        return date;
    }
    private long extractCount(long last_modified) {
        // Digits for whole seconds within 100 s. A stamped time such as block + 400,000 gives 0,
        // so the count is read from the next digits: 400,000 / 100,000 = 4. An ordinary time such
        // as …890,123 gives 90 and the count is taken as 1.
        long ret = (last_modified % (1000 * 100)) / 1000 ;

        if (ret == 0) {
            mark_right++;
        } else {
            mark_wrong++;
        }

        if (ret == 0)
            ret = (last_modified % (1000 * 10000)) / (1000 * 100);
        else
            ret = 1;
        return  ret;
    }
    private long makeFakeDate(long count) {
        // Count 1 gives extractDate(now) + 100,000 ms; the last term adds nothing.
        return  extractDate(System.currentTimeMillis()) +
                (1000 * 100) * count +
                ( 1 * 0 );
    }




    public static long getFreeSpace(){
        try{
            StatFs stat = new StatFs(android.os.Environment.getExternalStorageDirectory().getPath());
            // Measures the external storage root in whole MB; any failure returns Long.MAX_VALUE
            // so the low-space branch in checkCacheSize is not taken.
            long bytesAvailable = (long)stat.getBlockSize() *(long)stat.getAvailableBlocks();
            long megAvailable = bytesAvailable / (1024 * 1024);
            return megAvailable;

        }catch(Throwable t) {
            return Long.MAX_VALUE;
        }
    }


    static void removeDir(File dir) {
        long stime = System.nanoTime();
        // Errors, including a null listing inside deleteRecursive, are reported with the folder
        // path.
        try {
            if (dir.exists())
                deleteRecursive(dir);
        } catch (Throwable t) {
            t.printStackTrace();
            Helper.reportError(t, dir.getAbsolutePath());
        }

        long etime = System.nanoTime();

        Log.i("Kate.ImageLoader", "deleteRecursive " + (etime-stime)/1000000 + " ms");

    }

    static void deleteRecursive(File fileOrDirectory) {
        // Children are deleted first because File.delete does not remove a non-empty folder.
        if (fileOrDirectory.isDirectory())
            for (File child : fileOrDirectory.listFiles()) {

                deleteRecursive(child);
            }
        fileOrDirectory.delete();
    }



    public void displayBitmap(ImageView imageView, Bitmap bmp, int loader_res_id) {
        // A null bitmap shows the loader resource instead.
        if (bmp != null)
            displayBitmap(imageView,bmp);
        else
            imageView.setImageResource(loader_res_id);
    }

    public void displayBitmap(ImageView imageView, Bitmap bitmap) {
        // Zoomable views go through setImageBitmapReset with true instead of setImageBitmap.
        if (imageView instanceof ImageViewTouchBase)
            ((ImageViewTouchBase)imageView).setImageBitmapReset(bitmap, true);
        else
            imageView.setImageBitmap(bitmap);
    }



    public void pause()
    {
    }
    public void resume()
    {
    }

    static boolean lastModifiedSupported() {
        // API 24 and up keep access data in file modification times; older versions use the access
        // map.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }
    File getTempFile(String url) {
        // Under baseDir/tmp, so the later rename stays within baseDir; the name is the current
        // time plus the url hash.
        File tmpdir = new File(baseDir, "tmp");
        tmpdir.mkdirs();
        String filename = System.currentTimeMillis() + "_" + url.hashCode();
        return new File(tmpdir, filename);
    }

    private void ensureNomedia() {
        // A .nomedia file keeps the media scanner from indexing cached images.
        File nomedia = new File(cacheDir, ".nomedia");
        if (!nomedia.exists()) {
            try {
                nomedia.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Static, so the count and the once-only flag are shared by all instances in the process.
     */
    static int fail_count = 0;
    static boolean listed = false;
    private void onFailed() {
        // Nothing happens for the first nine rename failures; after that the folder listing is
        // tried once per process.
        fail_count++;
        if (fail_count < 10)
            return;
        if (listed)
            return;
        listed = true;
        String ret = null;

        try {
            File[] files = KApplication.getImageLoader().getCacheDir().listFiles();
            int len = files.length;
        } catch (Throwable t) {
            t.printStackTrace();
            ret = t.toString();
        }
        // A report is sent only when listing the cache folder threw.
        if (ret == null)
            return;
        String message = "";
        message += "succ: ";
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
        long succ_clean = prefs.getLong("succ_clean", -1);
        if (succ_clean != -1) {
            long lag = System.currentTimeMillis() - succ_clean;
            // Milliseconds to whole hours; for example a cleanup 5.5 h ago gives "succ: 5".
            lag = lag / 1000 / 60 / 60;
            message += lag;
        } else {
            message += "-1";
        }

        message += ", files: " + ret;
        Helper.reportError(new Exception("Failed to rename"), message, true);
    }

    private void initFileCount() {
        // Stored in its own preferences file, apart from the default preferences.
        SharedPreferences prefs = KApplication.current.getSharedPreferences("cache_file_count", Context.MODE_PRIVATE);
        file_count = prefs.getInt("cache_file_count", 0);
    }

    void saveFileCount() {
        // Nothing is saved while the count has never been loaded or set.
        if(file_count == null) {
            return;
        }
        SharedPreferences prefs = KApplication.current.getSharedPreferences("cache_file_count", Context.MODE_PRIVATE);
        prefs.edit().putInt("cache_file_count", file_count).apply();
    }

    /**
     * Synchronized so loader threads that finish downloads together do not lose increments.
     */
    final synchronized void increaseFileCount() {
        if(file_count == null) {
            initFileCount();
        }
        file_count++;
        checkFileCount();
    }

    private void setFileCount(int value) {
        file_count = value;
        saveFileCount();
    }

    private void checkFileCount() {
        if(clean_running)
            return;
        // Example: 60 MB gives 1498 × 1.2 = 1797.6, so cleanup starts at 1798 files.
        if(file_count >= getMaxFiles() * 1.2) {
            new Thread(this::cleanFileCount).start();
        }

    }

    private void cleanFileCount() {
        try {
            // Checked again on the new thread because several threads may have been started before
            // the flag was set.
            if (clean_running)
                return;
            clean_running = true;
            checkCacheSize();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(KApplication.current);
            // Records the cleanup time under Helper.preference_name in the default preferences.
            prefs.edit().putLong(Helper.preference_name, System.currentTimeMillis()).apply();
        } catch (Throwable t) {
            t.printStackTrace();
            Helper.reportError(t);
        } finally {
            clean_running = false;
        }
    }

    public synchronized void saveFileCacheStats(boolean append) {
        DataOutputStream os = null;
        try {
            // With an empty map the file is left as it is.
            if (access.size() == 0)
                return;
            long startTime = System.nanoTime();

            File filesDir = KApplication.current.getFilesDir();
            File file = new File(filesDir, "cachestats.bin");
            boolean exists = file.exists();
            int max_files = getMaxFiles();
            // Buffer size for 60 MB: 36 × 1498 × 1.1, or 59,320 bytes. With append false the file
            // is overwritten.
            os = new DataOutputStream(
                    new BufferedOutputStream(
                    new FileOutputStream(file, append),
                    (int) (36 * max_files * 1.1)
            ));
            // The version byte is written only when the file starts fresh; appended records follow
            // the existing header.
            if (!append || !exists) {
                os.writeByte(1); //Version
            }

            int count = 0;
            // Each record is writeUTF(name), writeLong(date), writeLong(count); it iterates over a
            // copy of the map.
            for (Map.Entry<String, long[]> e : new HashMap<String, long[]>(access).entrySet()) {
                os.writeUTF(e.getKey());
                os.writeLong(e.getValue()[0]);//date
                os.writeLong(e.getValue()[1]);//count
                count++;
                // Writing stops after 1.5 times the file limit records, 2247 for 60 MB, and the
                // overflow is reported.
                if (count >= getMaxFiles() * 1.5) {
                    Exception e1 = new Exception();
                    e1.setStackTrace(new StackTraceElement[] { new StackTraceElement("FakeClass", "statsCountLimitExceed", "FakeClass.java", 1) });
                    Helper.reportError(e1);
                    break;
                }
            }

            os.close();
            long stopTime = System.nanoTime();
            long elapsedTime = (stopTime - startTime)/1000;
            reportSetLastModified(true, elapsedTime);
            Log.i("Kate.ImageLoader", "Stats save took " + elapsedTime + " mks");
            // Once saved, the data lives only in the file until loadFileCacheStats reads it back.
            access.clear();
        } catch (Throwable t ) {
            t.printStackTrace();
            Helper.reportError(t);
        } finally {
            Helper.closeStream(os);
        }
    }


    @SuppressWarnings("unchecked")
    public void loadFileCacheStats() {
        DataInputStream stream = null;
        try {
            long startTime = System.nanoTime();

            File filesDir = KApplication.current.getFilesDir();
            File file = new File(filesDir, "cachestats.bin");
            stream = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
            // The version value is read but not checked.
            stream.readByte(); //Version

            // Records are read while the buffered stream reports bytes left and are merged with
            // addToAccess, so repeated names add their counts. A truncated record ends in an
            // exception that is reported, and the records read before it are kept.
            while (stream.available() > 0) {
                addToAccess(stream.readUTF(), stream.readLong(), stream.readLong());
            }

            long stopTime = System.nanoTime();
            long elapsedTime = (stopTime - startTime)/1000000;
            Log.i("Kate.ImageLoader", "Stats read took " + elapsedTime + " ms. " + this.access.size() + " items in memory. File size " + file.length() + " bytes");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (Throwable e) {
            e.printStackTrace();
            Helper.reportError(e);
        } finally {
            Helper.closeStream(stream);
        }
    }

    /**
     * Pending loads, newest on top, so the rows on screen now load before the ones scrolled past.
     */
    static class PhotosQueue {
        /**
         * queuePhoto and the loader threads lock this object for push, pop and wait/notify.
         */
        final java.util.Stack<PhotoToLoad> photosToLoad = new java.util.Stack<>();

        /**
         * Drops the pending loads for this view.
         */
        void Clean(View view) {
            // Walks from the top down so removals do not shift entries not yet checked; views are
            // compared by identity.
            synchronized (photosToLoad) {
                for (int i = photosToLoad.size() - 1; i >= 0; i--)
                    if (photosToLoad.get(i).getView() == view)
                        photosToLoad.remove(i);
            }
        }
    }

    /**
     * Loader thread: takes the newest queued load, runs it, and hands the result to the UI thread
     * unless the view has since asked for another key.
     */
    static class PhotosLoader extends Thread {
        final ImageLoader loader;

        PhotosLoader(ImageLoader loader, String name) {
            super(name);
            this.loader = loader;
        }

        @Override
        public void run() {
            try {
                while (true) {
                    final PhotoToLoad p;
                    synchronized (loader.photosQueue.photosToLoad) {
                        // Loops on wait so a wake-up with nothing queued goes back to waiting.
                        while (loader.photosQueue.photosToLoad.isEmpty())
                            loader.photosQueue.photosToLoad.wait();
                        p = loader.photosQueue.photosToLoad.pop();
                    }
                    // Listed while running so queuePhoto can merge a duplicate into it; the
                    // finally block removes it even when load throws.
                    loader.running_tasks.add(p);
                    try {
                        p.load();
                    } catch (Throwable e) {
                        e.printStackTrace();
                        Helper.reportError(e);
                    } finally {
                        loader.running_tasks.remove(p);
                    }
                    // Results for a view that moved on, or with no handler to post to, are dropped
                    // at once.
                    if (loader.imageViewReused(p) || loader.handler == null) {
                        p.clear();
                        continue;
                    }
                    loader.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Checked again on the handler's thread, because the view can be given
                            // another key between posting and running.
                            if (!loader.imageViewReused(p))
                                p.display();
                            p.clear();
                        }
                    });
                }
            } catch (InterruptedException e) {
                // Interruption ends the thread; nothing restarts it.
                e.printStackTrace();
            }
        }
    }

    /**
     * One image by url. Avatars (round and mergeable) are cut to a circle when round avatars are
     * on.
     */
    class SimplePhotoToLoad extends PhotoToLoad {
        /**
         * Not final, so a merge can retarget the task to a newer view.
         */
        ImageView imageView;
        final boolean round;
        final int width;
        final int height;
        final int loader;
        final boolean isFeed;

        SimplePhotoToLoad(String url, ImageView imageView, boolean isRound, int width, int height, int loader, boolean isFeed, boolean mergeable) {
            super(url);
            this.imageView = imageView;
            // Rounding needs all three: the caller's flag, a mergeable request and the round
            // avatars preference.
            this.round = isRound && mergeable && roundAvatarsEnabled();
            this.width = width;
            this.height = height;
            this.loader = loader;
            this.isFeed = isFeed;
            this.mergeable = mergeable;
        }

        @Override
        View getView() {
            return imageView;
        }

        @Override
        void setView(View v) {
            imageView = (ImageView) v;
        }

        @Override
        void load() {
            // Uses isFeed as cover, no progress listener, and no forced download.
            bmp = getBitmap(key, width, height, isFeed, null, false);
            if (round)
                bmp = getRoundedBitmap(bmp);
            // The rounded version is what gets cached, so later memory hits are already round.
            if (bmp != null)
                putToMemoryCache(key, bmp);
        }

        @Override
        void display() {
            displayBitmap(imageView, bmp, loader);
        }
    }

    /**
     * Up to four images by url joined into one square (halves and quarters), kept in the file
     * cache under the joined key so widgets and shortcuts can read it.
     */
    class MultiPhotoToLoad extends PhotoToLoad {
        final ArrayList<String> urls;
        ImageView imageView;
        final int dp;
        final int width;
        final int loader;

        MultiPhotoToLoad(ArrayList<String> urls, ImageView imageView, int dp, int width, int loader, String key) {
            // The key is the makeKey string, so the file name and memory entry match
            // DisplayMultiImage's lookup.
            super(key);
            this.urls = urls;
            this.imageView = imageView;
            this.dp = dp;
            this.width = width;
            this.loader = loader;
        }

        @Override
        View getView() {
            return imageView;
        }

        @Override
        void setView(View v) {
            imageView = (ImageView) v;
        }

        @Override
        void load() {
            File f = getCacheFile(key);
            // A joined image saved earlier is decoded with width as both bounds; a missing or
            // undecodable file is rebuilt with join.
            if (f.exists())
                bmp = decodeFile(f, width, width, false, false);
            if (bmp == null)
                bmp = join(f);
            if (bmp != null)
                putToMemoryCache(key, bmp);
        }

        private Bitmap join(File f) {
            int n = Math.min(urls.size(), 4);
            int s = Helper.getDIP(dp);
            // With s = 100 and h = 50: two urls give left and right halves of 50×100; three give a
            // left half and two 50×50 quarters on the right; four give four quarters.
            int h = s / 2;
            Rect[] rects;
            if (n == 2)
                rects = new Rect[]{new Rect(0, 0, h, s), new Rect(h, 0, s, s)};
            else if (n == 3)
                rects = new Rect[]{new Rect(0, 0, h, s), new Rect(h, 0, s, h), new Rect(h, h, s, s)};
            else
                rects = new Rect[]{new Rect(0, 0, h, h), new Rect(h, 0, s, h), new Rect(0, h, h, s), new Rect(h, h, s, s)};
            Bitmap result = Bitmap.createBitmap(s, s, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
            for (int i = 0; i < n; i++) {
                Bitmap b = getBitmap(urls.get(i), width, width, false, null, false);
                if (b == null)
                    return null;
                Rect d = rects[i];
                // The middle part of the image with the tile's proportions.
                int cw = Math.min(b.getWidth(), b.getHeight() * d.width() / d.height());
                // Center crop to the tile's shape. Example: a 200×100 part into a 50×100 tile
                // gives cw = min(200, 50) = 50, ch = min(100, 400) = 100, x = 75, y = 0, the
                // middle 50-pixel strip.
                int ch = Math.min(b.getHeight(), b.getWidth() * d.height() / d.width());
                int x = (b.getWidth() - cw) / 2;
                int y = (b.getHeight() - ch) / 2;
                canvas.drawBitmap(b, new Rect(x, y, x + cw, y + ch), d, paint);
                // getBitmap does not put parts in the memory cache, and each part is recycled once
                // drawn.
                b.recycle();
            }
            File temp = getTempFile(key);
            OutputStream out = null;
            try {
                out = new FileOutputStream(temp);
                // PNG is lossless, so the quality value has no effect.
                result.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
                // A failed rename or IOException leaves no file, but the joined bitmap is still
                // returned and shown.
                if (temp.renameTo(f))
                    increaseFileCount();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                Helper.closeStream(out);
                temp.delete();
            }
            return result;
        }

        @Override
        void display() {
            displayBitmap(imageView, bmp, loader);
        }
    }
}
