/*
 * Robolectric tests of the app's start-up and home screen, with the application from Host.phone().
 * startApp runs the intro activity and checks that it starts nothing at once. After 2100 ms the
 * intro must have started MyData and be finishing, and startApp builds MyData from the intent the
 * intro started. The tests cover the home buttons and not-logged-in label, the table/linear layout
 * switch across new instances, the activity each section button starts, the file manager button's
 * choice between store page and app, the exit dialog, and a start with no dialog.
 */
package com.torvato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;

import com.torvato.lib.common.EnumClass;
import com.torvato.ui.MyData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * No GraphicsMode is set here, so Robolectric's default graphics mode applies, unlike in
 * HomeMonitorTest.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    private Application app;

    @Before
    public void setUp() {
        // Resource strings, package-manager entries and broadcast records are all read through
        // this application.
        app = Host.phone();
    }

    private MyData startApp() {
        // MyData is built from the intent the intro started, so whatever that intent carries
        // reaches the home screen.
        LG_NAS_Intro intro = Robolectric.buildActivity(LG_NAS_Intro.class).setup().get();
        assertNull(shadowOf(intro).getNextStartedActivity());
        Host.wait(2100);
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(MyData.class.getName(), next.getComponent().getClassName());
        assertTrue(intro.isFinishing());
        return Robolectric.buildActivity(MyData.class, next).setup().get();
    }

    @Test
    public void startShowsIntroThenHomeWithSevenButtonsAndNotLoggedInLabel() {
        MyData home = startApp();
        int[] buttons = {R.id.tablePhotoBtn, R.id.tableMusicBtn, R.id.tableVideoBtn, R.id.tableBrowserBtn,
                R.id.tableFileMgrBtn, R.id.tableHomeMtrBtn, R.id.tableSetBtn};
        for (int id : buttons) {
            assertNotNull(home.findViewById(id));
        }
        assertEquals(app.getString(R.string.not_login_nethard),
                Host.text(home, R.id.tableNasIp));
    }

    @Test
    public void backDuringIntroLeavesWithoutHome() {
        LG_NAS_Intro intro = Robolectric.buildActivity(LG_NAS_Intro.class).setup().get();
        Host.wait(500);
        // Back pressed 500 ms in must finish the intro. The 3000 ms wait, longer than the 2100 ms
        // startApp uses, shows that MyData is never started.
        intro.onBackPressed();
        Host.wait(3000);
        assertTrue(intro.isFinishing());
        assertNull(shadowOf(intro).getNextStartedActivity());
    }

    @Test
    public void layoutSwitchFlipsAndSurvivesRestart() {
        MyData home = startApp();
        // viewChange replaces the table layout with the linear one, so table ids disappear and
        // linear ones appear.
        home.findViewById(R.id.viewChange).performClick();
        assertNotNull(home.findViewById(R.id.linearPhotoBtn));
        assertNull(home.findViewById(R.id.tablePhotoBtn));
        assertEquals(app.getString(R.string.not_login_nethard),
                Host.text(home, R.id.linearNasIp));

        // A newly built MyData opens in the linear layout, showing that the choice outlives the
        // activity. Flipping it back is likewise seen by the next new instance.
        MyData again = Robolectric.buildActivity(MyData.class).setup().get();
        assertNotNull(again.findViewById(R.id.linearSetBtn));
        again.findViewById(R.id.viewChange).performClick();
        assertNotNull(Robolectric.buildActivity(MyData.class).setup().get().findViewById(R.id.tableSetBtn));
    }

    @Test
    public void sectionButtonsStartTheirScreens() {
        MyData home = startApp();
        String[][] targets = {
                {"tablePhotoBtn", "com.torvato.ui.photo.PhotoMain"},
                {"tableMusicBtn", "com.torvato.ui.music.MusicMain"},
                {"tableVideoBtn", "com.torvato.ui.video.VideoMain"},
                {"tableBrowserBtn", "com.torvato.ui.browser.BrowserMain"},
                {"tableHomeMtrBtn", "com.torvato.ui.homemonitor.HomeMonitorMain"},
                {"tableSetBtn", "com.torvato.ui.setting.SettingMain"}};
        for (String[] t : targets) {
            // Ids are looked up by name at run time. getNextStartedActivity removes the intent it
            // returns, so each button is checked against its own intent.
            int id = app.getResources().getIdentifier(t[0], "id", app.getPackageName());
            home.findViewById(id).performClick();
            Intent started = shadowOf(home).getNextStartedActivity();
            assertEquals(t[1], started.getComponent().getClassName());
            // Only the settings button also carries the setting.create.option extra, SET_OPT_MAIN.
            if (t[0].equals("tableSetBtn")) {
                assertEquals(EnumClass.SettingtListViewMode.SET_OPT_MAIN, started.getSerializableExtra("setting.create.option"));
            }
        }
    }

    @Test
    public void fileManagerButtonOpensStorePageWhenNotInstalledAndAppWhenInstalled() {
        MyData home = startApp();
        Intent market = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(app.getString(R.string.config_MercuryMarketUrl)));
        // First case: only the store URL has a resolver, so the button opens that URL with
        // ACTION_VIEW.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(market, new android.content.pm.ResolveInfo());
        home.findViewById(R.id.tableFileMgrBtn).performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(app.getString(R.string.config_MercuryMarketUrl), started.getDataString());

        // Second case: once the file manager activity is known to the package manager, the same
        // button starts it directly.
        ComponentName fileManager = new ComponentName(app.getString(R.string.config_MercuryPackageName),
                app.getString(R.string.config_MercuryClassName));
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(fileManager);
        home.findViewById(R.id.tableFileMgrBtn).performClick();
        assertEquals(fileManager, shadowOf(home).getNextStartedActivity().getComponent());
    }

    @Test
    public void exitDialogYesLogsOutAndClosesNoOnlyCloses() {
        // MyData is built directly here, without the intro.
        ActivityController<MyData> controller = Robolectric.buildActivity(MyData.class).setup();
        MyData home = controller.get();
        // Back shows the exit dialog; button2 closes it and the activity keeps running.
        home.onBackPressed();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.button2).performClick();
        assertFalse(dialog.isShowing());
        assertFalse(home.isFinishing());

        // Clearing first leaves only the broadcasts sent on the yes path to be examined.
        shadowOf(app).clearBroadcastIntents();
        home.findViewById(R.id.appExit).performClick();
        dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.button1).performClick();
        assertTrue(home.isFinishing());
        // Yes finishes the activity, and one of its broadcasts must carry the music play service
        // stop action.
        boolean stopMusic = false;
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            stopMusic |= "com.torvato.ui.music.player.stopmusicplayservice".equals(i.getAction());
        }
        assertTrue(stopMusic);
    }

    @Test
    public void supportedDeviceGetsNoNotice() {
        // A start that shows no dialog at all leaves getLatestDialog null.
        Robolectric.buildActivity(MyData.class).setup();
        assertNull(ShadowDialog.getLatestDialog());
    }
}
