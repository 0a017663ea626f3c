/*
 * Stand-in NAS for runs and tests on this machine (no real NAS can be had here). It serves a
 * content folder over the HTTP + XML protocol that the app speaks, on 127.0.0.1 only:
 * /rms/GetPasswordMethod and /rms/GetSessionID against the one user it was started with,
 * /rms/Browse and /rms/Search over the folder (ObjectID 50 photos, 4 music, 30 video, 11 the
 * file tree), the files themselves with byte ranges, and thumbnails scaled from the photos. It
 * also answers the UDP discovery request on port 24988.
 *
 * Run alone: java standin.StandInNas CONTENT_DIR USER PASSWORD [PORT]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

public class StandInNas {
    public static final String HOST = "127.0.0.1";
    public static final int DISCOVERY_PORT = 24988;
    public static final int ADVERTISE_PORT = 24987;
    public static final String ROOT = "11";
    public static final String PHOTOS = "50";
    public static final String MUSIC = "4";
    public static final String VIDEOS = "30";

    private static final List<String> PHOTO_EXT = Arrays.asList("jpg", "jpeg", "png", "gif", "bmp");
    private static final List<String> MUSIC_EXT = Arrays.asList("mp3", "wav", "mid", "midi", "ogg", "m4a", "wma");
    private static final List<String> VIDEO_EXT = Arrays.asList("mp4", "3gp", "avi", "mkv", "wmv", "mpg", "ts", "flv", "mts");

    /** One file or folder of the content folder. */
    static final class Entry {
        String id;
        String parentId;
        File file;
        String kind; // container, photo, music, video, other
        final List<Entry> children = new ArrayList<Entry>();

        String name() {
            return file.getName();
        }

        String ext() {
            int dot = name().lastIndexOf('.');
            return dot < 0 ? "" : name().substring(dot + 1).toLowerCase(Locale.ROOT);
        }
    }

    private final File content;
    private final String user;
    private final String password;
    private final String mac;
    private final Map<String, Entry> entries = new LinkedHashMap<String, Entry>();
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private HttpServer http;
    private DatagramSocket udp;
    private int port;

    public StandInNas(File content, String user, String password) {
        this.content = content;
        this.user = user;
        this.password = password;
        this.mac = "02:00:00:" + String.format("%02x:%02x:%02x", (user.hashCode() >> 16) & 0xff,
                (user.hashCode() >> 8) & 0xff, user.hashCode() & 0xff);
    }

    public static void main(String[] args) throws IOException {
        StandInNas nas = new StandInNas(new File(args[0]), args[1], args[2]);
        nas.start(args.length > 3 ? Integer.parseInt(args[3]) : 49815);
        System.out.println("stand-in NAS on http://" + HOST + ":" + nas.port() + " mac " + nas.mac());
    }

    public int port() {
        return port;
    }

    public String mac() {
        return mac;
    }

    /** The URL of every file it serves, with the file: for a player that has to know them. */
    public Map<String, File> files() {
        Map<String, File> files = new LinkedHashMap<String, File>();
        for (Entry e : entries.values()) {
            if (!e.file.isDirectory()) {
                files.put(url("media", e, URLEncoder.encode(e.name(), StandardCharsets.UTF_8).replace("+", "%20")), e.file);
            }
        }
        return files;
    }

    /** Indexes the content folder and starts serving; port 0 takes a free one. */
    public StandInNas start(int httpPort) throws IOException {
        index();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(HOST), httpPort), 0);
        http.createContext("/rms/", this::rms);
        http.createContext("/media/", this::media);
        http.createContext("/scaled/", this::scaled);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        port = http.getAddress().getPort();
        udp = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(HOST), DISCOVERY_PORT));
        Thread t = new Thread(this::discovery, "stand-in discovery");
        t.setDaemon(true);
        t.start();
        return this;
    }

    public void stop() {
        // With no delay, a connection accepted at that moment can be left open and unanswered, and
        // the app's clients without a read timeout then wait on it forever. A delay lets the server
        // close its connections itself; it waits at most a second for exchanges in progress.
        if (http != null) http.stop(1);
        if (udp != null) udp.close();
    }

    // ---- content ----

    private void index() {
        entries.clear();
        Entry root = new Entry();
        root.id = ROOT;
        root.file = content;
        root.kind = "container";
        entries.put(ROOT, root);
        walk(root);
    }

    private void walk(Entry folder) {
        File[] files = folder.file.listFiles();
        if (files == null) return;
        Arrays.sort(files);
        for (File f : files) {
            if (f.isHidden()) continue;
            Entry e = new Entry();
            e.id = String.valueOf(100 + entries.size());
            e.parentId = folder.id;
            e.file = f;
            String ext = e.ext();
            e.kind = f.isDirectory() ? "container" : PHOTO_EXT.contains(ext) ? "photo"
                    : MUSIC_EXT.contains(ext) ? "music" : VIDEO_EXT.contains(ext) ? "video" : "other";
            entries.put(e.id, e);
            folder.children.add(e);
            if (f.isDirectory()) walk(e);
        }
    }

    private List<Entry> ofKind(String kind) {
        List<Entry> list = new ArrayList<Entry>();
        for (Entry e : entries.values()) {
            if (kind.equals(e.kind)) list.add(e);
        }
        return list;
    }

    private static String kindOf(String containerId) {
        return PHOTOS.equals(containerId) ? "photo" : MUSIC.equals(containerId) ? "music"
                : VIDEOS.equals(containerId) ? "video" : null;
    }

    private void descendants(Entry folder, List<Entry> out) {
        for (Entry c : folder.children) {
            out.add(c);
            descendants(c, out);
        }
    }

    // ---- /rms ----

    private void rms(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        String action = ex.getRequestURI().getPath().substring("/rms/".length());
        try {
            switch (action) {
            case "GetPasswordMethod":
                xml(ex, "<response><PasswordMethod>MD5</PasswordMethod></response>");
                return;
            case "GetSessionID":
                if (!user.equals(q.get("User"))) {
                    error(ex, 801, "Invalid User");
                } else if (!md5(password + "\n").equals(q.get("Password"))) {
                    error(ex, 802, "Invalid Password");
                } else {
                    String sid = UUID.randomUUID().toString().replace("-", "");
                    sessions.add(sid);
                    xml(ex, "<response><SessionID>" + sid + "</SessionID></response>");
                }
                return;
            case "Browse":
            case "Search":
                if (!authorized(q)) {
                    error(ex, 803, "Invalid Session");
                } else {
                    list(ex, q, action.equals("Search"));
                }
                return;
            default:
                error(ex, 401, "Unknown Action");
            }
        } catch (RmsError e) {
            error(ex, e.code, e.getMessage());
        }
    }

    private boolean authorized(Map<String, String> q) {
        String sid = q.get("SessionID");
        if (sid != null && !sid.isEmpty()) return sessions.contains(sid);
        return user.equals(q.get("User")) && md5(password + "\n").equals(q.get("Password"));
    }

    static final class RmsError extends Exception {
        final int code;

        RmsError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private void list(HttpExchange ex, Map<String, String> q, boolean search) throws IOException, RmsError {
        String id = search ? q.get("ContainerID") : q.get("ObjectID");
        List<Entry> list;
        String kind = kindOf(id);
        if (kind != null) {
            list = ofKind(kind);
        } else {
            Entry e = entries.get(id);
            if (e == null) throw new RmsError(701, "No such object");
            if (!"container".equals(e.kind)) throw new RmsError(710, "No such container");
            if (search) {
                list = new ArrayList<Entry>();
                descendants(e, list);
            } else {
                list = new ArrayList<Entry>(e.children);
            }
        }
        // UPnP ContentDirectory also defines BrowseMetadata, which answers with the object itself
        // rather than its children. This stub refuses every flag other than BrowseDirectChildren
        // with 720, and a missing flag is treated as BrowseDirectChildren.
        if (!search && q.get("BrowseFlag") != null && !"BrowseDirectChildren".equals(q.get("BrowseFlag"))) {
            throw new RmsError(720, "Cannot process the request");
        }
        if (search) list = filter(list, q.get("SearchCriteria"));
        sort(list, q.get("SortCriteria"));
        int start = number(q.get("StartingIndex"), 0);
        int count = number(q.get("RequestedCount"), 0);
        if (start < 0 || count < 0) throw new RmsError(720, "Cannot process the request");
        int end = count == 0 ? list.size() : Math.min(list.size(), start + count);
        List<Entry> page = start >= list.size() ? new ArrayList<Entry>() : list.subList(start, end);
        StringBuilder didl = new StringBuilder("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\""
                + " xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">");
        for (Entry e : page) didl.append(didl(e));
        didl.append("</DIDL-Lite>");
        String tag = search ? "SearchResponse" : "BrowseResponse";
        // UpdateID is always 2 here. In UPnP ContentDirectory it changes whenever content changes,
        // but this stub indexes the folder only once, when it starts, so files added or removed
        // afterwards are neither listed nor counted.
        xml(ex, "<" + tag + "><Result>" + esc(didl.toString()) + "</Result><NumberReturned>" + page.size()
                + "</NumberReturned><TotalMatches>" + list.size() + "</TotalMatches><UpdateID>2</UpdateID></" + tag + ">");
    }

    private static int number(String s, int def) throws RmsError {
        if (s == null || s.isEmpty()) return def;
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw new RmsError(720, "Cannot process the request");
        }
    }

    private static final Pattern TITLE = Pattern.compile("dc:title contains \"((?:\\\\.|[^\"\\\\])*)\"");
    private static final Pattern PARENT = Pattern.compile("@parentID = \"([^\"]*)\"");
    private static final Pattern CLASS = Pattern.compile("upnp:class derivedfrom \"([^\"]*)\"");

    /** Keeps the entries that every clause of the criteria (joined by "and") matches. */
    private List<Entry> filter(List<Entry> list, String criteria) throws RmsError {
        if (criteria == null || criteria.trim().isEmpty()) throw new RmsError(708, "Invalid search criteria");
        String rest = criteria;
        String title = null, parent = null, cls = null;
        Matcher m;
        if ((m = TITLE.matcher(rest)).find()) {
            title = m.group(1).replace("\\\"", "\"").replace("\\\\", "\\").toLowerCase(Locale.ROOT);
            rest = rest.replace(m.group(), "");
        }
        if ((m = PARENT.matcher(rest)).find()) {
            parent = m.group(1);
            rest = rest.replace(m.group(), "");
        }
        if ((m = CLASS.matcher(rest)).find()) {
            cls = m.group(1);
            rest = rest.replace(m.group(), "");
        }
        if (!rest.replace("and", "").trim().isEmpty()) throw new RmsError(708, "Invalid search criteria");
        List<Entry> out = new ArrayList<Entry>();
        for (Entry e : list) {
            if (title != null && !e.name().toLowerCase(Locale.ROOT).contains(title)) continue;
            if (parent != null && !parent.equals(e.parentId)) continue;
            if (cls != null && !upnpClass(e).startsWith(cls)) continue;
            out.add(e);
        }
        return out;
    }

    /** SortCriteria: comma-separated +key or -key; an unknown key is error 709. */
    private void sort(List<Entry> list, String criteria) throws RmsError {
        if (criteria == null || criteria.trim().isEmpty()) return;
        Comparator<Entry> order = null;
        for (String part : criteria.split(",")) {
            part = part.trim();
            boolean down = part.startsWith("-");
            String key = part.replaceFirst("^[+-]", "");
            Comparator<Entry> c;
            switch (key) {
            case "dc:title":
                c = Comparator.comparing(e -> e.name().toLowerCase(Locale.ROOT));
                break;
            case "dc:date":
                c = Comparator.comparingLong(e -> e.file.lastModified());
                break;
            case "res@size":
                c = Comparator.comparingLong(e -> e.file.isDirectory() ? 0 : e.file.length());
                break;
            case "dc:extension":
                c = Comparator.comparing(Entry::ext);
                break;
            case "upnp:class":
                c = Comparator.comparing(this::upnpClass);
                break;
            case "upnp:album":
                c = Comparator.comparing(e -> e.file.getParentFile().getName().toLowerCase(Locale.ROOT));
                break;
            // Artist and genre are never read from the files here, so these keys compare every
            // pair as equal. Because List.sort is stable, they keep the order set by earlier keys,
            // or the index order if they come first.
            case "upnp:artist":
            case "upnp:genre":
                c = (a, b) -> 0;
                break;
            default:
                throw new RmsError(709, "Invalid sort criteria");
            }
            if (down) c = c.reversed();
            order = order == null ? c : order.thenComparing(c);
        }
        list.sort(order);
    }

    private String upnpClass(Entry e) {
        switch (e.kind) {
        case "container": return "object.container";
        case "photo": return "object.item.imageItem.photo";
        case "music": return "object.item.audioItem.musicTrack";
        case "video": return "object.item.videoItem.movie";
        default: return "object.item.textItem";
        }
    }

    private String url(String kind, Entry e, String name) {
        return "http://" + HOST + ":" + port + "/" + kind + "/" + e.id + "/" + name;
    }

    private String didl(Entry e) {
        String date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.ROOT).format(new Date(e.file.lastModified()));
        StringBuilder s = new StringBuilder();
        if ("container".equals(e.kind)) {
            return s.append("<container id=\"").append(e.id).append("\" parentID=\"").append(e.parentId)
                    .append("\" restricted=\"1\" childCount=\"").append(e.children.size()).append("\" searchable=\"1\">")
                    .append("<dc:title>").append(esc(e.name())).append("</dc:title><dc:date>").append(date)
                    .append("</dc:date><upnp:class>object.container</upnp:class></container>").toString();
        }
        s.append("<item id=\"").append(e.id).append("\" parentID=\"").append(e.parentId).append("\" restricted=\"1\">")
                .append("<dc:title>").append(esc(e.name())).append("</dc:title><dc:date>").append(date)
                .append("</dc:date><dc:extension>").append(e.ext()).append("</dc:extension><upnp:class>")
                .append(upnpClass(e)).append("</upnp:class>");
        String media = url("media", e, esc(URLEncoder.encode(e.name(), StandardCharsets.UTF_8).replace("+", "%20")));
        String mime = mime(e.file.getName());
        if ("photo".equals(e.kind)) {
            BufferedImage img = read(e.file);
            String res = img == null ? "" : " resolution=\"" + img.getWidth() + "x" + img.getHeight() + "\"";
            s.append("<res size=\"").append(e.file.length()).append("\"").append(res)
                    .append(" protocolInfo=\"http-get:*:").append(mime).append(":*\">").append(media).append("</res>");
            s.append("<res protocolInfo=\"http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_SM\">")
                    .append(url("scaled", e, "640/sm.jpg")).append("</res>");
            s.append("<res protocolInfo=\"http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_TN\">")
                    .append(url("scaled", e, "160/tn.jpg")).append("</res>");
        } else if ("music".equals(e.kind)) {
            // No tags are read from the track in this stub. The album is the name of the track's
            // folder, and the artist and creator are always Unknown, whatever the file holds.
            s.append("<upnp:album>").append(esc(e.file.getParentFile().getName())).append("</upnp:album>")
                    .append("<upnp:artist>Unknown</upnp:artist><dc:creator>Unknown</dc:creator>");
            String duration = duration(e.file);
            s.append("<res size=\"").append(e.file.length()).append("\"")
                    .append(duration == null ? "" : " duration=\"" + duration + "\"")
                    .append(" protocolInfo=\"http-get:*:").append(mime).append(":*\">").append(media).append("</res>");
            Entry art = cover(e);
            if (art != null) {
                s.append("<res protocolInfo=\"http-get:*:image/jpeg:DLNA.ORG_PN=JPEG_TN\">")
                        .append(url("scaled", art, "160/art.jpg")).append("</res>");
            }
        } else {
            s.append("<res size=\"").append(e.file.length()).append("\" protocolInfo=\"http-get:*:")
                    .append(mime).append(":*\">").append(media).append("</res>");
        }
        return s.append("</item>").toString();
    }

    /** The first picture in a track's folder is its album art. */
    private Entry cover(Entry track) {
        Entry folder = entries.get(track.parentId);
        for (Entry c : folder.children) {
            if ("photo".equals(c.kind)) return c;
        }
        return null;
    }

    private static String duration(File f) {
        try {
            AudioFileFormat fmt = AudioSystem.getAudioFileFormat(f);
            // Java Sound reads only the formats it has providers for, such as WAV without extra
            // providers. Any other track, MP3 for example unless a provider is added, ends up in
            // the catch, and its res element gets no duration attribute.
            long ms = (long) (fmt.getFrameLength() * 1000L / fmt.getFormat().getFrameRate());
            return String.format(Locale.ROOT, "%d:%02d:%02d.%03d", ms / 3600000, ms / 60000 % 60, ms / 1000 % 60, ms % 1000);
        } catch (Exception e) {
            return null;
        }
    }

    private static String mime(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (ext) {
        case "jpg": case "jpeg": return "image/jpeg";
        case "png": return "image/png";
        case "gif": return "image/gif";
        case "mp3": return "audio/mpeg";
        case "wav": return "audio/x-wav";
        case "mp4": return "video/mp4";
        case "3gp": return "video/3gpp";
        case "avi": return "video/x-msvideo";
        case "txt": return "text/plain";
        case "pdf": return "application/pdf";
        case "doc": return "application/msword";
        default: return "application/octet-stream";
        }
    }

    // ---- files ----

    private void media(HttpExchange ex) throws IOException {
        Entry e = entryOf(ex);
        if (e == null || e.file.isDirectory()) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        long size = e.file.length();
        String range = ex.getRequestHeaders().getFirst("Range");
        long start = 0, end = size - 1;
        int status = 200;
        // Only one range of the form start- or start-end is read. HTTP also defines suffix ranges
        // such as bytes=-500 and lists of several ranges, which this stub does not serve.
        if (range != null && range.startsWith("bytes=")) {
            String[] se = range.substring(6).split("-", 2);
            start = Long.parseLong(se[0].trim());
            if (se.length > 1 && !se[1].trim().isEmpty()) end = Math.min(Long.parseLong(se[1].trim()), size - 1);
            if (start >= size || start > end) {
                ex.getResponseHeaders().set("Content-Range", "bytes */" + size);
                send(ex, 416, "text/plain", new byte[0]);
                return;
            }
            status = 206;
            ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + size);
        }
        ex.getResponseHeaders().set("Content-Type", mime(e.file.getName()));
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        long length = end - start + 1;
        try (RandomAccessFile in = new RandomAccessFile(e.file, "r")) {
            ex.sendResponseHeaders(status, length == 0 ? -1 : length);
            in.seek(start);
            OutputStream out = ex.getResponseBody();
            byte[] buf = new byte[8192];
            while (length > 0) {
                int n = in.read(buf, 0, (int) Math.min(buf.length, length));
                if (n < 0) break;
                out.write(buf, 0, n);
                length -= n;
            }
            out.close();
        } catch (IOException hungUp) {
            // The downloaders read only the headers of the first answer and then hang up.
        } finally {
            ex.close();
        }
    }

    /** /scaled/ID/MAX/NAME: the photo scaled to fit MAX pixels, as JPEG. */
    private void scaled(HttpExchange ex) throws IOException {
        Entry e = entryOf(ex);
        String[] parts = ex.getRequestURI().getPath().split("/");
        BufferedImage img = e == null ? null : read(e.file);
        if (img == null || parts.length < 5) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        int max = Integer.parseInt(parts[3]);
        double k = Math.min(1.0, (double) max / Math.max(img.getWidth(), img.getHeight()));
        int w = Math.max(1, (int) (img.getWidth() * k)), h = Math.max(1, (int) (img.getHeight() * k));
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(img, 0, 0, w, h, null);
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(out, "jpg", bytes);
        send(ex, 200, "image/jpeg", bytes.toByteArray());
    }

    private Entry entryOf(HttpExchange ex) {
        String[] parts = ex.getRequestURI().getPath().split("/");
        return parts.length > 2 ? entries.get(parts[2]) : null;
    }

    private static BufferedImage read(File f) {
        try {
            return ImageIO.read(f);
        } catch (IOException e) {
            return null;
        }
    }

    // ---- discovery ----

    /** Answers each discovery request with an advertisement, then the end of the replies, sent to the fixed reply port. */
    private void discovery() {
        byte[] buf = new byte[662];
        while (!udp.isClosed()) {
            try {
                DatagramPacket request = new DatagramPacket(buf, buf.length);
                udp.receive(request);
                if (request.getLength() < 530 || buf[529] != 'r') continue;
                Thread.sleep(300); // the app opens its reply socket only after it has sent
                byte[] ad = advertisement();
                udp.send(new DatagramPacket(ad, ad.length, request.getAddress(), ADVERTISE_PORT));
                // an empty datagram tells the app that no more advertisements follow
                udp.send(new DatagramPacket(new byte[0], 0, request.getAddress(), ADVERTISE_PORT));
            } catch (SocketException closed) {
                return;
            } catch (Exception e) {
                // keep answering
            }
        }
    }

    /** PACKET_NAS_ADVERTISEMENT: NUL-padded ASCII fields at fixed offsets, 662 bytes. */
    private byte[] advertisement() {
        byte[] ad = new byte[662];
        put(ad, 0, 20, HOST);
        put(ad, 120, 20, mac);
        put(ad, 140, 20, "StandInNAS");
        put(ad, 160, 256, "stand-in NAS serving " + content.getName());
        put(ad, 481, 24, "StandIn");
        put(ad, 603, 24, "StandIn");
        put(ad, 627, 24, "1.0");
        ad[529] = 'a';
        ad[530] = '1';
        return ad;
    }

    private static void put(byte[] dst, int offset, int size, String value) {
        byte[] b = value.getBytes(StandardCharsets.US_ASCII);
        System.arraycopy(b, 0, dst, offset, Math.min(size, b.length));
    }

    // ---- helpers ----

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<String, String>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void error(HttpExchange ex, int code, String description) throws IOException {
        xml(ex, "<response><errorCode>" + code + "</errorCode><errorDescription>" + description
                + "</errorDescription></response>");
    }

    /** UTF-8 XML sent as text/xml without a charset, as the app's readers expect. */
    static void xml(HttpExchange ex, String body) throws IOException {
        send(ex, 200, "text/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + body).getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) ex.getResponseBody().write(body);
        ex.close();
    }
}
