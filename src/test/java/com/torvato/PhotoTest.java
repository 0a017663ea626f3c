package com.torvato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torvato.lib.core.Data;
import com.torvato.ui.MyData;
import com.torvato.ui.MyDataApplication;
import com.torvato.ui.photo.PhotoDetail;
import com.torvato.ui.photo.PhotoMain;
import com.torvato.ui.photo.PhotoSearch;

import java.io.File;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInNas;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoTest {
    static final List<String> BY_TITLE = List.of("beach.jpg", "city.jpg", "cover.jpg", "dog.png", "forest.jpg", "garden.jpg");
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private StandInNas nas;
    private MyData home;
    private MyDataApplication app;
    private File content;

    @Before
    public void setUp() throws Exception {
        content = Fixtures.content(tmp.newFolder());
        Fixtures.morePhotos(content, 25);
        nas = new StandInNas(content, "admin", "secret").start(49815);
        home = Host.launch();
        app = (MyDataApplication) home.getApplication();
        assertTrue(app.setUserInfo(home, "127.0.0.1", "49815", "admin", "secret").isLoginOk);
    }

    @After
    public void tearDown() {
        nas.stop();
    }

    private PhotoMain photos() {
        home.findViewById(R.id.tablePhotoBtn).performClick();
        PhotoMain photo = (PhotoMain) Host.next(home);
        Host.waitFor(() -> shown(photo).size() > 0);
        return photo;
    }

    /** The list view mode shows: list, grid, cover flow or thumbnails, whichever is visible. */
    static AdapterView<?> view(Activity a) {
        for (int id : new int[] {R.id.myList, R.id.myGrid, R.id.coverflow_view, R.id.myThumbnailView}) {
            View v = a.findViewById(id);
            if (v != null && v.getVisibility() == View.VISIBLE) return (AdapterView<?>) v;
        }
        return null;
    }

    static String first(Activity a) {
        List<String> s = shown(a);
        return s.isEmpty() ? "" : s.get(0);
    }

    static List<String> shown(Activity a) {
        List<String> titles = new ArrayList<String>();
        AdapterView<?> v = view(a);
        Adapter adapter = v == null ? null : v.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            titles.add(((Data) adapter.getItem(i)).dcTitle);
        }
        return titles;
    }

    /** Taps item index of the bubble popup that button opens. */
    static void popup(Activity a, int button, int index) {
        a.findViewById(button).performClick();
        PopupWindow popup = shadowOf(a.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ((ViewGroup) popup.getContentView().findViewById(R.id.bubbleContent)).getChildAt(index).performClick();
    }

    /** Picks row of the single-choice list dialog on screen and confirms it. */
    static void choose(int row) {
        Dialog d = ShadowDialog.getLatestDialog();
        ListView list = (ListView) d.findViewById(R.id.dialog_list_listView);
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        d.findViewById(R.id.dialog_list_buttonOk).performClick();
    }

    @Test
    public void browsePagesAndRefreshes() {
        PhotoMain photo = photos();
        assertEquals(20, shown(photo).size());
        assertEquals(BY_TITLE, shown(photo).subList(0, 6));
        ListView list = (ListView) photo.findViewById(R.id.myList);
        list.setSelection(19);
        Host.waitFor(() -> shown(photo).size() == 31);
        assertEquals("pic_25.jpg", shown(photo).get(30));

        popup(photo, R.id.btn_more, 1);
        Host.waitFor(() -> shown(photo).size() == 20);
        assertEquals(BY_TITLE, shown(photo).subList(0, 6));
    }

    @Test
    public void viewModeAndSortFollowTheChoice() {
        PhotoMain photo = photos();
        int[] modes = {R.id.myGrid, R.id.coverflow_view, R.id.myThumbnailView, R.id.myList};
        for (int i = 0; i < modes.length; i++) {
            popup(photo, R.id.btn_more, 0);
            choose((i + 1) % 4);
            assertEquals(modes[i], view(photo).getId());
            assertEquals(BY_TITLE, shown(photo).subList(0, 6));
        }

        popup(photo, R.id.btn_sort, 1);
        choose(1);
        Host.waitFor(() -> shown(photo).size() == 20 && first(photo).equals("dog.png"));
        assertEquals(List.of("dog.png", "garden.jpg", "beach.jpg", "forest.jpg", "city.jpg", "cover.jpg", "pic_25.jpg"),
                shown(photo).subList(0, 7));
        popup(photo, R.id.btn_sort, 0);
        choose(1);
        Host.waitFor(() -> first(photo).equals("pic_25.jpg"));
        popup(photo, R.id.btn_sort, 1);
        choose(0);
        Host.waitFor(() -> first(photo).equals("pic_01.jpg"));
    }

    @Test
    public void phonePhotosListWithThumbnailsAndBackToNas() throws Exception {
        Fixtures.phonePhotos(app, "kitten.jpg", "lake.jpg", "sunset.jpg");
        PhotoMain photo = photos();
        photo.findViewById(R.id.btn_nas).performClick();
        Host.waitFor(() -> shown(photo).equals(List.of("kitten.jpg", "lake.jpg", "sunset.jpg")));
        Adapter adapter = view(photo).getAdapter();
        Host.waitFor(() -> ((Data) adapter.getItem(0)).getBitmap() != null && ((Data) adapter.getItem(2)).getBitmap() != null);
        photo.findViewById(R.id.btn_nas).performClick();
        Host.waitFor(() -> shown(photo).size() == 20);
        assertEquals(BY_TITLE, shown(photo).subList(0, 6));
    }
}
