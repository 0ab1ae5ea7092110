/*
 * Lets the user pick a four-corner region of a photo and saves that region squared up as a JPEG.
 * loadBitmap decodes a screen-sized copy into picSrcImage and runs edge and shape detection on a
 * smaller copy, whose points seed the clip box. In status 1, onDraw shows the picture under a
 * draggable box, and the touch listener moves its corners. clipImage maps the box from view to
 * bitmap pixels. onDraw in status 0 or 2, and saveImage on a fresh full decode, warp that quad
 * into a rectangle with Matrix.setPolyToPoly.
 */
package com.evsavex.camscan;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ClipBoxView extends View {
    public ClipBoxView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources resources = getResources();
        maskColor = resources.getColor(R.color.focus_box_mask);
        frameColor = resources.getColor(R.color.focus_box_frame);
        cornerColor = resources.getColor(R.color.focus_box_corner);
        setOnTouchListener(getTouchListener());
    }
    /**
     * Clip box corners in view pixels, ordered top-left, top-right, bottom-right, bottom-left;
     * built lazily in onDraw while status is 1.
     */
    protected Point[] ptClipBox = null;
    public Bitmap picSrcImage = null;
    /**
     * The same corners in picSrcImage pixels, filled by clipImage; once set, onDraw in status 0 or
     * 2 draws the warped region instead of the whole picture.
     */
    protected Point[] ptImgClipBox = null;
    /**
     * Output width and height, in picSrcImage pixels after clipImage; saveImage scales it to the
     * full-size image.
     */
    protected Point rtDestImgSize = null;
    /**
     * inSampleSize used for picSrcImage, reused by saveImage when a full decode fails.
     */
    protected int iScreenSampleSize = 0;
    protected String CurSrcImgPath = "";
    /**
     * Offset from the finger to the grabbed corner, so dragging keeps the corner from jumping
     * under the finger.
     */
    protected int starthitx = 0, starthity = 0;
    protected int mStatus = 0; // 0, 2: show clipped picture; 1: adjust clip box
    protected Point[] mEdgeData = null;
    /**
     * Size of the small bitmap the detectors ran on; initCutFrame scales detected points from this
     * space into the view.
     */
    protected Point mSampleSize = null;
    private final int maskColor;
    private final int frameColor;
    private final int cornerColor;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    
    public Point[] calculateEdgeData(String sbpath)
    {
    	if(sbpath == null || (sbpath.length() <= 0))return null;
    	BitmapFactory.Options opt = new BitmapFactory.Options();
    	opt.inJustDecodeBounds = true;
    	BitmapFactory.decodeFile(sbpath, opt);
    	int picWidth = opt.outWidth;
    	int picHeight = opt.outHeight;
    	int scrWidth = 320;
    	int scrHeight = 320;
    	opt.inJustDecodeBounds = false;
    	opt.inSampleSize = 1;
    	// Landscape-shaped pictures are bounded by width, others by height; e.g. 4000x3000 gives
    	// 4000*320 > 3000*320, so the sample size is 4000 / 320 = 12.
    	if(picWidth * scrHeight > picHeight * scrWidth)
    	{
    		if(picWidth > scrHeight)opt.inSampleSize = picWidth / scrWidth;
    	}else
    		if(picHeight > scrHeight)opt.inSampleSize = picHeight / scrHeight;
		InputStream is = null;
		Bitmap bmp = null;
        try {
        	is = new FileInputStream(sbpath);
            bmp = BitmapFactory.decodeStream(is, null, opt);
        } catch (IOException e) {
        } finally {
            try { if(is != null) is.close(); } catch (IOException e) { }
        }
        if(bmp == null)return null;
        mSampleSize = new Point(bmp.getWidth(), bmp.getHeight());
        // Runs the edge detector's steps in this order, then gives its edge map and size to the
        // shape detector, whose mTargetPoints become mEdgeData in mSampleSize coordinates.
        CannyEdgeDetector ced = CannyEdgeDetector.fromImage(bmp);
        ced.gaussfilter();ced.computeGradient();ced.nonMaxExclusion();ced.smartComputeEdge();
        ShapeDetector sd = new ShapeDetector(ced.mCanny, ced.mWidth, ced.mHeight, 0, 0f );
        sd.processHoughMatrix();sd.smartProcessThreshold();sd.getRectangles();
        mEdgeData = sd.mTargetPoints;
    	return sd.mTargetPoints;
    }

    /**
     * Needs ptClipBox to hold four allocated points, as onDraw provides; returns false, leaving
     * them untouched, when no detection has run.
     */
    public boolean initCutFrame(Rect drawrt)
    {
    	if(mSampleSize == null || mSampleSize.x <= 0)return false;
    	// Maps detection pixels to view pixels; e.g. a 1080-wide draw rect over a 320-wide sample
    	// gives 3.375, so a point at (100, 40) lands at left+337, top+135.
    	float ratio = (float)drawrt.width() / (float)mSampleSize.x;
    	if(mEdgeData == null)return false;
    	Point[] ptmp = new Point[4];
    	Point[] cboxtmp = new Point[4];
    	// Starts from the draw rect's corners so any corner without a detected point keeps the
    	// picture's own corner.
    	ptClipBox[0].x = drawrt.left;ptClipBox[0].y = drawrt.top;
    	ptClipBox[1].x = drawrt.right;ptClipBox[1].y = drawrt.top;
    	ptClipBox[2].x = drawrt.right;ptClipBox[2].y = drawrt.bottom;
    	ptClipBox[3].x = drawrt.left;ptClipBox[3].y = drawrt.bottom;
    	Point[] edgetmp = new Point[mEdgeData.length];for(int i = 0; i < edgetmp.length; i++)if(mEdgeData[i] != null)edgetmp[i] = new Point(mEdgeData[i].x, mEdgeData[i].y);
    	int minindex = -1, miny = Integer.MAX_VALUE, ipindex = 0;
    	// The two points with the smallest y form the top pair.
    	for(int i = 0; i < mEdgeData.length; i++)if(mEdgeData[i] != null && miny > mEdgeData[i].y){minindex = i;miny = mEdgeData[i].y;}
    	if(minindex >= 0)ptmp[ipindex++] = mEdgeData[minindex];
    	
    	int secindex = -1;miny = Integer.MAX_VALUE;
    	for(int i = 0; i < mEdgeData.length; i++)if(mEdgeData[i] != null && miny > mEdgeData[i].y && i != minindex){miny = mEdgeData[i].y; secindex = i;}
    	if(secindex >= 0)ptmp[ipindex++] = mEdgeData[secindex];
    	
    	// Fills the remaining slots with points not in the top pair, taken in index order,
    	// skipping the one just picked.
    	int thirdindex = -1;
    	for(;ipindex < 4;ipindex++){
    		for(int i = 0; i < mEdgeData.length; i++)
    		if(i != minindex && i != secindex && thirdindex != i){ptmp[ipindex] = mEdgeData[i];thirdindex = i; break;}
    	}
    	
    	for(int i = 0; i < cboxtmp.length; i++)cboxtmp[i] = new Point(ptClipBox[i].x, ptClipBox[i].y);
    	for(int i = 0; i < cboxtmp.length; i++)
    	{
    		if(cboxtmp[i] == null)continue;
    		Point pt = null;
    		switch(i)
    		{
    		// Within each pair, the smaller x goes to the left corner: top-left and top-right from
    		// the first pair, bottom-right and bottom-left from the second.
    		case 0:
    			pt = ptmp[0];
    			if(pt != null && ptmp[1] != null && pt.x > ptmp[1].x)pt = ptmp[1];
    			break;
    		case 1:
    			pt = ptmp[1];
    			if(pt != null && ptmp[0] != null && pt.x < ptmp[0].x)pt = ptmp[0];
    			break;
    		case 2:
    			pt = ptmp[2];
    			if(pt != null && ptmp[3] != null && pt.x < ptmp[3].x)pt = ptmp[3];
    			break;
    		case 3:
    			pt = ptmp[3];
    			if(pt != null && ptmp[2] != null && pt.x > ptmp[2].x)pt = ptmp[2];
    			break;
    		}
    		if(pt == null)continue;
    		ptClipBox[i].x = drawrt.left + (int)(pt.x * ratio);
    		ptClipBox[i].y = drawrt.top + (int)(pt.y * ratio);
    	}
    	return true;
    }
    
    public boolean loadBitmap(String sbpath)
    {
        boolean bret = false;
        if(sbpath == null || (sbpath.length() <= 0))return bret;
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(sbpath, opt);
        int picWidth = opt.outWidth;
        int picHeight = opt.outHeight;
        // Bounds the decode by the display size instead of the fixed 320 used for detection.
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        int scrWidth = dm.widthPixels;
        int scrHeight = dm.heightPixels;
        opt.inJustDecodeBounds = false;
        opt.inSampleSize = 1;
    	if(picWidth * scrHeight > picHeight * scrWidth)
    	{
    		if(picWidth > scrHeight)opt.inSampleSize = picWidth / scrWidth;
    	}else
    		if(picHeight > scrHeight)opt.inSampleSize = picHeight / scrHeight;
    	// Kept so saveImage can retry at the same sample size.
    	iScreenSampleSize = opt.inSampleSize;
		InputStream is = null;
        try {
        	is = new FileInputStream(sbpath);
            picSrcImage = BitmapFactory.decodeStream(is, null, opt);
        } catch (IOException e) {
        } finally {
            try { if(is != null) is.close(); } catch (IOException e) { }
        }
        if(picSrcImage != null)
    	{
        	// Another picture drops the box, corners and size found on the last one.
        	if(!sbpath.equals(CurSrcImgPath)){ptClipBox = null;ptImgClipBox = null;rtDestImgSize = null;}
        	// Decodes the file again at the 320 bound for detection; the result lands in mEdgeData
        	// and mSampleSize.
        	calculateEdgeData(sbpath);
    		bret = true;
    		CurSrcImgPath = sbpath;
    	}
        return bret;
    }
    
    public Point getSrcImgSize()
    {
    	if(picSrcImage == null)return null;
    	return (new Point(picSrcImage.getWidth(), picSrcImage.getHeight()));
    }
    
    /**
     * Grows or shrinks the output size, starting from the bitmap size; each axis changes only if
     * the result stays above 50, e.g. 60 + (-20) = 40 leaves that axis as it was.
     */
    public void addResize(int offx, int offy)
    {
    	if(picSrcImage == null)return;
    	if(rtDestImgSize == null)
    		rtDestImgSize = new Point(picSrcImage.getWidth(), picSrcImage.getHeight());
    	if((rtDestImgSize.x + offx) > MIN_POINT_DISTANCE)
    		rtDestImgSize.x += offx;
    	if((rtDestImgSize.y + offy) > MIN_POINT_DISTANCE)
    		rtDestImgSize.y += offy;
    }
    
    private static final int MIN_POINT_DISTANCE = 50;
    
    private OnTouchListener touchListener = null;
    private OnTouchListener getTouchListener()
    {
    	if(touchListener == null)
    	{
    		touchListener = new OnTouchListener()
    		{
    			// State for one gesture, reset on both down and up.
    			int lastX = -1;
    			int lastY = -1;
    			int activeIndex = -1;

    			@Override
    			public boolean onTouch(View v, MotionEvent event) {
    				boolean bret = false;
    				// Touches are handled only outside the display states 0 and 2; otherwise false
    				// is returned, so the event is not consumed.
    				if(!(mStatus == 0 || mStatus == 2))
    				{
    	                int currentX = (int) event.getX();
    	                int currentY = (int) event.getY();
    	                switch(event.getAction()){
    	                  case MotionEvent.ACTION_DOWN:
    	                	lastX = -1;lastY = -1;
    	                	// Picks the corner under the finger and records the grab offset in
    	                	// starthitx and starthity; -1 when none is near.
    	                	activeIndex = hitTestCtrlPoint(currentX, currentY);
    	                	bret = true;
    	                    break;
    	                  case MotionEvent.ACTION_UP:
    	                	lastX = -1;lastY = -1;
    	                	activeIndex = -1;
    	                	bret = true;
    	                    break;
    	                 case MotionEvent.ACTION_MOVE:
    	                	 currentX = (int) event.getX();currentY = (int) event.getY();
    	                     // With no active corner, pointisok returns false and nothing moves;
    	                     // otherwise the corner follows the finger plus the grab offset.
    	                     if(pointisok(activeIndex, currentX, currentY))ptClipBox[activeIndex].set(starthitx + currentX,starthity + currentY);
    	                    bret = true;
    	                    v.invalidate();
    	                    lastX = currentX;
    	                    lastY = currentY;
    	                    break;
    	                }
    				}
    				return bret;
    			}
    		};
    	}
    	return touchListener;
    }
    
    /**
     * Keeps a dragged corner at least 72 pixels left or right of, and above or below, the opposite
     * corners, so the box cannot fold over. Returns false for a negative index.
     */
    public boolean pointisok(int index, int ptx, int pty)
    {
    	boolean bret = false;
    	if(index >= 0)
    	  switch(index)
          {
          case 0:
        	if((ptx <= (ptClipBox[1].x - 72)) && (pty <= (ptClipBox[2].y - 72)))
        		bret = true;
              break;
          case 1:
          	if((ptx >= (ptClipBox[0].x + 72)) && (pty <= (ptClipBox[2].y - 72)))
          		bret = true;
              break;
          case 2:
            if((ptx >= (ptClipBox[0].x + 72)) && (pty >= (ptClipBox[1].y + 72)))
          		bret = true;
            break;
          case 3:
          	if((ptx <= (ptClipBox[1].x - 72)) && (pty >= (ptClipBox[1].y + 72)))
          		bret = true;
              break;
          }
    	return bret;
    }
    
    public int hitTestCtrlPoint(int ptx, int pty)
    {
    	// Returns the first corner, in index order, whose 288-pixel square around it holds the
    	// touch.
    	for(int i = 0; i < ptClipBox.length; i++)
    	{
    		if((Math.abs(ptClipBox[i].x - ptx) <= 144) &&
    		   (Math.abs(ptClipBox[i].y - pty) <= 144))
    		{
    			starthitx = ptClipBox[i].x - ptx;
    			starthity = ptClipBox[i].y - pty;
    			return i;
    		}
    	}
    	return -1;
    }
    
    /**
     * Flattens points into x0, y0, x1, y1, … as Matrix.setPolyToPoly expects.
     */
    public static float[] getPolytoPolyMatrix(Point[] pt)
    {
		float[] f = new float[pt.length * 2];
		for(int i = 0; i < pt.length; i++)
		{
			f[i * 2] = pt[i].x;f[i * 2 + 1] = pt[i].y;
		}
		return f;
    }
    
    public void clipImage()
    {
    	if(ptClipBox == null)
    	  return;
    	if(rtDestImgSize == null)rtDestImgSize = new Point(0, 0);
    	// Averages opposite edges; e.g. corners (100,200), (500,200), (520,800), (80,800) give
    	// (500+520-100-80)/2 = 420 wide and (800+800-200-200)/2 = 600 high.
    	rtDestImgSize.x = (ptClipBox[1].x + ptClipBox[2].x - ptClipBox[0].x - ptClipBox[3].x) / 2;
    	rtDestImgSize.y = (ptClipBox[2].y + ptClipBox[3].y - ptClipBox[0].y - ptClipBox[1].y) / 2;
  		// The box was drawn over the picture fitted by getPaintRt, so subtracting its origin and
  		// scaling by bitmap width over rect width gives bitmap pixels.
  		Rect paintrt = getPaintRt(new Point(picSrcImage.getWidth(), picSrcImage.getHeight()));
  		float ratio = (float)picSrcImage.getWidth() / (float)paintrt.width();
  		if(ptImgClipBox == null)ptImgClipBox = new Point[ptClipBox.length];
  		for(int i = 0; i < ptImgClipBox.length; i++)
  			ptImgClipBox[i] = new Point((int)((ptClipBox[i].x - paintrt.left) * ratio),
  					                    (int)((ptClipBox[i].y - paintrt.top) * ratio));
  		rtDestImgSize.x = (int)(rtDestImgSize.x * ratio);rtDestImgSize.y = (int)(rtDestImgSize.y * ratio);
    }
    
    public int setStatus(int stat)
    {
    	int iret = mStatus;
    	mStatus = stat;
    	return iret;
    }
    
    public int getStatus()
    {
    	return mStatus;
    }

    /**
     * Fits sz centred in the view, keeping its aspect ratio, but never scales it up. For example,
     * 2000x1000 in a 1080x1920 view gives Rect(0, 690, 1080, 1230). A size that fits in both axes
     * is centred at its own size. A null sz gives null.
     */
    public Rect getPaintRt(Point sz)
    {
    	int ilayoutw = getWidth(), ilayouth = getHeight();
    	Rect retrt = null;
    	if(sz == null)
    		return retrt;
    	if(sz.x > ilayoutw || sz.y > ilayouth)
    	{
    		int targetw = 0, targeth = 0, targetl = 0, targett = 0;
    		if(sz.x * ilayouth > sz.y * ilayoutw)
			{
				targetw = ilayoutw;
				targeth = targetw * sz.y / sz.x;
				targetl = 0;
				targett = (ilayouth - targeth) / 2;
			}else
			{
				targeth = ilayouth;
				targetw = targeth * sz.x / sz.y;
				targett = 0;
				targetl = (ilayoutw - targetw) / 2;
			}
    		retrt = new Rect(targetl, targett, targetl + targetw, targett + targeth);
    	}else
        retrt = new Rect((ilayoutw - sz.x)/2, (ilayouth - sz.y)/2, sz.x + (ilayoutw - sz.x)/2, sz.y + (ilayouth - sz.y)/2); 
    	return retrt;
    }
    
    
    
    public void saveImage(String filePath)
    {
    	// Returns early only when both the corners and the output size are unset.
    	if(rtDestImgSize == null && ptImgClipBox == null)return;
    	int w = picSrcImage.getWidth();
    	// After this, onDraw draws nothing until loadBitmap runs again.
    	picSrcImage = null;
    	Bitmap picImage = null;
    	BitmapFactory.Options opt = new BitmapFactory.Options();
    	opt.inJustDecodeBounds = false;
		InputStream is = null;
        try {
        	is = new FileInputStream(CurSrcImgPath);
        	picImage = BitmapFactory.decodeStream(is, null, opt);
        } catch (IOException e) {
        } finally {
            try { if(is != null) is.close(); } catch (IOException e) { }
        }
        // Falls back to the screen sample size when the full-resolution decode gives no bitmap.
        if(iScreenSampleSize > 1 && picImage == null)try{
        	opt.inSampleSize = iScreenSampleSize;
        	is = new FileInputStream(CurSrcImgPath);
        	picImage = BitmapFactory.decodeStream(is, null, opt);
        } catch (IOException e) {
        } finally {
            try { if(is != null) is.close(); } catch (IOException e) { }
        }
        if(picImage == null)return;
        // Scales screen-bitmap coordinates up to the decoded image; e.g. 4000 over 1000 gives 4.
        float ratio = (float)picImage.getWidth() / (float)w;
    	Point[] ptLargeImgClipBox = null;
        if(ptImgClipBox != null)
        {
        	ptLargeImgClipBox = new Point[ptImgClipBox.length];
            for(int i = 0; i < ptImgClipBox.length; i++)
          	  ptLargeImgClipBox[i] = new Point((int)(ptImgClipBox[i].x * ratio), (int)(ptImgClipBox[i].y * ratio));
        }
        Point largeDestImgSize = null;
        if(rtDestImgSize != null)largeDestImgSize = new Point((int)(rtDestImgSize.x * ratio), (int)(rtDestImgSize.y * ratio));
    	
    	Bitmap bmp = null;
    	// With corners, the quad is warped onto a rectangle of the output size, or of the whole
    	// image if no size was set. Without corners, the whole image is just stretched to the
    	// output size.
    	if(ptLargeImgClipBox != null)
    	{
    		if(largeDestImgSize == null)largeDestImgSize = new Point(picImage.getWidth(), picImage.getHeight());
    		bmp = Bitmap.createBitmap(largeDestImgSize.x, largeDestImgSize.y, picImage.getConfig());
    		Point[] dest = new Point[4];
    		dest[0] = new Point(0, 0);dest[1] = new Point(largeDestImgSize.x, 0);dest[2] = new Point(largeDestImgSize.x, largeDestImgSize.y);dest[3] = new Point(0, largeDestImgSize.y);
    		Matrix matrix = new Matrix();
    		matrix.setPolyToPoly(getPolytoPolyMatrix(ptLargeImgClipBox), 0, getPolytoPolyMatrix(dest), 0, dest.length);
    		Canvas cvs = new Canvas(bmp);
    		cvs.drawBitmap(picImage, matrix, paint);
    	}else
        {
        	if(largeDestImgSize == null)return;
        	bmp = Bitmap.createBitmap(largeDestImgSize.x, largeDestImgSize.y, picImage.getConfig());
        	Canvas cvs = new Canvas(bmp);
        	cvs.drawBitmap(picImage, new Rect(0, 0, picImage.getWidth(), picImage.getHeight()), new Rect(0, 0, largeDestImgSize.x, largeDestImgSize.y), paint);
        }
    	
        if (bmp != null) {
    		FileOutputStream out = null;
        	try
            {
                out = new FileOutputStream(filePath);
                // JPEG at quality 100; write failures are only printed.
                bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
            }
            catch(Exception e)
            {
            	e.printStackTrace();
            }finally{
                try {
                	if(out != null) out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
            }    		
        }
    }
    public static int dip2px(Context context, float dpValue) {
		final float scale = context.getResources().getDisplayMetrics().density;
		// Rounds to the nearest pixel; e.g. 3 dp at density 2.75 gives 8.25 + 0.5, truncated to 8.
		return (int) (dpValue * scale + 0.5f);
	}
    
    @Override
    public void onDraw(Canvas canvas) {

      if (null != picSrcImage) {
       	int width = canvas.getWidth();
       	int height = canvas.getHeight();
		 
		 // The else below pairs with the inner if, so the warp path runs only in status 0 or 2
		 // when corners exist.
		 if(mStatus == 0 || mStatus == 2)
		 if(ptImgClipBox == null)
		 {
		          Rect rtsrc = new Rect(0, 0, picSrcImage.getWidth(), picSrcImage.getHeight());
		          
		          Point destsize = new Point(picSrcImage.getWidth(), picSrcImage.getHeight());
		          // Fitting by the output size lets addResize change the shown aspect ratio.
		          if(rtDestImgSize != null)destsize = rtDestImgSize;
		          Rect rtdest = getPaintRt(destsize);
		          canvas.drawBitmap(picSrcImage, rtsrc, rtdest, paint);
	     } else
	     {
	    		  Point destsize = new Point(picSrcImage.getWidth(), picSrcImage.getHeight());
	              if(rtDestImgSize != null)destsize = rtDestImgSize;
		          Rect rtdest = getPaintRt(destsize);
	    		  // Rebuilds the warped bitmap on every draw, sized to the fitted rect.
	    		  Bitmap bmp = Bitmap.createBitmap(rtdest.width(), rtdest.height(), picSrcImage.getConfig());
	    		  Point[] dest = new Point[4];
	    		  dest[0] = new Point(0, 0);
	    		  dest[1] = new Point(rtdest.width(), 0);
	    		  dest[2] = new Point(rtdest.width(), rtdest.height());
	    		  dest[3] = new Point(0, rtdest.height());
	    		  Matrix matrix = new Matrix();
	    		  matrix.setPolyToPoly(getPolytoPolyMatrix(ptImgClipBox), 0, getPolytoPolyMatrix(dest), 0, dest.length);
	    		  Canvas cvs = new Canvas(bmp);
	    		  cvs.drawBitmap(picSrcImage, matrix, paint);
	    		  canvas.drawBitmap(bmp, new Rect(0, 0, bmp.getWidth(), bmp.getHeight()), rtdest, paint);
         }
		
	      if(mStatus == 1)// adjust clip box
	      {
	          Rect rtsrc = new Rect(0, 0, picSrcImage.getWidth(), picSrcImage.getHeight());
	          
	          Rect rtdest = getPaintRt(new Point(picSrcImage.getWidth(), picSrcImage.getHeight()));
	          canvas.drawBitmap(picSrcImage, rtsrc, rtdest, paint);

	          if(ptClipBox == null)
	          {
	        	  ptClipBox = new Point[4];
	        	  for(int i = 0; i < ptClipBox.length; i++)ptClipBox[i] = new Point();
	        	  // Falls back to a box over the middle half of the view when no detection is
	        	  // available.
	        	  if(!initCutFrame(rtdest))
	        	  {
	        		  ptClipBox[0].set(width/4, height/4);
	        		  ptClipBox[1].set(width/4 * 3, height/4);
	        		  ptClipBox[2].set(width/4 * 3, height/4 * 3);
	        		  ptClipBox[3].set(width/4, height/4 * 3);
	        	  }
	          }

	            
	           paint.setColor(maskColor);
	           paint.setStyle(Paint.Style.FILL);
	           // The four shapes each join one view edge to one box side. Together they cover the
	           // view outside the box, which is filled with the mask colour.
	           Path pall = new Path();
	           
	           Path p1 = new Path();
	           p1.moveTo(0, 0);
	           p1.lineTo(ptClipBox[0].x, ptClipBox[0].y);
	           p1.lineTo(ptClipBox[1].x, ptClipBox[1].y);
	           p1.lineTo(width, 0);
	           p1.lineTo(0, 0);
	           p1.close();
	           pall.addPath(p1);
	           
	           Path p2 = new Path();
	           p2.moveTo(0, 0);
	           p2.lineTo(0, height);
	           p2.lineTo(ptClipBox[3].x, ptClipBox[3].y);
	           p2.lineTo(ptClipBox[0].x, ptClipBox[0].y);
	           p2.lineTo(0, 0);
	           p2.close();
	           pall.addPath(p2);
	           
	           Path p3 = new Path();
	           p3.moveTo(0, height);
	           p3.lineTo(width, height);
	           p3.lineTo(ptClipBox[2].x, ptClipBox[2].y);
	           p3.lineTo(ptClipBox[3].x, ptClipBox[3].y);
	           p3.lineTo(0, height);
	           p3.close();
	           pall.addPath(p3);
	           
	           Path p4 = new Path();
	           p4.moveTo(width, height);
	           p4.lineTo(width, 0);
	           p4.lineTo(ptClipBox[1].x, ptClipBox[1].y);
	           p4.lineTo(ptClipBox[2].x, ptClipBox[2].y);
	           p4.lineTo(width, height);
	           p4.close();
	           pall.addPath(p4);
	           
	           canvas.drawPath(pall, paint);
	           
	           paint.setAlpha(50);paint.setColor(getResources().getColor(R.color.controlpointcolor));paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(dip2px(getContext(), 3));
	           
	           
	           Path pathline = new Path();

	           pathline.moveTo(ptClipBox[0].x, ptClipBox[0].y);
	           pathline.lineTo(ptClipBox[1].x, ptClipBox[1].y);
	           pathline.lineTo(ptClipBox[2].x, ptClipBox[2].y);
	           pathline.lineTo(ptClipBox[3].x, ptClipBox[3].y);
	           pathline.close();

	           canvas.drawPath(pathline, paint);
	           
	           paint.setStyle(Paint.Style.FILL);
	           // Corner handles of radius 32, much smaller than the 144-pixel grab distance used
	           // by hitTestCtrlPoint.
	           canvas.drawCircle(ptClipBox[0].x, ptClipBox[0].y, 32.0f, paint);
	           canvas.drawCircle(ptClipBox[1].x, ptClipBox[1].y, 32.0f, paint);
	           canvas.drawCircle(ptClipBox[2].x, ptClipBox[2].y, 32.0f, paint);
	           canvas.drawCircle(ptClipBox[3].x, ptClipBox[3].y, 32.0f, paint);
	      }

      }
    }
}
