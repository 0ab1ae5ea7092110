/*
 * Runs Canny edge detection on a Bitmap converted to grayscale, with every buffer a row-major
 * short array of width × height. Calls must follow this order: fromImage, gaussfilter,
 * computeGradient, nonMaxExclusion, then computeEdge or smartComputeEdge, and finally getImage.
 * mCanny is the shared working buffer that passes through each stage. It holds the gray copy, then
 * the smoothed image, then 0/128 edge candidates, and last the final 0/255 edges. The M, P, Q and
 * Theta gradient arrays built by computeGradient feed the later stages.
 */
package com.evsavex.camscan;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.Stack;

public class CannyEdgeDetector {

    protected int mWidth = 0;
    protected int mHeight = 0;
    protected short[] mImage = null;
    protected float[] mTemplates = null;
    protected float mSum = 0.0f;
    protected short[] mCanny = null;

    protected short[] mCannyBackup = null;
    short[] P = null;
    short[] Q = null;
    short[] M = null;
    short[] Theta = null;

    protected int mWindowSize = 9;
    protected int mCenter = 4;

    double nSigma = 4.0;

    /**
     * Builds a 9×9 Gaussian kernel with sigma 4 and accumulates its total in mSum, which
     * gaussfilter divides by to normalise; the centre weight is 1/(2π·16) ≈ 0.00995 and a corner
     * (distance² 32) is e^-1 times that.
     */
    protected CannyEdgeDetector(int width, int height) {
        mWidth = width;
        mHeight = height;
        mImage = new short[mWidth * mHeight];
        mCanny = new short[mWidth * mHeight];
        mTemplates = new float[mWindowSize * mWindowSize];

        for (int i = 0; i < mWindowSize; i++) {
            for (int j = 0; j < mWindowSize; j++) {
                int nDis_x = i - mCenter;
                int nDis_y = j - mCenter;
                float dfval = (float) (Math.exp(-(0.5f * (nDis_x * nDis_x + nDis_y * nDis_y)) / (nSigma * nSigma)) / (2 * Math.PI * nSigma * nSigma));
                mTemplates[(mWindowSize * j) + i] = dfval;
                mSum += mTemplates[(mWindowSize * j) + i];
            }
        }
    }

    public static CannyEdgeDetector fromImage(Bitmap img) {
        if (img == null) {
            return null;
        }

        CannyEdgeDetector ced = new CannyEdgeDetector(img.getWidth(), img.getHeight());

        final int[] pixels = new int[ced.mWidth * ced.mHeight];
        img.getPixels(pixels, 0, ced.mWidth, 0, 0, ced.mWidth, ced.mHeight);

        // The loop goes column by column, but the index y·width + x stays row-major to match
        // getPixels.
        for (int x = 0; x < ced.mWidth; x++) {
            for (int y = 0; y < ced.mHeight; y++) {
                int iIndex = (ced.mWidth * y) + x;
                int pix = pixels[iIndex];
                // Luma uses weights 299/587/114 out of 1000, so pure red (255,0,0) becomes 76.
                ced.mImage[iIndex] = (short) ((Color.red(pix) * 299 + Color.green(pix) * 587 + Color.blue(pix) * 114) / 1000);
                ced.mCanny[iIndex] = ced.mImage[iIndex];
            }
        }
        return ced;
    }

    /**
     * Copies mCanny as opaque gray pixels; after computeEdge they are 0 or 255, and before it
     * candidates would show as mid-gray 128.
     */
    public static Bitmap getImage(CannyEdgeDetector cobj) {

        Bitmap bmp = Bitmap.createBitmap(cobj.mWidth, cobj.mHeight, Bitmap.Config.ARGB_8888);
        int[] pixels = new int[cobj.mWidth * cobj.mHeight];

        for (int x = 0; x < cobj.mWidth; x++) {
            for (int y = 0; y < cobj.mHeight; y++) {
                int grayval = cobj.mCanny[(y * cobj.mWidth + x)];
                pixels[(y * cobj.mWidth + x)] = Color.argb(255, grayval, grayval, grayval);
            }
        }

        bmp.setPixels(pixels, 0, cobj.mWidth, 0, 0, cobj.mWidth, cobj.mHeight);

        return bmp;
    }

    public boolean process() {
        return false;
    }

