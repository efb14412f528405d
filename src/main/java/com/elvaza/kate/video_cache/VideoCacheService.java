/*
 * Downloads queued cache videos one at a time on a background thread while external storage is
 * mounted, resuming partial files with HTTP range requests. onStartCommand starts the worker only
 * if none is running. The worker takes jobs from KApplication.db until none remain, records each
 * job's status there (1 while downloading, 2 when done, 3 on failure), and stops the service in a
 * finally block. Progress, length and the current video id live in static fields. Registered
 * callbacks, held through weak references, are told about progress and list changes from the
 * worker thread.
 */
package com.elvaza.kate.video_cache;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.elvaza.kate.Helper;
import com.elvaza.kate.KApplication;
import com.elvaza.kate.api.Video;
import com.elvaza.kate.notifications.VideoCacheNotification;
import com.elvaza.utils.ProxyManager;
import com.elvaza.utils.UserAgent;

import java.io.File;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import su.ynd.kate81.R;

public class VideoCacheService extends Service {

    /**
     * Listeners are invoked on the download thread, so implementations move any UI work to the
     * main thread themselves.
     */
    public static interface Callback {
        public void onProgressChanged();

        public void onListChanged();
    }

    public static int currentProgress = 0; //Current progress in bytes
    public static int currentLength = 0; //Total length in bytes
    public static CopyOnWriteArrayList callbacks = new CopyOnWriteArrayList();
    /**
     * Id of the video being downloaded; if it becomes null during a download, the read loop ends
     * and no completion or failure status is written.
     */
    public static Long currentDownloadId = null;
    /**
     * Created when the service object is constructed on the main thread, so showToast posts its
     * toasts to that thread.
     */
    Handler handler = new Handler();

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleStart(intent, startId);
        return START_STICKY;
    }

    private void handleStart(Intent intent, int startId) {
        // The static flag turns repeated start commands into no-ops while a worker thread runs;
        // the worker's finally block resets it.
        if (is_working)
	    return;
        is_working=true;
        startDownload();
    }

    private void startDownload() {
        Thread thread = new Thread() {
            @Override
            public void run() {
                try {
                    downloadAllFiles();
                } finally {
                    VideoCacheNotification.cancel(VideoCacheService.this);//убираем иконку в notifications
                    // Runs whether downloadAllFiles returned normally or threw, so the
                    // notification is removed and a later start can begin a new worker.
                    VideoCacheService.this.stopSelf();
                    is_working = false;
                }
            }
        };
        thread.start();
    }

    private static boolean is_working=false;

    /**
     * Fetches the video record and picks a stream URL by the quality preference. It then appends
     * to the cache file from its current length, writing the job's status to the database on each
     * exit path. The cache file and the status rows use currentDownloadId, which downloadAllFiles
     * sets to the same value as video_id.
     */
    private void downloadFile(long owner_id, long video_id) {
        InputStream input = null;
        RandomAccessFile output=null;
        try {
            VideoCacheNotification.display(this,currentDownloadId,owner_id);
            //получение ссылки на видео
            Video video = (Video) KApplication.session.api.getVideo(owner_id + "_" + video_id, null, null, null,null, null,false).get(0);
            //откуда качать
            String link;
            Boolean isFlv=true;
            String str_quality = PreferenceManager.getDefaultSharedPreferences ( VideoCacheService.this ).getString ( getString(R.string.key_hd_quality_video), "0" );
            // A higher preference value allows higher mp4 streams, and each branch falls through
            // when its link is missing. For example, quality 3 with no 720 link tries 480, then
            // 360; the 240 stream is tried at any setting.
            int quality=Integer.valueOf(str_quality);

            if (quality>=4 && !Helper.empty(video.mp4_1080)) {
                link = video.mp4_1080;
                isFlv = false;
            }
            else if (quality>=3 && !Helper.empty(video.mp4_720)) {
                link = video.mp4_720;
                isFlv=false;
            }
            else if (quality>=2 && !Helper.empty(video.mp4_480)) {
                isFlv=false;
                link=video.mp4_480;
            }
            else if (quality>=1 && !Helper.empty(video.mp4_360)) {
                isFlv=false;
                link=video.mp4_360;
            }
            else if (!Helper.empty(video.mp4_240)) {
                link=video.mp4_240;
                isFlv=false;
            }
            else {
                // With no mp4 link and no flv link, the video is removed from the cache table
                // instead of being marked failed.
                if (Helper.empty(video.flv_320)) {
                    showToast(R.string.toast_external_service_video);
                    //видео недоступно, typically for external services
                    KApplication.db.removeVideoFromCache(video_id, owner_id);
                    return;
                }
                link=video.flv_320;
            }
            File file = VideoCache.getCacheFile(owner_id,currentDownloadId, isFlv);
            if (!file.exists()) {
                file.createNewFile();
            }
            output = new RandomAccessFile(file, "rw");
            Log.i("Kate.VideoCacheService", "file.length()=" + output.length());
            HttpURLConnection connection = ProxyManager.getConnection(new URL(link));
            // With 5000 bytes already on disk this sends bytes=5000-; a new empty file sends
            // bytes=0-.
            connection.setRequestProperty("Range","bytes="+output.length()+"-");//Если файл уже частично закачан, получить только оставшуюся часть
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(30000);
            UserAgent.set(connection);
            connection.connect();
            int responseCode=connection.getResponseCode();
            Log.i("Kate.VideoCacheService", "responseCode=" + responseCode);
            // 416 means the requested start is at or past the end, which is taken as a download
            // completed by an earlier attempt.
            if (responseCode==416){
                //файл уже был полностью скачан при предыдущей попытке
                KApplication.db.setVideoInCacheStatus(currentDownloadId, owner_id, 2);
                return;//already downloaded
            }
            if (connection.getResponseCode() / 100 != 2) {//200-like response
                showToast(R.string.failed_to_load_file);
                KApplication.db.setVideoInCacheStatus(currentDownloadId, owner_id, 3);
                return;
            }
            // Any 2xx other than 206 means the server ignored the range and sent the whole file,
            // so the kept bytes are discarded.
            if (responseCode != 206)
                output.setLength(0);//сервер прислал файл целиком, начинаем заново

            Log.i("Kate.VideoCacheService", "connection.getContentLength()=" + connection.getContentLength());
            // The total is the bytes kept on disk plus the bytes still to come. For example, 5000
            // kept and a content length of 15000 give 20000; after truncation the kept part is 0.
            currentLength = (int) output.length() + connection.getContentLength();
            Log.i("Kate.VideoCacheService", "currentLength=" + currentLength);
            // Seeks to the end so new data is appended after the kept bytes.
            output.seek(output.length());
            input = connection.getInputStream();

            byte data[] = new byte[1024];
            int count=0;
            // The null check lets the loop end early when currentDownloadId is cleared. Each chunk
            // sets currentProgress to the file length and notifies callbacks.
            while (currentDownloadId!=null && (count = input.read(data)) != -1) {
                output.write(data, 0, count);
                currentProgress = (int) output.length();
                fireProgressChanged();
            }
            if (currentDownloadId!=null) {//стоит проверка, чтобы не пометить статусом COMPLETED
                KApplication.db.setVideoInCacheStatus(currentDownloadId, owner_id, 2);
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
            // Any error, including a failed API call or a bad preference number, marks the job
            // failed unless currentDownloadId has been cleared.
            if (currentDownloadId!=null)
                KApplication.db.setVideoInCacheStatus(currentDownloadId, owner_id, 3);
        } finally {
            // Both are passed to Helper.closeStream on every path, including the early returns
            // where they may still be null.
            Helper.closeStream(output);
            Helper.closeStream(input);
        }
    }

    /**
     * Queries with argument 1 first and falls back to 0; null from both means no work is left,
     * which ends downloadAllFiles.
     */
    private Video getNextJob(){
        Video result= KApplication.db.getFirstVideoCacheJob(1);
        if (result==null)
            result= KApplication.db.getFirstVideoCacheJob(0);
        return result;
    }

    public static void addCallback(Callback c) {
        // Stored as a weak reference so the list does not keep a listener alive by itself.
        callbacks.add(new WeakReference(c));
    }

    public static void removeCallback(Callback c) {
        Iterator iter = callbacks.iterator();
        while (iter.hasNext()) {
            WeakReference ref = (WeakReference) iter.next();
            // Compares by identity and removes only the first matching entry; entries whose
            // referent has been collected stay in the list.
            if (ref.get() != null && ref.get() == c) {
                callbacks.remove(ref);
                return;
            }
        }
    }

    /**
     * Iterating a CopyOnWriteArrayList walks a snapshot, so callbacks added or removed meanwhile
     * do not disturb these loops.
     */
    private void fireListChanged() {
        Iterator iter = callbacks.iterator();
        while (iter.hasNext()) {
            WeakReference ref = (WeakReference) iter.next();
            if (ref.get() != null)
                ((Callback)ref.get()).onListChanged();
        }
    }

    private void fireProgressChanged() {
        Iterator iter = callbacks.iterator();
        while (iter.hasNext()) {
            WeakReference ref = (WeakReference) iter.next();
            if (ref.get() != null)
                ((Callback)ref.get()).onProgressChanged();

        }
    }

    private void downloadAllFiles() {
        Video job;
        //пока SD карта подключена
        while (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            job = getNextJob();
            if (job == null) {
                //последнее видео скачано, завершение работы
                return;
            }
            // Progress fields are reset before the status change, so listeners reloading on
            // fireListChanged never see the previous video's numbers.
            currentDownloadId = job.vid;
            currentProgress = 0;
            currentLength = 0;
            KApplication.db.setVideoInCacheStatus(currentDownloadId, job.owner_id, 1);
            // Fired before and after each file so the list shows both the in-progress and the
            // final status.
            fireListChanged();
            downloadFile(job.owner_id, job.vid);
            fireListChanged();
        }
        showToast(R.string.no_sd);
    }

    private void showToast(final int res_id) {
        handler.post(new Runnable() {
            public void run() {
                Toast toast = Toast.makeText(getApplicationContext(), res_id, Toast.LENGTH_LONG);
                toast.show();
            }
        });
    }


    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; the service is driven only through start commands.
        return null;
    }
}
