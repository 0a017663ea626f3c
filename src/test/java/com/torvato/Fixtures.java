/*
 * Writes a fixed tree of sample photos, music, videos, documents and downloads under a given
 * folder, writes extra photos, tracks, videos and camera frames on demand, and puts photos, tracks
 * and videos into the device's external storage with matching rows in the MediaStore content
 * provider. Every public method goes through one of four private writers: photo, tone, bytes and
 * text. Each writer first creates missing parent folders through prepare and afterwards sets the
 * file's modification time through dated, as a whole-day offset from BASE. Images are a solid fill
 * with a white oval and audio is a sine wave. Binary files come from a Random seeded with their
 * size, so a rerun writes the same bytes.
 */
package com.torvato;

import android.content.ContentValues;
import android.content.Context;
import android.os.Environment;
import android.provider.MediaStore;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/** Makes a small content folder for the stand-in NAS: photos, music, videos, documents, downloads. */
public final class Fixtures {
    /** Download files: one whose size is an exact multiple of the 8-way part size, one that is not, a large one. */
    public static final int EXACT = 262144, ODD = 300001, LARGE = 8 << 20;
    /**
     * Milliseconds in one day, as a long so that dated's day * DAY is done in long arithmetic for
     * negative or large offsets.
     */
    private static final long DAY = 24L * 3600 * 1000;
    /**
     * Origin of every timestamp written here; files differ from it only by whole days.
     */
    private static final long BASE = 1325376000000L; // 2012-01-01

    private Fixtures() {
    }

    /**
     * Returns dir so a caller can build and pass the folder in one expression, as
     * HomeMonitorTest's setUp does. Day offsets keep timestamps apart by area: photos 0–5, music 0
     * and 6–8, videos 9–10, documents 11–13, the numbered documents 14–38 (doc_01 at 14, doc_25 at
     * 38) and downloads 40–42.
     */
    public static File content(File dir) throws IOException {
        // Puts AWT in headless mode before any image is drawn, so drawing and encoding do not try
        // to use a display.
        System.setProperty("java.awt.headless", "true");
        photo(new File(dir, "photos/beach.jpg"), 1600, 1200, Color.BLUE, 3);
        photo(new File(dir, "photos/city.jpg"), 800, 600, Color.GRAY, 1);
        photo(new File(dir, "photos/dog.png"), 640, 480, Color.ORANGE, 5);
        photo(new File(dir, "photos/holiday/forest.jpg"), 1024, 768, Color.GREEN, 2);
        photo(new File(dir, "photos/holiday/garden.jpg"), 300, 200, Color.PINK, 4);
        photo(new File(dir, "music/Album One/cover.jpg"), 200, 200, Color.RED, 0);
        tone(new File(dir, "music/Album One/song_a.wav"), 2, 440, 6);
        tone(new File(dir, "music/Album One/song_b.wav"), 3, 550, 7);
        tone(new File(dir, "music/Album Two/tune_c.wav"), 4, 660, 8);
        bytes(new File(dir, "videos/clip_one.mp4"), 150000, 9);
        bytes(new File(dir, "videos/clip_two.3gp"), 90000, 10);
        text(new File(dir, "documents/readme.txt"), "Stand-in NAS sample document.\n", 11);
        bytes(new File(dir, "documents/report.pdf"), 4000, 12);
        text(new File(dir, "documents/nested/deeper/notes.txt"), "Nested notes.\n", 13);
        for (int i = 1; i <= 25; i++) {
            // Zero-padded to two digits so the names sort in number order, doc_01 through doc_25.
            text(new File(dir, String.format("documents/many/doc_%02d.txt", i)), "Document " + i + "\n", 13 + i);
        }
        // EXACT is 262144 = 8 × 32768, so it splits evenly into eight parts. ODD is 300001 = 8 ×
        // 37500 + 1. LARGE is 8 << 20 = 8,388,608 bytes.
        bytes(new File(dir, "downloads/exact.bin"), EXACT, 40);
        bytes(new File(dir, "downloads/odd.bin"), ODD, 41);
        bytes(new File(dir, "downloads/large.bin"), LARGE, 42);
        return dir;
    }

