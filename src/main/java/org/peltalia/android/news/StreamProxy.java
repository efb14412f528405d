package org.peltalia.android.news;

import android.util.Log;

import com.elvaza.kate.Helper;
import com.elvaza.utils.ProxyManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

public class StreamProxy implements Runnable {
    private static final String LOG_TAG = StreamProxy.class.getName();
    /**
     * Stays 0 until init runs; binding to port 0 lets the system pick a free port.
     */
    private int port = 0;
    /**
     * Volatile because stop writes it from another thread while run and the streaming loop read
     * it.
     */
    private volatile boolean isRunning = true;
    private volatile ServerSocket socket;
    private Thread thread;

    /**
     * Returns the local port that the proxy is running on.
     */
    public int getPort() {
        return port;
    }

    /**
     * Binds the proxy to a free local port. This should be called before getPort or start.
     */
    public void init() {
        try {
            socket = new ServerSocket(port, 0, InetAddress.getByAddress(new byte[]{127, 0, 0, 1}));
            // The 5-second accept timeout lets run wake up and recheck isRunning even when no
            // client connects.
            socket.setSoTimeout(5000);
            port = socket.getLocalPort();
            Log.d(LOG_TAG, "port " + port + " obtained");
        } catch (UnknownHostException e) {
            Log.e(LOG_TAG, "Error initializing server", e);
        } catch (IOException e) {
            Log.e(LOG_TAG, "Error initializing server", e);
        }
    }

    /**
     * This starts the proxy server on a background thread. This method returns immediately.
     */
    public void start() {
        if (socket == null) {
            throw new IllegalStateException("Cannot start proxy; it has not been initialized.");
        }
        thread = new Thread(this);
        thread.start();
    }

    /**
     * This stops the proxy.
     */
    public void stop() {
        Log.i(LOG_TAG, "stop called");
        // The flag is cleared before the socket is closed, so the exception that a blocked accept
        // throws ends the loop instead of starting another wait.
        isRunning = false;
        if (thread != null) thread.interrupt();
        thread = null;
        try {
            if (socket != null) socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        socket = null;
    }

    @Override
    public void run() {
        Log.d(LOG_TAG, "running");
        while (isRunning) {
            try {
                // A local copy guards against stop setting the field to null between the check and
                // accept.
                ServerSocket serverSocket = socket;
                if (serverSocket == null) {
                    break;
                }
                // blocks for at most the socket timeout
                Socket client = serverSocket.accept();
                if (client == null) {
                    continue;
                }
                Log.d(LOG_TAG, "client connected");
                // this is obviously blocking
                String request = readRequest(client);
                // Handled inline, so a new client waits until the current stream ends.
                processRequest(request, client);
            } catch (SocketTimeoutException e) {
                // Do nothing
            } catch (IOException e) {
                Log.e(LOG_TAG, "Error connecting to client", e);
            }
        }
        Log.d(LOG_TAG, "Proxy interrupted. Shutting down.");
    }

    private String readRequest(Socket client) {
        String request;
        try {
            InputStream is = client.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(is), 8192);
            request = reader.readLine();
            Log.i(LOG_TAG, "after read");
        } catch (IOException e) {
            Log.e(LOG_TAG, "Error parsing request", e);
            return null;
        }

        // the request sent by MediaPlayer follows this pattern:
        // GET /path/to/resource HTTP/1.1
        // being efficient here rather than robust.
        if (request == null) {
            Log.i(LOG_TAG, "Proxy client closed connection without a request.");
            return null;
        }
        StringTokenizer st = new StringTokenizer(request);
        String url;
        try {
            st.nextToken();
            url = st.nextToken().substring(1);
        } catch (NoSuchElementException e) {
            Log.i(LOG_TAG, "Proxy client sent an incomplete request line.");
            return null;
        }
        Log.d(LOG_TAG, url);
        return url;
    }

    private HttpURLConnection download(String url) {
        try {
            HttpURLConnection connection;
            connection = ProxyManager.getConnection(new URL(url));

            connection.connect();
            // Any status other than 200 closes the connection and returns null, so processRequest
            // just closes the client.
            if (connection.getResponseCode() != 200) {
                Log.e(LOG_TAG, "getResponseCode " + connection.getResponseCode());
                connection.disconnect();
                return null;
            }
            return connection;
        } catch (IOException e) {
            Log.e(LOG_TAG, "Error downloading", e);
            return null;
        }
    }

    private void processRequest(String url, Socket client) throws IOException {
        Log.d(LOG_TAG, "processing");
        HttpURLConnection s = download(url);
        if (s == null) {
            client.close();
            return;
        }
        Log.d(LOG_TAG, "downloading...");

        // Read data from the source and send it to the client.
        InputStream is = null;
        is = s.getInputStream();
        // The null header key holds the status line, which is sent to the client unchanged.
        String status_line = s.getHeaderField(null);//HTTP/1.1 200 OK
        Log.i(LOG_TAG, "status_line=" + status_line);

        Log.d(LOG_TAG, "reading headers");

        Map<String, List<String>> headers = s.getHeaderFields();
        StringBuilder httpString = new StringBuilder();

        httpString.append(status_line).append("\r\n");
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            // Skips the status-line entry that was already written.
            if (entry.getKey() == null) continue;
            // Only the first value of each header is forwarded.
            String line = entry.getKey() + ": " + entry.getValue().get(0);
            httpString.append(line).append("\r\n");
        }
        httpString.append("\r\n");
        try {
            // The headers are encoded with the platform default charset.
            byte[] buffer = httpString.toString().getBytes();
            int readBytes = -1;
            Log.d(LOG_TAG, "writing to client");
            client.getOutputStream().write(buffer, 0, buffer.length);
            Log.d(LOG_TAG, "headers written");

            // Start streaming content.
            byte[] buff = new byte[1024 * 50];
            // Copies the body in 50 KB chunks and stops early once stop clears isRunning.
            while (isRunning && (readBytes = is.read(buff, 0, buff.length)) != -1) {
                client.getOutputStream().write(buff, 0, readBytes);
            }
            Log.d(LOG_TAG, "after bytes write");
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage(), e);
        } finally {
            Helper.closeStream(is);
            client.close();
        }
    }

}
