/*
 * Robolectric tests that drive the app's home monitor screens against a StandInNas on port 49815
 * and a HomeMonitor on port 8000. setUp starts the NAS on Fixtures content, launches the home
 * screen and saves the server. Each test then calls monitor(menu) to start a two-camera monitor
 * and log in again. The helpers menu, live and recordings go from the home screen to the monitor
 * menu, the live view and the recordings search, each waiting until its screen has loaded.
 * slowMonitor points ConnectInfo's static home monitor port at a socket that accepts connections
 * and never answers, to time the given work, and restores the port afterwards.
 */
package com.torvato;

import static com.torvato.Host.tap;
import static com.torvato.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.torvato.lib.core.ConnectInfo;
import com.torvato.lib.xml.ConnectManager;
import com.torvato.ui.MyData;
import com.torvato.ui.MyDataApplication;
import com.torvato.ui.homemonitor.HomeMonitorMain;
import com.torvato.ui.homemonitor.HomeMonitorPlayer;
import com.torvato.ui.homemonitor.HomeMonitorSearch;
import com.torvato.ui.homemonitor.HomeMonitorView;
import com.torvato.ui.homemonitor.MjpegView;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.HomeMonitor;
import standin.StandInNas;

/**
 * Native graphics mode makes Robolectric render bitmaps and canvases for real instead of stubbing
 * them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeMonitorTest {
    /**
     * Every folder used here (NAS content, camera frames, recordings) comes from this rule and is
     * removed after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StandInNas nas;
    private HomeMonitor monitor;
    private MyData home;
    private MyDataApplication app;
    private File recordings;

    @Before
    public void setUp() throws Exception {
        // The same admin/secret pair is given to each HomeMonitor and used by apiRecording's
        // login.
        nas = new StandInNas(Fixtures.content(tmp.newFolder()), "admin", "secret").start(49815);
        home = Host.launch();
        app = (MyDataApplication) home.getApplication();
        Host.saveServer(app);
    }

    @After
    public void tearDown() {
        nas.stop();
        // monitor stays null for a test that never called monitor(...).
        if (monitor != null) monitor.stop();
    }

    private void monitor(String menu) throws Exception {
        // Every monitor starts on port 8000, so the previous one is stopped first. recordings gets
        // a fresh folder so recordingCount and the AVI lookup see only this monitor's files. The
        // first camera has three blue frames and the second two green ones.
        if (monitor != null) monitor.stop();
        recordings = tmp.newFolder();
        monitor = new HomeMonitor("admin", "secret", menu, recordings)
                .camera("Door", "Acme", Fixtures.cameraPictures(tmp.newFolder(), Color.BLUE, 3))
                .camera("Garden", "Bolt", Fixtures.cameraPictures(tmp.newFolder(), Color.GREEN, 2))
                .start(8000);
        // Logs out and back in so the app connects afresh; the flag checks after each monitor(...)
        // call depend on this.
        app.logOut();
        Host.logIn(home);
    }

    private HomeMonitorMain menu() {
        // Each call opens a new HomeMonitorMain from the same home activity and returns the
        // activity that click started.
        home.findViewById(R.id.tableHomeMtrBtn).performClick();
        return (HomeMonitorMain) Host.next(home);
    }

    private HomeMonitorView live() {
        HomeMonitorMain main = menu();
        // Row 0 opens the live view. The view is returned only once its picture has moved past
        // position 0 and the large progress spinner is gone, so callers get a stream that is
        // already playing.
        tap(main, R.id.homeMtrListView, 0);
        HomeMonitorView view = (HomeMonitorView) Host.next(main);
        MjpegView picture = (MjpegView) view.findViewById(R.id.mMJPEGPlayer);
        Host.waitFor(() -> picture.getCurrentPos() > 0
                && view.findViewById(R.id.homemonitoring_progress_large).getVisibility() == View.GONE);
        return view;
    }

    @Test
    public void fullRightsRecordViewOnlyCannotAndNoMenuIsNotSupported() throws Exception {
        monitor(HomeMonitor.VIEW_ONLY);
        assertTrue(app.isHomeMonitorUseMenu());
        HomeMonitorView view = live();
        assertFalse(view.findViewById(R.id.btn_homemonitoring_recordHorizontal).isEnabled());
        view.finish();

        // The same app is checked under three menu settings in turn, each set up by restarting the
        // monitor and logging in again.
        monitor(HomeMonitor.FULL);
        assertTrue(ConnectManager.isRecorderable);
        assertTrue(live().findViewById(R.id.btn_homemonitoring_recordHorizontal).isEnabled());

        // With no menu, tapping the live view row shows the not-supported message dialog instead
        // of opening the view.
        monitor(null);
        assertFalse(app.isHomeMonitorUseMenu());
        tap(menu(), R.id.homeMtrListView, 0);
        assertEquals(app.getString(R.string.home_monitor_support_message),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());
    }

    @Test
    public void homeScreenKeepsTheSessionAlive() throws Exception {
        monitor(HomeMonitor.FULL);
        // sessionChecks counts the checks the monitor has received. Waiting 2·delay + 100 ms
        // covers two check intervals, and waitFor allows for scheduling lag before it requires two
        // new checks.
        int before = monitor.sessionChecks;
        int delay = app.getResources().getInteger(R.integer.session_check_delay);
        Host.wait(2 * delay + 100);
        Host.waitFor(() -> monitor.sessionChecks >= before + 2);

        // A home monitor that is slow to answer does not hold up the home screen.
        assertTrue(slowMonitor(() -> Host.wait(delay + 100)) < 3000);
    }

    /**
     * The longest time, in milliseconds, that the given work keeps the main thread while the home
     * monitor takes each connection and answers nothing for 5 seconds. The work is repeated until
     * the app has asked the home monitor something.
     */
    private static long slowMonitor(Runnable work) throws Exception {
        // The static port is saved so that the finally block can restore it even if work throws.
        String port = ConnectInfo.SERVER_HOME_MONITOR_PORT;
        AtomicInteger taken = new AtomicInteger();
        long longest = 0;
        // Port 0 lets the system pick a free port. The socket is bound to StandInNas.HOST, the
        // address the app talks to, so changing only the port sends the app here.
        try (ServerSocket slow = new ServerSocket(0, 10, InetAddress.getByName(StandInNas.HOST))) {
            // Each accepted connection is counted and then left without a reply; a daemon Timer
            // closes it after 5 seconds. The loop ends when the try-with-resources closes slow and
            // accept throws.
            new Thread(() -> {
                try {
                    while (true) {
                        Socket s = slow.accept();
                        taken.incrementAndGet();
                        new Timer(true).schedule(new TimerTask() {
                            public void run() {
                                try {
                                    s.close();
                                } catch (IOException e) {
                                    // closed already
                                }
                            }
                        }, 5000);
                    }
                } catch (IOException closed) {
                    // the test is done with it
                }
            }).start();
            ConnectInfo.SERVER_HOME_MONITOR_PORT = String.valueOf(slow.getLocalPort());
            // At most 50 rounds. Each round runs work once, records its time in milliseconds, then
            // polls up to 10 times at 50 ms (500 ms at most) for a connection. Rounds stop as soon
            // as one connection has been taken.
            for (int i = 0; i < 50 && taken.get() == 0; i++) {
                long start = System.nanoTime();
                work.run();
                longest = Math.max(longest, (System.nanoTime() - start) / 1000000);
                for (int j = 0; j < 10 && taken.get() == 0; j++) Thread.sleep(50);
            }
        } finally {
            ConnectInfo.SERVER_HOME_MONITOR_PORT = port;
        }
        // If the app never connected, the timing would say nothing about a slow monitor, so that
        // case fails the test.
        assertTrue(taken.get() > 0);
        return longest;
    }

    @Test
    public void liveViewShowsTheCameraSwitchesCameraAndStopsOnLeaving() throws Exception {
        monitor(HomeMonitor.FULL);
        HomeMonitorView view = live();
        assertEquals("Cam1. Acme", text(view, R.id.top_title_view));
        // A slow answer to a recording's status check does not hold up the screen, and a failed
        // one ends the recording.
        view.findViewById(R.id.btn_homemonitoring_recordHorizontal).performClick();
        // The start toast shows that recording is running before the port is redirected, so the
        // status checks that follow go to the silent socket.
        Host.waitFor(() -> app.getString(R.string.home_mon_rec_start_msg).equals(ShadowToast.getTextOfLatestToast()));
        int statusTime = app.getResources().getInteger(R.integer.config_homeMonitorRecordStatus);
        // Each round waits one status interval plus 100 ms, giving the recording's status check
        // time to reach the silent socket.
        assertTrue(slowMonitor(() -> Host.wait(statusTime + 100)) < 3000);
        // After the failed status check the REC icon goes away, and the monitor still holds
        // exactly one recording.
        Host.waitFor(() -> view.findViewById(R.id.icon_homemonitoring_rec).getVisibility() == View.GONE);
        Host.waitFor(() -> monitor.recordingCount() == 1);
        // Switches to the second camera, then waits until the title names it and its picture has
        // moved on.
        choose(view, 1);
        MjpegView picture = (MjpegView) view.findViewById(R.id.mMJPEGPlayer);
        Host.waitFor(() -> text(view, R.id.top_title_view).equals("Cam2. Bolt") && picture.getCurrentPos() > 0);

        // A home monitor that is slow to start a camera does not hold up the screen.
        assertTrue(slowMonitor(() -> choose(view, 0)) < 3000);
        // The switch back to camera 0, made against the silent port, ends with the USB stream
        // start error toast.
        Host.waitFor(() -> app.getString(R.string.home_monitor_usbstream_start_error).equals(ShadowToast.getTextOfLatestToast()));
        // Leaving through the back button must stop the picture. The 500 ms wait gives the stop
        // time to take effect.
        view.findViewById(R.id.top_btn_back).performClick();
        Host.wait(500);
        assertFalse(picture.isPlaying());
    }

    /** Picks a camera in the live view's camera list. */
    private static void choose(HomeMonitorView view, int position) {
        // The row's view comes from the adapter, and position is passed as both the position and
        // the row id. After OK, the 100 ms wait lets the switch begin.
        view.findViewById(R.id.cameralist).performClick();
        Dialog cameras = ShadowDialog.getLatestDialog();
        ListView list = (ListView) cameras.findViewById(R.id.dialog_list_listView);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        cameras.findViewById(R.id.dialog_list_buttonOk).performClick();
        Host.wait(100);
    }

    /** Starts and stops a recording from the live view. */
    private void record(HomeMonitorView view) {
        // Recording is held until the timer reads 00:00:02 and then stopped. The method returns
        // only after the stop toast.
        view.findViewById(R.id.btn_homemonitoring_recordHorizontal).performClick();
        Host.waitFor(() -> app.getString(R.string.home_mon_rec_start_msg).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, view.findViewById(R.id.icon_homemonitoring_rec).getVisibility());
        Host.waitFor(() -> text(view, R.id.home_monitoring_record_time).equals("00:00:02"));
        view.findViewById(R.id.btn_homemonitoring_recordHorizontal).performClick();
        // button1 confirms the stop, as it does on the exit dialog in HomeScreenTest.
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        Host.waitFor(() -> app.getString(R.string.home_mon_rec_stop_msg).equals(ShadowToast.getTextOfLatestToast()));
    }

    private HomeMonitorSearch recordings() {
        // Row 1 opens the recordings search. The screen counts as loaded once its camera selector
        // shows the all-cameras label.
        HomeMonitorMain main = menu();
        tap(main, R.id.homeMtrListView, 1);
        HomeMonitorSearch search = (HomeMonitorSearch) Host.next(main);
        Host.waitFor(() -> text(search, R.id.cameralist).equals(app.getString(R.string.all_camera_name)));
        return search;
    }

    private static int count(Activity a) {
        ListView list = (ListView) a.findViewById(R.id.homeMonitoringListView);
        // Returns 0 while no adapter is set, so waitFor can poll before the first search result
        // arrives.
        return list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    @Test
    public void recordingAppearsInTheListWithItsSnapshotAndPlays() throws Exception {
        monitor(HomeMonitor.FULL);
        HomeMonitorView view = live();
        record(view);
        assertEquals(1, monitor.recordingCount());
        view.finish();

        HomeMonitorSearch search = recordings();
        // The search should find exactly the one recording just made, named with the cam0_ prefix
        // of the first camera.
        search.findViewById(R.id.home_monitoring_searchImageView).performClick();
        Host.waitFor(() -> count(search) == 1);
        ListView list = (ListView) search.findViewById(R.id.homeMonitoringListView);
        View item = list.getAdapter().getView(0, null, list);
        assertTrue(((TextView) item.findViewById(R.id.homeMonitoringListText1)).getText().toString().startsWith("cam0_"));

        tap(search, R.id.homeMonitoringListView, 0);
        Host.waitFor(() -> shadowOf(search).peekNextStartedActivity() != null);
        // The player activity has been started by now; opened marks the start time for the
        // playback-duration check.
        long opened = System.currentTimeMillis();
        HomeMonitorPlayer player = (HomeMonitorPlayer) Host.next(search);
        MjpegView picture = (MjpegView) player.findViewById(R.id.mMJPEGPlayer);
        // frame count and frame interval from the recording's AVI header
        java.nio.ByteBuffer avi = java.nio.ByteBuffer.wrap(java.nio.file.Files.readAllBytes(
                recordings.listFiles((dir, name) -> name.endsWith(".avi"))[0].toPath())).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // In the little-endian AVI main header, offset 32 holds microseconds per frame and offset
        // 48 the total frame count; for example, 200000 µs becomes a 200 ms interval.
        int frames = avi.getInt(48), frameMs = avi.getInt(32) / 1000;
        // the frames shown while it plays, sampled until it says it is complete
        java.util.Set<Integer> seen = new java.util.HashSet<>();
        // Each poll records the frame position shown, until the play-complete marker appears; seen
        // collects the distinct frames displayed.
        Host.waitFor(() -> {
            seen.add(picture.getCurrentPos());
            return player.findViewById(R.id.playComplete).getVisibility() == View.VISIBLE;
        });
        // Playback cannot finish sooner than (frames - 1) intervals: 10 frames at 200 ms need at
        // least 1800 ms. More than half of the frames must also have been seen.
        assertTrue(System.currentTimeMillis() - opened >= (frames - 1) * frameMs);
        assertTrue(seen.size() > frames / 2);
    }

    @Test
    public void searchByDatePagesAndSaysWhenADayHasNone() throws Exception {
        monitor(HomeMonitor.FULL);
        // Makes 22 recordings, two more than the first page of 20 that the list shows.
        for (int i = 0; i < 22; i++) apiRecording();
        HomeMonitorSearch search = recordings();
        search.findViewById(R.id.home_monitoring_searchImageView).performClick();
        ListView list = (ListView) search.findViewById(R.id.homeMonitoringListView);
        // the page is in and the list laid out with it, as the screen shows it, before it scrolls
        Host.waitFor(() -> count(search) == 20 && !com.torvato.lib.xml.BrowserTaskManager.isRunning() && !list.isLayoutRequested());
        // Selecting row 19, the last on the first page, makes the list load the next page, and the
        // count reaches 22.
        list.setSelection(19);
        Host.waitFor(() -> count(search) == 22);

        // Both ends of the range are set to yesterday, while all recordings were made today, so
        // the range holds none.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        search.findViewById(R.id.home_monitoring_search_text).performClick();
        AlertDialog range = (AlertDialog) ShadowDialog.getLatestDialog();
        // Each calendar field opens a date picker that is set to yesterday and confirmed. The 10
        // ms wait lets the picked date reach the range dialog.
        for (int id : new int[] {R.id.home_monitoring_search_LinearCalendar1, R.id.home_monitoring_search_LinearCalendar2}) {
            range.findViewById(id).performClick();
            DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
            picker.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
            picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
            Host.wait(10);
        }
        range.findViewById(R.id.home_monitoring_search_yes).performClick();
        // Calendar months start at 0, hence the + 1 in the expected yyyy.MM.dd start date.
        String day = String.format("%04d.%02d.%02d", yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH) + 1,
                yesterday.get(Calendar.DAY_OF_MONTH));
        assertEquals(day, text(search, R.id.home_monitoring_search_startdate));
        search.findViewById(R.id.home_monitoring_searchImageView).performClick();
        // Waits for the search task to end rather than for a count, since a search still running
        // and an empty result both show 0.
        Host.waitFor(() -> !com.torvato.lib.xml.BrowserTaskManager.isRunning());
        assertEquals(0, count(search));
    }

    /** A recording made the way the app makes one: login, start, a frame or two, stop. */
    private void apiRecording() throws Exception {
        String cookie = null;
        // The password sent is the MD5 hex of secret plus a newline. The first response's
        // Set-Cookie, cut at the first ';' to keep name=value, is sent with the start and stop
        // requests.
        for (String action : new String[] {"login.doLogin&userId=admin&userPassword=" + md5("secret\n"),
                "homeMon.setUsbRecStart&usbVideoNum=0", "homeMon.setUsbRecStop&usbVideoNum=0"}) {
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8000/xml?action=" + action).openConnection();
            if (cookie != null) c.setRequestProperty("Cookie", cookie);
            c.getInputStream().readAllBytes();
            if (cookie == null) cookie = c.getHeaderField("Set-Cookie").split(";")[0];
            // The 250 ms between start and stop gives the recording time to take a frame or two.
            if (action.contains("Start")) Thread.sleep(250);
        }
    }

    private static String md5(String s) throws Exception {
        // Lowercase hex of the MD5 digest of s's UTF-8 bytes: two digits per byte, 32 characters
        // in all.
        StringBuilder hex = new StringBuilder();
        for (byte b : java.security.MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"))) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    @Test
    public void expiredSessionBeforePlaybackIsReported() throws Exception {
        monitor(HomeMonitor.FULL);
        apiRecording();
        HomeMonitorSearch search = recordings();
        search.findViewById(R.id.home_monitoring_searchImageView).performClick();
        Host.waitFor(() -> count(search) == 1);
        // A new monitor on the same port does not know the session the app logged in with, so the
        // next request meets an expired session.
        monitor.stop();
        monitor = new HomeMonitor("admin", "secret", HomeMonitor.FULL, tmp.newFolder()).start(8000);
        tap(search, R.id.homeMonitoringListView, 0);
        // Passes only once the latest dialog has a message view whose text is the network session
        // error.
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.message) != null
                && app.getString(R.string.network_session_error).equals(
                        ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString()));
        // Either no activity was started, or the one started is not the player.
        assertTrue(shadowOf(search).peekNextStartedActivity() == null
                || !shadowOf(search).peekNextStartedActivity().getComponent().getClassName().endsWith("HomeMonitorPlayer"));
    }
}
