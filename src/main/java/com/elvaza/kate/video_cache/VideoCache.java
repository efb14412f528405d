/*
 * Keeps the offline video queue: add, retry, remove and clear change rows in the database and
 * files in the cache folder, and add and retry start VideoCacheService to work the queue. A
 * video's file is found by owner id, video id and format. It counts as complete only when its row
 * has status 2 and the file exists. The currentDownloadId field of VideoCacheService is reset here
 * when its video is removed or everything is cleared.
 */
package com.elvaza.kate.video_cache;

import android.content.Intent;

import com.elvaza.kate.KApplication;
import com.elvaza.kate.api.Video;
import com.elvaza.kate.audio_cache.AudioCache;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Videos saved for offline viewing. The video_cache table holds the jobs (status 0 queued, 1
 * downloading, 2 done, 3 failed); VideoCacheService downloads them into getCacheDir().
 */
public class VideoCache {
    public static final String PATH_PREF_NAME = "video_cache_dir";

    public static File getCacheDir() {
        return AudioCache.getDir(PATH_PREF_NAME, "video_cache");
    }

    public static File getCacheFile(long owner_id, Long video_id, Boolean flv) {
        File dir = getCacheDir();
        // The folder is created on every lookup, so callers can write to the returned file at
        // once. The name joins owner and video id, e.g. owner 12, video 345, not flv gives
        // 12_345.mp4.
        dir.mkdirs();
        return new File(dir, owner_id + "_" + video_id + (flv ? ".flv" : ".mp4"));
    }

    /** The downloaded file of a video, or null. */
    public static File getCompleteFile(long video_id, long owner_id) {
        // Status is checked before the disk, so a file still being written (status 1) is not
        // returned. The mp4 name is tried before the flv one.
        if (KApplication.db.getDownloadVideoStatus(video_id, owner_id) != 2)
            return null;
        for (boolean flv : new boolean[]{false, true}) {
            File file = getCacheFile(owner_id, video_id, flv);
            if (file.exists())
                return file;
        }
        return null;
    }

    public static void add(Video video) {
        KApplication.db.createOrUpdateVideo(video);
        // The queue row is added only once per video, while the stored video details are written
        // on every call.
        if (!KApplication.db.isVideoCached(video.vid, video.owner_id))
            KApplication.db.addVideoToCache(video.vid, video.owner_id);
        // Started even when the video was already queued.
        startService();
    }

    public static void retry(long video_id, long owner_id) {
        // Status 0 puts the row back in the queue.
        KApplication.db.setVideoInCacheStatus(video_id, owner_id, 0);
        startService();
    }

    public static void remove(long video_id, long owner_id) {
        if (VideoCacheService.currentDownloadId != null && VideoCacheService.currentDownloadId == video_id)
            VideoCacheService.currentDownloadId = null;
        KApplication.db.removeVideoFromCache(video_id, owner_id);
        // Both formats are deleted because the file may have either extension; File.delete just
        // returns false for a missing file.
        getCacheFile(owner_id, video_id, false).delete();
        getCacheFile(owner_id, video_id, true).delete();
    }

    public static void clearInThread() {
        // The shared id is reset at once on the calling thread, while the database and the files
        // are wiped on a worker thread.
        VideoCacheService.currentDownloadId = null;
        new Thread() {
            @Override
            public void run() {
                KApplication.db.clearVideoCache();
                File[] files = getCacheDir().listFiles();
                // listFiles gives null when the folder can't be listed, e.g. when it does not
                // exist.
                if (files != null)
                    for (File file : files)
                        file.delete();
            }
        }.start();
    }

    /**
     * After the folder was changed: finished videos whose file is not in it are queued again,
     * and with start the service is started to fetch them.
     */
    public static void fixCacheIfRequired(boolean start) {
        HashMap states = KApplication.db.getDownloadVideoStates();
        ArrayList videos = KApplication.db.getVideoDownloads();
        boolean queued = false;
        for (Object o : videos) {
            Video v = (Video) o;
            // States are keyed as owner_video, e.g. 12_345, and a video without a state is left
            // alone.
            Integer status = (Integer) states.get(v.owner_id + "_" + v.vid);
            if (status != null && status == 2 && getCompleteFile(v.vid, v.owner_id) == null) {
                KApplication.db.setVideoInCacheStatus(v.vid, v.owner_id, 0);
                queued = true;
            }
        }
        // Started only when at least one video was requeued and the caller asked for it.
        if (queued && start)
            startService();
    }

    static void startService() {
        KApplication.current.startService(new Intent(KApplication.current, VideoCacheService.class));
    }
}
