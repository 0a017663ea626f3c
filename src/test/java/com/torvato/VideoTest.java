/*
 * Exercises the video screens through a logged-in home screen, against a StandInNas that serves
 * the fixture content plus 20 extra videos. It covers paging, sorting and view switching, search
 * on the NAS and on the phone, streaming with network loss, the download fallback for unstreamable
 * videos, and sharing. A create listener records every MediaPlayer the app makes in players. The
 * helpers streaming, streamingLocal and cannotStream all look at the newest one, so each step
 * relies on the player it just started being the last one created.
 */
package com.torvato;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.torvato.ui.MyData;
import com.torvato.ui.MyDataApplication;
import com.torvato.ui.dao.DownloadFileDAO;
import com.torvato.ui.video.VideoMain;
import com.torvato.ui.video.VideoPlayer;
import com.torvato.ui.video.VideoViewEx;
import com.torvato.ui.vo.DownloadFileData;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import standin.StandInNas;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StandInNas nas;
    private MyData home;
    private MyDataApplication app;
    private File content;
    /**
     * Filled by the create listener set in setUp; players created during login, before the
     * listener is set, are not in it.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();

    @Before
    public void setUp() throws Exception {
        content = Fixtures.content(tmp.newFolder());
        Fixtures.moreVideos(content, 20);
        nas = new StandInNas(content, "admin", "secret").start(49815);
        home = Host.loggedIn(nas);
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(shadow));
        app = (MyDataApplication) home.getApplication();
    }

    @After
    public void tearDown() {
        nas.stop();
    }

    /**
     * Opens the video list from the home screen and returns once it shows at least one item, since
     * the first page arrives asynchronously.
     */
    private VideoMain videos() {
        home.findViewById(R.id.tableVideoBtn).performClick();
        VideoMain video = (VideoMain) Host.next(home);
        Host.waitFor(() -> PhotoTest.shown(video).size() > 0);
        return video;
    }

    /**
     * Looks up the NAS address of a file by name. get() throws NoSuchElementException when no
     * served path ends in /name, and with several matches the first in key-set order wins.
     */
    private String url(String name) {
        return nas.files().keySet().stream().filter(u -> u.endsWith("/" + name)).findFirst().get();
    }

    /**
     * Taps a row and builds the VideoPlayer from the Intent that the tap started; setup drives the
     * player through its start-up before this returns.
     */
    private VideoPlayer play(Activity list, int position) {
        PhotoTest.tapItem(list, position);
        Intent i = shadowOf(list).getNextStartedActivity();
        return Robolectric.buildActivity(VideoPlayer.class, i).setup().get();
    }

    /**
     * True only when the newest player has exactly this source and is STARTED; an older player
     * that is still playing does not count.
     */
    private boolean streaming(String source) {
        return !players.isEmpty() && players.get(players.size() - 1).getDataSource().equals(DataSource.toDataSource(source))
                && players.get(players.size() - 1).getState() == ShadowMediaPlayer.State.STARTED;
    }

    @Test
    public void browsePagesSortsSwitchesViewRefreshesAndShowsThePhonesVideos() throws Exception {
        Fixtures.phoneVideos(app, "party.mp4", "beach.mp4");
        VideoMain video = videos();
        // The first page holds 20 items even though the list has 22, and it starts with
        // clip_01.mp4.
        assertEquals(20, PhotoTest.shown(video).size());
        assertEquals("clip_01.mp4", PhotoTest.first(video));
        ((android.widget.ListView) video.findViewById(R.id.myList)).setSelection(19);
        Host.waitFor(() -> PhotoTest.shown(video).size() == 22);

        // Option 1 of the sort popup, then choice 1, gives the order that puts clip_two.3gp first.
        PhotoTest.popup(video, R.id.btn_sort, 1);
        PhotoTest.choose(1);
        Host.waitFor(() -> PhotoTest.first(video).equals("clip_two.3gp"));
        // Option 0 of the more popup with choice 2 switches to the cover-flow view; option 1 then
        // reloads only the first 20 items and keeps the chosen order.
        PhotoTest.popup(video, R.id.btn_more, 0);
        PhotoTest.choose(2);
        assertEquals(R.id.coverflow_view, PhotoTest.view(video).getId());
        PhotoTest.popup(video, R.id.btn_more, 1);
        Host.waitFor(() -> PhotoTest.shown(video).size() == 20 && PhotoTest.first(video).equals("clip_two.3gp"));

        // btn_nas toggles between NAS and phone videos; the phone list comes back as beach.mp4,
        // party.mp4, not in the order the files were added.
        video.findViewById(R.id.btn_nas).performClick();
        Host.waitFor(() -> PhotoTest.shown(video).equals(List.of("beach.mp4", "party.mp4")));
        video.findViewById(R.id.btn_nas).performClick();
        Host.waitFor(() -> PhotoTest.first(video).equals("clip_two.3gp"));
    }

    @Test
    public void searchFindsVideosOnTheNasAndThePhoneAndSaysWhenNothingMatches() throws Exception {
        Fixtures.phoneVideos(app, "party.mp4", "beach.mp4");
        VideoMain video = videos();
        video.findViewById(R.id.top_btn_search).performClick();
        Activity search = Host.next(video);
        ((EditText) search.findViewById(R.id.searchValue)).setText("TWO");
        search.findViewById(R.id.btnSearch).performClick();
        Host.waitFor(() -> PhotoTest.shown(search).equals(List.of("clip_two.3gp")));
        search.findViewById(R.id.searchValueLayout).setVisibility(View.VISIBLE);
        ((EditText) search.findViewById(R.id.searchValue)).setText("zzz");
        search.findViewById(R.id.btnSearch).performClick();
        // A term with no match shows the text_no_data toast instead of a list.
        Host.waitFor(() -> app.getString(R.string.text_no_data).equals(ShadowToast.getTextOfLatestToast()));

        video.findViewById(R.id.btn_nas).performClick();
        Host.waitFor(() -> PhotoTest.shown(video).size() == 2);
        // Searching while the phone list is shown searches the phone's videos: part matches only
        // party.mp4.
        video.findViewById(R.id.top_btn_search).performClick();
        Activity phone = Host.next(video);
        ((EditText) phone.findViewById(R.id.searchValue)).setText("part");
        phone.findViewById(R.id.btnSearch).performClick();
        Host.waitFor(() -> PhotoTest.shown(phone).equals(List.of("party.mp4")));
    }

    @Test
    public void playStreamsFromTheNasAndAskToStayWhenTheNetworkIsLost() {
        VideoMain video = videos();
        VideoPlayer player = play(video, 0);
        ProgressBar spinner = (ProgressBar) player.findViewById(R.id.ProgressBar01);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        Host.waitFor(() -> streaming(url("clip_01.mp4")));
        assertEquals(View.GONE, spinner.getVisibility());
        assertTrue(((VideoViewEx) player.findViewById(R.id.VideoView01)).isPlaying());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        // Both Wi-Fi and mobile are marked DISCONNECTED before the connectivity broadcast, so the
        // app sees no network at all.
        NetworkInfo none = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, none);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.wait(100);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        // The positive button keeps the player open; a second broadcast asks again, and the
        // negative button finishes the player.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.wait(10);
        assertFalse(player.isFinishing());
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.wait(100);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.wait(10);
        assertTrue(player.isFinishing());
    }

    /** The host's player takes the video but never gets it ready, and reports that it cannot stream it. */
    private VideoPlayer cannotStream(Activity list, int position, String name) {
        // The media info is registered before play creates the player, so the player finds it when
        // it is given this address.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url(name)), new ShadowMediaPlayer.MediaInfo(10000, -1));
        VideoPlayer player = play(list, position);
        // Waits until the newest player holds this video, so the error goes to the player the app
        // just made.
        Host.waitFor(() -> !players.isEmpty()
                && DataSource.toDataSource(url(name)).equals(players.get(players.size() - 1).getDataSource()));
        // Raising this error through the app's error listener makes the player offer the download
        // and internet choices used below.
        players.get(players.size() - 1).invokeErrorListener(MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK, 0);
        return player;
    }

    @Test
    public void unstreamableVideoIsDownloadedThenPlayedLaterFromItsCopyAndCancelOrInternetLeave() throws Exception {
        VideoMain video = videos();
        // For positions 0 and 1 in turn: the video cannot stream and the download choice is taken.
        // The wait ends once the newest player plays a source other than the NAS address, with the
        // progress bar full.
        for (int[] pick : new int[][] {{0, 0}, {1, 1}}) {
            String name = PhotoTest.shown(video).get(pick[0]);
            cannotStream(video, pick[0], name);
            ShadowDialog.getLatestDialog().findViewById(R.id.button_download).performClick();
            Host.waitFor(() -> streamingLocal(name));
            ProgressBar bar = (ProgressBar) ShadowDialog.getLatestDialog().findViewById(R.id.progress_horizontal);
            assertEquals(bar.getMax(), bar.getProgress());
        }
        // Two downloads leave two records. The first is clip_01.mp4, stored under
        // LG_NAS/.CACHE/video on external storage with the same bytes as on the NAS.
        List<DownloadFileData> records = new DownloadFileDAO().selectAll(app);
        assertEquals(2, records.size());
        File cache = new File(Environment.getExternalStorageDirectory(), "LG_NAS/.CACHE/video");
        assertTrue(records.get(0).FilePath.startsWith(cache.getPath()));
        assertArrayEquals(Files.readAllBytes(new File(content, "videos/more/clip_01.mp4").toPath()),
                Files.readAllBytes(new File(records.get(0).FilePath).toPath()));

        play(video, 0);
        Host.waitFor(() -> streaming(records.get(0).FilePath));

        List<Runnable> waiting = new ArrayList<Runnable>();
        // From here on, AsyncTasks are only collected, so the download cannot run before Cancel is
        // pressed. After the real pool is restored the held tasks run late. The player finishing
        // and the record count staying at 2 show that the cancelled download saved nothing.
        ShadowPausedAsyncTask.overrideExecutor(waiting::add);
        String name = PhotoTest.shown(video).get(2);
        VideoPlayer cancelled = cannotStream(video, 2, name);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_download).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.findViewById(R.id.dialog_slideshow_buttonCancel).performClick();
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        waiting.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        Host.wait(500);
        assertTrue(cancelled.isFinishing());
        assertEquals(2, new DownloadFileDAO().selectAll(app).size());

        VideoPlayer web = cannotStream(video, 3, PhotoTest.shown(video).get(3));
        ShadowDialog.getLatestDialog().findViewById(R.id.button_internet).performClick();
        Intent elsewhere = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, elsewhere.getAction());
        assertEquals(url(PhotoTest.shown(video).get(3)), elsewhere.getDataString());

        // with no app for the link, the player says there is no viewer
        shadowOf(app.getPackageManager()).removeActivity(new ComponentName("org.example.browser", "org.example.browser.Browser"));
        cannotStream(video, 3, PhotoTest.shown(video).get(3));
        ShadowDialog.getLatestDialog().findViewById(R.id.button_internet).performClick();
        assertEquals(app.getString(R.string.browser_cant_excute), ShadowToast.getTextOfLatestToast());
    }

    /**
     * True when the newest player is STARTED with any source other than the NAS address of name,
     * such as the downloaded copy; it does not check which local path is used.
     */
    private boolean streamingLocal(String name) {
        return !players.isEmpty() && players.get(players.size() - 1).getState() == ShadowMediaPlayer.State.STARTED
                && !players.get(players.size() - 1).getDataSource().equals(DataSource.toDataSource(url(name)));
    }

    /**
     * btn_send turns on share mode, and the tap checks row 0. btn_facebook then starts
     * FaceBookSend with SocialData holding the name, a newline and the video's address under
     * /media/ on port 49815.
     */
    @Test
    public void shareModeSendsTheCheckedVideo() {
        VideoMain video = videos();
        video.findViewById(R.id.btn_send).performClick();
        PhotoTest.tapItem(video, 0);
        video.findViewById(R.id.btn_facebook).performClick();
        Intent share = shadowOf(video).getNextStartedActivity();
        assertEquals("com.torvato.share.FaceBookSend", share.getComponent().getClassName());
        assertTrue(share.getStringExtra("SocialData").startsWith("clip_01.mp4\n" + "http://127.0.0.1:49815/media/"));
    }
}
