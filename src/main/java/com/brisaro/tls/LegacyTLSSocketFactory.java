/*
 * Wraps another SSLSocketFactory, passes every socket request and cipher-suite query through to
 * it, and on each returned SSLSocket enables exactly the supported protocols whose names start
 * with "TLSv1". The delegate is fixed at construction: either one given by the caller, or one
 * built from a fresh "TLS" SSLContext with the HttpsURLConnection default as a fallback. The
 * static helpers check Build.VERSION.SDK_INT. Below 21 they install, return or add a wrapping
 * instance. At 21 or above they hand back the platform default or the original factory unchanged.
 */
package com.brisaro.tls;

import android.os.Build;

import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class LegacyTLSSocketFactory extends SSLSocketFactory {
    private final SSLSocketFactory delegate;

    public LegacyTLSSocketFactory() {
        SSLSocketFactory created = null;
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers, trust managers and random source make the context use the
            // platform defaults for each.
            context.init(null, null, null);
            created = context.getSocketFactory();
        } catch (Throwable ignored) {
        }
        // Any failure while building the context leaves created null, so the process-wide
        // HttpsURLConnection factory becomes the delegate instead.
        delegate = created != null ? created : HttpsURLConnection.getDefaultSSLSocketFactory();
    }

    /**
     * No null check is done here; wrap screens out null before calling this constructor.
     */
    public LegacyTLSSocketFactory(SSLSocketFactory delegate) {
        this.delegate = delegate;
    }

    public static SSLSocketFactory getDefaultWrapped() {
        // On API 21 and above the platform default is returned as is, not wrapped.
        return Build.VERSION.SDK_INT < 21 ? new LegacyTLSSocketFactory() : HttpsURLConnection.getDefaultSSLSocketFactory();
    }

    public static void installDefault() {
        try {
            if (Build.VERSION.SDK_INT < 21) {
                // Replaces the default for every later HttpsURLConnection in the process; any
                // exception is swallowed and the default stays as it was.
                HttpsURLConnection.setDefaultSSLSocketFactory(new LegacyTLSSocketFactory());
            }
        } catch (Throwable ignored) {
        }
    }

    // Wraps the factory only below API 21 and never twice.
    public static SSLSocketFactory wrap(SSLSocketFactory original) {
        // A null factory is returned as null rather than wrapped.
        if (original == null || Build.VERSION.SDK_INT >= 21 || original instanceof LegacyTLSSocketFactory) {
            return original;
        }
        return new LegacyTLSSocketFactory(original);
    }

    @Override
    public String[] getDefaultCipherSuites() {
        // Cipher suites pass through untouched; only the enabled protocols are changed, in patch.
        return delegate.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return delegate.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException {
        // Unconnected sockets are patched too, so the protocols are set before any later connect
        // and handshake.
        return patch(delegate.createSocket());
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        // Layered form, used to run TLS over an already connected socket.
        return patch(delegate.createSocket(socket, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return patch(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(String host, int port, java.net.InetAddress localHost, int localPort) throws IOException {
        return patch(delegate.createSocket(host, port, localHost, localPort));
    }

    @Override
    public Socket createSocket(java.net.InetAddress host, int port) throws IOException {
        return patch(delegate.createSocket(host, port));
    }

    @Override
    public Socket createSocket(java.net.InetAddress address, int port, java.net.InetAddress localAddress, int localPort) throws IOException {
        return patch(delegate.createSocket(address, port, localAddress, localPort));
    }

    // Enables every supported TLSv1.x protocol on SSL sockets.
    private static Socket patch(Socket socket) {
        try {
            if (socket instanceof SSLSocket) {
                SSLSocket sslSocket = (SSLSocket) socket;
                String[] supported = sslSocket.getSupportedProtocols();
                // setEnabledProtocols replaces the whole enabled set, so a supported protocol such
                // as "SSLv3" that does not start with "TLSv1" ends up disabled.
                if (supported != null) {
                    ArrayList<String> allowed = new ArrayList<String>();
                    for (String protocol : supported) {
                        if (protocol == null) continue;
                        if (protocol.startsWith("TLSv1")) allowed.add(protocol);
                    }
                    // If no supported protocol matches, the socket keeps its existing enabled set
                    // rather than getting an empty one.
                    if (!allowed.isEmpty()) {
                        sslSocket.setEnabledProtocols(allowed.toArray(new String[allowed.size()]));
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        // The same socket object is always returned; if any step throws, it comes back with its
        // protocols unchanged.
        return socket;
    }
}
