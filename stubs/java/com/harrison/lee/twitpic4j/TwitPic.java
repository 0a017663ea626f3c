/*
 * Stand-in for twitpic4j's TwitPic (not served by any registry here). Only the members the app
 * calls. uploadAndPost sends the picture, message and account as a multipart POST to the address
 * in the system property twitpic.url, and reads the <mediaurl> of the XML answer; an <err msg=..>
 * answer is a TwitPicException.
 */
package com.harrison.lee.twitpic4j;

import com.harrison.lee.twitpic4j.exception.TwitPicException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TwitPic {
    private static final String BOUNDARY = "tWiTpIc4jBoUnDaRy";
    private String mUsername;
    private String mPassword;

    public void setUsername(String username) {
        mUsername = username;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public TwitPicResponse uploadAndPost(byte[] picture, String message) throws IOException, TwitPicException {
        HttpURLConnection conn = (HttpURLConnection) new URL(
                System.getProperty("twitpic.url", "http://twitpic.com/api/uploadAndPost")).openConnection();
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
        OutputStream out = conn.getOutputStream();
        part(out, "username", null, mUsername.getBytes(StandardCharsets.UTF_8));
        part(out, "password", null, mPassword.getBytes(StandardCharsets.UTF_8));
        part(out, "message", null, message.getBytes(StandardCharsets.UTF_8));
        part(out, "media", "media.jpg", picture);
        out.write(("--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
        out.close();
        InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while (in != null && (n = in.read(buf)) != -1) {
            body.write(buf, 0, n);
        }
        String xml = body.toString("UTF-8");
        Matcher url = Pattern.compile("<mediaurl>(.*?)</mediaurl>").matcher(xml);
        if (url.find()) {
            return new TwitPicResponse(url.group(1));
        }
        Matcher err = Pattern.compile("msg=\"(.*?)\"").matcher(xml);
        throw new TwitPicException(err.find() ? err.group(1) : "HTTP " + conn.getResponseCode());
    }

    private static void part(OutputStream out, String name, String filename, byte[] data) throws IOException {
        out.write(("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + name + "\""
                + (filename != null ? "; filename=\"" + filename + "\"\r\nContent-Type: image/jpeg" : "")
                + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(data);
        out.write("\r\n".getBytes(StandardCharsets.UTF_8));
    }
}
