/*
 * Exercises the app's NAS client against a StandInNas server that setUp starts on a new fixture
 * content folder with the account admin/secret, and that tearDown stops after each test. Tests log
 * in through MyDataApplication.setUserInfo, and the browse and search helper then adds that
 * session to each request through getRequestLoginData, which is why most tests call login first.
 * run builds the request parameters, starts a browse or search task through BrowserTaskManager and
 * blocks until the Page listener records success or failure. Other tests cover discovery,
 * thumbnails, both multi-part downloaders and their cancellation, and the prompt shown when Wi-Fi
 * is down.
 */
package com.torvato;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;

import com.lge.nas.filemanager.nasdetector.NasDetector;
import com.lge.nas.filemanager.nasdetector.PACKET_NAS_ADVERTISEMENT;
import com.torvato.lib.common.EnumClass;
import com.torvato.lib.common.Preferences;
import com.torvato.lib.core.ConnectInfo;
import com.torvato.lib.core.IData;
import com.torvato.lib.core.IHeader;
import com.torvato.lib.core.net.DownloadImageManager;
import com.torvato.lib.core.net.IMultDownloaderListener;
import com.torvato.lib.core.net.MultAsyncTaskDownloader;
import com.torvato.lib.core.net.MultDownloadAsyncManager;
import com.torvato.lib.core.net.MultDownloadManager;
import com.torvato.lib.core.net.MultDownloader;
import com.torvato.lib.core.net.OnDownloadedImage;
import com.torvato.lib.xml.BrowserTask;
import com.torvato.lib.xml.BrowserTaskManager;
import com.torvato.lib.xml.MediaBrowserTask;
import com.torvato.lib.xml.MediaSearchBrowserTask;
import com.torvato.lib.xml.OnBrowserListener;
import com.torvato.lib.xml.ParserCommonResult;
import com.torvato.lib.xml.ThumbnailImageUrlHelper;
import com.torvato.lib.xml.XMLParserManager;
import com.torvato.lib.xml.XMLProtocol;
import com.torvato.lib.xml.vo.BrowserData;
import com.torvato.ui.MyDataApplication;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import standin.StandInNas;

@RunWith(RobolectricTestRunner.class)
public class NasProtocolTest {
    /**
     * Each test gets its own temporary folder, which holds the content the server shares and the
     * files the downloaders write.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File content;
    private StandInNas nas;
    private MyDataApplication app;

    @Before
    public void setUp() throws Exception {
        app = (MyDataApplication) Host.phone();
        // Fixtures.content fills the new folder. Later tests read expected bytes from its
        // downloads subfolder.
        content = Fixtures.content(tmp.newFolder("content"));
        // Started with 0 rather than a fixed port, so login reads the port back from nas.port()
        // instead of assuming a number.
        nas = new StandInNas(content, "admin", "secret").start(0);
    }

    @After
    public void tearDown() {
        nas.stop();
    }

    /**
     * The port is passed as text because setUserInfo takes it as a String. The returned
     * ParserCommonResult carries the fields the tests check: isLoginOk, eErrorCode and
     * isHostNotFound.
     */
    private ParserCommonResult login(String host, String user, String password) {
        return app.setUserInfo(app, host, String.valueOf(nas.port()), user, password);
    }

    /** Collects what a browse or search task reports. */
    static class Page implements OnBrowserListener<IHeader> {
        boolean done;
        /**
         * -1 means no successful reply has arrived. A successful search with no matches sets it to
         * 0, so the two cases can be told apart.
         */
        int total = -1;
        List<BrowserData> items = new ArrayList<BrowserData>();
        XMLProtocol.NetworkErrorCode error;

        public void onDownloadSuccess(IHeader result, int startIdx, int requestCnt, int returned, int totalCnt,
                HashMap<String, String> params, Object extra) {
            // totalCnt is the server's full count, not the page size. A browse of 4 items from a
            // 6-item container reports 6.
            total = totalCnt;
            // A success with a null header still marks the page done, with no items.
            if (result != null) {
                // The cast assumes every content entry of these tasks is a BrowserData; any other
                // IData type throws ClassCastException here.
                for (IData d : result.getContentData()) items.add((BrowserData) d);
            }
            done = true;
        }