    /** count more small photos, photos/more/pic_01.jpg on, each a day older than the one after it. */
    public static void morePhotos(File content, int count) throws IOException {
        for (int i = 1; i <= count; i++) {
            // The day offset i - count - 1 runs from -count for pic_01 up to -1 for the last, so
            // all fall before BASE; count 3 gives days -3, -2, -1. A count of zero or less writes
            // nothing.
            photo(new File(content, String.format("photos/more/pic_%02d.jpg", i)), 40, 30, Color.CYAN, i - count - 1);
        }
    }

    /** count more one-second tracks, music/More/track_01.wav on. */
    public static void moreTracks(File content, int count) throws IOException {
        for (int i = 1; i <= count; i++) {
            // Track i lasts one second at 300 + 10·i Hz and is dated day -i, so later tracks are
            // older: with count 2, track_01 is 310 Hz at day -1 and track_02 is 320 Hz at day -2.
            tone(new File(content, String.format("music/More/track_%02d.wav", i)), 1, 300 + 10 * i, -i);
        }
    }

    /** Tracks of the phone itself, in its storage and in its media store. */
    public static List<File> phoneTracks(Context context, String... names) throws IOException {
        List<File> files = new ArrayList<File>();
        // day is pre-incremented below, so the first name gets day 1 and ALBUM_ID 1, the second
        // gets 2, and so on.
        int day = 0;
        for (String name : names) {
            File f = new File(Environment.getExternalStorageDirectory(), "Music/" + name);
            tone(f, 3, 500, ++day);
            ContentValues v = new ContentValues();
            v.put(MediaStore.Audio.Media.DISPLAY_NAME, name);
            v.put(MediaStore.Audio.Media.DATA, f.getPath());
            v.put(MediaStore.Audio.Media.SIZE, f.length());
            // DATE_ADDED is in seconds, hence the millisecond modification time divided by 1000.
            // SIZE and the date are read after tone has written and dated the file, so both
            // describe the file as written.
            v.put(MediaStore.Audio.Media.DATE_ADDED, f.lastModified() / 1000);
            v.put(MediaStore.Audio.Media.ALBUM, "Phone");
            v.put(MediaStore.Audio.Media.ALBUM_ID, day);
            // genres run the other way from the names and albums
            v.put(MediaStore.Audio.AudioColumns.GENRE, "Genre " + (names.length - day));
            v.put(MediaStore.Audio.Media.ARTIST, "Me");
            v.put(MediaStore.Audio.Media.ARTIST_ID, 1);
            v.put(MediaStore.Audio.Media.DURATION, 3000);
            // Each row goes into the external audio table; the Uri that insert returns is not
            // kept.
            context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
            files.add(f);
        }
        return files;
    }

    /** count more small videos, videos/more/clip_01.mp4 on. */
    public static void moreVideos(File content, int count) throws IOException {
        for (int i = 1; i <= count; i++) {
            // Size 20000 + i gives each clip a different length and, because bytes seeds Random
            // with the size, different content. Day -i dates later clips earlier.
            bytes(new File(content, String.format("videos/more/clip_%02d.mp4", i)), 20000 + i, -i);
        }
    }

