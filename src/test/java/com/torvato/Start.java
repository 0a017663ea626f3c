/*
 * Runs the app under Robolectric against a StandInNas on port 49815 and a HomeMonitor on port 8000
 * with two cameras. It walks the app from the launcher intro through settings, server list, login,
 * photos, photo detail, the phone's photos and a live camera view. Each next screen is built from
 * the Intent the previous one started, so the steps work only in this order. Every screen goes
 * through show, which prints the visible texts that collect gathers and then draws the window into
 * a PNG.
 */
package com.torvato;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torvato.ui.MyData;
import com.torvato.ui.adapter.ServerListAdapter;
import com.torvato.ui.photo.PhotoDetail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import standin.HomeMonitor;
import standin.StandInNas;

/**
 * Starts the stand-in NAS on 127.0.0.1 with a content folder made under target/start/content, then
 * the app as the launcher would: LG_NAS_Intro, which hands over to the home screen. Prints what
 * each screen shows and saves it as target/start/NAME.png. Not part of the test run; the README
 * says how to run it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    static final String USER = "admin";
    static final String PASSWORD = "secret";

    @Test
    public void launch() throws IOException {
        // Set before any activity is built; the server-list step below relies on the detected NAS
        // being the last row.
        System.setProperty("nasdetector.address", "127.0.0.1");
        File content = Fixtures.content(new File("target/start/content"));
        StandInNas nas = new StandInNas(content, USER, PASSWORD).start(49815);
        File cameras = new File("target/start/cameras");
        HomeMonitor monitor = new HomeMonitor(USER, PASSWORD, HomeMonitor.FULL, new File(cameras, "recordings"))
                .camera("Door", "Acme", Fixtures.cameraPictures(new File(cameras, "door"), java.awt.Color.BLUE, 3))
                .camera("Garden", "Bolt", Fixtures.cameraPictures(new File(cameras, "garden"), java.awt.Color.GREEN, 3))
                .start(8000);
        System.out.println("[nas] stand-in NAS at 127.0.0.1:" + nas.port() + ", user " + USER + ", password "
                + PASSWORD + ", content " + content.getPath());
        Host.phone();
        Host.media(nas);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.torvato", LG_NAS_Intro.class.getName());
        Activity intro = Robolectric.buildActivity(LG_NAS_Intro.class, launcher).setup().get();
        show("intro", intro);
        Host.wait(2100);
        // Read only after Host.wait(2100): if the intro had not yet started the home screen, this
        // would be null and MyData would be built with no Intent.
        Intent next = shadowOf(intro).getNextStartedActivity();
        Activity home = Robolectric.buildActivity(MyData.class, next).setup().get();
        show("home", home);

        // Settings, the server list with the detected stand-in, and login through the account form.
        home.findViewById(R.id.tableSetBtn).performClick();
        Activity settings = Host.next(home);
        show("settings", settings);
        Host.tap(settings, R.id.main_list, 0);
        Activity serverList = Host.next(settings);
        ListView servers = (ListView) serverList.findViewById(R.id.ListView01);
        // Waits until the adapter exists, auto-detection has finished and the list has more than
        // two rows, so the detected server is in the list before it is tapped.
        Host.waitFor(() -> servers.getAdapter() != null && !((ServerListAdapter) servers.getAdapter()).isAutoDetectorLoading
                && servers.getAdapter().getCount() > 2);
        show("server-list", serverList);
        // The last row is the detected server: with 4 rows, detected is 3.
        int detected = servers.getAdapter().getCount() - 1;
        Host.tap(serverList, R.id.ListView01, detected);
        Activity account = Host.next(serverList);
        ((EditText) account.findViewById(R.id.userId)).setText(USER);
        ((EditText) account.findViewById(R.id.userPassword)).setText(PASSWORD);
        show("account", account);
        account.findViewById(R.id.btnLogin).performClick();
        // The account form finishes itself once login ends; the latest toast is then printed as
        // the login outcome.
        Host.waitFor(account::isFinishing);
        System.out.println("[login] " + ShadowToast.getTextOfLatestToast());
        Activity loggedIn = Host.next(account);
        show("home-logged-in", loggedIn);

        // Photos: the NAS list, one photo in the detail view, and the phone's own photos.
        Fixtures.phonePhotos(loggedIn, "kitten.jpg", "lake.jpg", "sunset.jpg");
        loggedIn.findViewById(R.id.tablePhotoBtn).performClick();
        Activity photos = Host.next(loggedIn);
        Host.waitFor(() -> PhotoTest.shown(photos).size() > 0);
        show("photos", photos);
        AdapterView<?> list = PhotoTest.view(photos);
        // performItemClick needs a row view, so the adapter builds one for position 0, which is
        // passed with id 0.
        list.performItemClick(list.getAdapter().getView(0, null, (ViewGroup) list), 0, 0);
        // Besides setup(), the detail activity is given window focus, which Robolectric does not
        // send by itself.
        Activity detail = Robolectric.buildActivity(PhotoDetail.class, shadowOf(photos).getNextStartedActivity())
                .setup().windowFocusChanged(true).get();
        Host.waitFor(() -> ((ImageView) detail.findViewById(R.id.flipper_image)).getDrawable() != null);
        show("photo-detail", detail);
        // The same photos activity switches to the phone's photos; no new activity is built, so
        // the same activity is shown again under a new name.
        photos.findViewById(R.id.btn_nas).performClick();
        Host.waitFor(() -> PhotoTest.shown(photos).contains("kitten.jpg"));
        show("phone-photos", photos);

        // Home monitoring: the live picture of the first camera.
        loggedIn.findViewById(R.id.tableHomeMtrBtn).performClick();
        Activity monitorMenu = Host.next(loggedIn);
        Host.tap(monitorMenu, R.id.homeMtrListView, 0);
        Activity live = Host.next(monitorMenu);
        Host.waitFor(() -> ((com.torvato.ui.homemonitor.MjpegView) live.findViewById(R.id.mMJPEGPlayer)).getCurrentPos() > 0);
        show("home-monitor", live);
        live.finish();
        monitor.stop();
        nas.stop();
    }

    /**
     * Prints the screen's texts, then renders its decor view. A view that was never laid out
     * (width 0) is first measured and laid out at exactly 480 by 800 pixels, because
     * Bitmap.createBitmap rejects a zero width or height.
     */
    static void show(String name, Activity activity) throws IOException {
        View root = activity.getWindow().getDecorView();
        StringBuilder texts = new StringBuilder();
        collect(root, texts);
        System.out.println("[" + name + "] " + activity.getClass().getSimpleName() + ":" + texts);
        if (root.getWidth() == 0) {
            root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/start/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[" + name + "] screenshot " + file.getPath());
    }

    /**
     * Walks the tree depth-first and skips any view that is not VISIBLE, together with all its
     * children. A view with non-empty text (TextView and subclasses such as Button or EditText)
     * adds its text in quotes. Any other leaf with an id adds its entry name in brackets; for
     * example, a non-text view with id R.id.btn_nas gives [btn_nas]. Groups add only what their
     * children add.
     */
    private static void collect(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append(" \"").append(((TextView) v).getText()).append('"');
        } else if (v.getId() != View.NO_ID && !(v instanceof ViewGroup)) {
            // getResourceEntryName needs an id from the app's resources; for any other id it
            // throws Resources.NotFoundException.
            out.append(" [").append(v.getResources().getResourceEntryName(v.getId())).append(']');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
