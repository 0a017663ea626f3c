/*
 * Robolectric tests of the file browser against a StandInNas that serves a temporary folder. setUp
 * adds 20 files to the fixture content, starts the server on port 49815 and logs in the home
 * screen. The helpers tap rows and read them through PhotoTest, and hand each loading condition to
 * Host.waitFor, because lists fill in asynchronously. The assertions expect the first page of a
 * folder to hold 20 rows, with the rest loading when the list is scrolled to its end.
 */
package com.torvato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;

import com.torvato.ui.MyData;
import com.torvato.ui.MyDataApplication;
import com.torvato.ui.browser.BrowserMain;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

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

import standin.StandInNas;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrowserTest {
    /**
     * Each test gets a fresh folder, which is deleted afterwards.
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
        // The two-digit names (root_01 to root_20) keep name order the same as number order.
        for (int i = 1; i <= 20; i++) {
            try (FileOutputStream out = new FileOutputStream(new File(content, String.format("root_%02d.txt", i)))) {
                out.write(("root file " + i).getBytes("UTF-8"));
            }
        }
        // The same port appears in the share URL checked at the end of the share test.
        nas = new StandInNas(content, "admin", "secret").start(49815);
        home = Host.loggedIn(nas);
        app = (MyDataApplication) home.getApplication();
    }

    @After
    public void tearDown() {
        // The next test starts a new server on the same port.
        nas.stop();
    }

    private BrowserMain browser() {
        // The browser opens from home's button; the list counts as ready once any row is shown.
        home.findViewById(R.id.tableBrowserBtn).performClick();
        BrowserMain browser = (BrowserMain) Host.next(home);
        Host.waitFor(() -> PhotoTest.shown(browser).size() > 0);
        return browser;
    }

    /** Taps the row titled name and waits until the list starts with first. */
    private static void open(Activity browser, String name, String first) {
        // The snapshot is needed because the wait requires the list to change as well as start
        // with first. Opening "many" from documents, both lists start with "..", so the first row
        // alone cannot show that loading is done.
        List<String> before = PhotoTest.shown(browser);
        PhotoTest.tapItem(browser, before.indexOf(name));
        Host.waitFor(() -> PhotoTest.first(browser).equals(first) && !PhotoTest.shown(browser).equals(before));
    }

    private static void scrollToEnd(Activity browser, int expected) {
        AbsListView list = (AbsListView) PhotoTest.view(browser);
        // Selecting the last row triggers loading of the next page; the wait then checks the
        // expected row count.
        list.setSelection(list.getCount() - 1);
        Host.waitFor(() -> PhotoTest.shown(browser).size() == expected);
    }

    @Test
    public void foldersOpenPageAndGoBackUpAndTheRootPagesAgain() {
        BrowserMain browser = browser();
        // Root rows are sorted by name, so "videos" comes after the 20 root_ files.
        assertEquals(List.of("documents", "downloads", "music", "photos", "root_01.txt"), PhotoTest.shown(browser).subList(0, 5));
        assertEquals(20, PhotoTest.shown(browser).size());
        open(browser, "documents", "..");
        assertEquals(List.of("..", "many", "nested", "readme.txt", "report.pdf"), PhotoTest.shown(browser));
        open(browser, "many", "..");
        assertEquals(20, PhotoTest.shown(browser).size());
        // "many" grows from 20 to 26 rows: ".." plus doc_01 to doc_25.
        scrollToEnd(browser, 26);
        assertEquals("doc_25.txt", PhotoTest.shown(browser).get(25));
        open(browser, "..", "..");
        assertEquals("many", PhotoTest.shown(browser).get(1));
        open(browser, "..", "documents");
        scrollToEnd(browser, 25);
        // 5 folders and 20 files make 25 rows, with "videos" last at index 24.
        assertEquals("videos", PhotoTest.shown(browser).get(24));
    }

    @Test
    public void sortViewAndRefresh() {
        BrowserMain browser = browser();
        // Each sort choice is checked only by the first or last row it produces.
        PhotoTest.popup(browser, R.id.btn_sort, 0);
        PhotoTest.choose(1);
        Host.waitFor(() -> PhotoTest.first(browser).equals("videos"));
        PhotoTest.popup(browser, R.id.btn_sort, 1);
        PhotoTest.choose(1);
        Host.waitFor(() -> PhotoTest.first(browser).equals("root_10.txt"));
        PhotoTest.popup(browser, R.id.btn_sort, 3);
        PhotoTest.choose(0);
        // The 20 rows must end with a root_ file.
        Host.waitFor(() -> PhotoTest.shown(browser).size() == 20 && PhotoTest.shown(browser).get(19).startsWith("root_"));
        browser.findViewById(R.id.btn_view_change).performClick();
        // The view button toggles between the grid and the list.
        assertEquals(R.id.myGrid, PhotoTest.view(browser).getId());
        browser.findViewById(R.id.btn_view_change).performClick();
        assertEquals(R.id.myList, PhotoTest.view(browser).getId());
        String first = PhotoTest.first(browser);
        browser.findViewById(R.id.btn_refresh).performClick();
        // A refresh must give back the same 20 rows, starting with the same first row.
        Host.waitFor(() -> PhotoTest.shown(browser).size() == 20 && PhotoTest.first(browser).equals(first));
    }

    @Test
    public void filesOpenByTheirKind() throws Exception {
        ComponentName viewer = new ComponentName("org.example.text", "org.example.text.Viewer");
        IntentFilter text = new IntentFilter(Intent.ACTION_VIEW);
        text.addCategory(Intent.CATEGORY_DEFAULT);
        text.addDataScheme("file");
        text.addDataType("text/*");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, text);
        BrowserMain browser = browser();

        open(browser, "photos", "..");
        PhotoTest.tapItem(browser, PhotoTest.shown(browser).indexOf("city.jpg"));
        Intent photo = shadowOf(browser).getNextStartedActivity();
        assertEquals("com.torvato.ui.photo.PhotoDetail", photo.getComponent().getClassName());
        // Photos open in the photo viewer with BrowserMode set.
        assertTrue(photo.getBooleanExtra("BrowserMode", false));
        open(browser, "..", "documents");

        // The videos folder is past the first page, so the list is scrolled first.
        scrollToEnd(browser, 25);
        open(browser, "videos", "..");
        PhotoTest.tapItem(browser, PhotoTest.shown(browser).indexOf("clip_one.mp4"));
        assertEquals("com.torvato.ui.video.VideoPlayer", shadowOf(browser).getNextStartedActivity().getComponent().getClassName());
        open(browser, "..", "documents");

        open(browser, "downloads", "..");
        PhotoTest.tapItem(browser, PhotoTest.shown(browser).indexOf("odd.bin"));
        // An unknown kind only shows a toast and starts no activity.
        assertEquals(app.getString(R.string.browser_cant_excute), ShadowToast.getTextOfLatestToast());
        open(browser, "..", "documents");

        open(browser, "documents", "..");
        PhotoTest.tapItem(browser, PhotoTest.shown(browser).indexOf("readme.txt"));
        // The confirmation must be accepted before the download starts; the viewer intent appears
        // only after the copy is cached.
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        Host.waitFor(() -> shadowOf(browser).peekNextStartedActivity() != null);
        Intent view = shadowOf(browser).getNextStartedActivity();
        assertEquals("text/*", view.getType());
        File cached = new File(Environment.getExternalStorageDirectory(), "LG_NAS/.CACHE/browser/readme.txt");
        assertEquals("file://" + cached.getPath(), view.getDataString());
        // The cached copy must hold the server's document content.
        assertTrue(Files.readString(cached.toPath()).startsWith("Stand-in NAS sample document."));

        open(browser, "..", "documents");
        open(browser, "music", "..");
        open(browser, "Album One", "..");
        PhotoTest.tapItem(browser, PhotoTest.shown(browser).indexOf("song_b.wav"));
        // Music opens the player screen through the same action that MusicUtility.open starts.
        assertEquals("com.torvato.ui.music.player.PLAYBACK_VIEWER", shadowOf(browser).getNextStartedActivity().getAction());
    }

    @Test
    public void cancelStopsADocumentDownload() throws Exception {
        nas.stop();
        try (FileOutputStream out = new FileOutputStream(new File(content, "documents/manual.pdf"))) {
            // 64 << 20 is 67,108,864 zero bytes, so the download is still running when cancel is
            // pressed.
            out.write(new byte[64 << 20]);
        }
        nas = new StandInNas(content, "admin", "secret").start(49815);
        // The app logs out and back in against the restarted server.
        app.logOut();
        Host.logIn(home);
        BrowserMain browser = browser();
        open(browser, "documents", "..");
        PhotoTest.tapItem(browser, PhotoTest.shown(browser).indexOf("manual.pdf"));
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.findViewById(R.id.dialog_slideshow_buttonCancel).performClick();
        assertEquals(app.getString(R.string.download_canceled), ShadowToast.getTextOfLatestToast());
        Host.wait(1000);
        // One second after cancelling, the progress dialog must be closed and no viewer started.
        assertFalse(progress.isShowing());
        assertTrue(shadowOf(browser).peekNextStartedActivity() == null);
    }

    @Test
    public void searchFindsByNameAndAFolderFromTheResultsPages() {
        BrowserMain browser = browser();
        browser.findViewById(R.id.top_btn_search).performClick();
        Activity search = Host.next(browser);
        ((EditText) search.findViewById(R.id.searchValue)).setText("NOTE");
        search.findViewById(R.id.btnSearch).performClick();
        Host.waitFor(() -> PhotoTest.shown(search).equals(List.of("notes.txt")));
        search.findViewById(R.id.searchValueLayout).setVisibility(View.VISIBLE);
        ((EditText) search.findViewById(R.id.searchValue)).setText("many");
        search.findViewById(R.id.btnSearch).performClick();
        Host.waitFor(() -> PhotoTest.shown(search).equals(List.of("many")));
        open(search, "many", "..");
        // A folder opened from the results loads in pages the same way as in the browser.
        assertEquals(20, PhotoTest.shown(search).size());
        scrollToEnd(search, 26);
        assertEquals("doc_25.txt", PhotoTest.shown(search).get(25));
    }

    @Test
    public void shareModeTicksFilesNotFoldersAndStartsTheShareScreen() {
        BrowserMain browser = browser();
        browser.findViewById(R.id.btn_send).performClick();
        // Row 0 is a folder: in share mode the tap shows a toast and opens the folder instead of
        // ticking it.
        PhotoTest.tapItem(browser, 0);
        assertEquals(app.getString(R.string.browser_cancel_list), ShadowToast.getTextOfLatestToast());
        Host.waitFor(() -> PhotoTest.first(browser).equals(".."));
        open(browser, "..", "documents");
        int file = PhotoTest.shown(browser).indexOf("root_01.txt");
        PhotoTest.tapItem(browser, file);
        browser.findViewById(R.id.btn_twitter).performClick();
        Intent share = shadowOf(browser).getNextStartedActivity();
        assertEquals("com.torvato.share.TwitterSend", share.getComponent().getClassName());
        assertTrue(share.getStringExtra("SocialData").startsWith("root_01.txt\n" + "http://127.0.0.1:49815/media/"));
    }
}
