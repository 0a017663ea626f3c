/*
 * Stand-in for the social services the app shares to, which cannot be reached here: Facebook's
 * login dialog and Graph API, Twitter's xAuth token and status update, and the picture service
 * behind TwitPic. On 127.0.0.1 it accepts the accounts it was started with, refuses others, and
 * keeps what is posted. point() sets the system properties that send the app's clients here.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Social {
    private final String facebookUser;
    private final String facebookPassword;
    private final String twitterUser;
    private final String twitterPassword;
    /**
     * Facebook and Twitter logins add their tokens to this one set. So in this stub a token from
     * either service is accepted by the Graph calls and by the status update alike, while the real
     * services each accept only their own tokens.
     */
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    /** What was posted, as "service/kind: message" with " +N bytes" for an attached file. */
    public final List<String> posts = new CopyOnWriteArrayList<String>();
    private HttpServer http;
    private int port;

    public Social(String facebookUser, String facebookPassword, String twitterUser, String twitterPassword) {
        this.facebookUser = facebookUser;
        this.facebookPassword = facebookPassword;
        this.twitterUser = twitterUser;
        this.twitterPassword = twitterPassword;
    }

    public Social start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(StandInNas.HOST), port), 0);
        http.createContext("/facebook/dialog/", this::dialog);
        http.createContext("/facebook/graph/", this::graph);
        http.createContext("/twitter/", this::twitter);
        http.createContext("/twitpic/", this::twitpic);
        http.start();
        this.port = http.getAddress().getPort();
        return this;
    }

    public void stop() {
        // A delay, not 0: see StandInNas.stop.
        http.stop(1);
    }

    /** Points the app's Facebook, Twitter and picture clients at this stand-in. */
    public static void point(int port) {
        String base = "http://" + StandInNas.HOST + ":" + port;
        System.setProperty("facebook.dialog.url", base + "/facebook/dialog/");
        System.setProperty("facebook.graph.url", base + "/facebook/graph/");
        System.setProperty("twitpic.url", base + "/twitpic/uploadAndPost");
        System.setProperty("twitter4j.restBaseURL", base + "/twitter/1.1/");
        System.setProperty("twitter4j.oauth.accessTokenURL", base + "/twitter/oauth/access_token");
        System.setProperty("twitter4j.http.httpClient", "twitter4j.LocalHttpClient");
    }

    /** The login dialog: the right account is redirected to fbconnect://success with a token. */
    private void dialog(HttpExchange ex) throws IOException {
        Map<String, String> q = form(ex);
        if (facebookUser.equals(q.get("email")) && facebookPassword.equals(q.get("pass"))) {
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            ex.getResponseHeaders().set("Location", "fbconnect://success#access_token=" + token + "&expires_in=3600");
            ex.sendResponseHeaders(302, -1);
            ex.close();
        } else {
            StandInNas.send(ex, 200, "text/html", ("<html><body><form method=\"post\">"
                    + "<input name=\"email\"/><input name=\"pass\" type=\"password\"/></form></body></html>")
                    .getBytes(StandardCharsets.UTF_8));
        }
    }

    /** me/feed, me/photos and me/videos with a token the dialog gave. */
    private void graph(HttpExchange ex) throws IOException {
        Map<String, String> q = form(ex);
        String kind = ex.getRequestURI().getPath().substring("/facebook/graph/me/".length());
        if (!tokens.contains(q.get("access_token"))) {
            json(ex, 400, "{\"error\":{\"message\":\"Invalid OAuth access token.\",\"type\":\"OAuthException\"}}");
            return;
        }
        String message = q.containsKey("message") ? q.get("message") : q.getOrDefault("description", "");
        posts.add("facebook/" + kind + ": " + message + attached(q));
        json(ex, 200, "{\"id\":\"" + posts.size() + "\"}");
    }

    /** xAuth access token for the right account, and status updates with that token. */
    private void twitter(HttpExchange ex) throws IOException {
        Map<String, String> q = form(ex);
        String path = ex.getRequestURI().getPath();
        if (path.endsWith("/oauth/access_token")) {
            // The xAuth request is judged by user name and password alone. Twitter also requires
            // that request to be OAuth-signed with the application's consumer key, and nothing of
            // that is checked here.
            if (twitterUser.equals(q.get("x_auth_username")) && twitterPassword.equals(q.get("x_auth_password"))) {
                String token = UUID.randomUUID().toString();
                tokens.add(token);
                StandInNas.send(ex, 200, "text/plain", ("oauth_token=" + token + "&oauth_token_secret=s" + token
                        + "&user_id=1&screen_name=" + twitterUser).getBytes(StandardCharsets.UTF_8));
            } else {
                StandInNas.send(ex, 401, "text/plain", "Invalid user name or password".getBytes(StandardCharsets.UTF_8));
            }
            return;
        }
        String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        // Only the oauth_token value is taken from the Authorization header. Twitter also verifies
        // the request's OAuth signature, which this stub ignores entirely.
        String token = auth.replaceAll(".*oauth_token=\"([^\"]*)\".*", "$1");
        if (!tokens.contains(URLDecoder.decode(token, StandardCharsets.UTF_8))) {
            json(ex, 401, "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
            return;
        }
        String status = q.getOrDefault("status", "");
        posts.add("twitter/status: " + status);
        json(ex, 200, "{\"id\":" + posts.size() + ",\"id_str\":\"" + posts.size() + "\",\"text\":\""
                + status.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")
                + "\",\"created_at\":\"" + new java.text.SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", java.util.Locale.ENGLISH)
                        .format(new java.util.Date()) + "\",\"user\":{\"id\":1,\"screen_name\":\""
                + twitterUser + "\",\"name\":\"" + twitterUser + "\"}}");
    }

    /** Picture upload with the Twitter account: the answer names the picture's address. */
    private void twitpic(HttpExchange ex) throws IOException {
        Map<String, String> q = form(ex);
        if (!twitterUser.equals(q.get("username")) || !twitterPassword.equals(q.get("password"))) {
            StandInNas.send(ex, 401, "text/xml", "<rsp stat=\"fail\"><err code=\"1001\" msg=\"Invalid twitter username or password\"/></rsp>"
                    .getBytes(StandardCharsets.UTF_8));
            return;
        }
        posts.add("twitpic/media: " + q.getOrDefault("message", "") + attached(q));
        StandInNas.send(ex, 200, "text/xml", ("<rsp status=\"ok\"><mediaid>" + posts.size() + "</mediaid><mediaurl>http://"
                + StandInNas.HOST + ":" + port + "/twitpic/" + posts.size() + "</mediaurl></rsp>").getBytes(StandardCharsets.UTF_8));
    }

    private static String attached(Map<String, String> q) {
        return q.containsKey("#file") ? " +" + q.get("#file") + " bytes" : "";
    }

    private static void json(HttpExchange ex, int status, String body) throws IOException {
        StandInNas.send(ex, status, "application/json", body.getBytes(StandardCharsets.UTF_8));
    }

    /** Query, url-encoded and multipart fields; a file part is counted as "#file" (its length). */
    private static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> q = new HashMap<String, String>(StandInNas.query(ex));
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("multipart/form-data")) {
            String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
            String text = new String(body, StandardCharsets.ISO_8859_1);
            for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
                int split = part.indexOf("\r\n\r\n");
                if (split < 0) continue;
                String head = part.substring(0, split);
                String value = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
                String name = head.replaceAll("(?s).*name=\"([^\"]*)\".*", "$1");
                if (head.contains("filename=")) {
                    q.put("#file", String.valueOf(value.length()));
                } else {
                    q.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                }
            }
        } else if (body.length > 0) {
            for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return q;
    }
}
