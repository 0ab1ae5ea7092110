package com.evsavex.camscan;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.robolectric.shadows.ShadowEnvironment;

/** The phone's storage as the tests lay it out: CamScan folder, image files and MyConfig.txt. */
public class Fixtures {
    /** Mounts the storage, as a phone with its storage in does, and returns the CamScan folder. */
    public static File root() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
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
