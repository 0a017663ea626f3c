/*
 * Stand-in for the old Facebook Android SDK class of this name (the SDK is not served by any
 * registry here). Only the members the app calls. It keeps the access token that requests carry.
 * The dialog and Graph addresses come from the system properties facebook.dialog.url and
 * facebook.graph.url, so a run can point them at a local stand-in.
 */
package com.facebook.android;

import android.content.Context;

import java.io.IOException;

public class Facebook {
    public static final String DIALOG_BASE_URL = System.getProperty("facebook.dialog.url", "https://m.facebook.com/dialog/");
    static final String GRAPH_BASE_URL = System.getProperty("facebook.graph.url", "https://graph.facebook.com/");

    private final String mAppId;
    private String mAccessToken;

    public Facebook(String appId) {
        mAppId = appId;
    }

    public void setAccessToken(String token) {
        mAccessToken = token;
    }

    String getAccessToken() {
        return mAccessToken;
    }

    /** Drops the token; the session lives only in the token the app stores. */
    public String logout(Context context) throws IOException {
        mAccessToken = null;
        return "true";
    }
}
