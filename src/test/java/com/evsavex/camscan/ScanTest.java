/*
 * Covers capturing a page with the camera, straightening it in DesignView, the page grid of
 * DocPage, re-cropping in CropView and deleting pages. setUp writes one 3-page document, "Old", so
 * a new capture always becomes document index 1. The camera helper stands in for the external
 * camera app: it reads the capture request from the shadow, writes a test sheet image to the
 * requested output, and sends the result back. Shared checks then compare the clip box against the
 * sheet's known corners, and the saved page against the sheet's layout. Several tests wait on the
 * activities' status flag and loading dialog, because the image work finishes later than the click
 * that starts it.
 */
package com.evsavex.camscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.File;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 8, 9 and 13 to 16: capture, DesignView, a document's pages, CropView and page delete. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {
    private File root;

    @Before
    public void setUp() throws Exception {
        root = Fixtures.root();
        MainActivity.isListView = true;
        // One document, "Old", with three pages. Its files' filename and srcname paths are what
        // the DocPage and CropView tests open and check.
        Fixtures.config(root, Fixtures.doc(root, "Old", "2026010100000001", 3));
    }

    private JSONArray documents() throws Exception {
        return new JSONObject(Fixtures.read(new File(root, "MyConfig.txt"))).getJSONArray("documents");
    }

    /**
     * The common case: the activity that asked for the photo is also the one that gets the result.
     */
    private static File camera(Activity activity, int result) throws Exception {
        return camera(activity, activity, result);
    }

    /**
     * Plays the camera app: takes the sheet photo into EXTRA_OUTPUT, or cancels, and answers the
     * receiver, which is the activity or the one Android rebuilt in its place meanwhile.
     */
    private static File camera(Activity activity, Activity receiver, int result) throws Exception {
        // The capture request has to be an ACTION_IMAGE_CAPTURE with request code 100.
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        // The same intent is also queued as a plain started activity. Discarding it here means a
        // caller's next getNextStartedActivity returns whatever the app starts after the result.
        shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        assertEquals(100, capture.requestCode);
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The photo path is carried in the output Uri's "file" query parameter, and it is returned
        // so callers can compare it with the path the app passes on.
        File photo = new File(output.getQueryParameter("file"));
        if (result == Activity.RESULT_OK) {
            File taken = new File(activity.getCacheDir(), "taken.jpg");
            // The sheet image is written to the cache first and then copied through the content
            // resolver into the output Uri, the way a camera app would.
            Fixtures.sheet(taken);
            try (java.io.OutputStream out = activity.getContentResolver().openOutputStream(output)) {
                out.write(java.nio.file.Files.readAllBytes(taken.toPath()));
            }
        }
        // The result goes to receiver, which can be a recreated activity that never started the
        // request itself.
        shadowOf(receiver).receiveResult(capture.intent, result, null);
        Fixtures.idle();
        return photo;
    }

    private DesignView capture() throws Exception {
        // Launches the main screen, picks camera from its toolbar menu and answers with a real
        // sheet photo.
        MainActivity main = (MainActivity) LaunchTest.launch();
        Fixtures.menu(main, R.id.toolbar, R.id.camera);
        File photo = camera(main, Activity.RESULT_OK);
        Intent design = shadowOf(main).getNextStartedActivity();
        assertEquals(DesignView.class.getName(), design.getComponent().getClassName());
        assertEquals(photo.getPath(), design.getStringExtra("photoPath"));
        // The new document goes after "Old", so its index is 1. Its default name is the doc string
        // plus " 2", one more than the documents there before.
        assertEquals(1, design.getIntExtra("index", -1));
        JSONObject doc = documents().getJSONObject(1);
        assertEquals(main.getString(R.string.doc) + " 2", doc.getString("docname"));
        assertEquals(photo.getPath(), doc.getJSONArray("files").getJSONObject(0).getString("filename"));
        assertTrue(new File(doc.getString("docthumb")).exists());
        // Both the thumbnail and the original source copy must already be on disk before
        // DesignView opens.
        assertTrue(new File(doc.getJSONArray("files").getJSONObject(0).getString("srcname")).exists());
        final DesignView view = Robolectric.buildActivity(DesignView.class, design).setup().get();
        final Dialog loading = ShadowDialog.getLatestDialog();
        // The loading dialog is grabbed right after setup and waited on until DesignView reports
        // status and the dialog has closed.
        Fixtures.await(() -> view.status && !loading.isShowing());
        return view;
    }

    /** The clip box, drawn as the screen shows it, lies on the sheet's corners (drawn unscaled at half size). */
    private static void assertBoxOnSheet(ClipBoxView box, float[] corners) {
        Fixtures.draw(box);
        // getPaintRt gives the rectangle the image is drawn into on screen. Each sheet corner is
        // halved and offset by that rectangle's top-left. For example, a sheet corner at (100, 60)
        // with the image drawn from left 20 must show up near x 70, within 4 pixels.
        android.graphics.Rect shown = box.getPaintRt(box.getSrcImgSize());
        for (int i = 0; i < 4; i++) {
            assertEquals(shown.left + corners[2 * i] / 2, box.ptClipBox[i].x, 4);
            assertEquals(shown.top + corners[2 * i + 1] / 2, box.ptClipBox[i].y, 4);
        }
    }

    /** The straightened page: upright, about the sheet's 300 x 300 size, with the mark at its top left. */
    private static void assertStraightened(String page) {
        // The page is decoded from disk, so this checks what was written, not what is in memory.
        Bitmap bmp = BitmapFactory.decodeFile(page);
        assertEquals(300, bmp.getWidth(), 12);
        assertEquals(300, bmp.getHeight(), 12);
        // Sampling at fifths of the size: for a 300 x 300 page the probes are at (60, 60), which
        // must be dark, and at (240, 60), (60, 240) and (150, 150), which must be bright. A page
        // that came out rotated or mirrored fails at least one of them.
        assertTrue(Color.red(bmp.getPixel(bmp.getWidth() / 5, bmp.getHeight() / 5)) < 80);
        assertTrue(Color.red(bmp.getPixel(bmp.getWidth() * 4 / 5, bmp.getHeight() / 5)) > 200);
        assertTrue(Color.red(bmp.getPixel(bmp.getWidth() / 5, bmp.getHeight() * 4 / 5)) > 200);
        assertTrue(Color.red(bmp.getPixel(bmp.getWidth() / 2, bmp.getHeight() / 2)) > 200);
    }

    @Test
    public void captureEditClipAndForwardSavesTheStraightenedPage() throws Exception {
        DesignView design = capture();
        // Writing the same sheet to another file returns its corner positions, so they can be
        // compared with where the clip box landed on the captured photo.
        float[] corners = Fixtures.sheet(new File(root, "expected.jpg"));
        design.findViewById(R.id.edit).performClick();
        assertBoxOnSheet(design.clipBoxView, corners);
        // A second click on edit leaves clip mode, with status back to 0. The box is drawn once
        // more before the page is saved.
        design.findViewById(R.id.edit).performClick();
        assertEquals(0, design.clipBoxView.getStatus());
        Fixtures.draw(design.clipBoxView);

        // complete_edit saves the straightened page to targetPhotoPath and opens DocPage for
        // document 1, which then shows that one page.
        design.findViewById(R.id.complete_edit).performClick();
        Intent doc = shadowOf(design).getNextStartedActivity();
        assertEquals(1, doc.getIntExtra("docIndex", -1));
        assertStraightened(design.targetPhotoPath);
        DocPage page = Robolectric.buildActivity(DocPage.class, doc).setup().get();
        assertEquals(1, ((GridView) page.findViewById(R.id.page_grid)).getAdapter().getCount());
    }

    @Test
    public void aCancelledCaptureOpensNothing() throws Exception {
        MainActivity main = (MainActivity) LaunchTest.launch();
        String config = Fixtures.read(new File(root, "MyConfig.txt"));
        Fixtures.menu(main, R.id.toolbar, R.id.camera);
        // A cancelled capture must start no activity and must leave the config untouched, text for
        // text.
        camera(main, Activity.RESULT_CANCELED);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(config, Fixtures.read(new File(root, "MyConfig.txt")));
    }

    @Test
    public void aPhotoTakenWhileTheScreenWasRebuiltIsKept() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Fixtures.menu(main.get(), R.id.toolbar, R.id.camera);
        // recreate() rebuilds the activity before the photo comes back. main.get() then returns
        // the new instance, which must still know the pending photo path and pass it on as
        // photoPath.
        File photo = camera(main.get(), main.recreate().get(), Activity.RESULT_OK);
        assertEquals(photo.getPath(), shadowOf(main.get()).getNextStartedActivity().getStringExtra("photoPath"));

        ActivityController<DocPage> page = Robolectric.buildActivity(DocPage.class, new Intent().putExtra("docIndex", 0)).setup();
        Fixtures.menu(page.get(), R.id.doc_toolbar, R.id.camera);
        // The same rebuild from DocPage's own camera action, where the path must come through as
        // filePath.
        photo = camera(page.get(), page.recreate().get(), Activity.RESULT_OK);
        assertEquals(photo.getPath(), shadowOf(page.get()).getNextStartedActivity().getStringExtra("filePath"));
    }

    @Test
    public void cancelInDesignViewRemovesTheNewDocument() throws Exception {
        DesignView design = capture();
        JSONObject doc = documents().getJSONObject(1);
        // Cancelling and confirming must drop document 1 from the config, delete its thumbnail,
        // straightened page and source copy, and return to MainActivity.
        design.findViewById(R.id.cancel_action).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Fixtures.idle();
        assertEquals(1, documents().length());
        assertFalse(new File(doc.getString("docthumb")).exists());
        assertFalse(new File(design.targetPhotoPath).exists());
        assertFalse(new File(design.srcfile).exists());
        assertEquals(MainActivity.class.getName(), shadowOf(design).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void draggingACornerMovesIt() throws Exception {
        DesignView design = capture();
        ClipBoxView box = design.clipBoxView;
        design.findViewById(R.id.edit).performClick();
        Fixtures.draw(box);
        android.graphics.Point start = new android.graphics.Point(box.ptClipBox[0]);
        long t = SystemClock.uptimeMillis();
        // The touch starts 5 pixels off corner 0, which still grabs it. The move of 20 and 10
        // pixels then shifts the corner by that same amount, (start.x + 20, start.y + 10), not to
        // the finger's position.
        box.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, start.x + 5, start.y + 5, 0));
        box.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, start.x + 25, start.y + 15, 0));
        box.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, start.x + 25, start.y + 15, 0));
        assertEquals(new android.graphics.Point(start.x + 20, start.y + 10), box.ptClipBox[0]);
        // A drag that starts at (0, 470) must leave corner 0 where the first drag put it.
        box.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 470, 0));
        box.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 10, 460, 0));
        assertEquals(new android.graphics.Point(start.x + 20, start.y + 10), box.ptClipBox[0]);
    }

    private DocPage openOld() {
        // Opens "Old" directly by index, not through the main screen, and is used by both the page
        // and the crop tests.
        Intent open = new Intent().putExtra("docname", "Old").putExtra("docIndex", 0);
        return Robolectric.buildActivity(DocPage.class, open).setup().get();
    }

    @Test
    public void docPageCameraTapAndBack() throws Exception {
        DocPage page = openOld();
        GridView grid = (GridView) page.findViewById(R.id.page_grid);
        assertEquals(3, grid.getAdapter().getCount());
        assertNotNull(((ImageView) grid.getAdapter().getView(0, null, grid).findViewById(R.id.doc_img)).getDrawable());

        Fixtures.menu(page, R.id.doc_toolbar, R.id.camera);
        File photo = camera(page, Activity.RESULT_OK);
        // The new photo is added to "Old" as its fourth file, at index 3, together with an
        // existing source copy, and the grid grows to 4 pages.
        JSONObject added = documents().getJSONObject(0).getJSONArray("files").getJSONObject(3);
        assertEquals(photo.getPath(), added.getString("filename"));
        assertTrue(new File(added.getString("srcname")).exists());
        assertEquals(photo.getPath(), shadowOf(page).getNextStartedActivity().getStringExtra("filePath"));
        assertEquals(4, ((GridView) page.findViewById(R.id.page_grid)).getAdapter().getCount());

        grid = (GridView) page.findViewById(R.id.page_grid);
        grid.performItemClick(null, 1, 1);
        Intent crop = shadowOf(page).getNextStartedActivity();
        assertEquals(CropView.class.getName(), crop.getComponent().getClassName());
        // Tapping page 1 opens CropView for that page's filename.
        assertEquals(documents().getJSONObject(0).getJSONArray("files").getJSONObject(1).getString("filename"), crop.getStringExtra("filePath"));

        Toolbar toolbar = (Toolbar) page.findViewById(R.id.doc_toolbar);
        // The toolbar's ImageButton child is the navigation icon. Clicking it, like the back key
        // below, must start MainActivity and finish DocPage.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        assertEquals(MainActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        assertTrue(page.isFinishing());
        page = openOld();
        page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(MainActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        assertTrue(page.isFinishing());
    }

    private CropView crop(int position) {
        // Opens "Old", taps the given page, and builds the CropView from the intent that tap
        // started.
        DocPage page = openOld();
        ((GridView) page.findViewById(R.id.page_grid)).performItemClick(null, position, position);
        return Robolectric.buildActivity(CropView.class, shadowOf(page).getNextStartedActivity()).setup().get();
    }

    @Test
    public void cropViewRecropsFromTheOriginalAndSavesOverThePage() throws Exception {
        JSONObject file = documents().getJSONObject(0).getJSONArray("files").getJSONObject(1);
        // The page's source file is replaced by the test sheet, so the corners of the re-crop are
        // known.
        float[] corners = Fixtures.sheet(new File(file.getString("srcname")));
        final CropView crop = crop(1);
        assertNotNull(crop.edit_iv.getDrawable());
        crop.findViewById(R.id.edit).performClick();
        final ClipBoxView box = (ClipBoxView) crop.findViewById(R.id.edit_img);
        Fixtures.await(() -> crop.status && !crop.Loadingdialog.isShowing());
        // After the wait, the main looper is moved on 100 ms so that delayed main-thread work runs
        // before the box is checked.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        assertBoxOnSheet(box, corners);
        crop.findViewById(R.id.edit).performClick();
        // Leaving edit mode and then back_to_page saves a straightened crop of the original over
        // the page's filename.
        crop.findViewById(R.id.back_to_page).performClick();

        assertStraightened(file.getString("filename"));
        Intent back = shadowOf(crop).getNextStartedActivity();
        assertEquals(DocPage.class.getName(), back.getComponent().getClassName());
        GridView grid = (GridView) Robolectric.buildActivity(DocPage.class, back).setup().get().findViewById(R.id.page_grid);
        Bitmap shown = ((android.graphics.drawable.BitmapDrawable) ((ImageView) grid.getAdapter().getView(1, null, grid)
                .findViewById(R.id.doc_img)).getDrawable()).getBitmap();
        // The thumbnail DocPage shows for page 1 must now be about square (ratio 1.0, within 0.1),
        // like the straightened page.
        assertEquals(1.0, shown.getWidth() / (double) shown.getHeight(), 0.1);
    }

    @Test
    public void recropWithoutTheOriginalLeavesThePage() throws Exception {
        JSONObject file = documents().getJSONObject(0).getJSONArray("files").getJSONObject(0);
        // With page 0's original deleted, edit can only show recrop_fail, and back_to_page must
        // leave the page's bytes exactly as they were.
        new File(file.getString("srcname")).delete();
        byte[] before = java.nio.file.Files.readAllBytes(new File(file.getString("filename")).toPath());
        CropView crop = crop(0);
        crop.findViewById(R.id.edit).performClick();
        assertEquals(crop.getString(R.string.recrop_fail), ShadowToast.getTextOfLatestToast());
        crop.findViewById(R.id.back_to_page).performClick();
        assertTrue(Arrays.equals(before, java.nio.file.Files.readAllBytes(new File(file.getString("filename")).toPath())));

        // The original is there when the box is drawn, but gone by the time the crop is saved.
        file = documents().getJSONObject(0).getJSONArray("files").getJSONObject(1);
        Fixtures.sheet(new File(file.getString("srcname")));
        before = java.nio.file.Files.readAllBytes(new File(file.getString("filename")).toPath());
        final CropView late = crop(1);
        late.findViewById(R.id.edit).performClick();
        // The box is loaded and drawn while the original exists. Deleting the original just before
        // back_to_page means the save has to find it missing; the page must still go back to
        // DocPage unchanged.
        Fixtures.await(() -> late.status && !late.Loadingdialog.isShowing());
        Fixtures.draw(late.findViewById(R.id.edit_img));
        late.findViewById(R.id.edit).performClick();
        new File(file.getString("srcname")).delete();
        late.findViewById(R.id.back_to_page).performClick();
        assertEquals(DocPage.class.getName(), shadowOf(late).getNextStartedActivity().getComponent().getClassName());
        assertTrue(Arrays.equals(before, java.nio.file.Files.readAllBytes(new File(file.getString("filename")).toPath())));
    }

    @Test
    public void anUnreadablePhotoClosesTheLoadingDialog() throws Exception {
        File photo = new File(root, "2026121700000000_img.jpg");
        // A file whose bytes are not an image. DesignView must still close its loading dialog
        // rather than leave it showing.
        java.nio.file.Files.write(photo.toPath(), "no photo".getBytes());
        Robolectric.buildActivity(DesignView.class, new Intent().putExtra("photoPath", photo.getPath())).setup();
        final Dialog loading = ShadowDialog.getLatestDialog();
        Fixtures.await(() -> !loading.isShowing());

        JSONObject file = documents().getJSONObject(0).getJSONArray("files").getJSONObject(0);
        // The same holds for CropView when the page's source file cannot be decoded.
        java.nio.file.Files.write(new File(file.getString("srcname")).toPath(), "no photo".getBytes());
        final CropView crop = crop(0);
        crop.findViewById(R.id.edit).performClick();
        Fixtures.await(() -> !crop.Loadingdialog.isShowing());
    }

    @Test
    public void pageSelectionAndDelete() throws Exception {
        DocPage page = openOld();
        GridView grid = (GridView) page.findViewById(R.id.page_grid);
        JSONArray files = documents().getJSONObject(0).getJSONArray("files");
        Fixtures.menu(page, R.id.doc_toolbar, R.id.select);
        assertEquals(View.VISIBLE, page.findViewById(R.id.top_bar).getVisibility());
        // Selection mode shows the top bar and a checkbox on each page, and all_choose and
        // cancel_choose swap with each other.
        assertEquals(View.VISIBLE, grid.getAdapter().getView(0, null, grid).findViewById(R.id.doc_checkbox).getVisibility());
        page.findViewById(R.id.all_choose).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.cancel_choose).getVisibility());
        page.findViewById(R.id.cancel_choose).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.all_choose).getVisibility());
        // Long-pressing page 0 and ticking page 2's checkbox selects those two pages.
        grid.getOnItemLongClickListener().onItemLongClick(grid, null, 0, 0);
        grid.getAdapter().getView(2, null, grid).findViewById(R.id.doc_checkbox).performClick();

        page.findViewById(R.id.delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Fixtures.idle();
        assertEquals(3, documents().getJSONObject(0).getJSONArray("files").length());
        page.findViewById(R.id.delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Fixtures.idle();

        JSONArray left = documents().getJSONObject(0).getJSONArray("files");
        assertEquals(1, left.length());
        // The only entry left must match page 1's original JSON exactly, so the delete does not
        // rewrite surviving entries.
        assertEquals(files.getJSONObject(1).toString(), left.getJSONObject(0).toString());
        for (int i : new int[]{0, 2}) {
            assertFalse(new File(files.getJSONObject(i).getString("filename")).exists());
            assertFalse(new File(files.getJSONObject(i).getString("srcname")).exists());
        }
        // The same grid object, fetched before the delete, now reports one page, so the adapter is
        // updated in place.
        assertEquals(1, grid.getAdapter().getCount());
        page.findViewById(R.id.back).performClick();
        assertEquals(View.GONE, page.findViewById(R.id.top_bar).getVisibility());
    }
}