        public void onDownloadFail(XMLProtocol.NetworkErrorType type, String text, XMLProtocol.NetworkErrorCode code,
                int startIdx, int requestCnt, int total, HashMap<String, String> params, Object extra) {
            // Only the code is kept. Error type and text are dropped, so tests compare codes
            // alone.
            error = code;
            done = true;
        }

        public void onTotalNoMatches(int oldTotal, int newTotal, HashMap<String, String> params, Object extra) {
        }

        /**
         * Titles are kept in the order they were received, so assertions on this list also check
         * the server's sort order.
         */
        List<String> titles() {
            List<String> t = new ArrayList<String>();
            for (BrowserData d : items) t.add(d.dcTitle);
            return t;
        }
    }

    /**
     * For example, run(false, "50", 0, 4, "+dc:title", null) sends ObjectID=50,
     * BrowseFlag=BrowseDirectChildren, StartingIndex=0, RequestedCount=4, Filter=* and
     * SortCriteria=+dc:title. A search sends ContainerID and SearchCriteria instead of ObjectID
     * and BrowseFlag.
     */
    private Page run(boolean search, String id, int start, int count, String sort, String criteria) throws Exception {
        HashMap<String, String> p = new HashMap<String, String>();
        p.put(search ? "ContainerID" : "ObjectID", id);
        if (!search) p.put("BrowseFlag", "BrowseDirectChildren");
        if (criteria != null) p.put("SearchCriteria", criteria);
        p.put("StartingIndex", String.valueOf(start));
        p.put("RequestedCount", String.valueOf(count));
        p.put("Filter", "*");
        p.put("SortCriteria", sort);
        // Adds the current session's login data to the map, so the request belongs to whoever
        // logged in last.
        app.getRequestLoginData(p);
        Page page = new Page();
        BrowserTask<IHeader> task = search ? new MediaSearchBrowserTask(app, 0, page, p, false)
                : new MediaBrowserTask(app, 0, page, p, false);
        BrowserTaskManager.startDownload(task);
        // startDownload returns before the reply arrives. The wait ends when either listener
        // callback sets done.
        Host.waitFor(() -> page.done);
        return page;
    }

    @Test
    public void discoveryFindsTheStandInWithItsAddressAndMac() {
        // The property points the detector at the loopback address, where the server answers.
        System.setProperty("nasdetector.address", "127.0.0.1");
        NasDetector detector = new NasDetector(app);
        // doSearch returns false here, yet the list that follows still holds exactly one
        // advertisement.
        assertFalse(detector.doSearch());
        assertEquals(1, detector.getServerList().getSize());
        PACKET_NAS_ADVERTISEMENT ad = detector.getServerList().get(0);
        // srv_ip and mac are byte arrays. trim removes leading and trailing characters at or below
        // U+0020, which includes NUL and spaces left in the arrays.
        assertEquals("127.0.0.1", new String(ad.srv_ip).trim());
        assertEquals(nas.mac(), new String(ad.mac).trim());
    }

    @Test
    public void loginKeepsTheSessionAndReportsEachFailure() throws Exception {
        ParserCommonResult ok = login("127.0.0.1", "admin", "secret");
        assertTrue(ok.isLoginOk);
        assertTrue(app.isLoginState());
        assertNotNull(app.getSessionId());
        // A successful login records the host in the static ConnectInfo.SERVER_PATH.
        assertEquals("127.0.0.1", ConnectInfo.SERVER_PATH);

        // A wrong password gives CODE_802 and an unknown user gives CODE_801, so the two failures
        // can be told apart.
        assertEquals(XMLProtocol.NetworkErrorCode.CODE_802, login("127.0.0.1", "admin", "wrong").eErrorCode);
        // A failed login clears SERVER_PATH, even though the previous login succeeded.
        assertNull(ConnectInfo.SERVER_PATH);
        assertEquals(XMLProtocol.NetworkErrorCode.CODE_801, login("127.0.0.1", "nobody", "secret").eErrorCode);
        // The reserved .invalid domain does not resolve, so this reports a missing host rather
        // than an error code.
        assertTrue(login("nas.invalid", "admin", "secret").isHostNotFound);
        assertFalse(app.isLoginState());

        // The whole password is hashed, also when a letter takes more than one byte.
        nas.stop();
        // The server's account is fixed when it is constructed, so changing the password means
        // stopping it and starting a new one. That one may listen on another port, which login
        // reads back again.
        nas = new StandInNas(content, "admin", "s\u00e9cret").start(0);
        assertTrue(login("127.0.0.1", "admin", "s\u00e9cret").isLoginOk);

        // A reply that breaks off is a failure, not a session.
        XmlPullParser cut = XmlPullParserFactory.newInstance().newPullParser();
        // The input holds a full SessionID element before it breaks off inside an unclosed Error
        // tag.
        cut.setInput(new StringReader("<response><SessionID>abc</SessionID><Error"));
        assertTrue(XMLParserManager.parserCommon(cut, "SessionID").isError());
    }

