package com.elvaza.utils;

/**
 * The APK download of an update, through the system DownloadManager; its finished-download
 * notification opens the installer. The caller has already checked the storage permission.
 */
public class DownloadManagerUpdateHelper extends DownloadManagerHelper {

    public void downloadDoc(String url, String title) {
        downloadDoc(url, title, "apk", null);
    }
}
