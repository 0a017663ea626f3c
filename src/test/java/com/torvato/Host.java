package com.torvato;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.widget.ListView;

import com.torvato.ui.MyData;
import com.torvato.ui.dao.ServerInfoDAO;
import com.torvato.ui.vo.ServerInfoData;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;


import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Puts the Robolectric host in a phone's usual state: storage mounted, Wi-Fi on, strict activity resolution. */
public final class Host {
    private Host() {
    }

    /** Where the social-services stand-in listens. */
    public static final int SOCIAL_PORT = 8090;

    public static Application phone() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(app).checkActivities(true);
        shadowOf(app).grantPermissions(android.Manifest.permission.INTERNET);
        standin.Social.point(SOCIAL_PORT);
        System.setProperty("nasdetector.address", "127.0.0.1");
        Robolectric.setupContentProvider(MediaStoreHost.class, "media");
        // a web browser for http links
        android.content.ComponentName browser = new android.content.ComponentName("org.example.browser", "org.example.browser.Browser");
        android.content.IntentFilter web = new android.content.IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        // 1 GB free of 4 GB on the phone's storage
        org.robolectric.shadows.ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 18, 1 << 18);
        return app;
    }

    /**
     * The host plays no sound: its media player is told the length of each file the stand-in NAS
     * serves and of each local file it is asked for, and a screen that binds to the music
     * service gets the app's own service.
     */
    public static void media(standin.StandInNas nas) {
        for (java.util.Map.Entry<String, java.io.File> f : nas.files().entrySet()) {
            org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(
                    org.robolectric.shadows.util.DataSource.toDataSource(f.getKey()), info(f.getValue()));
        }
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> {
            java.io.File file = new java.io.File(
                    org.robolectric.util.ReflectionHelpers.<String>getField(source, "dataSource"));
            return file.exists() ? info(file) : null;
        });
        Application app = RuntimeEnvironment.getApplication();
        com.torvato.ui.music.MyDataMusicPlayService service =
                Robolectric.buildService(com.torvato.ui.music.MyDataMusicPlayService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new android.content.ComponentName(app, com.torvato.ui.music.MyDataMusicPlayService.class), service.onBind(null));
    }

    /** A WAV file's real length; any other file plays for ten seconds. Preparing takes 100 ms. */
    private static org.robolectric.shadows.ShadowMediaPlayer.MediaInfo info(java.io.File file) {
        int ms = 10000;
        try {
            javax.sound.sampled.AudioFileFormat f = javax.sound.sampled.AudioSystem.getAudioFileFormat(file);
            ms = (int) (f.getFrameLength() * 1000L / f.getFormat().getFrameRate());
        } catch (Exception notWav) {
            // keeps ten seconds
        }
        return new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(ms, 100);
    }

    /** Starts the app, lets the host's player know the stand-in's files, and logs in to the stand-in. */
    public static MyData loggedIn(standin.StandInNas nas) {
        MyData home = launch();
        media(nas);
        saveServer(home);
        logIn(home);
        return home;
    }

    /** Saves the stand-in on 49815 as a server with its account, as the add form does. */
    public static void saveServer(android.content.Context context) {
        ServerInfoData saved = new ServerInfoData();
        saved.ipDomain = "127.0.0.1";
        saved.serverPort = "49815";
        saved.userId = "admin";
        saved.userPassword = "secret";
        saved.isUserIdSave = true;
        saved.isUserPwdSave = true;
        new ServerInfoDAO().insert(context, saved);
    }

    /** Logs in as the user does: Settings, the server list, a tap on the saved server (row 1, under its title). */
    public static void logIn(MyData home) {
        home.findViewById(R.id.tableSetBtn).performClick();
        Activity settings = next(home);
        tap(settings, R.id.main_list, 0);
        Activity list = next(settings);
        waitFor(() -> ((ListView) list.findViewById(R.id.ListView01)).getAdapter() != null);
        tap(list, R.id.ListView01, 1);
        waitFor(list::isFinishing);
        org.junit.Assert.assertTrue(((com.torvato.ui.MyDataApplication) home.getApplication()).isLoginState());
    }

    /** Taps the row at position in the list listId of a. */
    public static void tap(Activity a, int listId, int position) {
        ListView list = (ListView) a.findViewById(listId);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /** The text of the TextView id of a. */
    public static String text(Activity a, int id) {
        return ((android.widget.TextView) a.findViewById(id)).getText().toString();
    }

    /** Starts the app as the launcher does and returns the home screen the intro hands over to. */
    public static MyData launch() {
        phone();
        LG_NAS_Intro intro = Robolectric.buildActivity(LG_NAS_Intro.class).setup().get();
        wait(2100);
        return (MyData) next(intro);
    }

    /** Creates and resumes the activity that from started last. */
    public static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until done holds, for at most 20 seconds. */
    public static void waitFor(java.util.function.BooleanSupplier done) {
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
        org.junit.Assert.assertTrue("timed out", done.getAsBoolean());
    }

    /** Runs the main looper for the given time. */
    public static void wait(int millis) {
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }
}
