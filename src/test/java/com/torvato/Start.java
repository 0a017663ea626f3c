package com.torvato;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torvato.ui.MyData;
import com.torvato.ui.MyDataApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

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
        System.setProperty("nasdetector.address", "127.0.0.1");
        File content = Fixtures.content(new File("target/start/content"));
        StandInNas nas = new StandInNas(content, USER, PASSWORD).start(49815);
        System.out.println("[nas] stand-in NAS at 127.0.0.1:" + nas.port() + ", user " + USER + ", password "
                + PASSWORD + ", content " + content.getPath());
        Host.phone();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName("com.torvato", LG_NAS_Intro.class.getName());
        Activity intro = Robolectric.buildActivity(LG_NAS_Intro.class, launcher).setup().get();
        show("intro", intro);
        Host.wait(2100);
        Intent next = shadowOf(intro).getNextStartedActivity();
        Activity home = Robolectric.buildActivity(MyData.class, next).setup().get();
        show("home", home);

        // What the server list does once the user taps the NAS and gives the password.
        MyDataApplication app = (MyDataApplication) home.getApplication();
        System.out.println("[login] " + (app.setUserInfo(home, "127.0.0.1", "49815", USER, PASSWORD).isLoginOk ? "ok" : "failed"));
        show("home-logged-in", Robolectric.buildActivity(MyData.class).setup().get());
        nas.stop();
    }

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

    private static void collect(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append(" \"").append(((TextView) v).getText()).append('"');
        } else if (v.getId() != View.NO_ID && !(v instanceof ViewGroup)) {
            out.append(" [").append(v.getResources().getResourceEntryName(v.getId())).append(']');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }
}