    public void gaussfilter() {

        for (int x = 0; x < mWidth; x++) {
            for (int y = 0; y < mHeight; y++) {
                float fFilter = 0.0f;

                for (int m = -mCenter; m <= mCenter; m++) {
                    for (int n = -mCenter; n <= mCenter; n++) {
                        // Taps outside the image are skipped while the sum is still divided by the
                        // full mSum, so pixels near the border come out darker than the interior.
                        if (((x + m) >= 0) && ((x + m) < mWidth) && ((y + n) >= 0) && ((y + n) < mHeight)) {
                            fFilter += mImage[((y + n) * mWidth) + (x + m)] * mTemplates[((mCenter + n) * mWindowSize) + (mCenter + m)];
                        }
                    }
                }
                mCanny[(y * mWidth) + x] = (short) (fFilter / mSum);
            }
        }

        // The source gray image is dropped here, so gaussfilter can run only once per instance.
        mImage = null;
    }

    /**
     * Estimates the gradient from each 2×2 block formed with the right and lower neighbours,
     * clamped at the last column and row. Each difference pair is scaled by 50 and divided by 100,
     * which makes pval and qval the mean of two differences; e.g. a right neighbour 10 brighter in
     * both rows with no vertical change gives P = 1000, pval = 10, M = 10, Theta = 0.
     */
    public void computeGradient() {
        P = new short[mWidth * mHeight];
        Q = new short[mWidth * mHeight];
        M = new short[mWidth * mHeight];
        Theta = new short[mWidth * mHeight];

        for (int y = 0; y < mHeight; y++) {
            int irow = y * mWidth;
            for (int x = 0; x < mWidth; x++) {
                int ipos = irow + x;

                int ishift1 = Math.min(x + 1, mWidth - 1);
                int ishift2 = Math.min(y + 1, mHeight - 1);

                P[ipos] = (short) ((mCanny[irow + ishift1] - mCanny[ipos] + mCanny[mWidth * ishift2 + ishift1] - mCanny[mWidth * ishift2 + x]) * 50);
                Q[ipos] = (short) ((mCanny[ipos] - mCanny[mWidth * ishift2 + x] + mCanny[mWidth * y + ishift1] - mCanny[mWidth * ishift2 + ishift1]) * 50);

                float pval = P[ipos] / 100.0f;
                float qval = Q[ipos] / 100.0f;

                M[ipos] = (short) (Math.sqrt(pval * pval + qval * qval) + 0.5);
                // 57.3 approximates 180/π, and negative angles are shifted so Theta lies in
                // degrees from 0 up to 360.
                Theta[ipos] = (short) (Math.atan2(qval, pval) * 57.3);

                if (Theta[ipos] < 0) {
                    Theta[ipos] += 360;
                }
            }
        }

    }

