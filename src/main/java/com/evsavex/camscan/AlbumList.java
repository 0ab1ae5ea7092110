/*
 * Lists a "latest images" row followed by one row per folder that holds images, and sends the
 * user's choice back to the picker. Image paths come from AlbumGridFromMain.getLatestImagePaths
 * and are grouped by parent folder. Each row shows a decoded thumbnail, a name and a count. A tap
 * posts a Message to the picker's static handler and then finishes, so the picker must still be
 * alive to receive it. The latest row's count and image are kept in static fields, so they survive
 * later launches that do not carry them.
 */
package com.evsavex.camscan;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.evsavex.camscan.utils.DocItem;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Lists the latest images and each folder that holds images; a choice is handed to the picker,
 * which then shows those images.
 */
public class AlbumList extends Activity {
    /**
     * Static, as only the first launch brings the latest images' count and first image.
     */
    private static int latestCount;
    private static String latestFirstImg;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.album_list);

        // Only a launch whose intent has "latest_count" overwrites the statics. A later launch
        // without it shows the values from the last launch that had it, or 0 and null if none ever
        // did.
        if (getIntent().hasExtra("latest_count")) {
            latestCount = getIntent().getIntExtra("latest_count", 0);
            latestFirstImg = getIntent().getStringExtra("latest_first_img");
        }

        // The paths come newest first, so each folder's first image is its newest one.
        LinkedHashMap<String, ArrayList<String>> folders = new LinkedHashMap<String, ArrayList<String>>();
        // The result is null when nothing is found, so the loop below is skipped and only the
        // latest row is listed.
        ArrayList<String> paths = AlbumGridFromMain.getLatestImagePaths(getContentResolver(), 10000);
        if (paths != null) {
            for (String path : paths) {
                String folder = new File(path).getParent();
                // LinkedHashMap keeps folders in the order their first image appears, which sets
                // the row order below position 0.
                if (!folders.containsKey(folder)) {
                    folders.put(folder, new ArrayList<String>());
                }
                folders.get(folder).add(path);
            }
        }

        final ArrayList<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        // Row 0 is always the latest-images entry. Its "path" is null, so the click handler at
        // position 0 never reads it.
        rows.add(row(getString(R.string.latest_image), latestCount, latestFirstImg, null));
        for (Map.Entry<String, ArrayList<String>> folder : folders.entrySet()) {
            // For example, DCIM/Camera holding b.jpg and a.jpg gives the name "Camera", the count
            // 2, and its first path as the thumbnail. A folder only enters the map with at least
            // one path, so get(0) always has an element.
            rows.add(row(new File(folder.getKey()).getName(), folder.getValue().size(), folder.getValue().get(0), folder.getKey()));
        }

        // Each key in the from-array binds the same-indexed view id. "path" is deliberately
        // absent, so it is carried only for the click handler.
        SimpleAdapter adapter = new SimpleAdapter(this, rows, R.layout.album_list_item,
                new String[]{"img", "name", "count"}, new int[]{R.id.folder_img, R.id.folder_name, R.id.folder_count});
        adapter.setViewBinder(new SimpleAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Object data, String text) {
                // For the ImageView, SimpleAdapter passes the "img" value as text. That value is
                // decoded here as a file path. Returning true stops SimpleAdapter's own image
                // binding, while false leaves the name and count TextViews to its default text
                // binding.
                if (view instanceof ImageView) {
                    DocItem thumb = new DocItem();
                    thumb.setPagethumb(text);
                    ((ImageView) view).setImageBitmap(thumb.getPagethumb());
                    return true;
                }
                return false;
            }
        });

        ListView list = (ListView) findViewById(R.id.album_list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 sends what-code 200 with no folder. Every other row sends 100 with
                // that folder's full parent path. sendToTarget only queues the message, so the
                // picker handles it after this activity finishes.
                if (position == 0) {
                    Message.obtain(AlbumGridFromMain.handler, 200).sendToTarget();
                } else {
                    Message.obtain(AlbumGridFromMain.handler, 100, rows.get(position).get("path")).sendToTarget();
                }
                finish();
            }
        });
    }

    /**
     * The count is stored as a String because SimpleAdapter binds it into a TextView.
     */
    private static Map<String, Object> row(String name, int count, String img, String path) {
        Map<String, Object> row = new HashMap<String, Object>();
        row.put("name", name);
        row.put("count", String.valueOf(count));
        row.put("img", img);
        row.put("path", path);
        return row;
    }
}
