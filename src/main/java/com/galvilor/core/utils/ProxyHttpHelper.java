package com.galvilor.core.utils;

import okhttp3.OkHttpClient;

// holds the one client that every piece request goes through, so that they can be cancelled together
public class ProxyHttpHelper {

    private static final ProxyHttpHelper INSTANCE = new ProxyHttpHelper();

    private final OkHttpClient client = new OkHttpClient();

    public static ProxyHttpHelper getInstance() {
        return INSTANCE;
    }

    public OkHttpClient getOkHttpClient() {
        return client;
    }
}
