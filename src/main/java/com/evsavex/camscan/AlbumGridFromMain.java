/*
 * Shows a grid of device images that the user can multi-select and hands the chosen file paths to
 * another screen. It opens on the newest JPEG and PNG images from MediaStore. The album button
 * brings AlbumList forward, and AlbumList answers through the static handler. updateView then
 * clears and refills photoPaths in place, the same list given to the adapter, and resets the
 * adapter's selection. On confirm, checked grid positions are mapped back to paths in photoPaths
 * and sent to confirmTarget() in a bundle.
 */
package com.evsavex.camscan;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.evsavex.camscan.adapter.AlbumGridAdapter;

import java.io.File;
import java.util.ArrayList;

public class AlbumGridFromMain extends Activity {
    final static int requestCode = 250;

    private TextView album_name;

    private Button gotoAlbum;
    private Button cancel_btn;

    private String currentFolder = null;
    private Button confirm_btn;
    private GridView gridView;
    private AlbumGridAdapter adapter;
    private boolean isLatest = true;
    private ArrayList<String> photoPaths;
    /**
     * Ensures the latest-image count and first path are sent to AlbumList only on the first visit;
     * later visits reuse the AlbumList already on the back stack.
     */
    private boolean firstIn = true;
    /**
     * AlbumList hands its choice to the picker through this: 100 with a folder's path, 200 for
     * the latest images.
     */
    public static Handler handler;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.album_grid);
        gridView = (GridView) findViewById(R.id.album_grid);
        album_name = (TextView) findViewById(R.id.album_name);

        confirm_btn = (Button) findViewById(R.id.confirm_select);
        confirm_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ArrayList<String> checkedImages = getSelectImagePaths();

                Intent intent = new Intent(AlbumGridFromMain.this, confirmTarget());
                // The task is cleared so the receiving screen starts fresh with the selection. The picker
                // does not stay behind it on the back stack.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                Bundle bundle = new Bundle();
                // The list is null when nothing is selected; the receiver then imports nothing.
                bundle.putStringArrayList("selectedPhotoPaths", checkedImages);
                intent.putExtras(bundle);
                startActivity(intent);
                finish();
            }
        });

        gotoAlbum = (Button) findViewById(R.id.select_album);
        gotoAlbum.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                backAction();
            }
        });

        cancel_btn = (Button) findViewById(R.id.cancel_select);
        cancel_btn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // The 10000 cap bounds how many rows are read from the cursor; the result is null when
        // there are no matching images.
        photoPaths = getLatestImagePaths(getContentResolver(), 10000);
        adapter = new AlbumGridAdapter(this, photoPaths);

        gridView.setAdapter(adapter);

        // Each onCreate replaces this static handler, so AlbumList's messages reach the most
        // recently created picker; msg.obj must be a String.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                updateView(msg.what, (String) msg.obj);
            }
        };
    }

    /**
     * The screen that confirm hands the picked photos to.
     */
    protected Class<?> confirmTarget() {
        return MainActivity.class;
    }

    private void backAction() {
        Intent intent = new Intent(this, AlbumList.class);
        // REORDER_TO_FRONT brings an existing AlbumList forward instead of stacking a second copy
        // above this screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        if (firstIn) {
            if (photoPaths != null && photoPaths.size() > 0) {
                intent.putExtra("latest_count", photoPaths.size());
                intent.putExtra("latest_first_img", photoPaths.get(0));
            }
            firstIn = false;
        }
        startActivity(intent);
    }

    private void updateView(int msgWhat, String msgStr) {
        // Clears the list and the selection before refilling, so checked positions from the old
        // album are not applied to the new album's paths.
        photoPaths.clear();
        adapter.clearSelectionMap();
        adapter.notifyDataSetChanged();
        if (msgWhat == 100) {
            // The label is the last path segment, e.g. "/sdcard/DCIM/Camera" gives "Camera"; with
            // no separator, lastIndexOf is -1 and the whole string is used.
            int position = msgStr.lastIndexOf(File.separator);
            String foldername = msgStr.substring(position + 1);
            album_name.setText(foldername);
            photoPaths.addAll(getAllImagePathsByFolder(msgStr));
        } else if (msgWhat == 200) {
            album_name.setText(R.string.latest_image);
            photoPaths.addAll(getLatestImagePaths(getContentResolver(), 10000));
        }
        adapter.notifyDataSetChanged();
        if (photoPaths.size() > 0) {
            gridView.smoothScrollToPosition(0);
        }
    }


    /**
     * Returns null for a folder that cannot be listed or is empty. Names are taken in reverse of
     * File.list order, which has no defined order, and matching is by case-sensitive suffix, so
     * ".JPG" files are not included.
     */
    private ArrayList<String> getAllImagePathsByFolder(String path) {
        File folder = new File(path);
        String[] allFileNames = folder.list();
        ArrayList<String> imageFilePaths = null;
        if (allFileNames == null || allFileNames.length == 0) {
            return imageFilePaths;
        }
        imageFilePaths = new ArrayList<String>();
        // 遍历所有图片文件
        int length = allFileNames.length;
        for (int i = length - 1; i >= 0; i--) {

            if (allFileNames[i].endsWith(".jpg") || allFileNames[i].endsWith(".jpeg")
                    || allFileNames[i].endsWith(".png")) {
                imageFilePaths.add(path + File.separator + allFileNames[i]);
            }
        }
        return imageFilePaths;
    }


    /**
     * The query sorts ascending by DATE_MODIFIED, so the cursor is read from its last row
     * backwards to give newest-first paths; e.g. maxCount 3 over 5 rows yields rows 5, 4, 3.
     * Returns null when the cursor is null or has no rows.
     */
    static ArrayList<String> getLatestImagePaths(ContentResolver mContentResolver, int maxCount) {
        Uri mImageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        final String key_MIME_TYPE = MediaStore.Images.Media.MIME_TYPE;
        final String key_DATA = MediaStore.Images.ImageColumns.DATA;
        ArrayList<String> latestImagePaths = null;
        // 只查询jpeg和png的图片

        Cursor mCursor = mContentResolver.query(mImageUri, new String[]{
                        key_DATA},
                key_MIME_TYPE + "=? or " + key_MIME_TYPE + "=?",
                new String[]{"image/jpeg", "image/png"},
                MediaStore.Images.Media.DATE_MODIFIED);

        if (mCursor != null) {
            if (mCursor.moveToLast()) {
                latestImagePaths = new ArrayList<String>();
                do {
                    String path = mCursor.getString(0);
                    latestImagePaths.add(path);
                } while ((latestImagePaths.size() < maxCount) && mCursor.moveToPrevious());
            }
            mCursor.close();
        }

        return latestImagePaths;
    }

    /**
     * Returns null when the selection map is empty; otherwise each map key is a grid position that
     * indexes photoPaths, and keys whose value is false are skipped.
     */
    private ArrayList<String> getSelectImagePaths() {
        ArrayList<String> selectedImageList = null;
        SparseBooleanArray map = adapter.getSelectionMap();
        if (map.size() == 0) {
            return selectedImageList;
        }
        selectedImageList = new ArrayList<String>();
        for (int i = 0; i < photoPaths.size(); i++) {
            if (map.get(i)) {
                selectedImageList.add(photoPaths.get(i));
            }
        }
        return selectedImageList;
    }
}
