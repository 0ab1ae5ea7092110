/*
 * Exercises the clip box and the two detectors directly with made-up input. It uses Fixtures'
 * turned sheet, seeded noise, hand-set edge arrays and planted entries in ShapeDetector's matrix.
 * Tests read and set the package-visible fields of ClipBoxView, CannyEdgeDetector and
 * ShapeDetector, so renaming those fields breaks them.
 */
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
    /**
     * JUnit builds a fresh test object for each test method, so every test starts with its own
     * box.
     */
    private final ClipBoxView box = new ClipBoxView(RuntimeEnvironment.getApplication(), null);

    private static Point[] square() {
        return new Point[]{new Point(100, 100), new Point(300, 100), new Point(300, 300), new Point(100, 300)};
    }

    @Test
    public void findsTheSheetsCornersInClipBoxOrder() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sheet.jpg");
        float[] corners = Fixtures.sheet(photo);
        // For the 640 x 480 photo, mSampleSize is expected to be (320, 240), half of each side.
        assertEquals(4, box.calculateEdgeData(photo.getPath()).length);
        assertEquals(new Point(320, 240), box.mSampleSize);

        // The clip box is preset to a plain square, so a pass shows that initCutFrame moved each
        // corner to within 8 pixels of the sheet's turned corner.
        box.ptClipBox = square();
        assertTrue(box.initCutFrame(new Rect(0, 0, 640, 480)));
        for (int i = 0; i < 4; i++) {
            assertEquals("x of corner " + i, corners[2 * i], box.ptClipBox[i].x, 8);
            assertEquals("y of corner " + i, corners[2 * i + 1], box.ptClipBox[i].y, 8);
        }
    }

    @Test
    public void withoutAPictureThereAreNoCorners() {
        // Both an empty path and a missing file give no corners, and initCutFrame then reports
        // failure.
        assertNull(box.calculateEdgeData(""));
        assertNull(box.calculateEdgeData("/no/such/photo.jpg"));
        box.ptClipBox = square();
        assertTrue(!box.initCutFrame(new Rect(0, 0, 640, 480)));
    }

    @Test
    public void edgeThresholdsRiseUntilFewEdgesAreLeft() {
        Bitmap noise = Bitmap.createBitmap(160, 120, Bitmap.Config.ARGB_8888);
        // A fixed seed makes the noise, and so both edge counts, the same on every run.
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
        // The first assertion says a single pass leaves over a tenth of the pixels as edges. The
        // second says the repeated thresholds leave a smaller share at 255.
        assertTrue(edgeShare(smart) < once);
    }

    @Test
    public void flatAreasGiveNoCandidatesAndWeakEdgesAreFollowedEveryWay() {
        // A blank bitmap has no brightness change anywhere, so after the first three steps every
        // mCanny entry must be 0.
        CannyEdgeDetector ced = CannyEdgeDetector.fromImage(Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888));
        ced.gaussfilter(); ced.computeGradient(); ced.nonMaxExclusion();
        for (short v : ced.mCanny) {
            assertEquals(0, v);
        }
        // An edge from (5,5) down-right to (6,6), then right to (6,7), which (5,5) does not touch.
        ced.mCanny[5 * 20 + 5] = 255;
        // Cells are indexed row * width + column, so (6,6) is 126 and (6,7) is 127. Marking them
        // 128 with M of 20, above the 10 passed to TraceEdge, makes them weak candidates that
        // tracing from (5,5) should raise to 255.
        ced.mCanny[6 * 20 + 6] = ced.mCanny[6 * 20 + 7] = 128;
        ced.M[6 * 20 + 6] = ced.M[6 * 20 + 7] = 20;
        ced.TraceEdge(5, 5, 10, ced.M);
        assertEquals(255, ced.mCanny[6 * 20 + 7]);
    }

    /**
     * Returns the share of pixels set to 255. For example, 480 of 19200 gives 0.025.
     */
    private static float edgeShare(CannyEdgeDetector ced) {
        int edges = 0;
        for (short v : ced.mCanny) {
            edges += v == 255 ? 1 : 0;
        }
        return edges / (float) ced.mCanny.length;
    }

    @Test
    public void lineThresholdFallsUntilFourLinesOrTheEnd() {
        // A single level line across row 75 can yield fewer than four lines. The test expects the
        // threshold ratio to end near 0.2.
        short[] oneLine = new short[200 * 150];
        for (int x = 0; x < 200; x++) {
            oneLine[75 * 200 + x] = 255;
        }
        ShapeDetector sd = new ShapeDetector(oneLine, 200, 150, 0, 0f);
        sd.processHoughMatrix();
        assertTrue(sd.smartProcessThreshold() < 4);
        assertEquals(0.2f, sd.getTHRatio(), 0.051f);

        // Matrix columns are mRadius plus a distance. Two lines at the same angle 30 are parallel
        // and have no intersection. The lines at angle 0, distance 40 and angle 90, distance 25
        // are expected to meet at (40, 25).
        assertNull(sd.getIntersection(sd.mRadius + 10, 30, sd.mRadius + 50, 30));
        assertEquals(new Point(40, 25), sd.getIntersection(sd.mRadius + 40, 0, sd.mRadius + 25, 90));

        // The box edges lie on rows 20 and 80 and columns 20 and 119, giving four lines at a ratio
        // of 0.6.
        short[] box = new short[200 * 150];
        for (int x = 20; x < 120; x++) {
            box[20 * 200 + x] = box[80 * 200 + x] = 255;
        }
        for (int y = 20; y <= 80; y++) {
            box[y * 200 + 20] = box[y * 200 + 119] = 255;
        }
        sd = new ShapeDetector(box, 200, 150, 0, 0f);
        sd.processHoughMatrix();
        assertEquals(4, sd.smartProcessThreshold());
        assertEquals(0.6f, sd.getTHRatio(), 0.01f);
    }

    @Test
    public void aQuadWhollyInsideBeatsABiggerOnePartlyOutside() {
        // A planted cell sits at angle * mMaxLength + mRadius + distance. The line x = -250 lies
        // left of the 200-pixel image, so every chosen corner must still have x from 0 to 199.
        ShapeDetector sd = new ShapeDetector(new short[200 * 200], 200, 200, 0, 0f);
        // Upright lines x = -250, 20 and 180 and level lines y = 20 and 180, as processThreshold flags them.
        for (int x : new int[]{-250, 20, 180}) {
            sd.mMatrix[sd.mRadius + x] = 1;
        }
        for (int y : new int[]{20, 180}) {
            sd.mMatrix[sd.mMaxLength * 90 + sd.mRadius + y] = 1;
        }
        sd.getRectangles();
        for (Point p : sd.mTargetPoints) {
            assertTrue(p.x >= 0 && p.x < 200);
        }
    }

    @Test
    public void aNewPictureGetsItsOwnClipBox() throws Exception {
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        // The layout gives the box a size, which getPaintRt needs to fit the picture.
        box.layout(0, 0, 320, 480);
        Fixtures.sheet(new File(cache, "first.jpg"));
        assertTrue(box.loadBitmap(new File(cache, "first.jpg").getPath()));
        box.setStatus(1);
        Fixtures.draw(box);
        box.clipImage();
        // After clipping the first photo, loading a 100 x 50 picture must reset the clip box to
        // the corners of that picture's shown rectangle, not keep the old one.
        assertTrue(box.loadBitmap(Fixtures.jpeg(new File(cache, "second.jpg"), 100, 50, Color.WHITE)));
        Fixtures.draw(box);
        Rect shown = box.getPaintRt(box.getSrcImgSize());
        assertEquals(new Point(shown.left, shown.top), box.ptClipBox[0]);
        assertEquals(new Point(shown.right, shown.bottom), box.ptClipBox[2]);
    }

    @Test
    public void cornerRules() {
        box.ptClipBox = square();
        // Touching (110, 90) picks corner 0 at (100, 100). The stored offsets are the corner minus
        // the touch: 100 - 110 = -10 and 100 - 90 = 10.
        assertEquals(0, box.hitTestCtrlPoint(110, 90));
        assertEquals(-10, box.starthitx);
        assertEquals(10, box.starthity);
        assertEquals(2, box.hitTestCtrlPoint(444, 444));
        assertEquals(-1, box.hitTestCtrlPoint(445, 200));
        // With corner 1 moved to (150, 100), the point (125, 100) is 25 from both corners 0 and 1.
        // The expected 0 means the lower index wins a tie.
        box.ptClipBox[1].set(150, 100);
        assertEquals(0, box.hitTestCtrlPoint(125, 100));

        box.ptClipBox = square();
        // Each pair of calls pins a corner's limit on either side, for example 171 against 172 for
        // corner 2. An index of -1 is refused.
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
        // In a 300 x 400 view, 600 x 300 scales by 0.5 to 300 x 150 with top (400 - 150) / 2 =
        // 125. 300 x 600 scales to 200 x 400 with left 50. 100 x 100 is not enlarged and is
        // centred at (100, 150).
        assertEquals(new Rect(0, 125, 300, 275), box.getPaintRt(new Point(600, 300)));
        assertEquals(new Rect(50, 0, 250, 400), box.getPaintRt(new Point(300, 600)));
        assertEquals(new Rect(100, 150, 200, 250), box.getPaintRt(new Point(100, 100)));
        assertNull(box.getPaintRt(null));
    }
}
