/*
 * Stand-in for the old Facebook Android SDK's AsyncFacebookRunner (see Facebook.java): runs one
 * Graph request on a thread of its own as a multipart POST with the access token, and hands the
 * body of the answer to the listener.
 */
package com.facebook.android;

import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class AsyncFacebookRunner {

    public static interface RequestListener {
        void onComplete(String response, Object state);
        void onIOException(IOException e, Object state);
        void onFileNotFoundException(FileNotFoundException e, Object state);
        void onMalformedURLException(MalformedURLException e, Object state);
        void onFacebookError(FacebookError e, Object state);
    }

    private static final String BOUNDARY = "3i2ndDfv2rTHiSisAbouNdArYfORhtTPEefj3q2f";
    private final Facebook mFacebook;

    public AsyncFacebookRunner(Facebook facebook) {
        mFacebook = facebook;
    }

    public void request(final String graphPath, final Bundle params, final String httpMethod,
            final RequestListener listener, final Object state) {
        new Thread() {
            @Override
            public void run() {
                try {
                    listener.onComplete(send(graphPath, params, httpMethod), state);
                } catch (FileNotFoundException e) {
                    listener.onFileNotFoundException(e, state);
                } catch (MalformedURLException e) {
                    listener.onMalformedURLException(e, state);
                } catch (IOException e) {
                    listener.onIOException(e, state);
                }
            }
        }.start();
    }

    private String send(String graphPath, Bundle params, String httpMethod) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(Facebook.GRAPH_BASE_URL + graphPath).openConnection();
        conn.setRequestMethod(httpMethod);
        // In this stub every parameter goes into a multipart body, and with doOutput set the JDK's
        // HttpURLConnection sends a GET as a POST. The Facebook Android SDK's own helper instead
        // appends GET parameters to the query string.
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
        OutputStream out = conn.getOutputStream();
        Bundle all = new Bundle(params);
        if (mFacebook.getAccessToken() != null) {
            all.putString("access_token", mFacebook.getAccessToken());
        }
        for (String key : all.keySet()) {
            Object value = all.get(key);
            boolean file = value instanceof byte[];
            out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + key + "\""
                    + (file ? "; filename=\"" + key + "\"\r\nContent-Type: application/octet-stream" : "")
                    + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            out.write(file ? (byte[]) value : String.valueOf(value).getBytes(StandardCharsets.UTF_8));
            out.write("\r\n".getBytes(StandardCharsets.UTF_8));
        }
        out.write(("--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
        out.close();
        InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while (in != null && (n = in.read(buf)) != -1) {
            body.write(buf, 0, n);
        }
        conn.disconnect();
        return body.toString("UTF-8");
    }
}
