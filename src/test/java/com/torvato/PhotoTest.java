/*
 * Drives the photo screens from a logged-in home screen against a StandInNas that serves the
 * fixture content plus 25 extra photos. It uses the fixed port that the share test expects in its
 * URL. Helpers read the titles shown by whichever adapter view is visible, tap popup items and
 * dialog rows, open the search and detail screens, and build touch events by hand, so tests check
 * titles and matrix values rather than pixels. Tests cover paging and refresh, view modes and sort
 * orders, photos stored on the phone, search, paging, zooming and swiping in the detail view,
 * slideshow timing, and share mode.
 */
package com.torvato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.torvato.lib.core.Data;
import com.torvato.lib.xml.BrowserTaskManager;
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
    /**
     * The six fixture photos in ascending title order. The extra pic_ photos sort after them
     * because "p" comes after each of their first letters.
     */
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
        // Together with the six fixture photos, the photo container holds 31 items, more than one
        // page of 20.
        Fixtures.morePhotos(content, 25);
        nas = new StandInNas(content, "admin", "secret").start(49815);
        home = Host.loggedIn(nas);
        app = (MyDataApplication) home.getApplication();
    }

    @After
    public void tearDown() {
        nas.stop();
    }

    /**
     * Opens the photo screen from home and waits for its first page, so tests start with items on
     * screen.
     */
    private PhotoMain photos() {
        home.findViewById(R.id.tablePhotoBtn).performClick();
        PhotoMain photo = (PhotoMain) Host.next(home);
        Host.waitFor(() -> shown(photo).size() > 0);
        return photo;
    }

    /** The list view mode shows: list, grid, cover flow or thumbnails, whichever is visible. */
    static AdapterView<?> view(Activity a) {
        // The ids are checked in this order and the first visible one wins. The result is null
        // when none is visible, for example before the layout is set up.
        for (int id : new int[] {R.id.myList, R.id.myGrid, R.id.coverflow_view, R.id.myThumbnailView}) {
            View v = a.findViewById(id);
            if (v != null && v.getVisibility() == View.VISIBLE) return (AdapterView<?>) v;
        }
        return null;
    }

    /**
     * Returns an empty string instead of throwing, so wait conditions can poll it before anything
     * has loaded.
     */
    static String first(Activity a) {
        List<String> s = shown(a);
        return s.isEmpty() ? "" : s.get(0);
    }

    /**
     * Each adapter item is cast to Data to read its title. An empty list means no visible view or
     * no adapter.
     */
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
        // The latest popup window is taken from the application's shadow. index is a child
        // position inside the bubbleContent group.
        PopupWindow popup = shadowOf(a.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ((ViewGroup) popup.getContentView().findViewById(R.id.bubbleContent)).getChildAt(index).performClick();
    }

    /** Picks row of the single-choice list dialog on screen and confirms it. */
    static void choose(int row) {
        Dialog d = ShadowDialog.getLatestDialog();
        ListView list = (ListView) d.findViewById(R.id.dialog_list_listView);
        // getView builds a row view to pass to performItemClick; the id is given as the row number
        // as well.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        d.findViewById(R.id.dialog_list_buttonOk).performClick();
    }

    @Test
    public void browsePagesAndRefreshes() {
        PhotoMain photo = photos();
        // The first page holds 20 of the 31 photos.
        assertEquals(20, shown(photo).size());
        assertEquals(BY_TITLE, shown(photo).subList(0, 6));
        ListView list = (ListView) photo.findViewById(R.id.myList);
        // Selecting the last loaded row makes the list fetch the next page: 20 + 11 = 31 items,
        // the last of them pic_25.jpg at index 30.
        list.setSelection(19);
        Host.waitFor(() -> shown(photo).size() == 31);
        assertEquals("pic_25.jpg", shown(photo).get(30));

        // The second item of the more menu reloads from the start, back to one page of 20 in title
        // order.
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
            // For i = 0..3, (i + 1) % 4 picks rows 1, 2, 3 and 0, which give grid, cover flow,
            // thumbnails and list in turn. Row 0 is therefore the list view, and the loop ends
            // where it began.
            choose((i + 1) % 4);
            assertEquals(modes[i], view(photo).getId());
            assertEquals(BY_TITLE, shown(photo).subList(0, 6));
        }

        // Row 1 of the second sort entry orders by date, which puts the six fixture photos ahead
        // of pic_25.jpg, as the expected list shows.
        popup(photo, R.id.btn_sort, 1);
        choose(1);
        Host.waitFor(() -> shown(photo).size() == 20 && first(photo).equals("dog.png"));
        assertEquals(List.of("dog.png", "garden.jpg", "beach.jpg", "forest.jpg", "city.jpg", "cover.jpg", "pic_25.jpg"),
                shown(photo).subList(0, 7));
        // The next two choices are checked only by the first title they leave on screen:
        // pic_25.jpg, then pic_01.jpg.
        popup(photo, R.id.btn_sort, 0);
        choose(1);
        Host.waitFor(() -> first(photo).equals("pic_25.jpg"));
        popup(photo, R.id.btn_sort, 1);
        choose(0);
        Host.waitFor(() -> first(photo).equals("pic_01.jpg"));
    }

    @Test
    public void phonePhotosListWithThumbnailsAndBackToNas() throws Exception {
        // Creates three photos in the phone's storage, which the btn_nas toggle switches to.
        Fixtures.phonePhotos(app, "kitten.jpg", "lake.jpg", "sunset.jpg");
        PhotoMain photo = photos();
        photo.findViewById(R.id.btn_nas).performClick();
        Host.waitFor(() -> shown(photo).equals(List.of("kitten.jpg", "lake.jpg", "sunset.jpg")));
        Adapter adapter = view(photo).getAdapter();
        // Waits until the first and last items have their thumbnails loaded.
        Host.waitFor(() -> ((Data) adapter.getItem(0)).getBitmap() != null && ((Data) adapter.getItem(2)).getBitmap() != null);
        // A second press switches back to the NAS and reloads its first page.
        photo.findViewById(R.id.btn_nas).performClick();
        Host.waitFor(() -> shown(photo).size() == 20);
        assertEquals(BY_TITLE, shown(photo).subList(0, 6));
    }

    private String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Opens the search screen and submits the text, then returns without waiting for results.
     */
    private PhotoSearch search(PhotoMain photo, String text) {
        photo.findViewById(R.id.top_btn_search).performClick();
        PhotoSearch search = (PhotoSearch) Host.next(photo);
        ((EditText) search.findViewById(R.id.searchValue)).setText(text);
        search.findViewById(R.id.btnSearch).performClick();
        return search;
    }

    static void tapItem(Activity a, int position) {
        AdapterView<?> v = view(a);
        // Clicks through the visible adapter view, so the same helper works in every view mode and
        // on the search screen.
        v.performItemClick(v.getAdapter().getView(position, null, (ViewGroup) v), position, position);
    }

    /** Opens the detail view that a list started and waits for its photo. */
    private static PhotoDetail detail(Activity list) {
        // The started activity is only recorded by Robolectric, so it is built here from its
        // intent and given window focus before its image is awaited.
        Intent intent = shadowOf(list).getNextStartedActivity();
        PhotoDetail detail = Robolectric.buildActivity(PhotoDetail.class, intent).setup().windowFocusChanged(true).get();
        Host.waitFor(() -> ((ImageView) detail.findViewById(R.id.flipper_image)).getDrawable() != null);
        return detail;
    }

    private static String title(Activity a) {
        return Host.text(a, R.id.top_title_view);
    }

    private static void next(PhotoDetail detail, String expected) {
        detail.findViewById(R.id.btn_slideshow_next).performClick();
        Host.waitFor(() -> title(detail).equals(expected));
    }

    @Test
    public void searchFindsByPartOfTheTitleOnTheNasAndThePhoneAndRefusesEmptyText() throws Exception {
        Fixtures.phonePhotos(app, "kitten.jpg", "lake.jpg", "sunset.jpg");
        PhotoMain photo = photos();
        PhotoSearch search = search(photo, "");
        // Submitting empty text only shows the text_input_character toast.
        assertEquals(app.getString(R.string.text_input_character), toast());
        ((EditText) search.findViewById(R.id.searchValue)).setText("O");
        search.findViewById(R.id.btnSearch).performClick();
        // Case is ignored, as in the protocol test: "O" matches cover, dog and forest.
        Host.waitFor(() -> shown(search).equals(List.of("cover.jpg", "dog.png", "forest.jpg")));

        photo.findViewById(R.id.btn_nas).performClick();
        Host.waitFor(() -> first(photo).equals("kitten.jpg"));
        PhotoSearch phone = search(photo, "la");
        // On the phone, "la" matches lake.jpg but neither kitten.jpg nor sunset.jpg.
        Host.waitFor(() -> shown(phone).equals(List.of("lake.jpg")));
    }

    @Test
    public void detailShowsThePhotoPagesZoomsAndShowsItsInfo() {
        PhotoMain photo = photos();
        tapItem(photo, 0);
        PhotoDetail detail = detail(photo);
        ImageView image = (ImageView) detail.findViewById(R.id.flipper_image);
        assertEquals("beach.jpg", title(detail));
        // The drawable's intrinsic width, 640, is checked rather than the file's own resolution.
        assertEquals(640, image.getDrawable().getIntrinsicWidth());
        next(detail, "city.jpg");
        detail.findViewById(R.id.btn_slideshow_prev).performClick();
        Host.waitFor(() -> title(detail).equals("beach.jpg"));

        float fit = scale(image);
        touch(image, MotionEvent.ACTION_DOWN, 100, 200);
        // The second finger goes down at pointer index 1, encoded into the action with
        // ACTION_POINTER_INDEX_SHIFT.
        touch(image, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 100, 200, 200, 200);
        // The fingers move from 100 px apart (100 and 200) to 200 px apart (50 and 250). Doubling
        // the distance should double the scale.
        touch(image, MotionEvent.ACTION_MOVE, 50, 200, 250, 200);
        touch(image, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50, 200, 250, 200);
        assertEquals(2 * fit, scale(image), 0.01);
        touch(image, MotionEvent.ACTION_UP, 50, 200);
        // Two taps in a row form a double tap, which should bring the scale back to the fitted
        // value.
        tap(image);
        tap(image);
        Host.waitFor(() -> Math.abs(scale(image) - fit) < 0.01);

        // A drag from x=300 to x=20 is a leftward swipe, which moves on to the next photo,
        // city.jpg.
        touch(image, MotionEvent.ACTION_DOWN, 300, 200);
        touch(image, MotionEvent.ACTION_MOVE, 20, 200);
        touch(image, MotionEvent.ACTION_UP, 20, 200);
        Host.waitFor(() -> title(detail).equals("city.jpg"));

        detail.findViewById(R.id.btn_slideshow_info).performClick();
        String info = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString();
        // The info dialog must hold the name, the 800x600 resolution and the date in
        // year.month.day form.
        assertTrue(info, info.contains("city.jpg") && info.contains("800x600") && info.contains("2012.01.02"));
    }

    private static float scale(ImageView image) {
        float[] v = new float[9];
        image.getImageMatrix().getValues(v);
        // Reads the horizontal scale factor from the image matrix.
        return v[android.graphics.Matrix.MSCALE_X];
    }

    /**
     * Shared across calls: set on each ACTION_DOWN, so every later event of the same gesture
     * carries that down time.
     */
    private static long downTime;

    /** Sends a touch with one pointer (x0, y0) or two (x0, y0, x1, y1) to the view. */
    private static void touch(View v, int action, float... xy) {
        long now = android.os.SystemClock.uptimeMillis();
        if ((action & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_DOWN) downTime = now;
        // For example, four values give two pointers with ids 0 and 1; an odd trailing value is
        // ignored.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // After the pointer arrays come metaState 0, buttonState 0, x and y precision 1, deviceId
        // 0, edgeFlags 0, source 0 and flags 0.
        v.dispatchTouchEvent(MotionEvent.obtain(downTime, now, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private static void tap(View v) {
        // Taps at x=160, y=200, then pauses 50 ms so the next event has a later time.
        touch(v, MotionEvent.ACTION_DOWN, 160, 200);
        touch(v, MotionEvent.ACTION_UP, 160, 200);
        Host.wait(50);
    }

    @Test
    public void slideshowRunsAtTheSetIntervalAndNeedsTwoPhotos() {
        PhotoMain photo = photos();
        PhotoSearch one = search(photo, "beach");
        Host.waitFor(() -> shown(one).equals(List.of("beach.jpg")));
        one.findViewById(R.id.btn_slideshow).performClick();
        // With only one result, the slideshow refuses to start and shows the slide_stop_byoneimg
        // toast.
        assertEquals(app.getString(R.string.slide_stop_byoneimg), toast());

        // Only beach.jpg and garden.jpg contain an "a", so the slideshow has exactly two photos.
        PhotoSearch two = search(photo, "a");
        Host.waitFor(() -> shown(two).equals(List.of("beach.jpg", "garden.jpg")));
        tapItem(two, 0);
        PhotoDetail detail = detail(two);
        detail.findViewById(R.id.top_btn_search).performClick();
        Dialog interval = ShadowDialog.getLatestDialog();
        ((android.widget.SeekBar) interval.findViewById(R.id.dialog_seekBar)).setProgress(3);
        interval.findViewById(R.id.dialog_slideshow_buttonOk).performClick();
        assertEquals(3, new com.torvato.ui.MyDataPreferences().getSlideshowTime(app));

        long start = android.os.SystemClock.uptimeMillis();
        detail.findViewById(R.id.btn_slideshow_play).performClick();
        Host.waitFor(() -> app.getString(R.string.slide_stop).equals(toast()));
        long took = android.os.SystemClock.uptimeMillis() - start;
        // The slideshow should move once, to the second photo, then stop at the end. The stop
        // toast must come between 3 and 6 seconds after play.
        assertTrue("took " + took, took >= 3000 && took < 6000);
        assertEquals("garden.jpg", title(detail));

        two.findViewById(R.id.btn_slideshow).performClick();
        // Starting from the list opens a detail screen that must begin the slideshow by itself and
        // not finish on pause and resume.
        ActivityController<PhotoDetail> shown = Robolectric.buildActivity(PhotoDetail.class,
                shadowOf(two).getNextStartedActivity()).setup().windowFocusChanged(true);
        PhotoDetail fromList = shown.get();
        Host.waitFor(() -> app.getString(R.string.slide_stop).equals(toast()) && fromList.isFinishing() == false
                && title(fromList).equals("garden.jpg"));
        shown.pause().resume();
        assertFalse(fromList.isFinishing());
    }

    @Test
    public void detailPagingFollowsTheListsSortAndSearch() {
        PhotoMain photo = photos();
        popup(photo, R.id.btn_sort, 1);
        choose(1);
        Host.waitFor(() -> first(photo).equals("dog.png"));
        // In date order, row 19 is the last of the first page and holds pic_12.jpg.
        tapItem(photo, 19);
        PhotoDetail detail = detail(photo);
        assertEquals("pic_12.jpg", title(detail));
        // At the end of the loaded page, next starts a fetch. The test waits for
        // BrowserTaskManager to be idle before pressing again and expecting pic_11.jpg.
        detail.findViewById(R.id.btn_slideshow_next).performClick();
        Host.waitFor(() -> !BrowserTaskManager.isRunning());
        next(detail, "pic_11.jpg");

        PhotoSearch search = search(photo, "pic");
        Host.waitFor(() -> shown(search).size() == 20);
        // The search results follow the same rule: row 19 is pic_06.jpg, and paging past it
        // reaches pic_05.jpg.
        tapItem(search, 19);
        PhotoDetail found = detail(search);
        assertEquals("pic_06.jpg", title(found));
        found.findViewById(R.id.btn_slideshow_next).performClick();
        Host.waitFor(() -> !BrowserTaskManager.isRunning());
        next(found, "pic_05.jpg");
    }

    @Test
    public void shareModeEnablesTargetsByCountAndStartsTheShareScreen() {
        PhotoMain photo = photos();
        // Share mode shows the share target buttons. Tapping items then selects them instead of
        // opening the detail view.
        photo.findViewById(R.id.btn_send).performClick();
        assertEquals(View.VISIBLE, photo.findViewById(R.id.btn_facebook).getVisibility());
        tapItem(photo, 0);
        tapItem(photo, 1);
        // With two photos selected, the btn_facebook target is disabled while email stays enabled.
        // Deselecting one enables it again.
        assertFalse(photo.findViewById(R.id.btn_facebook).isEnabled());
        assertTrue(photo.findViewById(R.id.btn_email).isEnabled());
        tapItem(photo, 1);
        assertTrue(photo.findViewById(R.id.btn_facebook).isEnabled());
        photo.findViewById(R.id.btn_facebook).performClick();
        Intent share = shadowOf(photo).getNextStartedActivity();
        assertEquals("com.torvato.share.FaceBookSend", share.getComponent().getClassName());
        assertEquals("nas", share.getStringExtra("ViewMode"));
        // For NAS photos, SocialData holds the title, a newline and a URL with the server's fixed
        // port.
        assertTrue(share.getStringExtra("SocialData").startsWith("beach.jpg\nhttp://127.0.0.1:49815/media/"));
        photo.findViewById(R.id.top_btn_cancel).performClick();
        // Cancel leaves share mode and hides the targets again.
        assertEquals(View.GONE, photo.findViewById(R.id.btn_facebook).getVisibility());
    }

    @Test
    public void phonePhotoSharedFromTheDetailViewCarriesItsFile() throws Exception {
        File kitten = Fixtures.phonePhotos(app, "kitten.jpg").get(0);
        PhotoMain photo = photos();
        photo.findViewById(R.id.btn_nas).performClick();
        Host.waitFor(() -> first(photo).equals("kitten.jpg"));
        tapItem(photo, 0);
        PhotoDetail detail = detail(photo);
        detail.findViewById(R.id.btn_send).performClick();
        detail.findViewById(R.id.btn_facebook).performClick();
        Intent share = shadowOf(detail).getNextStartedActivity();
        // A phone photo is shared by its file path, with ViewMode "photo" instead of "nas".
        assertEquals(kitten.getPath(), share.getStringExtra("SocialData"));
        assertEquals("photo", share.getStringExtra("ViewMode"));
    }
}
