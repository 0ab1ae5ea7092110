/*
 * Drives MainActivity through its document list and grid: opening a document, selection mode,
 * delete, rename and the two-step back exit. setUp writes a config with three documents (Alpha
 * with 2 pages, Beta with 1, Gamma with 3) before any launch, so positions 0, 1 and 2 always name
 * those three. Each check goes two ways: through the views, by building item views from the
 * adapter, and through MyConfig.txt, re-read from disk after each action. The small helpers wrap
 * clicks and dialog buttons, and each one calls Fixtures.idle before it returns.
 */
package com.evsavex.camscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 2 to 7: the main screen's list and grid, opening, selection, delete, rename and exit. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private File root;
    /**
     * Set by launch() and read by the other helpers, so a test must launch before it calls list(),
     * click(), select() or name().
     */
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        root = Fixtures.root();
        // The static flag outlives each test, so it is reset here before the config for the three
        // documents is written.
        MainActivity.isListView = true;
        Fixtures.config(root, Fixtures.doc(root, "Alpha", "2026010100000001", 2),
                Fixtures.doc(root, "Beta", "2026010200000001", 1),
                Fixtures.doc(root, "Gamma", "2026010300000001", 3));
    }

    /**
     * A second call replaces main with a fresh activity. This lets a test check what survives a
     * relaunch, such as the view mode.
     */
    private MainActivity launch() throws Exception {
        main = (MainActivity) LaunchTest.launch();
        return main;
    }

    private ListView list() {
        return (ListView) main.findViewById(R.id.content_list);
    }

    private JSONArray documents() throws Exception {
        return new JSONObject(Fixtures.read(new File(root, "MyConfig.txt"))).getJSONArray("documents");
    }

    /**
     * Fixtures.idle runs after the click, so the test asserts only once the click's follow-up work
     * has been given a chance to run.
     */
    private void click(int id) {
        main.findViewById(id).performClick();
        Fixtures.idle();
    }

    /**
     * Each position gets a fresh, unattached item view from the adapter, and its checkbox is
     * clicked. The checked state therefore has to be kept by the adapter, not by a view, because
     * later assertions build new views and still expect to see it.
     */
    private void select(int... positions) {
        for (int position : positions) {
            list().getAdapter().getView(position, null, list()).findViewById(R.id.doc_checkbox).performClick();
        }
    }

    /**
     * Takes DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE and presses that button on the most
     * recent AlertDialog, such as the delete or rename prompt.
     */
    private void confirm(int which) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(which).performClick();
        Fixtures.idle();
    }

    /**
     * Takes an AbsListView, so one helper reads names from both the ListView and the GridView.
     */
    private String name(AbsListView view, int position) {
        View item = view.getAdapter().getView(position, null, view);
        return ((TextView) item.findViewById(R.id.doc_name)).getText().toString();
    }

    @Test
    public void switchViewShowsTheGridAndKeepsTheChoice() throws Exception {
        launch();
        // Picks switchView from the toolbar's menu. The list must then be GONE and the grid
        // VISIBLE, and the grid must keep the same order, so Gamma is still at position 2.
        Fixtures.menu(main, R.id.toolbar, R.id.switchView);
        GridView grid = (GridView) main.findViewById(R.id.content_grid);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.GONE, list().getVisibility());
        assertEquals("Gamma", name(grid, 2));
        View cell = grid.getChildAt(2), cellName = cell.findViewById(R.id.doc_name);
        // The grid cell's name label must be visible and take up more than half the cell's width,
        // so names are not squeezed into a narrow column.
        assertTrue(cellName.isShown() && cellName.getWidth() > cell.getWidth() / 2);

        // A second launch inside the same test must open in grid mode again with all three
        // documents, so the choice made by the switch survives a new activity.
        launch();
        grid = (GridView) main.findViewById(R.id.content_grid);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.GONE, list().getVisibility());
        assertEquals(3, grid.getAdapter().getCount());
    }

    @Test
    public void tapOpensTheDocumentInDocPage() throws Exception {
        launch();
        // Position 1 is Beta. The started intent has to carry both its name and its index, and
        // DocPage built from that intent must show Beta's single page.
        list().performItemClick(null, 1, 1);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(DocPage.class.getName(), intent.getComponent().getClassName());
        assertEquals("Beta", intent.getStringExtra("docname"));
        assertEquals(1, intent.getIntExtra("docIndex", -1));
        DocPage page = Robolectric.buildActivity(DocPage.class, intent).setup().get();
        assertEquals(1, ((GridView) page.findViewById(R.id.page_grid)).getAdapter().getCount());

        // The grid path is chosen here by setting the static flag straight away, not by going
        // through the menu.
        MainActivity.isListView = false;
        launch();
        ((GridView) main.findViewById(R.id.content_grid)).performItemClick(null, 2, 2);
        intent = shadowOf(main).getNextStartedActivity();
        assertEquals("Gamma", intent.getStringExtra("docname"));
        page = Robolectric.buildActivity(DocPage.class, intent).setup().get();
        assertEquals(3, ((GridView) page.findViewById(R.id.page_grid)).getAdapter().getCount());
    }

    @Test
    public void selectionModeSelectAllCancelAndBack() throws Exception {
        launch();
        Fixtures.menu(main, R.id.toolbar, R.id.select);
        // In selection mode the toolbar is INVISIBLE, not GONE, while the top and bottom bars
        // appear. Every item shows an unchecked checkbox.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.toolbar).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.top_bar).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.bottom_bar).getVisibility());
        CheckBox box = (CheckBox) list().getAdapter().getView(0, null, list()).findViewById(R.id.doc_checkbox);
        assertEquals(View.VISIBLE, box.getVisibility());
        assertFalse(box.isChecked());

        // Select-all checks every item (position 2 stands for the rest) and swaps its button for
        // cancel_select. Cancel clears the checks and brings back all_choose.
        click(R.id.all_choose);
        assertTrue(((CheckBox) list().getAdapter().getView(2, null, list()).findViewById(R.id.doc_checkbox)).isChecked());
        assertEquals(View.GONE, main.findViewById(R.id.all_choose).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.cancel_select).getVisibility());
        click(R.id.cancel_select);
        assertFalse(((CheckBox) list().getAdapter().getView(2, null, list()).findViewById(R.id.doc_checkbox)).isChecked());
        assertEquals(View.VISIBLE, main.findViewById(R.id.all_choose).getVisibility());

        // Back leaves selection mode: the toolbar returns, the top bar is gone, and checkboxes
        // drop back to INVISIBLE.
        click(R.id.back);
        assertEquals(View.VISIBLE, main.findViewById(R.id.toolbar).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.top_bar).getVisibility());
        box = (CheckBox) list().getAdapter().getView(0, null, list()).findViewById(R.id.doc_checkbox);
        assertEquals(View.INVISIBLE, box.getVisibility());
    }

    @Test
    public void longPressEntersSelectionWithThePressedDocumentChecked() throws Exception {
        launch();
        // The listener is called directly, at position 1, so no touch handling is involved. Only
        // Beta is checked afterwards, and rename becomes visible.
        list().getOnItemLongClickListener().onItemLongClick(list(), null, 1, 1);
        assertEquals(View.VISIBLE, main.findViewById(R.id.top_bar).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.rename).getVisibility());
        assertTrue(((CheckBox) list().getAdapter().getView(1, null, list()).findViewById(R.id.doc_checkbox)).isChecked());
        assertFalse(((CheckBox) list().getAdapter().getView(0, null, list()).findViewById(R.id.doc_checkbox)).isChecked());
    }

    @Test
    public void selectWithNoDocumentsOnlyShowsAToast() throws Exception {
        // Writing a config with no documents replaces the three from setUp. Choosing select must
        // then show only Toast_1, stay in normal mode and start nothing.
        Fixtures.config(root);
        launch();
        Fixtures.menu(main, R.id.toolbar, R.id.select);
        assertEquals(main.getString(R.string.Toast_1), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, main.findViewById(R.id.toolbar).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.top_bar).getVisibility());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void deleteRemovesTheSelectedDocumentsAndTheirFiles() throws Exception {
        launch();
        // The config is read before the delete because the file paths of the removed documents are
        // needed afterwards to check that those files are gone.
        JSONArray before = documents();
        Fixtures.menu(main, R.id.toolbar, R.id.select);
        // Alpha (position 0) and Gamma (position 2) are chosen, so Beta is the only entry left,
        // both in the config and in the list.
        select(0, 2);
        click(R.id.delete);
        confirm(DialogInterface.BUTTON_POSITIVE);

        JSONArray after = documents();
        assertEquals(1, after.length());
        assertEquals("Beta", after.getJSONObject(0).getString("docname"));
        assertEquals(1, list().getAdapter().getCount());
        assertEquals("Beta", name(list(), 0));
        for (int doc : new int[]{0, 2}) {
            JSONArray files = before.getJSONObject(doc).getJSONArray("files");
            for (int i = 0; i < files.length(); i++) {
                assertFalse(new File(files.getJSONObject(i).getString("filename")).exists());
                assertFalse(new File(files.getJSONObject(i).getString("srcname")).exists());
            }
        }
        // Beta's own first page file must still be on disk, so the delete removes only the files
        // of the chosen documents.
        assertTrue(new File(before.getJSONObject(1).getJSONArray("files").getJSONObject(0).getString("filename")).exists());
    }

    @Test
    public void deleteCancelledChangesNothing() throws Exception {
        launch();
        String config = Fixtures.read(new File(root, "MyConfig.txt"));
        Fixtures.menu(main, R.id.toolbar, R.id.select);
        select(1);
        click(R.id.delete);
        confirm(DialogInterface.BUTTON_NEGATIVE);
        // The config text is compared whole, so a negative answer must not even rewrite the file.
        assertEquals(config, Fixtures.read(new File(root, "MyConfig.txt")));
        assertEquals(3, list().getAdapter().getCount());
    }

    @Test
    public void deleteKeepsFilesOutsideTheCamScanFolder() throws Exception {
        // One file lies in Pictures and one in a separate CamScan2 folder, both on external
        // storage.
        File outside = new File(Environment.getExternalStorageDirectory(), "Pictures/own.jpg");
        File sibling = new File(Environment.getExternalStorageDirectory(), "CamScan2/x_src.jpg");
        Fixtures.jpeg(outside, 10, 10, Color.RED);
        Fixtures.jpeg(sibling, 10, 10, Color.RED);
        // The entry's filename climbs out of root through "..", and its srcname points into the
        // separate folder. Deleting the document must drop its entry and leave both files on disk.
        Fixtures.config(root, "{\"docname\":\"Mixed\",\"docthumb\":\"" + Fixtures.jpeg(new File(root, "2026010100000001_thumb.jpg"), 10, 10, Color.RED)
                + "\",\"files\":[{\"filename\":\"" + root + "/../Pictures/own.jpg\",\"srcname\":\"" + sibling + "\"}]}");
        launch();
        Fixtures.menu(main, R.id.toolbar, R.id.select);
        select(0);
        click(R.id.delete);
        confirm(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, documents().length());
        assertTrue(outside.exists());
        assertTrue(sibling.exists());
    }

    @Test
    public void renameAfterACancelSavesTheNewNameOfTheOneSelectedDocument() throws Exception {
        launch();
        // Long-pressing position 2 (Gamma) enters selection with exactly one document checked,
        // which is what rename requires.
        list().getOnItemLongClickListener().onItemLongClick(list(), null, 2, 2);
        click(R.id.rename);
        // The first rename dialog is cancelled on purpose, so the second attempt shows that a
        // cancel leaves rename usable.
        confirm(DialogInterface.BUTTON_NEGATIVE);
        click(R.id.rename);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Taxes 2026");
        confirm(DialogInterface.BUTTON_POSITIVE);
        // The name is saved at index 2 and no other entry changes (Alpha is checked as a witness).
        // The list shows the new name without a relaunch.
        assertEquals("Taxes 2026", documents().getJSONObject(2).getString("docname"));
        assertEquals("Alpha", documents().getJSONObject(0).getString("docname"));
        assertEquals("Taxes 2026", name(list(), 2));
    }

    @Test
    public void renameNeedsExactlyOneSelected() throws Exception {
        launch();
        String config = Fixtures.read(new File(root, "MyConfig.txt"));
        Fixtures.menu(main, R.id.toolbar, R.id.select);
        // With nothing checked, rename shows error_info2. With two checked it shows error_info. In
        // neither case does a dialog open or the config change.
        click(R.id.rename);
        assertEquals(main.getString(R.string.error_info2), ShadowToast.getTextOfLatestToast());
        select(0, 1);
        click(R.id.rename);
        assertEquals(main.getString(R.string.error_info), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestDialog());
        assertEquals(config, Fixtures.read(new File(root, "MyConfig.txt")));
    }

    @Test
    public void backTwiceExits() throws Exception {
        launch();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        main.dispatchKeyEvent(back);
        // The first back press only shows the click_to_exit toast and does not finish the
        // activity.
        assertEquals(main.getString(R.string.click_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());

        SecurityManager keep = System.getSecurityManager();
        // This manager turns System.exit into a SecurityException that carries the status, so the
        // exit call does not end the test JVM. checkPermission is left empty so that setting and
        // restoring the manager, and every other check, go through.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(java.security.Permission perm) {
            }
        });
        try {
            main.dispatchKeyEvent(back);
        } catch (SecurityException exited) {
            // If exit is called, it must be called with status 0. If it is never reached, no
            // exception is thrown and only the isFinishing check below applies.
            assertEquals("exit 0", exited.getMessage());
        } finally {
            // The previous manager is restored in finally, so later tests never run under the
            // exit-blocking one.
            System.setSecurityManager(keep);
        }
        assertTrue(main.isFinishing());
    }
}
