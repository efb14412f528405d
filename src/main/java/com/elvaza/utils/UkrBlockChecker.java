package com.elvaza.utils;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public abstract class UkrBlockChecker {
    /**
     * One GET through the proxy currently set; true when it answers with a 2xx code.
     */
    public static boolean checkUrlWithProxyOkHttp(String url) {
        OkHttpClient client = new OkHttpClient.Builder().proxy(ProxyManager.getProxy()).build();
        try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
            return response.isSuccessful();
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
