package com.evsavex.camscan.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;

/**
 * One row of the documents list or one cell of a document's pages.
 */
public class DocItem {
    private String name;
    private int index;
    private int count;
    private String path;
    private String time;
    private Bitmap pagethumb;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getTime() {
        return time;
    }

    /**
     * Takes the thumbnail's path, whose file name begins with the creation time as
     * yyyyMMddHHmmssSS, and keeps that time in a readable form.
     */
    public void setTime(String thumbPath) {
        String fileName = new File(thumbPath).getName();
        try {
            time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new SimpleDateFormat("yyyyMMddHHmmssSS").parse(fileName));
        } catch (ParseException e) {
            time = "";
        }
    }

    public void setThumb(String thumbPath) {
        setPagethumb(thumbPath);
    }

    public Bitmap getPagethumb() {
        return pagethumb;
    }

    /**
     * Decodes the image at about a third of the screen's width, the size of a grid cell.
     */
    public void setPagethumb(String imgPath) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imgPath, options);
        options.inSampleSize = Math.max(1, options.outWidth / Math.max(1, ScreenUtils.getScreenWidth() / 3));
        options.inJustDecodeBounds = false;
        pagethumb = BitmapFactory.decodeFile(imgPath, options);
    }
}
