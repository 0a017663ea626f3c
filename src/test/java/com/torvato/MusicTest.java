package com.torvato;

import static com.torvato.Host.tap;
import static com.torvato.Host.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.content.Intent;
import android.widget.SeekBar;

import com.torvato.ui.MyData;
import com.torvato.ui.MyDataApplication;
import com.torvato.lib.common.EnumClass;
import com.torvato.ui.dao.DownloadFileDAO;
import com.torvato.ui.music.MusicConfirmDialog;
import com.torvato.ui.music.MusicMain;
import com.torvato.ui.music.MusicProgressDialog;
import com.torvato.ui.vo.DownloadFileData;
import com.torvato.ui.music.MusicPlayListMain;
import com.torvato.ui.music.MusicPlayer;
import com.torvato.ui.vo.MediaData;
import com.torvato.ui.vo.PlayListInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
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
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import standin.StandInNas;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MusicTest {
    /**
     * Gives each test its own folder, which JUnit deletes after the test, so files one test adds
     * never reach another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StandInNas nas;
    private MyData home;
    private MyDataApplication app;
    private File content;

    @Before
    public void setUp() throws Exception {
        content = Fixtures.content(tmp.newFolder());
        // The port and the admin/secret account must match what Host.saveServer stores, or the
        // scripted login in Host.loggedIn fails its assertion.
        nas = new StandInNas(content, "admin", "secret").start(49815);
        home = Host.loggedIn(nas);
        app = (MyDataApplication) home.getApplication();
    }

    @After
    public void tearDown() {
        nas.stop();
    }

    /**
     * The list loads asynchronously, so the helper returns only once at least one row is shown.
     */
    private MusicMain music() {
        home.findViewById(R.id.tableMusicBtn).performClick();
        MusicMain music = (MusicMain) Host.next(home);
        Host.waitFor(() -> PhotoTest.shown(music).size() > 0);
        return music;
    }

    /**
     * The player is started by the PLAYBACK_VIEWER action. The helper checks that action, then
     * builds MusicPlayer from the same intent so its extras reach the screen.
     */
    private MusicPlayer player(Activity from) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertEquals("com.torvato.ui.music.player.PLAYBACK_VIEWER", i.getAction());
        return Robolectric.buildActivity(MusicPlayer.class, i).setup().get();
    }

    /** The track plays: its length is shown and its position moves. */
    private static void playing(MusicPlayer player, String title) {
        // The pattern "|0:00" matches an empty text or "0:00", so this waits until the right title
        // has a nonzero length.
        Host.waitFor(() -> text(player, R.id.trackname).equals(title) && !text(player, R.id.totaltime).matches("|0:00"));
        // Takes the position once and waits for it to change; a new position proves playback is
        // running, which a title alone does not.
        String at = text(player, R.id.currenttime);
        Host.waitFor(() -> !text(player, R.id.currenttime).equals(at));
    }

    /**
     * Picks the play mode by its position in the mode popup; the tests below show what positions 2
     * and 3 do.
     */
    private static void playMode(Activity music, int position) {
        PhotoTest.popup(music, R.id.btn_playmode, position);
    }

    @Test
    public void browsePagesSortsSwitchesViewRefreshesAndShowsThePhonesMusic() throws Exception {
        Fixtures.moreTracks(content, 20);
        Fixtures.phoneTracks(app, "alpha.wav", "beta.wav");
        nas.stop();
        nas = new StandInNas(content, "admin", "secret").start(49815);
        app.logOut();
        Host.logIn(home);
        MusicMain music = music();
        // Only a first page of 20 rows loads. Scrolling to row 19 loads the rest, for 20 + 3 = 23
        // rows.
        assertEquals(20, PhotoTest.shown(music).size());
        ((android.widget.ListView) music.findViewById(R.id.myList)).setSelection(19);
        Host.waitFor(() -> PhotoTest.shown(music).size() == 23);

        // Sort popup entry 0 with choice 1 puts names in descending order. On the NAS tune_c.wav
        // comes first, and on the phone beta.wav comes before alpha.wav.
        PhotoTest.popup(music, R.id.btn_sort, 0);
        PhotoTest.choose(1);
        Host.waitFor(() -> PhotoTest.first(music).equals("tune_c.wav"));
        // More-menu entry 1 with choice 1 swaps the list for the grid, and the sort is kept.
        PhotoTest.popup(music, R.id.btn_more, 1);
        PhotoTest.choose(1);
        assertEquals(R.id.myGrid, PhotoTest.view(music).getId());
        assertEquals("tune_c.wav", PhotoTest.first(music));
        // More-menu entry 3 reloads: only the first page of 20 rows is shown again, still in the
        // chosen order.
        PhotoTest.popup(music, R.id.btn_more, 3);
        Host.waitFor(() -> PhotoTest.shown(music).size() == 20 && PhotoTest.first(music).equals("tune_c.wav"));

        // btn_nas switches the source to the phone's tracks in the media store. The descending
        // sort carries over, so beta.wav comes first.
        music.findViewById(R.id.btn_nas).performClick();
        Host.waitFor(() -> PhotoTest.shown(music).equals(List.of("beta.wav", "alpha.wav")));
        // by genre, which runs the other way from the names and albums
        PhotoTest.popup(music, R.id.btn_sort, 3);
        PhotoTest.choose(1);
        Host.waitFor(() -> PhotoTest.shown(music).equals(List.of("alpha.wav", "beta.wav")));
        PhotoTest.popup(music, R.id.btn_sort, 0);
        PhotoTest.choose(1);
        Host.waitFor(() -> PhotoTest.shown(music).equals(List.of("beta.wav", "alpha.wav")));
        // Pressing it a second time switches back to the NAS.
        music.findViewById(R.id.btn_nas).performClick();
        Host.waitFor(() -> PhotoTest.first(music).equals("tune_c.wav"));
    }

    @Test
    public void searchFindsTracksOnTheNasAndThePhoneAndSaysWhenNothingMatches() throws Exception {
        Fixtures.phoneTracks(app, "alpha.wav", "beta.wav");
        MusicMain music = music();
        music.findViewById(R.id.top_btn_search).performClick();
        Activity search = Host.next(music);
        ((android.widget.EditText) search.findViewById(R.id.searchValue)).setText("SONG");
        // "SONG" matches song_a.wav and song_b.wav, so the NAS search ignores case.
        search.findViewById(R.id.btnSearch).performClick();
        Host.waitFor(() -> PhotoTest.shown(search).equals(List.of("song_a.wav", "song_b.wav")));
        ((android.widget.EditText) search.findViewById(R.id.searchValue)).setText("zzz");
        search.findViewById(R.id.searchValue).setVisibility(android.view.View.VISIBLE);
        search.findViewById(R.id.searchValueLayout).setVisibility(android.view.View.VISIBLE);
        search.findViewById(R.id.btnSearch).performClick();
        // A query with no matches leaves the list as it is and only shows the no-data toast.
        Host.waitFor(() -> app.getString(R.string.text_no_data).equals(ShadowToast.getTextOfLatestToast()));

        music.findViewById(R.id.btn_nas).performClick();
        Host.waitFor(() -> PhotoTest.first(music).equals("alpha.wav"));
        music.findViewById(R.id.top_btn_search).performClick();
        Activity phone = Host.next(music);
        ((android.widget.EditText) phone.findViewById(R.id.searchValue)).setText("bet");
        phone.findViewById(R.id.btnSearch).performClick();
        Host.waitFor(() -> PhotoTest.shown(phone).equals(List.of("beta.wav")));
    }

    @Test
    public void playerPlaysPausesSkipsSeeksAndFollowsThePlayMode() {
        MusicMain music = music();
        // Mode 2 plays the list through once and then closes the player, as the lines after the
        // seek show.
        playMode(music, 2);
        PhotoTest.tapItem(music, 0);
        MusicPlayer player = player(music);
        playing(player, "song_a.wav");
        // The length comes from the WAV header that Host.info reads, so song_a.wav shows 0:02.
        Host.waitFor(() -> text(player, R.id.totaltime).equals("0:02"));
        assertEquals(com.torvato.lib.common.EnumClass.MusicPlayingState.PLAYING_NAS, playState());

        // The same button pauses and resumes. The position stays the same across 1.5 s of looper
        // time while paused, and a second click resumes.
        player.findViewById(R.id.pause).performClick();
        Host.wait(1500);
        String paused = text(player, R.id.currenttime);
        Host.wait(1500);
        assertEquals(paused, text(player, R.id.currenttime));
        player.findViewById(R.id.pause).performClick();
        player.findViewById(R.id.next).performClick();
        playing(player, "song_b.wav");
        player.findViewById(R.id.prev).performClick();
        playing(player, "song_a.wav");

        SeekBar seek = (SeekBar) player.findViewById(android.R.id.progress);
        // Follows a user's drag: start tracking, move to 500 with fromUser true, then release. The
        // player is expected to seek only on release.
        shadowOf(seek).getOnSeekBarChangeListener().onStartTrackingTouch(seek);
        seek.setProgress(500);
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 500, true);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        // Progress 500 is expected to put the 2-second song_a.wav at 0:01.
        Host.waitFor(() -> text(player, R.id.currenttime).equals("0:01"));

        // all once: song_a ends, song_b plays, then tune_c, then the player closes
        Host.waitFor(() -> text(player, R.id.trackname).equals("song_b.wav"));
        Host.waitFor(() -> text(player, R.id.trackname).equals("tune_c.wav"));
        // In mode 2 the player screen closes after the last track, tune_c.wav, ends.
        Host.waitFor(player::isFinishing);

        // In mode 3 song_b.wav is still playing after 5 s of looper time, longer than the track,
        // and the player has not closed.
        playMode(music, 3);
        PhotoTest.tapItem(music, 1);
        MusicPlayer again = player(music);
        playing(again, "song_b.wav");
        Host.wait(5000);
        assertEquals("song_b.wav", text(again, R.id.trackname));
        assertFalse(again.isFinishing());

        // More-menu entry 2 reopens the player screen from the list.
        PhotoTest.popup(music, R.id.btn_more, 2);
        assertEquals("com.torvato.ui.music.player.PLAYBACK_VIEWER", shadowOf(music).getNextStartedActivity().getAction());
    }

    private String url(String name) {
        return nas.files().keySet().stream().filter(u -> u.endsWith("/" + name)).findFirst().get();
    }

    /** The host's player takes the track but never gets it ready, and reports that it cannot stream it. */
    private MusicPlayer cannotStream(MusicMain music, int position, String name) {
        List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        // The track gets a 4-second length, but the negative preparation delay keeps the host's
        // player from ever finishing preparing.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url(name)), new ShadowMediaPlayer.MediaInfo(4000, -1));
        // Collects every player the app creates from here on, so the one given the track can be
        // found.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> players.add(shadow));
        PhotoTest.tapItem(music, position);
        MusicPlayer player = player(music);
        // Waits until the latest player holds this track's URL; earlier players may hold other
        // tracks.
        Host.waitFor(() -> !players.isEmpty()
                && DataSource.toDataSource(url(name)).equals(players.get(players.size() - 1).getDataSource()));
        // Sends the error that progressive playback is not possible, which leads the app to offer
        // a download.
        players.get(players.size() - 1).invokeErrorListener(MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK, 0);
        return player;
    }

    /**
     * Dialog screens are started from the application context, so they are looked for there rather
     * than on an activity.
     */
    private Activity started(Class<? extends Activity> cls) {
        Host.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(cls.getName(), i.getComponent().getClassName());
        Activity a = Robolectric.buildActivity(cls, i).setup().get();
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = i.getComponent();
        // Reports the new screen as the top task, for app code that checks which activity is in
        // front.
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(top));
        return a;
    }

    @Test
    public void unstreamableTrackIsDownloadedThenPlayedAndCancelStopsTheDownload() throws Exception {
        MusicMain music = music();
        MusicPlayer player = cannotStream(music, 2, "tune_c.wav");
        Activity confirm = started(MusicConfirmDialog.class);
        assertEquals(url("tune_c.wav"), confirm.getIntent().getStringExtra("filePath"));
        // a touch outside the question does not close it and leave its screen open behind
        Dialog ask = ShadowDialog.getLatestDialog();
        // A touch outside must not dismiss the question, or its screen would be left open behind
        // it.
        ask.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, 0, 0, 0));
        assertTrue(ask.isShowing());
        List<Runnable> waiting = new ArrayList<Runnable>();
        // Holds the download task until the progress screen exists. The task then runs on the real
        // thread pool, so its progress updates have a screen to reach.
        ShadowPausedAsyncTask.overrideExecutor(waiting::add);
        ask.findViewById(R.id.button_download).performClick();
        Activity progress = started(MusicProgressDialog.class);
        ShadowPausedAsyncTask.overrideExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        waiting.forEach(AsyncTask.THREAD_POOL_EXECUTOR::execute);
        File cached = new File(Environment.getExternalStorageDirectory(), "LG_NAS/.CACHE/music");
        // selectAll is still null at this point; it returns a list only once a download record has
        // been saved.
        Host.waitFor(() -> new DownloadFileDAO().selectAll(app) != null);
        DownloadFileData record = new DownloadFileDAO().selectAll(app).get(0);
        assertEquals(url("tune_c.wav"), record.FILEURL);
        assertTrue(record.FilePath.startsWith(cached.getPath()));
        assertArrayEquals(Files.readAllBytes(new File(content, "music/Album Two/tune_c.wav").toPath()),
                Files.readAllBytes(new File(record.FilePath).toPath()));
        ProgressBar bar = (ProgressBar) ShadowDialog.getLatestDialog().findViewById(R.id.progress_horizontal);
        assertTrue(bar.getProgress() > 0);
        Host.waitFor(() -> playState() == EnumClass.MusicPlayingState.PLAYING_NAS);
        // When the download is done, the progress screen closes, the track plays, and no
        // notification with id 1 remains.
        assertTrue(progress.isFinishing());
        assertNull(shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1));

        List<Runnable> held = new ArrayList<Runnable>();
        // Here the tasks are held and run only after Cancel, so the download starts after it has
        // been cancelled.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        cannotStream(music, 1, "song_b.wav");
        started(MusicConfirmDialog.class);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_download).performClick();
        started(MusicProgressDialog.class);
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_slideshow_buttonCancel).performClick();
        Host.wait(100);
        held.forEach(Runnable::run);
        Host.wait(1000);
        // Only the first download's record exists, and nothing is playing.
        assertEquals(1, new DownloadFileDAO().selectAll(app).size());
        assertEquals(EnumClass.MusicPlayingState.PLAYING_NONE, playState());

        // streaming it elsewhere on a phone with no app for the link says there is no viewer
        shadowOf(app.getPackageManager()).removeActivity(new ComponentName("org.example.browser", "org.example.browser.Browser"));
        cannotStream(music, 1, "song_b.wav");
        started(MusicConfirmDialog.class);
        // With the browser removed, no activity handles an http view intent, so the app shows its
        // no-viewer toast.
        ShadowDialog.getLatestDialog().findViewById(R.id.button_internet).performClick();
        assertEquals(app.getString(R.string.browser_cant_excute), ShadowToast.getTextOfLatestToast());
    }

    private static List<String> rows(Activity a, int listId) {
        ListView list = (ListView) a.findViewById(listId);
        List<String> rows = new ArrayList<String>();
        // Returns an empty list while the list has no adapter yet. Each row is a playlist name or
        // a track's file name.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            rows.add(item instanceof PlayListInfo ? ((PlayListInfo) item).playListName : ((MediaData) item).fileName);
        }
        return rows;
    }

    /** Creates a playlist from the playlist screen and adds the tracks at the given positions. */
    private MusicPlayListMain create(MusicPlayListMain lists, String name, int... positions) {
        lists.findViewById(R.id.addPlayListBtn).performClick();
        Dialog add = ShadowDialog.getLatestDialog();
        ((EditText) add.findViewById(R.id.newPlaylistName)).setText(name);
        add.findViewById(R.id.button1).performClick();
        // Gives the dialog's click time to start the track picker before it is looked for.
        Host.wait(100);
        Activity picker = Host.next(lists);
        // Waits until the picker has a row for the highest requested position, so every tap lands
        // on a loaded row.
        Host.waitFor(() -> PhotoTest.shown(picker).size() > Arrays.stream(positions).max().getAsInt());
        for (int p : positions) PhotoTest.tapItem(picker, p);
        picker.findViewById(R.id.btn_add).performClick();
        // Adding the picked tracks closes the picker.
        assertTrue(picker.isFinishing());
        return lists;
    }

    private MusicPlayListMain playlists(MusicMain music) {
        music.findViewById(R.id.btn_playlist).performClick();
        MusicPlayListMain lists = (MusicPlayListMain) Host.next(music);
        Host.waitFor(() -> ((ListView) lists.findViewById(R.id.myPlayList)).getAdapter() != null);
        return lists;
    }

    @Test
    public void nasPlaylistIsCreatedFilledEditedPlayedClearedAndKept() {
        MusicMain music = music();
        MusicPlayListMain lists = playlists(music);
        lists.findViewById(R.id.addPlayListBtn).performClick();
        // Confirming with an empty name is refused with a toast, and the dialog is then closed by
        // hand.
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        assertEquals(app.getString(R.string.playlist_name_empty), ShadowToast.getTextOfLatestToast());
        ShadowDialog.getLatestDialog().dismiss();
        create(lists, "Road", 0, 1, 2);

        // Opening the playlist screen again shows that "Road" was kept with its three tracks in
        // the order they were picked.
        MusicPlayListMain restarted = playlists(music);
        Host.waitFor(() -> rows(restarted, R.id.myPlayList).equals(List.of("Road")));
        tap(restarted, R.id.myPlayList, 0);
        Activity detail = Host.next(restarted);
        Host.waitFor(() -> rows(detail, R.id.myList).equals(List.of("song_a.wav", "song_b.wav", "tune_c.wav")));

        detail.findViewById(R.id.btn_edit).performClick();
        ListView list = (ListView) detail.findViewById(R.id.myList);
        // In edit mode each row has a delete button; row 1 is song_b.wav, and Done saves the
        // removal.
        list.getAdapter().getView(1, null, list).findViewById(R.id.deleteBtn).performClick();
        detail.findViewById(R.id.btn_done).performClick();
        Host.waitFor(() -> rows(detail, R.id.myList).equals(List.of("song_a.wav", "tune_c.wav")));

        tap(detail, R.id.myList, 1);
        MusicPlayer player = player(detail);
        playing(player, "tune_c.wav");

        // Reopening the playlist shows that the deletion was kept. Clear, once confirmed, empties
        // the list.
        tap(restarted, R.id.myPlayList, 0);
        Activity reopened = Host.next(restarted);
        Host.waitFor(() -> rows(reopened, R.id.myList).equals(List.of("song_a.wav", "tune_c.wav")));
        reopened.findViewById(R.id.btn_clear).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        Host.waitFor(() -> rows(reopened, R.id.myList).isEmpty());
    }

    @Test
    public void phonePlaylistsAreCheckedAndDeletedOrDeletedAll() throws Exception {
        Fixtures.phoneTracks(app, "alpha.wav", "beta.wav");
        MusicMain music = music();
        music.findViewById(R.id.btn_nas).performClick();
        Host.waitFor(() -> PhotoTest.first(music).equals("alpha.wav"));
        MusicPlayListMain lists = playlists(music);
        create(lists, "Mine", 0, 1);
        create(lists, "Yours", 1);
        create(lists, "Ours", 0);
        MusicPlayListMain again = playlists(music);
        Host.waitFor(() -> rows(again, R.id.myPlayList).size() == 3);
        // Rows are found by name, since the test does not rely on the order of the playlists.
        tap(again, R.id.myPlayList, rows(again, R.id.myPlayList).indexOf("Mine"));
        Activity detail = Host.next(again);
        Host.waitFor(() -> rows(detail, R.id.myList).equals(List.of("alpha.wav", "beta.wav")));
        tap(detail, R.id.myList, 0);
        playing(player(detail), "alpha.wav");
        // A track from a phone playlist sets the state to PLAYING_PHONE, not PLAYING_NAS.
        Host.waitFor(() -> playState() == EnumClass.MusicPlayingState.PLAYING_PHONE);

        // In edit mode a tap checks the playlist instead of opening it. Delete removes only the
        // checked "Yours".
        again.findViewById(R.id.btn_edit_mode).performClick();
        tap(again, R.id.myPlayList, rows(again, R.id.myPlayList).indexOf("Yours"));
        again.findViewById(R.id.btn_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        Host.waitFor(() -> rows(again, R.id.myPlayList).size() == 2 && !rows(again, R.id.myPlayList).contains("Yours"));

        again.findViewById(R.id.btn_edit_mode).performClick();
        // Edit mode is entered again before delete-all, which empties the list once confirmed.
        again.findViewById(R.id.btn_all_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        Host.waitFor(() -> rows(again, R.id.myPlayList).isEmpty());
    }

    @Test
    public void shareModeSendsTheCheckedTrack() {
        MusicMain music = music();
        // More-menu entry 0 turns on share mode, where a tap checks a track; row 1 is song_b.wav.
        PhotoTest.popup(music, R.id.btn_more, 0);
        PhotoTest.tapItem(music, 1);
        music.findViewById(R.id.btn_twitter).performClick();
        Intent share = shadowOf(music).getNextStartedActivity();
        assertEquals("com.torvato.share.TwitterSend", share.getComponent().getClassName());
        assertEquals("nas", share.getStringExtra("ViewMode"));
        assertTrue(share.getStringExtra("SocialData").startsWith("song_b.wav\n" + "http://127.0.0.1:49815/media/"));
    }

    @Test
    public void phoneTrackIsSharedAsAFile() throws Exception {
        File track = Fixtures.phoneTracks(app, "alpha.wav").get(0);
        MusicMain music = music();
        music.findViewById(R.id.btn_nas).performClick();
        Host.waitFor(() -> PhotoTest.first(music).equals("alpha.wav"));
        PhotoTest.popup(music, R.id.btn_more, 0);
        PhotoTest.tapItem(music, 0);
        music.findViewById(R.id.btn_facebook).performClick();
        Intent share = shadowOf(music).getNextStartedActivity();
        // A phone track is shared as its file path, with the view mode "music" instead of "nas".
        assertEquals(track.getPath(), share.getStringExtra("SocialData"));
        assertEquals("music", share.getStringExtra("ViewMode"));
    }

    private com.torvato.lib.common.EnumClass.MusicPlayingState playState() {
        // Read by reflection from the application's mMusicPlayState field.
        return org.robolectric.util.ReflectionHelpers.getField(app, "mMusicPlayState");
    }
}
