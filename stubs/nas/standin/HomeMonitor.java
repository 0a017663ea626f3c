/*
 * The stand-in NAS's home-monitoring side, for runs and tests on this machine (no real NAS or
 * camera can be had here). On 127.0.0.1 it serves the /xml actions the app sends to port 8000:
 * the cookie login and menu, the session check, the camera list made from the cameras it was
 * given, stream and recording start and stop, recording status and the recording list searched
 * by date; the snapshots and the recordings themselves. Each camera streams MJPEG on a port of
 * its own, cycling through the still pictures it was given; a recording writes that stream to an
 * AVI file of MJPEG frames, with its first frame as snapshot.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

public class HomeMonitor {
    public static final String FULL = "homemonitor";
    public static final String VIEW_ONLY = "homemonitor_view";
    private static final String BOUNDARY = "boundarydonotcross";
    private static final int FRAME_MS = 200;

    /** A camera: its pictures make its stream. */
    final class Camera {
        final int number;
        final String name;
        final String brand;
        final List<byte[]> frames = new ArrayList<byte[]>();
        ServerSocket socket;
        volatile Recording recording;

        Camera(int number, String name, String brand, File... pictures) throws IOException {
            this.number = number;
            this.name = name;
            this.brand = brand;
            for (File p : pictures) frames.add(Files.readAllBytes(p.toPath()));
        }

        byte[] frame(long tick) {
            return frames.get((int) (tick % frames.size()));
        }

        String path() {
            return "/rec/cam" + number;
        }
    }

    /** One recording: an AVI file of MJPEG frames and its snapshot. */
    final class Recording {
        final Camera camera;
        final long date = System.currentTimeMillis() / 1000;
        final String fileName;
        final String thumbnailName;
        final int number;
        Thread writer;

        Recording(Camera camera, int number) {
            this.camera = camera;
            this.number = number;
            String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.ROOT).format(new Date(date * 1000));
            this.fileName = "cam" + camera.number + "_" + stamp + "_" + number + ".avi";
            this.thumbnailName = fileName.replace(".avi", ".jpg");
        }
    }

    private final String user;
    private final String passwordHash;
    private final String menu;
    private final File recordings;
    private final List<Camera> cameras = new ArrayList<Camera>();
    private final List<Recording> done = new CopyOnWriteArrayList<Recording>();
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private HttpServer http;
    /** How many session checks it has answered. */
    public volatile int sessionChecks;

    /** menu is FULL, VIEW_ONLY, or null for a NAS without home monitoring. */
    public HomeMonitor(String user, String password, String menu, File recordings) {
        this.user = user;
        this.passwordHash = StandInNas.md5(password + "\n");
        this.menu = menu;
        this.recordings = recordings;
        recordings.mkdirs();
    }

    public HomeMonitor camera(String name, String brand, File... pictures) throws IOException {
        cameras.add(new Camera(cameras.size(), name, brand, pictures));
        return this;
    }

    public HomeMonitor start(int port) throws IOException {
        InetAddress host = InetAddress.getByName(StandInNas.HOST);
        http = HttpServer.create(new InetSocketAddress(host, port), 0);
        http.createContext("/xml", this::xml);
        http.createContext("/snapshot/", ex -> file(ex, new File(recordings, ex.getRequestURI().getPath().substring(10))));
        http.createContext("/download/from_share", ex -> {
            String path = StandInNas.query(ex).getOrDefault("path", "");
            file(ex, new File(recordings, path.substring(path.lastIndexOf('/') + 1)));
        });
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
        for (Camera c : cameras) {
            c.socket = new ServerSocket(0, 10, host);
            Thread t = new Thread(() -> serveStream(c), "camera " + c.number);
            t.setDaemon(true);
            t.start();
        }
        return this;
    }

    public void stop() {
        // A delay, not 0: see StandInNas.stop.
        if (http != null) http.stop(1);
        for (Camera c : cameras) {
            try {
                if (c.socket != null) c.socket.close();
            } catch (IOException e) {
                // closed already
            }
            stopRecording(c);
        }
    }

    /** Recordings made so far, oldest first. */
    public int recordingCount() {
        return done.size();
    }

    // ---- /xml ----

    private void xml(HttpExchange ex) throws IOException {
        Map<String, String> q = StandInNas.query(ex);
        String action = q.getOrDefault("action", "");
        if (action.equals("login.doLogin")) {
            if (user.equals(q.get("userId")) && passwordHash.equals(q.get("userPassword"))) {
                String sid = UUID.randomUUID().toString();
                sessions.add(sid);
                ex.getResponseHeaders().add("Set-Cookie", "HMSESSION=" + sid + "; Path=/");
                ok(ex, "");
            } else {
                reply(ex, "<result>fail</result><errorMsg>login failed</errorMsg>");
            }
            return;
        }
        if (!loggedIn(ex)) {
            reply(ex, "<result>fail</result><errorCode>1000</errorCode><errorMsg>session expired</errorMsg>");
            return;
        }
        Camera cam = camera(q.get("usbVideoNum"));
        switch (action) {
        case "main.getMenu":
            ok(ex, menu == null ? "" : "<menu_list>" + menu + "</menu_list>");
            break;
        case "main.checkSession":
            sessionChecks++;
            ok(ex, "");
            break;
        case "homeMon.setUsbStreamStart":
        case "homeMon.setUsbStreamStop":
            ok(ex, "");
            break;
        case "homeMon.getUsbList":
            StringBuilder list = new StringBuilder();
            for (Camera c : cameras) {
                list.append("<usbCamList><usbCamName>").append(StandInNas.esc(c.name)).append("</usbCamName><usbCamBrand>")
                        .append(StandInNas.esc(c.brand)).append("</usbCamBrand><usbVideoNum>").append(c.number)
                        .append("</usbVideoNum><portNum>").append(c.socket.getLocalPort()).append("</portNum><recordingPath>")
                        .append(c.path()).append("</recordingPath></usbCamList>");
            }
            ok(ex, list.toString());
            break;
        case "homeMon.setUsbRecStart":
            if (cam == null || !FULL.equals(menu) || cam.recording != null) {
                reply(ex, "<result>fail</result><errorMsg>cannot record</errorMsg>");
            } else {
                startRecording(cam);
                ok(ex, "");
            }
            break;
        case "homeMon.setUsbRecStop":
            if (cam != null) stopRecording(cam);
            ok(ex, "");
            break;
        case "homeMon.getUsbRecStatus":
            if (cam != null && cam.recording != null) ok(ex, "");
            else reply(ex, "<result>fail</result><errorMsg>not recording</errorMsg>");
            break;
        case "homeMon.getRecFileList":
            recordingList(ex, q);
            break;
        default:
            reply(ex, "<result>fail</result><errorMsg>unknown action</errorMsg>");
        }
    }

    private boolean loggedIn(HttpExchange ex) {
        for (String cookie : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String part : cookie.split(";")) {
                String[] kv = part.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals("HMSESSION") && sessions.contains(kv[1])) return true;
            }
        }
        return false;
    }

    private Camera camera(String number) {
        for (Camera c : cameras) {
            if (String.valueOf(c.number).equals(number)) return c;
        }
        return null;
    }

    /** Recordings between two local dates (yyyy.MM.dd, inclusive) of one camera or all, a page at a time. */
    private void recordingList(HttpExchange ex, Map<String, String> q) throws IOException {
        SimpleDateFormat day = new SimpleDateFormat("yyyy.MM.dd", Locale.ROOT);
        String from = q.getOrDefault("periodStart", "0000.00.00");
        String to = q.getOrDefault("periodStop", "9999.99.99");
        String model = q.getOrDefault("searchModel", "");
        List<Recording> found = new ArrayList<Recording>();
        for (Recording r : done) {
            String d = day.format(new Date(r.date * 1000));
            if (d.compareTo(from) >= 0 && d.compareTo(to) <= 0 && (model.isEmpty() || model.equals(String.valueOf(r.camera.number)))) {
                found.add(r);
            }
        }
        int per = Integer.parseInt(q.getOrDefault("itemsPerPage", "20"));
        int page = Integer.parseInt(q.getOrDefault("page", "0"));
        StringBuilder body = new StringBuilder("<totalCount>" + found.size() + "</totalCount>");
        for (int i = page * per; i < Math.min(found.size(), (page + 1) * per); i++) {
            Recording r = found.get(i);
            body.append("<recFileList><number>").append(r.number).append("</number><fileName>").append(r.fileName)
                    .append("</fileName><thumbnailName>").append(r.thumbnailName).append("</thumbnailName><recordingPath>")
                    .append(r.camera.path()).append("</recordingPath><recordingDate>").append(r.date)
                    .append("</recordingDate></recFileList>");
        }
        ok(ex, body.toString());
    }

    private static void ok(HttpExchange ex, String data) throws IOException {
        reply(ex, "<result>ok</result><data>" + data + "</data>");
    }

    private static void reply(HttpExchange ex, String body) throws IOException {
        StandInNas.xml(ex, "<output>" + body + "</output>");
    }

    private static void file(HttpExchange ex, File f) throws IOException {
        if (!f.isFile()) {
            StandInNas.send(ex, 404, "text/plain", new byte[0]);
        } else {
            StandInNas.send(ex, 200, f.getName().endsWith(".jpg") ? "image/jpeg" : "video/x-msvideo", Files.readAllBytes(f.toPath()));
        }
    }

    // ---- streams and recordings ----

    /** HTTP/1.0, connection close, multipart JPEG parts, until the viewer hangs up. */
    private void serveStream(Camera c) {
        while (!c.socket.isClosed()) {
            try {
                Socket s = c.socket.accept();
                Thread t = new Thread(() -> stream(c, s), "camera " + c.number + " viewer");
                t.setDaemon(true);
                t.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private void stream(Camera c, Socket s) {
        try (Socket socket = s) {
            InputStream in = socket.getInputStream();
            int b, run = 0;
            while (run < 4 && (b = in.read()) != -1) { // request line and headers end with an empty line
                run = (b == '\r' || b == '\n') ? run + 1 : 0;
            }
            OutputStream out = socket.getOutputStream();
            out.write(("HTTP/1.0 200 OK\r\nConnection: close\r\nCache-Control: no-cache\r\n"
                    + "Content-Type: multipart/x-mixed-replace;boundary=" + BOUNDARY + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            for (long tick = 0; ; tick++) {
                byte[] jpeg = c.frame(tick);
                out.write(("--" + BOUNDARY + "\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n")
                        .getBytes(StandardCharsets.US_ASCII));
                out.write(jpeg);
                out.write("\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
                Thread.sleep(FRAME_MS);
            }
        } catch (IOException | InterruptedException viewerLeft) {
            // the viewer closed the connection
        }
    }

    private synchronized void startRecording(Camera c) {
        Recording r = new Recording(c, done.size() + 1);
        c.recording = r;
        r.writer = new Thread(() -> record(r), "recording " + r.fileName);
        r.writer.setDaemon(true);
        r.writer.start();
    }

    private synchronized void stopRecording(Camera c) {
        Recording r = c.recording;
        if (r == null) return;
        c.recording = null;
        try {
            r.writer.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        done.add(r);
    }

    /** Writes frames into a RIFF AVI (MJPG, 5 frames a second) until the recording stops. */
    private void record(Recording r) {
        File avi = new File(recordings, r.fileName);
        try (RandomAccessFile f = new RandomAccessFile(avi, "rw")) {
            byte[] first = r.camera.frame(0);
            Files.write(new File(recordings, r.thumbnailName).toPath(), first);
            f.setLength(0);
            f.write(new byte[224]); // headers, written when the frame count is known
            int frames = 0, largest = 0;
            long tick = 0;
            do {
                byte[] jpeg = r.camera.frame(tick++);
                f.write("00dc".getBytes(StandardCharsets.US_ASCII));
                f.write(le(jpeg.length));
                f.write(jpeg);
                if (jpeg.length % 2 == 1) f.write(0);
                frames++;
                largest = Math.max(largest, jpeg.length);
                Thread.sleep(FRAME_MS);
            } while (r.camera.recording == r);
            long end = f.length();
            f.seek(0);
            f.write(aviHeaders(end, frames, largest));
        } catch (IOException | InterruptedException e) {
            // a broken recording stays as far as it was written
        }
    }

    private static byte[] aviHeaders(long fileLength, int frames, int largest) {
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(224).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt((int) fileLength - 8).put("AVI ".getBytes(StandardCharsets.US_ASCII));
        b.put("LIST".getBytes(StandardCharsets.US_ASCII)).putInt(192).put("hdrl".getBytes(StandardCharsets.US_ASCII));
        // The width and height fields of avih and of the strf bitmap header are written as 0 here.
        // The AVI format keeps the frame size in pixels in those fields, and this stub never reads
        // the size out of its JPEG pictures.
        b.put("avih".getBytes(StandardCharsets.US_ASCII)).putInt(56).putInt(FRAME_MS * 1000).putInt(largest * 5).putInt(0)
                .putInt(0x10).putInt(frames).putInt(0).putInt(1).putInt(largest).putInt(0).putInt(0).putInt(0).putInt(0).putInt(0).putInt(0);
        b.put("LIST".getBytes(StandardCharsets.US_ASCII)).putInt(116).put("strl".getBytes(StandardCharsets.US_ASCII));
        b.put("strh".getBytes(StandardCharsets.US_ASCII)).putInt(56).put("vids".getBytes(StandardCharsets.US_ASCII))
                .put("MJPG".getBytes(StandardCharsets.US_ASCII)).putInt(0).putShort((short) 0).putShort((short) 0).putInt(0)
                .putInt(1).putInt(5).putInt(0).putInt(frames).putInt(largest).putInt(-1).putInt(0).putLong(0);
        b.put("strf".getBytes(StandardCharsets.US_ASCII)).putInt(40).putInt(40).putInt(0).putInt(0).putShort((short) 1)
                .putShort((short) 24).put("MJPG".getBytes(StandardCharsets.US_ASCII)).putInt(0).putInt(0).putInt(0).putInt(0).putInt(0);
        b.put("LIST".getBytes(StandardCharsets.US_ASCII)).putInt((int) fileLength - 220).put("movi".getBytes(StandardCharsets.US_ASCII));
        return b.array();
    }

    private static byte[] le(int v) {
        return new byte[] {(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }
}