    @Test
    public void browsePagesContinueAndFollowTheSortOrder() throws Exception {
        login("127.0.0.1", "admin", "secret");
        // Container 50 holds the six fixture photos. The first page of 4 by ascending title leaves
        // 2 for the next page.
        Page first = run(false, "50", 0, 4, "+dc:title", null);
        assertEquals(6, first.total);
        assertEquals(List.of("beach.jpg", "city.jpg", "cover.jpg", "dog.png"), first.titles());
        // Starting at index 4 with count 4 returns only the remaining 6 - 4 = 2 items.
        Page second = run(false, "50", 4, 4, "+dc:title", null);
        assertEquals(List.of("forest.jpg", "garden.jpg"), second.titles());
        BrowserData beach = first.items.get(0);
        // res entries carry a resolution and an importUri. The URI ends with the file name, which
        // the downloader tests below rely on.
        assertEquals("1600x1200", beach.res.get(0).resolution);
        assertTrue(beach.res.get(0).importUri.endsWith("/beach.jpg"));

        // Descending date with count 2 gives the two newest photos in the fixtures.
        assertEquals(List.of("dog.png", "garden.jpg"), run(false, "50", 0, 2, "-dc:date", null).titles());
        // Containers 4 and 30 hold the audio and video files. The second check uses descending
        // title order.
        assertEquals(List.of("song_a.wav", "song_b.wav", "tune_c.wav"), run(false, "4", 0, 20, "+dc:title", null).titles());
        assertEquals(List.of("clip_two.3gp", "clip_one.mp4"), run(false, "30", 0, 20, "-dc:title", null).titles());

        // Container 11 lists the top-level folders. Each is a container whose parentID is 11, and
        // its id can be browsed in turn.
        Page root = run(false, "11", 0, 20, "+dc:title", null);
        assertEquals(List.of("documents", "downloads", "music", "photos", "videos"), root.titles());
        BrowserData documents = root.items.get(0);
        assertTrue(documents.isContainer);
        assertEquals("11", documents.parentID);
        Page docs = run(false, documents.id, 0, 20, "+dc:title", null);
        assertEquals(List.of("many", "nested", "readme.txt", "report.pdf"), docs.titles());
        // Starting at zero-based index 20 of 25 returns the last 5 items, the first of them being
        // doc_21.txt in title order.
        Page many = run(false, docs.items.get(0).id, 20, 20, "+dc:title", null);
        assertEquals(25, many.total);
        assertEquals("doc_21.txt", many.titles().get(0));
    }

    @Test
    public void browseErrorsReachTheListener() throws Exception {
        login("127.0.0.1", "admin", "secret");
        // An unknown object id gives CODE_701. A sort key the server does not know gives CODE_709.
        assertEquals(XMLProtocol.NetworkErrorCode.CODE_701, run(false, "9999", 0, 20, "+dc:title", null).error);
        assertEquals(XMLProtocol.NetworkErrorCode.CODE_709, run(false, "50", 0, 20, "+dc:nothing", null).error);
        // After logout the session id is null, so this request is built by hand with a session id
        // the server does not know, instead of going through run.
        app.logOut();
        HashMap<String, String> p = new HashMap<String, String>();
        assertNull(app.getSessionId());
        Page expired = new Page();
        p.put("ObjectID", "50");
        p.put("SessionID", "expired");
        // This map has only ObjectID and SessionID and no paging fields. The expected failure is
        // still the session error CODE_803.
        BrowserTaskManager.startDownload(new MediaBrowserTask(app, 0, expired, p, false));
        Host.waitFor(() -> expired.done);
        assertEquals(XMLProtocol.NetworkErrorCode.CODE_803, expired.error);
    }

