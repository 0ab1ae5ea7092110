/*
 * Checks the first screen the app shows when it is started the way the home launcher starts it,
 * with Robolectric and a per-test document folder from Fixtures. setUp resets the static list-view
 * flag, launch resolves the launcher activity and takes it through setup, and each test then reads
 * that activity's views and the MyConfig.txt under the root.
 */
package com.evsavex.camscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 1: the app started from the launcher intent lists the documents of MyConfig.txt. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * Document folder for the running test; the tests write MyConfig.txt and page images under it,
     * or read them from it.
     */
    private File root;

    @Before
    public void setUp() {
        root = Fixtures.root();
        // MainActivity.isListView is static, so a value left by an earlier test in the same JVM
        // would carry over. Resetting it makes the list, not the grid, the view that is shown.
        MainActivity.isListView = true;
    }

    /**
     * The other test classes use this too. It asks the package manager for the launcher intent and
     * loads the class that intent names, so the tests follow the manifest's launcher entry rather
     * than a hard-coded activity. setup() takes the activity through create, start and resume
     * before it is returned.
     */
    static Activity launch() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> main = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(main, intent).setup().get();
    }

    @Test
    public void withNoFolderShowsNoFileAndCreatesTheConfig() throws Exception {
        Activity activity = launch();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.nofile).getVisibility());
        // With nothing in the folder, launching must still write a config whose documents array
        // exists and is empty.
        JSONObject config = new JSONObject(Fixtures.read(new File(root, "MyConfig.txt")));
        assertEquals(0, config.getJSONArray("documents").length());
    }

    @Test
    public void listsEachDocumentWithNameTimeAndPageCount() throws Exception {
        Fixtures.config(root, Fixtures.doc(root, "Receipts", "2026031415092653", 2),
                Fixtures.doc(root, "Letter", "2026120108000001", 1));
        ListView list = (ListView) launch().findViewById(R.id.content_list);
        assertEquals(View.GONE, list.getEmptyView().getVisibility());
        assertEquals(2, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("Receipts", ((TextView) first.findViewById(R.id.doc_name)).getText().toString());
        // The time comes from the stamp passed to Fixtures.doc. 2026031415092653 is shown as
        // 2026-03-14 15:09:26, so the first fourteen digits give year, month, day, hour, minute
        // and second, and the last two are not shown.
        assertEquals("2026-03-14 15:09:26", ((TextView) first.findViewById(R.id.doc_time)).getText().toString());
        assertEquals("Pages: 2", ((TextView) first.findViewById(R.id.doc_count)).getText().toString());
        View second = list.getAdapter().getView(1, null, list);
        assertEquals("Letter", ((TextView) second.findViewById(R.id.doc_name)).getText().toString());
        assertEquals("Pages: 1", ((TextView) second.findViewById(R.id.doc_count)).getText().toString());
        assertTrue(((android.widget.ImageView) first.findViewById(R.id.doc_img)).getDrawable() != null);
    }
}
