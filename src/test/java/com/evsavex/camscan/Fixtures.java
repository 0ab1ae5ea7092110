package com.evsavex.camscan;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Environment;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

/** The phone's storage as the tests lay it out: CamScan folder, image files and MyConfig.txt. */
public class Fixtures {
    /**
     * The phone's media store: it answers the DATA column of the photos in the list, oldest first,
     * and gives a scanned file a content Uri through which the camera writes it.
     */
    public static class MediaStoreStandIn extends ContentProvider {
        static final List<String> photos = new ArrayList<String>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.ImageColumns.DATA});
            for (String photo : photos) {
                cursor.addRow(new Object[]{photo});
            }
            return cursor;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, MediaStore.Images.Media.EXTERNAL_CONTENT_URI.buildUpon()
                    .appendQueryParameter("file", arg).build());
            return out;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(new File(uri.getQueryParameter("file")), ParcelFileDescriptor.parseMode(mode));
        }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /** Mounts the storage and starts the media store, as a phone has them, and returns the CamScan folder. */
    public static File root() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ProviderInfo info = new ProviderInfo();
        info.authority = MediaStore.AUTHORITY;
        Robolectric.buildContentProvider(MediaStoreStandIn.class).create(info);
        MediaStoreStandIn.photos.clear();
        return new File(Environment.getExternalStorageDirectory(), "CamScan");
    }

    /** Writes a JPEG of one colour. */
    public static String jpeg(File file, int width, int height, int color) throws IOException {
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(bmp).drawColor(color);
        return save(bmp, file);
    }

    public static String save(Bitmap bmp, File file) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file.getPath();
    }

    /**
     * A photo, 640 x 480, of a light sheet turned by 8 degrees on a dark table, with a dark mark in
     * the sheet's top-left quarter. Returns the sheet's corners: top-left, top-right, bottom-right,
     * bottom-left.
     */
    public static float[] sheet(File file) throws IOException {
        Bitmap bmp = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.rgb(40, 40, 40));
        canvas.rotate(8, 320, 240);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(240, 240, 235));
        canvas.drawRect(170, 90, 470, 390, paint);
        paint.setColor(Color.rgb(30, 30, 30));
        canvas.drawRect(190, 110, 250, 170, paint);
        save(bmp, file);
        float[] corners = {170, 90, 470, 90, 470, 390, 170, 390};
        Matrix turn = new Matrix();
        turn.setRotate(8, 320, 240);
        turn.mapPoints(corners);
        return corners;
    }

    /** Lets the main looper run until a worker thread has posted what it did. */
    public static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        idle();
        if (!done.getAsBoolean()) {
            throw new AssertionError("the worker did not finish");
        }
    }

    /** Draws a view as the screen would. */
    public static Bitmap draw(android.view.View view) {
        Bitmap bmp = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bmp));
        return bmp;
    }

    /** A document whose thumbnail and pages (each with its "_src" copy) lie in root. */
    public static String doc(File root, String name, String time, int pages) throws IOException {
        String thumb = jpeg(new File(root, time + "_thumb.jpg"), 40, 60, Color.GRAY);
        StringBuilder files = new StringBuilder();
        for (int i = 0; i < pages; i++) {
            String page = jpeg(new File(root, time + i + "_img.jpg"), 40, 60, Color.WHITE);
            String src = jpeg(new File(root, time + i + "_src.jpg"), 40, 60, Color.WHITE);
            files.append(i > 0 ? "," : "").append("{\"filename\":\"").append(page).append("\",\"srcname\":\"").append(src).append("\"}");
        }
        return "{\"docname\":\"" + name + "\",\"docthumb\":\"" + thumb + "\",\"files\":[" + files + "]}";
    }

    public static void config(File root, String... docs) throws IOException {
        root.mkdirs();
        Files.write(new File(root, "MyConfig.txt").toPath(),
                ("{\"documents\":[" + String.join(",", docs) + "]}").getBytes(StandardCharsets.UTF_8));
    }

    public static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** Taps an item of the menu that the activity put in its toolbar. */
    public static void menu(android.app.Activity activity, int toolbar, int item) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        android.view.Menu menu = ((android.support.v7.widget.Toolbar) activity.findViewById(toolbar)).getMenu();
        if (menu.findItem(item) == null) {
            throw new AssertionError("no menu item " + item);
        }
        menu.performIdentifierAction(item, 0);
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
