package com.evsavex.camscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;

import java.io.File;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 21 and the rules under it: edge map, corners, the clip box's corner rules and fitting. */
@RunWith(RobolectricTestRunner.class)
public class EdgeDetectionTest {
    private final ClipBoxView box = new ClipBoxView(RuntimeEnvironment.getApplication(), null);

    private static Point[] square() {
        return new Point[]{new Point(100, 100), new Point(300, 100), new Point(300, 300), new Point(100, 300)};
    }

    @Test
    public void findsTheSheetsCornersInClipBoxOrder() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sheet.jpg");
        float[] corners = Fixtures.sheet(photo);
        assertEquals(4, box.calculateEdgeData(photo.getPath()).length);
        assertEquals(new Point(320, 240), box.mSampleSize);

        box.ptClipBox = square();
        assertTrue(box.initCutFrame(new Rect(0, 0, 640, 480)));
        for (int i = 0; i < 4; i++) {
            assertEquals("x of corner " + i, corners[2 * i], box.ptClipBox[i].x, 8);
            assertEquals("y of corner " + i, corners[2 * i + 1], box.ptClipBox[i].y, 8);
        }
    }

    @Test
    public void withoutAPictureThereAreNoCorners() {
        assertNull(box.calculateEdgeData(""));
        assertNull(box.calculateEdgeData("/no/such/photo.jpg"));
        box.ptClipBox = square();
        assertTrue(!box.initCutFrame(new Rect(0, 0, 640, 480)));
    }

    @Test
    public void edgeThresholdsRiseUntilFewEdgesAreLeft() {
        Bitmap noise = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        Random random = new Random(7);
        for (int x = 0; x < 160; x++) {
            for (int y = 0; y < 120; y++) {
                int v = random.nextInt(256);
                noise.setPixel(x, y, Color.rgb(v, v, v));
            }
        }
        CannyEdgeDetector first = CannyEdgeDetector.fromImage(noise);
        first.gaussfilter(); first.computeGradient(); first.nonMaxExclusion();
        float once = first.computeEdge();
        CannyEdgeDetector smart = CannyEdgeDetector.fromImage(noise);
        smart.gaussfilter(); smart.computeGradient(); smart.nonMaxExclusion();
        smart.smartComputeEdge();
        assertTrue(once > 0.1f);
        assertTrue(edgeShare(smart) < once);
    }

    private static float edgeShare(CannyEdgeDetector ced) {
        int edges = 0;
        for (short v : ced.mCanny) {
            edges += v == 255 ? 1 : 0;
        }
        return edges / (float) ced.mCanny.length;
    }

    @Test
    public void lineThresholdFallsUntilFourLinesOrTheEnd() {
        short[] oneLine = new short[200 * 150];
        for (int x = 0; x < 200; x++) {
            oneLine[75 * 200 + x] = 255;
        }
        ShapeDetector sd = new ShapeDetector(oneLine, 200, 150, 0, 0f);
        sd.processHoughMatrix();
        assertTrue(sd.smartProcessThreshold() < 4);
        assertEquals(0.2f, sd.getmTHRatio(), 0.051f);

        assertNull(sd.getIntersection(sd.mRadius + 10, 30, sd.mRadius + 50, 30));
        assertEquals(new Point(40, 25), sd.getIntersection(sd.mRadius + 40, 0, sd.mRadius + 25, 90));
    }

    @Test
    public void cornerRules() {
        box.ptClipBox = square();
        assertEquals(0, box.hitTestCtrlPoint(110, 90));
        assertEquals(-10, box.starthitx);
        assertEquals(10, box.starthity);
        assertEquals(2, box.hitTestCtrlPoint(444, 444));
        assertEquals(-1, box.hitTestCtrlPoint(445, 200));
        box.ptClipBox[1].set(150, 100);
        assertEquals(0, box.hitTestCtrlPoint(125, 100));

        box.ptClipBox = square();
        assertTrue(box.pointisok(0, 228, 228));
        assertTrue(!box.pointisok(0, 229, 100));
        assertTrue(!box.pointisok(1, 171, 100));
        assertTrue(box.pointisok(2, 172, 172));
        assertTrue(!box.pointisok(2, 300, 171));
        assertTrue(box.pointisok(3, 228, 172));
        assertTrue(!box.pointisok(3, 100, 171));
        assertTrue(!box.pointisok(-1, 200, 200));
    }

    @Test
    public void paintRectFitsThePictureInTheView() {
        box.layout(0, 0, 300, 400);
        assertEquals(new Rect(0, 125, 300, 275), box.getPaintRt(new Point(600, 300)));
        assertEquals(new Rect(50, 0, 250, 400), box.getPaintRt(new Point(300, 600)));
        assertEquals(new Rect(100, 150, 200, 250), box.getPaintRt(new Point(100, 100)));
        assertNull(box.getPaintRt(null));
    }
}
