/*
 * Stores the enabled flag, type, server and port in default preferences, and keeps one
 * java.net.Proxy built from them in a static field. Each setter saves its value and rebuilds the
 * Proxy, and getConnection opens connections through it. The field starts as no proxy, so
 * putProxyToApi must run before the first request for a saved setting to apply.
 */
package com.elvaza.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import com.elvaza.kate.KApplication;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

/**
 * The proxy setting, kept in preferences. Every request opened by getConnection goes through the
 * proxy that putProxyToApi last built from it; the setters rebuild it.
 */
public abstract class ProxyManager {
    private static Proxy proxy = Proxy.NO_PROXY;

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(KApplication.current);
    }

    public static HttpURLConnection getConnection(URL url) throws IOException {
        return (HttpURLConnection) url.openConnection(proxy);
    }

    static Proxy getProxy() {
        return proxy;
    }

    public static void putProxyToApi() {
        if (getEnabled())
            proxy = new Proxy(Proxy.Type.values()[getProxyType()], InetSocketAddress.createUnresolved(getServer(), getPort()));
        else
            proxy = Proxy.NO_PROXY;
    }

    /**
     * The WebView takes its proxy from the http(s).proxyHost/proxyPort system properties, so only
     * an HTTP proxy applies there.
     */
    public static void setProxyIfRequired(WebView webview) {
        // A SOCKS setting clears the properties, leaving the WebView without a proxy.
        boolean required = getEnabled() && getProxyType() == Proxy.Type.HTTP.ordinal();
        for (String scheme : new String[]{"http", "https"}) {
            if (required) {
                // System properties are process-wide, so they affect every later connection that
                // reads them, not just this WebView.
                System.setProperty(scheme + ".proxyHost", getServer());
                System.setProperty(scheme + ".proxyPort", String.valueOf(getPort()));
            } else {
                System.clearProperty(scheme + ".proxyHost");
                System.clearProperty(scheme + ".proxyPort");
            }
        }
    }

    public static boolean getEnabled() {
        return prefs().getBoolean("proxy_enabled", false);
    }

    public static void setEnabled(boolean enabled) {
        // apply writes to disk later, but the new value is readable at once, so the rebuild sees
        // it.
        prefs().edit().putBoolean("proxy_enabled", enabled).apply();
        putProxyToApi();
    }

    /**
     * The ordinal of java.net.Proxy.Type: 1 is HTTP, 2 is SOCKS.
     */
    public static int getProxyType() {
        // Defaults to HTTP when nothing is stored.
        return prefs().getInt("proxy_type", Proxy.Type.HTTP.ordinal());
    }

    public static String getServer() {
        return prefs().getString("proxy_server", "");
    }

    public static void setServer(String server) {
        prefs().edit().putString("proxy_server", server).apply();
        putProxyToApi();
    }

    public static int getPort() {
        return prefs().getInt("proxy_port", 0);
    }

    public static void setPort(int port) {
        prefs().edit().putInt("proxy_port", port).apply();
        putProxyToApi();
    }
}
