package com.evsavex.camscan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Jobs 10 to 12: the gallery picker, its folder list, and importing into a new or open document. */
@RunWith(RobolectricTestRunner.class)
public class ImportTest {
    private File root;
    private final int[] colors = {Color.RED, Color.GREEN, Color.BLUE};

    @Before
    public void setUp() throws Exception {
        root = Fixtures.root();
        // isListView is static and outlives one test, so it is set before each launch to make the
        // main screen show content_list.
        MainActivity.isListView = true;
        // The single existing one-page document explains the counts below: a new document lands at
        // index 1, and "Old" starts with one page.
        Fixtures.config(root, Fixtures.doc(root, "Old", "2026010100000001", 1));
        File storage = Environment.getExternalStorageDirectory();
        Fixtures.MediaStoreStandIn.photos.clear();
        // Photos are registered oldest first: shot (in Screens, though written as a JPEG), then b,
        // then a, both in Camera. a.jpg is red, the newest, and goes to page 0 of an import.
        Fixtures.MediaStoreStandIn.photos.add(Fixtures.jpeg(new File(storage, "Pictures/Screens/shot.png"), 30, 40, colors[2]));
        Fixtures.MediaStoreStandIn.photos.add(Fixtures.jpeg(new File(storage, "DCIM/Camera/b.jpg"), 30, 40, colors[1]));
        Fixtures.MediaStoreStandIn.photos.add(Fixtures.jpeg(new File(storage, "DCIM/Camera/a.jpg"), 30, 40, colors[0]));
    }

