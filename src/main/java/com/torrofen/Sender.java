/*
 * sendInThread starts a thread that posts every file under StaticVariables.FILES_PATH to URL
 * followed by PROJECT_ID, one request per file. Files whose request fails are kept for the next
 * call.
 */
package com.torrofen;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts each saved report as it is (text/plain, UTF-8) and deletes it once the server answers 200.
 */
public abstract class Sender {
    static final String URL = "https://reports.example/report?project_id=";

    public static void sendInThread() {
        new Thread() {
            @Override
            public void run() {
                send();
            }
        }.start();
    }

    /**
     * synchronized so two overlapping calls never post the same files at once.
     */
    private static synchronized void send() {
        File[] files = StaticVariables.FILES_PATH.listFiles();
        // Null when the reports folder does not exist yet or cannot be listed.
        if (files == null)
            return;
        // One try wraps the whole loop: the first failure ends this round, and the remaining files
        // wait for the next one.
        try {
            for (File file : files) {
                byte[] data = new byte[(int) file.length()];
                DataInputStream in = new DataInputStream(new FileInputStream(file));
                try {
                    in.readFully(data);
                } finally {
                    in.close();
                }
                HttpURLConnection conn = (HttpURLConnection) new URL(URL + StaticVariables.PROJECT_ID).openConnection();
                try {
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "text/plain; charset=utf-8");
                    OutputStream out = conn.getOutputStream();
                    try {
                        out.write(data);
                    } finally {
                        out.close();
                    }
                    // Any code but 200 keeps the file for a later attempt.
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
                        file.delete();
                } finally {
                    conn.disconnect();
                }
            }
        } catch (Throwable ex) {
            ex.printStackTrace();
        }
    }
}
