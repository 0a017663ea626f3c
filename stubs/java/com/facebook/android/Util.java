/* Stand-in for the old Facebook Android SDK's Util (see Facebook.java): URL parameter helpers. */
package com.facebook.android;

import android.app.AlertDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

public final class Util {

    public static String encodeUrl(Bundle parameters) {
        StringBuilder sb = new StringBuilder();
        for (String key : parameters.keySet()) {
            if (sb.length() > 0) sb.append('&');
            // Uri.encode writes a space as %20, whereas the SDK's URLEncoder-based version writes
            // a plus sign.
            sb.append(Uri.encode(key)).append('=').append(Uri.encode(String.valueOf(parameters.get(key))));
        }
        return sb.toString();
    }

    /** The query and fragment parameters of a redirect URL. */
    public static Bundle parseUrl(String url) {
        Bundle params = new Bundle();
        int start = url.indexOf('?') >= 0 ? url.indexOf('?') : url.indexOf('#');
        if (start < 0) return params;
        for (String pair : url.substring(start + 1).split("[&#]")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.putString(Uri.decode(pair.substring(0, eq)), Uri.decode(pair.substring(eq + 1)));
        }
        return params;
    }

    public static void showAlert(Context context, String title, String text) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(text).create().show();
    }
}