    /**
     * Checks which activity was started, then builds that class with the same intent so its extras
     * arrive.
     */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Taps every cell of the picker, newest first, and confirms. */
    private static Intent pickAll(AlbumGridFromMain picker) {
        GridView grid = (GridView) picker.findViewById(R.id.album_grid);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Each call creates a detached cell whose click toggles the adapter's shared selection
            // map. Clicking it therefore picks position i even though the cell is not shown.
            grid.getAdapter().getView(i, null, grid).performClick();
        }
        picker.findViewById(R.id.confirm_select).performClick();
        // Confirming must both finish the picker and start the activity that imports. That started
        // intent is returned.
        assertTrue(picker.isFinishing());
        return shadowOf(picker).getNextStartedActivity();
    }

    /** Each imported page and its "_src" copy hold their own photo: red, green, blue (newest first). */
    private void assertImported(JSONArray files, int from) throws Exception {
        // The from value is the number of pages already present: 0 for a new document, 1 for
        // "Old". Each imported page and its copy must match a photo byte for byte and lie under
        // root, and all three file names must differ.
        assertEquals(from + 3, files.length());
        HashSet<String> names = new HashSet<String>();
        for (int i = 0; i < 3; i++) {
            JSONObject file = files.getJSONObject(from + i);
            // Page i holds photo 2 - i: page 0 is a.jpg, page 1 is b.jpg, page 2 is shot.png.
            byte[] photo = Files.readAllBytes(new File(Fixtures.MediaStoreStandIn.photos.get(2 - i)).toPath());
            assertTrue(file.getString("filename").startsWith(root.getPath()));
            assertArrayEquals(photo, Files.readAllBytes(new File(file.getString("filename")).toPath()));
            assertArrayEquals(photo, Files.readAllBytes(new File(file.getString("srcname")).toPath()));
            names.add(file.getString("filename"));
        }
        assertEquals(3, names.size());
    }

    private JSONArray documents() throws Exception {
        return new JSONObject(Fixtures.read(new File(root, "MyConfig.txt"))).getJSONArray("documents");
    }

    @Test
    public void importFromTheMainScreenMakesANewDocument() throws Exception {
        MainActivity main = (MainActivity) LaunchTest.launch();
        Fixtures.menu(main, R.id.toolbar, R.id.album);
        AlbumGridFromMain picker = next(main, AlbumGridFromMain.class);
        assertEquals(3, ((GridView) picker.findViewById(R.id.album_grid)).getAdapter().getCount());

        Intent back = pickAll(picker);
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // Building the main screen with the returned intent is what adds the new document. With
        // one document already there, the new one is named with " 2".
        main = Robolectric.buildActivity(MainActivity.class, back).setup().get();
        JSONObject doc = documents().getJSONObject(1);
        assertEquals(main.getString(R.string.doc) + " 2", doc.getString("docname"));
        assertImported(doc.getJSONArray("files"), 0);
        assertEquals(2, ((ListView) main.findViewById(R.id.content_list)).getAdapter().getCount());

        // Relaunching with one existing photo and one missing path adds a third document with only
        // one page. The missing file is skipped.
        Robolectric.buildActivity(MainActivity.class, new Intent(back).putStringArrayListExtra("selectedPhotoPaths", withAGonePhoto())).setup();
        assertEquals(1, documents().getJSONObject(2).getJSONArray("files").length());
    }

    /** A photo, then one deleted since it was picked. */
    private ArrayList<String> withAGonePhoto() {
        return new ArrayList<String>(Arrays.asList(Fixtures.MediaStoreStandIn.photos.get(0), new File(root, "gone.jpg").getPath()));
    }

    @Test
    public void importFromADocumentAddsItsPages() throws Exception {
        // Opens "Old" by both name and its index 0 in the config.
        Intent open = new Intent().putExtra("docname", "Old").putExtra("docIndex", 0);
        DocPage page = Robolectric.buildActivity(DocPage.class, open).setup().get();
        Fixtures.menu(page, R.id.doc_toolbar, R.id.album);
        Intent back = pickAll(next(page, AlbumGridFromDoc.class));
        assertEquals(DocPage.class.getName(), back.getComponent().getClassName());
        page = Robolectric.buildActivity(DocPage.class, back).setup().get();
        assertImported(documents().getJSONObject(0).getJSONArray("files"), 1);
        // The grid shows the one original page plus the three imported pages.
        assertEquals(4, ((GridView) page.findViewById(R.id.page_grid)).getAdapter().getCount());

        // The existing photo adds a fifth page, and the missing path adds nothing.
        page = Robolectric.buildActivity(DocPage.class, new Intent(back).putStringArrayListExtra("selectedPhotoPaths", withAGonePhoto())).setup().get();
        assertEquals(5, ((GridView) page.findViewById(R.id.page_grid)).getAdapter().getCount());
    }

    @Test
    public void confirmWithNothingPickedImportsNothing() throws Exception {
        // The config is read as text, so any write after an empty confirm, even an
        // identical-looking one, must leave exactly these bytes.
        String config = Fixtures.read(new File(root, "MyConfig.txt"));
        AlbumGridFromMain picker = Robolectric.buildActivity(AlbumGridFromMain.class).setup().get();
        picker.findViewById(R.id.confirm_select).performClick();
        Robolectric.buildActivity(MainActivity.class, shadowOf(picker).getNextStartedActivity()).setup();
        AlbumGridFromDoc fromDoc = Robolectric.buildActivity(AlbumGridFromDoc.class).setup().get();
        fromDoc.findViewById(R.id.confirm_select).performClick();
        Robolectric.buildActivity(DocPage.class, shadowOf(fromDoc).getNextStartedActivity()).setup();
        assertEquals(config, Fixtures.read(new File(root, "MyConfig.txt")));
    }

    @Test
    public void cancelReturns() {
        AlbumGridFromMain picker = Robolectric.buildActivity(AlbumGridFromMain.class).setup().get();
        picker.findViewById(R.id.cancel_select).performClick();
        assertTrue(picker.isFinishing());
    }

    private static String row(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void albumListHandsTheChosenFolderToThePicker() throws Exception {
        AlbumGridFromMain picker = Robolectric.buildActivity(AlbumGridFromMain.class).setup().get();
        // The first opening of the folder list carries latest_count, which fills AlbumList's
        // statics.
        picker.findViewById(R.id.select_album).performClick();
        AlbumList albums = next(picker, AlbumList.class);
        ListView list = (ListView) albums.findViewById(R.id.album_list);
        // Three rows: the latest images, then Camera with 2 images, then Screens.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(picker.getString(R.string.latest_image), row(list, 0, R.id.folder_name));
        assertEquals("3", row(list, 0, R.id.folder_count));
        assertEquals("Camera", row(list, 1, R.id.folder_name));
        assertEquals("2", row(list, 1, R.id.folder_count));
        assertEquals("Screens", row(list, 2, R.id.folder_name));

        // Clicking row 1 posts the Camera folder to the picker's handler. The message waits in the
        // main looper until idle() runs, so the title and grid change only after that.
        list.performItemClick(null, 1, 1);
        assertTrue(albums.isFinishing());
        Fixtures.idle();
        TextView title = (TextView) picker.findViewById(R.id.album_name);
        GridView grid = (GridView) picker.findViewById(R.id.album_grid);
        assertEquals("Camera", title.getText().toString());
        assertEquals(2, grid.getAdapter().getCount());

        picker.findViewById(R.id.select_album).performClick();
        Intent again = shadowOf(picker).getNextStartedActivity();
        // The second opening has no latest_count, yet row 0 still shows 3 because AlbumList's
        // static fields kept the first launch's values.
        assertTrue(!again.hasExtra("latest_count"));
        albums = Robolectric.buildActivity(AlbumList.class, again).setup().get();
        list = (ListView) albums.findViewById(R.id.album_list);
        assertEquals("3", row(list, 0, R.id.folder_count));
        // Row 0 returns the picker to the latest images, with all three photos back in the grid.
        list.performItemClick(null, 0, 0);
        Fixtures.idle();
        assertEquals(picker.getString(R.string.latest_image), title.getText().toString());
        assertEquals(3, grid.getAdapter().getCount());
        assertNotEquals(null, grid.getAdapter().getItem(0));
    }
}