    @Test
    public void searchFindsByPartOfTheTitle() throws Exception {
        login("127.0.0.1", "admin", "secret");
        // The uppercase "O" matches cover, dog and forest but not beach, city or garden, so
        // matching ignores case.
        assertEquals(List.of("cover.jpg", "dog.png", "forest.jpg"),
                run(true, "50", 0, 20, "+dc:title", "dc:title contains \"O\"").titles());
        // notes.txt is not a direct child of container 11 or of documents, so the search reaches
        // deeper levels than a browse.
        assertEquals(List.of("notes.txt"), run(true, "11", 0, 20, "+dc:title", "dc:title contains \"note\"").titles());
        Page none = run(true, "4", 0, 20, "+dc:title", "dc:title contains \"zzz\"");
        // No match is a success with total 0, not a failure.
        assertEquals(0, none.total);
        assertTrue(none.items.isEmpty());
    }

    @Test
    public void thumbnailLoadsAsABitmap() throws Exception {
        login("127.0.0.1", "admin", "secret");
        // The first photo by title is beach.jpg, whose full size is 1600x1200. The expected
        // 160x120 shows the thumbnail URL, not the full image, is fetched.
        BrowserData photo = run(false, "50", 0, 1, "+dc:title", null).items.get(0);
        String thumb = new ThumbnailImageUrlHelper().getImageUrl(EnumClass.MenuType.PHOTO, photo);
        Bitmap[] got = new Bitmap[1];
        DownloadImageManager.startDownload(new OnDownloadedImage() {
            public void onDownloadedImage(Object key, Bitmap bitmap) {
                got[0] = bitmap;
            }

            // None of the other callbacks records anything, so the wait only ends when a bitmap is
            // delivered.
            public void onDownloadedUrlError(Object key) {
            }

            public void onOutOfMemory(Object key) {
            }

            public void onRejectedExecutionException(Object key) {
            }
        }, photo, thumb);
        Host.waitFor(() -> got[0] != null);
        assertEquals(160, got[0].getWidth());
        assertEquals(120, got[0].getHeight());
    }

    /**
     * Logs in again on every call and searches from the root. Because "contains" can match other
     * titles too, only an exact title match is used. If there is none, an AssertionError carries
     * the missing name.
     */
    private String url(String name) throws Exception {
        login("127.0.0.1", "admin", "secret");
        for (BrowserData d : run(true, "11", 0, 50, "+dc:title", "dc:title contains \"" + name + "\"").items) {
            if (name.equals(d.dcTitle)) return d.res.get(0).importUri;
        }
        throw new AssertionError(name);
    }

    @Test
    public void threadDownloaderFetchesEachFileByteForByte() throws Exception {
        for (String name : new String[] {"exact.bin", "odd.bin"}) {
            File out = tmp.newFile();
            MultDownloader d = MultDownloadManager.getInstance().createDownload(name,
                    MultDownloadManager.verifyURL(url(name)), out.getPath());
            // A state of 2 or more counts as finished. STATUSES maps the state number to its name,
            // which must then be "Complete".
            Host.waitFor(() -> d.getState() >= 2);
            assertEquals("Complete", MultDownloader.STATUSES[d.getState()]);
            // The written file must match the source file under content/downloads byte for byte.
            assertArrayEquals(Files.readAllBytes(new File(content, "downloads/" + name).toPath()),
                    Files.readAllBytes(out.toPath()));
        }
    }

    @Test
    public void asyncDownloaderFetchesEachFileByteForByte() throws Exception {
        for (String name : new String[] {"exact.bin", "odd.bin"}) {
            File out = tmp.newFile();
            MultAsyncTaskDownloader d = MultDownloadAsyncManager.getInstance().createDownload(null, name,
                    MultDownloadAsyncManager.verifyURL(url(name)), out.getPath());
            d.execute();
            // The wait also ends on ERROR, so a failed download fails the assertion below instead
            // of leaving the wait unfinished.
            Host.waitFor(() -> d.getState() == MultAsyncTaskDownloader.DownloadState.COMPLETED
                    || d.getState() == MultAsyncTaskDownloader.DownloadState.ERROR);
            assertEquals(MultAsyncTaskDownloader.DownloadState.COMPLETED, d.getState());
            assertArrayEquals(Files.readAllBytes(new File(content, "downloads/" + name).toPath()),
                    Files.readAllBytes(out.toPath()));
        }
    }

