/*
 * Robolectric tests that drive the Settings screens end to end against a NAS server started on
 * port 49815 for each test. They open the Settings menu, the server list, the account form, the
 * view-mode and slideshow screens, and the app-info dialog. Each result is checked through list
 * rows, toasts, dialogs, started intents and saved preferences. Helpers turn list adapters into
 * row labels so each screen's contents can be compared as plain string lists. Several tests reopen
 * Settings after a change, so the result is read from a freshly built screen rather than from the
 * one that made the change.
 */
package com.torvato;

import static com.torvato.Host.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torvato.lib.common.EnumClass;
import com.torvato.ui.MyData;
import com.torvato.ui.MyDataApplication;
import com.torvato.ui.MyDataPreferences;
import com.torvato.ui.adapter.ServerListAdapter;
import com.torvato.ui.dao.ServerInfoDAO;
import com.torvato.ui.setting.SettingAccount;
import com.torvato.ui.setting.SettingMain;
import com.torvato.ui.setting.SettingPhotoSlideTime;
import com.torvato.ui.setting.SettingServerList;
import com.torvato.ui.setting.SettingViewChange;
import com.torvato.ui.vo.ServerInfoData;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInNas;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Gives each test its own folder, which the NAS server's content is built into.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StandInNas nas;
    private MyData home;
    private MyDataApplication app;

    @Before
    public void setUp() throws Exception {
        // Port 49815 is the one written into saved entries and share URLs across these tests, so
        // the detected server and the saved servers point at the same running server.
        nas = new StandInNas(Fixtures.content(tmp.newFolder()), "admin", "secret").start(49815);
        home = Host.launch();
        app = (MyDataApplication) home.getApplication();
    }

    @After
    public void tearDown() {
        // Stops the server so the next test can start another on the same port.
        nas.stop();
    }

    /**
     * Opens Settings from the home screen; the cast fails with a ClassCastException if the button
     * leads anywhere else.
     */
    private SettingMain settings() {
        home.findViewById(R.id.tableSetBtn).performClick();
        return (SettingMain) Host.next(home);
    }

    /**
     * Turns every adapter item into a string, so tests can compare whole lists and find rows by
     * label.
     */
    private static List<String> rows(Activity a, int listId) {
        ListView list = (ListView) a.findViewById(listId);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Server rows go through label(); rows of any other kind use their own string form,
            // such as the view-mode names.
            rows.add(item instanceof ServerInfoData ? label((ServerInfoData) item) : String.valueOf(item));
        }
        return rows;
    }

    private static String label(ServerInfoData d) {
        return (d.isTitle ? "# " : "") + d.ipDomain + (d.isLoginData ? " *" : "");
    }

    /** Opens the server list from Settings and waits for the scan to finish. */
    private SettingServerList serverList(SettingMain settings) {
        tap(settings, R.id.main_list, 0);
        SettingServerList list = (SettingServerList) Host.next(settings);
        Host.waitFor(() -> {
            ServerListAdapter adapter = (ServerListAdapter) ((ListView) list.findViewById(R.id.ListView01)).getAdapter();
            return adapter != null && !adapter.isAutoDetectorLoading
                    && rows(list, R.id.ListView01).stream().anyMatch(r -> r.startsWith("127.0.0.1"));
        });
        return list;
    }

    private int rowOf(Activity list, String label) {
        // Returns -1 when no row has that label, so a later tap or getView on that index would
        // fail.
        return rows(list, R.id.ListView01).indexOf(label);
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void settingsMenuAndSubListsLeadWhereTheirRowsSay() {
        SettingMain main = settings();
        // The seven rows are used below by index: 0 server list, 1–4 media and browser view
        // sub-lists, 5 SNS, 6 app info.
        assertEquals(7, ((ListView) main.findViewById(R.id.main_list)).getAdapter().getCount());
        tap(main, R.id.main_list, 0);
        assertEquals(SettingServerList.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Pairs a menu row index with the view-mode option that row's first entry should pass on
        // as the "setting.create.option" extra.
        Object[][] subs = {{1, EnumClass.SettingtSelectViewMode.SET_OPT_PHOTO_VIEW},
                {2, EnumClass.SettingtSelectViewMode.SET_OPT_MUSIC_VIEW},
                {3, EnumClass.SettingtSelectViewMode.SET_OPT_VIDEO_VIEW},
                {4, EnumClass.SettingtSelectViewMode.SET_OPT_BROWSER_VIEW}};
        for (Object[] sub : subs) {
            tap(main, R.id.main_list, (Integer) sub[0]);
            Activity subList = Host.next(main);
            tap(subList, R.id.main_list, 0);
            Intent view = shadowOf(subList).getNextStartedActivity();
            assertEquals(SettingViewChange.class.getName(), view.getComponent().getClassName());
            assertEquals(sub[1], view.getSerializableExtra("setting.create.option"));
            // Only the photo sub-list (row 1) has a second entry, which leads to the slideshow
            // interval screen.
            if (sub[0].equals(1)) {
                tap(subList, R.id.main_list, 1);
                assertEquals(SettingPhotoSlideTime.class.getName(),
                        shadowOf(subList).getNextStartedActivity().getComponent().getClassName());
            }
        }
        // Row 5 opens the SNS list; its rows 0 and 1 must start the two login screens named below.
        tap(main, R.id.main_list, 5);
        Activity sns = Host.next(main);
        tap(sns, R.id.main_list, 0);
        assertEquals("com.torvato.ui.setting.FacebookLogin", shadowOf(sns).getNextStartedActivity().getComponent().getClassName());
        tap(sns, R.id.main_list, 1);
        assertEquals("com.torvato.ui.setting.TwitterLogin", shadowOf(sns).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void serverListShowsSavedServersAndTheDetectedNasAndRescans() {
        ServerInfoData saved = new ServerInfoData();
        saved.ipDomain = "10.0.0.9";
        saved.serverPort = "49815";
        // Stores a saved server before the list opens, so it appears under the saved-servers
        // title.
        new ServerInfoDAO().insert(app, saved);
        SettingServerList list = serverList(settings());
        List<String> rows = rows(list, R.id.ListView01);
        // The expected order is the saved title, the saved entries, the auto-search title, then
        // the detected servers. With one saved entry, the auto-search title sits at index 2.
        assertEquals(List.of("# " + app.getString(R.string.save_server_list), "10.0.0.9",
                "# " + app.getString(R.string.auto_search_server_list), "127.0.0.1"), rows);

        // Builds the auto-search title row's view to reach its refresh button, which starts a new
        // scan.
        android.view.View title = ((ListView) list.findViewById(R.id.ListView01)).getAdapter()
                .getView(rowOf(list, "# " + app.getString(R.string.auto_search_server_list)), null, null);
        title.findViewById(R.id.btn_refresh).performClick();
        // Index 2 is the auto-search title, whose progress bar must show while the rescan runs.
        android.view.View scanning = ((ListView) list.findViewById(R.id.ListView01)).getAdapter().getView(2, null, null);
        assertEquals(android.view.View.VISIBLE, scanning.findViewById(R.id.progressBar).getVisibility());
        // The scan counts as finished once the refresh button is visible again; the rows must then
        // match those from before the rescan.
        Host.waitFor(() -> ((ListView) list.findViewById(R.id.ListView01)).getAdapter().getView(2, null, null)
                .findViewById(R.id.btn_refresh).getVisibility() == android.view.View.VISIBLE);
        assertEquals(rows, rows(list, R.id.ListView01));
    }

    @Test
    public void loginByTappingTheDetectedServerAsksForTheAccountAndMarksIt() {
        SettingMain settings = settings();
        SettingServerList list = serverList(settings);
        tap(list, R.id.ListView01, rowOf(list, "127.0.0.1"));
        SettingAccount form = (SettingAccount) Host.next(list);
        assertEquals(android.view.View.VISIBLE, form.findViewById(R.id.btnLogin).getVisibility());
        // Pressing login with an empty user id must give a toast and open no dialog, so the check
        // runs before any login attempt.
        form.findViewById(R.id.btnLogin).performClick();
        assertEquals(app.getString(R.string.user_id_null), toast());
        assertEquals("no login dialog", null, ShadowDialog.getLatestDialog());

        type(form, R.id.userId, "admin");
        type(form, R.id.userPassword, "wrong");
        form.findViewById(R.id.btnLogin).performClick();
        // The wrong-password and unknown-user cases report through separate toasts, and the wrong
        // password leaves the app logged out.
        Host.waitFor(() -> app.getString(R.string.login_password_fail).equals(toast()));
        assertFalse(app.isLoginState());

        type(form, R.id.userId, "nobody");
        form.findViewById(R.id.btnLogin).performClick();
        Host.waitFor(() -> app.getString(R.string.login_user_fail).equals(toast()));

        type(form, R.id.userId, "admin");
        type(form, R.id.userPassword, "secret");
        form.findViewById(R.id.btnLogin).performClick();
        // A successful login closes the form; the home screen opened next must show the NAS
        // address of the detected server.
        Host.waitFor(form::isFinishing);
        assertEquals(app.getString(R.string.login_success), toast());
        MyData again = (MyData) Host.next(form);
        assertEquals(String.format(app.getString(R.string.nasipinfo), "127.0.0.1"),
                Host.text(again, R.id.tableNasIp));

        // The reopened list marks the logged-in server with " *", which label() appends only when
        // isLoginData is set.
        SettingServerList reopened = serverList(settings());
        assertTrue(rows(reopened, R.id.ListView01).contains("127.0.0.1 *"));
        assertTrue(app.isLoginState());
    }

    @Test
    public void savedServerWithAccountLogsInAtOnceAndLogoutClearsTheHomeLabel() {
        Host.saveServer(app);
        Host.logIn(home);
        // This test expects the login to report success at once through a toast.
        assertEquals(app.getString(R.string.login_success), toast());

        SettingServerList again = serverList(settings());
        int row = rowOf(again, "127.0.0.1 *");
        ListView lv = (ListView) again.findViewById(R.id.ListView01);
        // Each row has its own logout button; pressing it must show the logout toast and drop the
        // " *" mark.
        lv.getAdapter().getView(row, null, lv).findViewById(R.id.item_btn_logout).performClick();
        assertEquals(app.getString(R.string.logout_success), toast());
        assertFalse(rows(again, R.id.ListView01).contains("127.0.0.1 *"));
        // A newly built home screen shows whether the logged-out state has been stored, not just
        // whether the old screen was updated.
        MyData fresh = org.robolectric.Robolectric.buildActivity(MyData.class).setup().get();
        assertEquals(app.getString(R.string.not_login_nethard),
                Host.text(fresh, R.id.tableNasIp));
    }

    @Test
    public void addEditAndDeleteServers() {
        SettingServerList list = serverList(settings());
        list.findViewById(R.id.btn_addserver).performClick();
        SettingAccount add = (SettingAccount) Host.next(list);
        // The add form checks its fields in a fixed order: address first, then port, then user id.
        // Each press below fills in one more field so that the next check is reached.
        add.findViewById(R.id.btn_add).performClick();
        assertEquals(app.getString(R.string.ip_domain_null), toast());
        type(add, R.id.ipOrDomain, "192.0.2.1");
        // The port is cleared so the empty-port check can be reached once an address is present.
        type(add, R.id.access_port, "");
        add.findViewById(R.id.btn_add).performClick();
        assertEquals(app.getString(R.string.server_port_null), toast());
        type(add, R.id.access_port, "49815");
        add.findViewById(R.id.btn_add).performClick();
        assertEquals(app.getString(R.string.user_id_null), toast());
        type(add, R.id.userId, "admin");
        type(add, R.id.userPassword, "secret");
        add.findViewById(R.id.btn_add).performClick();
        assertEquals(app.getString(R.string.add_success), toast());
        // Two more entries go straight into the DAO, so the list holds three saved servers in a
        // known order.
        for (String host : new String[] {"192.0.2.2", "192.0.2.3"}) {
            ServerInfoData d = new ServerInfoData();
            d.ipDomain = host;
            d.serverPort = "49815";
            new ServerInfoDAO().insert(app, d);
        }

        SettingServerList restarted = serverList(settings());
        // Index 0 is the saved-servers title, so indices 1–3 are the saved entries in the order
        // they were inserted.
        assertEquals(List.of("192.0.2.1", "192.0.2.2", "192.0.2.3"), rows(restarted, R.id.ListView01).subList(1, 4));
        ListView lv = (ListView) restarted.findViewById(R.id.ListView01);
        // Row 1's modify button opens the form filled in with that entry; changing the address and
        // pressing modify updates it in place.
        lv.getAdapter().getView(1, null, lv).findViewById(R.id.item_btn_modify).performClick();
        SettingAccount edit = (SettingAccount) Host.next(restarted);
        assertEquals("192.0.2.1", ((EditText) edit.findViewById(R.id.ipOrDomain)).getText().toString());
        type(edit, R.id.ipOrDomain, "192.0.2.10");
        edit.findViewById(R.id.btn_modify).performClick();
        assertEquals(app.getString(R.string.change_success), toast());

        SettingServerList edited = serverList(settings());
        assertEquals("192.0.2.10", rows(edited, R.id.ListView01).get(1));
        lv = (ListView) edited.findViewById(R.id.ListView01);
        lv.getAdapter().getView(1, null, lv).findViewById(R.id.item_btn_modify).performClick();
        SettingAccount delete = (SettingAccount) Host.next(edited);
        delete.findViewById(R.id.btn_delete).performClick();
        // button1 is the confirming button of the delete dialog; once confirmed, the form closes.
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        assertTrue(delete.isFinishing());

        SettingServerList ticks = serverList(settings());
        assertEquals(List.of("192.0.2.2", "192.0.2.3"), rows(ticks, R.id.ListView01).subList(1, 3));
        // Delete mode lets rows be ticked: row 1 is ticked, then deleting ticked items removes
        // just that entry. The test polls because the list is not updated at once.
        ticks.findViewById(R.id.btn_deleteserver).performClick();
        tap(ticks, R.id.ListView01, 1);
        ticks.findViewById(R.id.btn_deleteitem).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        Host.waitFor(() -> !rows(ticks, R.id.ListView01).contains("192.0.2.2"));
        assertTrue(rows(ticks, R.id.ListView01).contains("192.0.2.3"));

        ticks.findViewById(R.id.btn_deleteserver).performClick();
        ticks.findViewById(R.id.btn_alldelete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        Host.waitFor(() -> !rows(ticks, R.id.ListView01).contains("192.0.2.3"));
        assertTrue("delete all keeps the detected servers", rows(serverList(settings()), R.id.ListView01).contains("127.0.0.1"));
    }

    @Test
    public void viewModeChoiceIsSaved() {
        SettingMain main = settings();
        tap(main, R.id.main_list, 1);
        Activity photo = Host.next(main);
        tap(photo, R.id.main_list, 0);
        SettingViewChange change = (SettingViewChange) Host.next(photo);
        // The four view modes are listed by their names; index 3, Thumbnails, is chosen below.
        assertEquals(List.of("List", "Grid", "Cover flow", "Thumbnails"), rows(change, R.id.main_list));
        tap(change, R.id.main_list, 3);
        assertTrue(change.isFinishing());
        // The choice closes the screen and is stored as the photo view mode, which the reopened
        // screen shows as its checked row.
        assertEquals(EnumClass.MediaViewMode.view_thumbnail, new MyDataPreferences().getPhotoViewMode(app));
        tap(photo, R.id.main_list, 0);
        SettingViewChange again = (SettingViewChange) Host.next(photo);
        assertEquals(3, ((ListView) again.findViewById(R.id.main_list)).getCheckedItemPosition());
        // With a server logged in, the photo screen opens straight into the thumbnail view chosen
        // above.
        Host.saveServer(app);
        Host.logIn(home);
        home.findViewById(R.id.tablePhotoBtn).performClick();
        Activity photos = Host.next(home);
        assertEquals(android.view.View.VISIBLE, photos.findViewById(R.id.myThumbnailView).getVisibility());
    }

    @Test
    public void mediaScreenWhileLoggedOutGoesToTheServerListAndCarriesOnAfterLogin() {
        // The server is saved but not logged in, so the photo screen starts the server list
        // instead of showing media.
        Host.saveServer(app);
        home.findViewById(R.id.tablePhotoBtn).performClick();
        Activity photos = Host.next(home);
        Intent toList = shadowOf(photos).getNextStartedActivity();
        assertEquals(SettingServerList.class.getName(), toList.getComponent().getClassName());
        // The server list is built from the exact intent the photo screen sent, so it runs in the
        // mode that returns a result.
        SettingServerList list = (SettingServerList) org.robolectric.Robolectric.buildActivity(SettingServerList.class, toList).setup().get();
        Host.waitFor(() -> ((ListView) list.findViewById(R.id.ListView01)).getAdapter() != null);
        // Row 1 is the saved entry (row 0 is its title); tapping it logs in and finishes the list
        // with RESULT_OK.
        tap(list, R.id.ListView01, 1);
        Host.waitFor(list::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        // The OK result is handed back to the photo screen by hand, which then loads and shows six
        // items.
        shadowOf(photos).receiveResult(toList, Activity.RESULT_OK, null);
        Host.waitFor(() -> PhotoTest.shown(photos).size() == 6);
    }

    @Test
    public void slideshowIntervalStaysWithinItsBoundsAndIsKept() {
        SettingMain main = settings();
        tap(main, R.id.main_list, 1);
        Activity photo = Host.next(main);
        tap(photo, R.id.main_list, 1);
        org.robolectric.android.controller.ActivityController<SettingPhotoSlideTime> c =
                org.robolectric.Robolectric.buildActivity(SettingPhotoSlideTime.class,
                        shadowOf(photo).getNextStartedActivity()).setup();
        SettingPhotoSlideTime slide = c.get();
        int max = app.getResources().getInteger(R.integer.config_slideshowTimeMax);
        // A minus press from the opening value leaves the label at 1, so the interval does not go
        // below 1.
        slide.findViewById(R.id.btnMinus).performClick();
        assertEquals(String.format(app.getString(R.string.slideshot_time_indicate), 1),
                Host.text(slide, R.id.provalue));
        // Pressing plus max + 2 times still leaves the bar at max. For example, with a max of 10,
        // twelve presses stop at 10, and one minus gives 9.
        for (int i = 0; i < max + 2; i++) slide.findViewById(R.id.btnPlus).performClick();
        assertEquals(max, ((ProgressBar) slide.findViewById(R.id.progress_horizontal)).getProgress());
        slide.findViewById(R.id.btnMinus).performClick();
        // Pausing and stopping the screen saves the value, so the stored interval is read only
        // after the activity has been stopped.
        c.pause().stop();
        assertEquals(max - 1, new MyDataPreferences().getSlideshowTime(app));
    }

    @Test
    public void appInfoShowsNameVersionAndCopyright() {
        SettingMain main = settings();
        tap(main, R.id.main_list, 6);
        Dialog info = ShadowDialog.getLatestDialog();
        String up = ((TextView) info.findViewById(R.id.textview_dialog_up)).getText().toString();
        assertTrue(up.contains(app.getString(R.string.config_productName)));
        assertTrue(up.contains(app.getString(R.string.config_currentVersion)));
        assertTrue(((TextView) info.findViewById(R.id.textview_dialog_down)).getText().toString()
                .contains(app.getString(R.string.config_copyRight)));
        // button1 closes the dialog.
        info.findViewById(R.id.button1).performClick();
        assertFalse(info.isShowing());
        assertNotNull(main);
    }
}