    /**
     * Marks local maxima of M along the gradient direction as 128 candidates and everything else
     * as 0, with the one-pixel frame always 0. For each 45° sector it picks two neighbour pairs on
     * opposite sides and interpolates between them with the P/Q ratio as the weight.
     */
    public void nonMaxExclusion() {
        float fTmp1 = 0.0f;
        float fTmp2 = 0.0f;

        for (int i = 0; i < mWidth; i++) {
            mCanny[i] = 0;
            mCanny[(mHeight - 1) * mWidth + i] = 0;
        }

        for (int i = 0; i < mHeight; i++) {
            mCanny[mWidth * i] = 0;
            mCanny[mWidth * i + (mWidth - 1)] = 0;
        }

        for (int y = 1; y < mHeight - 1; y++) {
            for (int x = 1; x < mWidth - 1; x++) {
                int nIndex = y * mWidth + x;
                if (M[nIndex] == 0) {
                    mCanny[nIndex] = 0;
                } else {
                    if (((Theta[nIndex] >= 90) && (Theta[nIndex] < 135)) ||
                            ((Theta[nIndex] >= 270) && (Theta[nIndex] < 315))) {
                        // Get the magnitudes by interpolating between neighbouring pixels
                        float fWeight = Math.abs((float) P[nIndex] / Q[nIndex]);

                        int g1 = M[nIndex - mWidth - 1];
                        int g2 = M[nIndex - mWidth];
                        int g3 = M[mWidth + nIndex];
                        int g4 = M[mWidth + nIndex + 1];

                        fTmp1 = g1 * fWeight + g2 * (1.0F - fWeight);
                        fTmp2 = g4 * fWeight + g3 * (1.0F - fWeight);
                    } else if (((Theta[nIndex] >= 135) && (Theta[nIndex] < 180)) ||
                            ((Theta[nIndex] >= 315) && (Theta[nIndex] < 360))) {
                        float fWeight = Math.abs((float) Q[nIndex] / P[nIndex]);

                        int g1 = M[nIndex - mWidth - 1];
                        int g2 = M[nIndex - 1];
                        int g3 = M[nIndex + 1];
                        int g4 = M[mWidth + nIndex + 1];

                        fTmp1 = g2 * fWeight + g1 * (1.0F - fWeight);
                        fTmp2 = g4 * fWeight + g3 * (1.0F - fWeight);
                    } else if (((Theta[nIndex] >= 45) && (Theta[nIndex] < 90)) ||
                            ((Theta[nIndex] >= 225) && (Theta[nIndex] < 270))) {
                        float fWeight = Math.abs((float) P[nIndex] / Q[nIndex]);

                        int g1 = M[nIndex - mWidth];
                        int g2 = M[nIndex - mWidth + 1];
                        int g3 = M[mWidth + nIndex];
                        int g4 = M[mWidth + nIndex - 1];

                        fTmp1 = g2 * fWeight + g1 * (1.0F - fWeight);
                        fTmp2 = g3 * fWeight + g4 * (1.0F - fWeight);
                    } else if (((Theta[nIndex] >= 0) && (Theta[nIndex] < 45)) ||
                            ((Theta[nIndex] >= 180) && (Theta[nIndex] < 225))) {

                        float fWeight = Math.abs((float) Q[nIndex] / P[nIndex]);

                        int g1 = M[nIndex - mWidth + 1];
                        int g2 = M[nIndex + 1];
                        int g3 = M[mWidth + nIndex - 1];
                        int g4 = M[nIndex - 1];

                        fTmp1 = g1 * fWeight + g2 * (1.0F - fWeight);
                        fTmp2 = g3 * fWeight + g4 * (1.0F - fWeight);
                    }
                }

                // The M > 0 test keeps zero-magnitude pixels at 0 regardless of the fTmp values
                // left from an earlier pixel.
                if ((M[nIndex] > 0) && (M[nIndex] >= fTmp1) && (M[nIndex] >= fTmp2)) {
                    mCanny[nIndex] = 128;
                } else {
                    mCanny[nIndex] = 0;
                }
            }
        }

    }

    public float computeEdge() {
        return computeEdge(0.5f, 0.79f);
    }

    /**
     * Saves the nonMaxExclusion candidates, because computeEdge overwrites mCanny and
     * smartComputeEdge needs to rerun it on the same input.
     */
    public void backupCannyData() {
        mCannyBackup = new short[mWidth * mHeight];
        for (int i = 0; i < mCanny.length; i++) {
            mCannyBackup[i] = mCanny[i];
        }
    }

    public boolean restoreCannyData() {
        if (mCannyBackup == null || mCannyBackup.length != mCanny.length) {
            return false;
        } else {
            for (int i = 0; i < mCanny.length; i++) {
                mCanny[i] = mCannyBackup[i];
            }
            return true;
        }
    }

    /**
     * Adjusts the thresholds until between 1% and 10% of pixels are edges. It raises both ratios
     * when there are too many edges and lowers them when there are too few, and gives up once a
     * ratio leaves its bounds. The backup is restored before each retry; on giving up, mCanny
     * keeps the result of the last completed run.
     */
    public void smartComputeEdge() {
        float fRatLow = 0.5f;
        float fRatHigh = 0.79f;

        backupCannyData();

        float ratEdge = computeEdge(fRatLow, fRatHigh);
        if (ratEdge > 0.1) {
            while (ratEdge > 0.1) {
                fRatLow += 0.025;
                fRatHigh += 0.01;
                if (fRatLow > 0.9 || fRatHigh > 0.95) {
                    return;
                }
                restoreCannyData();
                ratEdge = computeEdge(fRatLow, fRatHigh);
            }
        } else if (ratEdge < 0.01) {
            while (ratEdge < 0.01) {
                fRatLow -= 0.01;
                fRatHigh -= 0.02;
                if (fRatLow < 0.4 || fRatHigh < 0.6) {
                    return;
                }
                restoreCannyData();
                ratEdge = computeEdge(fRatLow, fRatHigh);
            }
        }

    }