    @Test
    public void cancelStopsADownloadWithoutACompleteFile() throws Exception {
        String url = url("large.bin");
        File out = new File(tmp.getRoot(), "large.bin");
        MultDownloader d = MultDownloadManager.getInstance().createDownload("large", MultDownloadManager.verifyURL(url), out.getPath());
        // Cancelled right after creation. The sleep gives the worker threads time to stop before
        // the state is read.
        d.cancelExt();
        Thread.sleep(500);
        assertEquals("Cancelled", MultDownloader.STATUSES[d.getState()]);
        // Passes if nothing was written or if fewer than Fixtures.LARGE bytes were reported.
        assertTrue(!out.exists() || d.getProgress() < Fixtures.LARGE);

        File out2 = new File(tmp.getRoot(), "large2.bin");
        MultAsyncTaskDownloader a = MultDownloadAsyncManager.getInstance().createDownload(null, "large2",
                MultDownloadAsyncManager.verifyURL(url), out2.getPath());
        a.execute();
        a.cancelExt(true);
        Thread.sleep(500);
        // Running the main looper's queued work lets state changes posted there take effect before
        // getState is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MultAsyncTaskDownloader.DownloadState.CANCELLED, a.getState());
        assertTrue(!out2.exists() || out2.length() < Fixtures.LARGE || a.getProgress() < Fixtures.LARGE);

        // cancelAll also stops the parts of a downloader whose own task has finished starting them
        CountDownLatch firstBlock = new CountDownLatch(1);
        // OnDownload blocks on the latch, holding the first progress report until cancelAll has
        // been called.
        MultAsyncTaskDownloader b = MultDownloadAsyncManager.getInstance().createDownload(new IMultDownloaderListener() {
            public void OnDownload(int progress) {
                try {
                    firstBlock.await();
                } catch (InterruptedException cancelled) {
                    // cancelled while held
                }
            }

            public void OnStateChanged(MultAsyncTaskDownloader.DownloadState state) {
            }
        }, "large3", MultDownloadAsyncManager.verifyURL(url), new File(tmp.getRoot(), "large3.bin").getPath());
        b.execute();
        // Waits until the AsyncTask itself has finished, so cancelAll has to stop the transfers
        // that outlive it.
        Host.waitFor(() -> b.getStatus() == AsyncTask.Status.FINISHED);
        MultDownloadAsyncManager.getInstance().cancelAll();
        // Released only after cancelAll, so the held report returns into a cancelled download.
        firstBlock.countDown();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MultAsyncTaskDownloader.DownloadState.CANCELLED, b.getState());
        assertTrue(b.getProgress() < Fixtures.LARGE);
    }

    @Test
    public void wifiLetsRequestsThroughAndMobileDataAsksFirst() throws Exception {
        login("127.0.0.1", "admin", "secret");
        assertEquals(6, run(false, "50", 0, 20, "+dc:title", null).total);
        // With default connectivity the request completes and no dialog has been shown.
        assertNull(ShadowDialog.getLatestDialog());

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
        // Marks Wi-Fi as disconnected, which is what makes the next request ask before using
        // mobile data.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        HashMap<String, String> p = new HashMap<String, String>();
        p.put("ObjectID", "50");
        app.getRequestLoginData(p);
        Page page = new Page();
        // Built with an Activity rather than the application, so the task has a screen to show its
        // dialog on.
        MediaBrowserTask task = new MediaBrowserTask(screen, 0, page, p, false);
        BrowserTaskManager.startDownload(task);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertTrue(ask.isShowing());
        // The task stays PENDING while the question is on screen, so nothing is sent until the
        // user answers.
        assertEquals(AsyncTask.Status.PENDING, task.getStatus());
        ask.findViewById(R.id.button1).performClick();
        Host.waitFor(() -> page.done);
        assertEquals(6, page.total);
        // Agreeing stores CONTINUE_3G as true in Preferences.
        assertTrue(new Preferences().getBoolean(app, "CONTINUE_3G"));
    }
}