    /** Videos of the phone itself, in its storage and in its media store. */
    public static void phoneVideos(Context context, String... names) throws IOException {
        // Unlike phoneTracks and phonePhotos this returns nothing. Every clip is 50000 bytes, so
        // all of them hold the same bytes.
        int day = 0;
        for (String name : names) {
            File f = new File(Environment.getExternalStorageDirectory(), "DCIM/Video/" + name);
            bytes(f, 50000, ++day);
            ContentValues v = new ContentValues();
            v.put(MediaStore.Video.Media.TITLE, name);
            v.put(MediaStore.Video.Media.DISPLAY_NAME, name);
            v.put(MediaStore.Video.Media.DATA, f.getPath());
            v.put(MediaStore.Video.Media.SIZE, f.length());
            // DATE_TAKEN is stored in milliseconds as lastModified gives it, unlike the seconds
            // used for the audio DATE_ADDED.
            v.put(MediaStore.Video.Media.DATE_TAKEN, f.lastModified());
            v.put(MediaStore.Video.Media.DURATION, 10000);
            context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, v);
        }
    }

    /** Still pictures a camera streams: count small JPEGs in dir. */
    public static File[] cameraPictures(File dir, Color color, int count) throws IOException {
        File[] pictures = new File[count];
        // Frame i is 160 + 16·i pixels wide, so three frames are 160, 176 and 192 wide; all are
        // 120 high and dated day 0. The array is in frame_0, frame_1, … order.
        for (int i = 0; i < count; i++) {
            pictures[i] = new File(dir, "frame_" + i + ".jpg");
            photo(pictures[i], 160 + 16 * i, 120, color, 0);
        }
        return pictures;
    }

    /** Photos of the phone itself, in its storage and in its media store. */
    public static List<File> phonePhotos(Context context, String... names) throws IOException {
        List<File> files = new ArrayList<File>();
        int day = 0;
        for (String name : names) {
            File f = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/" + name);
            // photo picks the encoder from the name's extension, while MIME_TYPE below is
            // image/jpeg for every name. Photos are dated days 1, 2, … in name order.
            photo(f, 320, 240, Color.MAGENTA, ++day);
            ContentValues v = new ContentValues();
            v.put(MediaStore.Images.Media.DISPLAY_NAME, name);
            v.put(MediaStore.Images.Media.DATA, f.getPath());
            v.put(MediaStore.Images.Media.SIZE, f.length());
            v.put(MediaStore.Images.Media.DATE_TAKEN, f.lastModified());
            v.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
            files.add(f);
        }
        return files;
    }

    /**
     * Creates any missing parent folders of f and returns f, so writers can open it inline as
     * their target.
     */
    private static File prepare(File f) {
        f.getParentFile().mkdirs();
        return f;
    }

    /**
     * For example, day -3 gives BASE - 259,200,000 ms. The result of setLastModified is not
     * checked.
     */
    private static void dated(File f, int day) {
        f.setLastModified(BASE + day * DAY);
    }

    /**
     * The oval's box is inset by a quarter on each side: for 800×600 it is 400×300 at (200, 150).
     * dispose releases the graphics context before encoding; the pixels stay in img.
     */
    private static void photo(File f, int w, int h, Color color, int day) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, w, h);
        g.setColor(Color.WHITE);
        g.fillOval(w / 4, h / 4, w / 2, h / 2);
        g.dispose();
        String name = f.getName();
        // The format name is whatever follows the last dot ("jpg", "png"). lastIndexOf returns -1
        // for a name with no dot, so the whole name would be passed.
        ImageIO.write(img, name.substring(name.lastIndexOf('.') + 1), prepare(f));
        // Dating must come after the write, because writing the file sets a new modification time.
        dated(f, day);
    }

    /**
     * Mono, 8-bit signed, little-endian audio at 8000 samples per second, so 2 seconds make 16000
     * bytes. Each sample is sin(2π·hz·i/8000)·100, which stays inside a signed byte's −128..127.
     */
    private static void tone(File f, int seconds, int hz, int day) throws IOException {
        float rate = 8000;
        byte[] pcm = new byte[(int) rate * seconds];
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = (byte) (Math.sin(2 * Math.PI * hz * i / rate) * 100);
        }
        AudioFormat fmt = new AudioFormat(rate, 8, 1, true, false);
        // The stream length is counted in frames. With one byte per frame it equals pcm.length.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), fmt, pcm.length),
                javax.sound.sampled.AudioFileFormat.Type.WAVE, prepare(f));
        dated(f, day);
    }

    private static void bytes(File f, int size, int day) throws IOException {
        byte[] data = new byte[size];
        // Seeding with size makes the content repeatable, and any two files of equal size get
        // identical bytes.
        new Random(size).nextBytes(data);
        try (FileOutputStream out = new FileOutputStream(prepare(f))) {
            out.write(data);
        }
        dated(f, day);
    }

    private static void text(File f, String body, int day) throws IOException {
        try (FileOutputStream out = new FileOutputStream(prepare(f))) {
            // Writes UTF-8 bytes, so the file length is the byte count, not the character count.
            out.write(body.getBytes("UTF-8"));
        }
        dated(f, day);
    }
}
