/*
 * Host-side adapter for twitter4j (named by the system property twitter4j.http.httpClient in runs
 * and tests): twitter4j's own HTTP client, except that a request to this machine goes over plain
 * http, since twitter4j forces https on the xAuth access-token URL and the local stand-in serves
 * http only.
 */
package twitter4j;

public class LocalHttpClient extends HttpClientImpl {
    private static final long serialVersionUID = 1L;

    public LocalHttpClient(HttpClientConfiguration conf) {
        super(conf);
    }

    @Override
    public HttpResponse handleRequest(HttpRequest req) throws TwitterException {
        String url = req.getURL().replace("https://127.0.0.1", "http://127.0.0.1");
        return super.handleRequest(new HttpRequest(req.getMethod(), url, req.getParameters(), req.getAuthorization(),
                req.getRequestHeaders()));
    }
}