    public float computeEdge(float low, float high) {
        // the first argument sets the high threshold count, the second scales the low threshold
        float fRatHigh = low;
        float fRatLow = high;

        // The 1024 bins cover every possible M: smoothed gray values stay within 0–255, so pval
        // and qval are at most 255 and M is at most about 361.
        int nHist[] = new int[1024];
        int nEdgeNum;
        int nMaxMag = 0;
        int nHighCount;

        for (int i = 0; i < nHist.length; i++) {
            nHist[i] = 0;
        }

        for (int x = 0; x < mWidth; x++) {
            for (int y = 0; y < mHeight; y++) {
                if (mCanny[y * mWidth + x] == 128) {
                    ++nHist[M[y * mWidth + x]];
                }
            }
        }

        nEdgeNum = nHist[0];
        nMaxMag = 0;
        for (int i = 1; i < 1024; i++) {
            if (nHist[i] != 0) {
                nMaxMag = i;
            }
            nEdgeNum += nHist[i];
        }

        // The high threshold is the smallest magnitude whose cumulative candidate count from bin 1
        // reaches this fraction. E.g. with 1000 candidates and a ratio of 0.5, nHighCount is 500.
        // If the count passes 500 at magnitude 20, nThrHigh = 20 and nThrLow = (int)(20·0.79 +
        // 0.5) = 16.
        nHighCount = (int) (nEdgeNum * fRatHigh + 0.5);

        int j = 1;
        nEdgeNum = nHist[1];
        while ((j < (nMaxMag - 1)) && (nEdgeNum < nHighCount)) {
            j++;
            nEdgeNum += nHist[j];
        }

        // THIS IS THE THRESHOLD
        int nThrHigh = j;
        int nThrLow = (int) (nThrHigh * fRatLow + 0.5);

        // Here i is the row and j the column, which is the (y, x) order TraceEdge expects.
        for (int i = 0; i < mHeight; i++) {

            for (j = 0; j < mWidth; j++) {
                if ((mCanny[mWidth * i + j] == 128) && (M[mWidth * i + j] >= nThrHigh)) {
                    // set EDGE
                    mCanny[mWidth * i + j] = 255;
                    TraceEdge(i, j, nThrLow, M);
                }
            }
        }

        //  Non - EDGE
        int iborder = mWidth * mHeight;
        for (int i = 0; i < mHeight; i++) {
            for (j = 0; j < mWidth; j++) {
                if (mCanny[mWidth * i + j] != 255) {
                    // 不是EDGE
                    mCanny[mWidth * i + j] = 0;
                    --iborder;
                }
            }
        }

        // The result is the fraction of all pixels that ended as edges, the ratio that
        // smartComputeEdge steers.
        return iborder * 1.0f / (mWidth * mHeight);
    }

    /**
     * Grows an edge from a strong pixel through 8-connected candidates whose magnitude is at least
     * nThrLow, using an explicit stack so long edges do not deepen the call stack. Each pixel is
     * set to 255 before it is pushed, so it is pushed at most once.
     */
    void TraceEdge(int y, int x, int nThrLow, short[] arrM) {
        int xNum[] = {1, 1, 0, -1, -1, -1, 0, 1};
        int yNum[] = {0, 1, 1, 1, 0, -1, -1, -1};
        int k = 0;
        int yy;
        int xx;

        Stack<TraceStackItem> stack = new Stack<TraceStackItem>();

        stack.push(new TraceStackItem(y, x, k));

        while (stack.size() > 0) {
            TraceStackItem sti = stack.pop();
            k = sti.k;
            yy = sti.yy;
            xx = sti.xx;
            for (; k < 8; ++k) {
                int yy1 = yy + yNum[k];
                int xx1 = xx + xNum[k];
                if (yy1 >= 0 && xx1 >= 0 && yy1 < mHeight && xx1 < mWidth) {

                    if ((mCanny[mWidth * yy1 + xx1] == 128) && (arrM[mWidth * yy1 + xx1] >= nThrLow)) {
                        // 设置为 EDGE
                        mCanny[mWidth * yy1 + xx1] = 255;
                        stack.push(new TraceStackItem(yy1, xx1, 0));
                    }
                }

            }
        }
    }

    /**
     * One pending trace position, plus the neighbour index from which its eight-direction scan
     * resumes.
     */
    private final class TraceStackItem {
        public int yy;
        public int xx;
        public int k;

        public TraceStackItem(int yy, int xx, int k) {
            this.yy = yy;
            this.xx = xx;
            this.k = k;
        }
    }
}
