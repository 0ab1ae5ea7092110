/*
 * Finds straight lines in a binary image with a Hough transform and picks four line crossings as
 * the corners of a quadrilateral. Each white pixel votes into a shared angle-by-distance
 * accumulator, mMatrix. A threshold scaled from the strongest vote then turns mMatrix into a 0/1
 * map of peaks, with nearby peaks thinned out. getRectangles pairs roughly parallel peak lines and
 * crosses those pairs with roughly perpendicular ones; its best candidate goes into mTargetPoints,
 * which getLineChart draws. The calls must run in this order: resetMatrix, processHoughMatrix,
 * processThreshold, then getRectangles or getLineChart. smartProcessThreshold runs the first three
 * steps for you.
 */
package com.evsavex.camscan;

import android.graphics.Point;

import java.util.ArrayList;

public class ShapeDetector {
	public int mAngleStep = 0;
	public int mRadius = 0;
	public int mMaxLength = 0;
	public short[] mMatrix = null;
	public int mWidth = 0;
	public int mHeight = 0;
	public short[] mImgData = null;
	float mTHRatio = 0.5f;
	int mThreshold = 0;
	/**
	 * Corners of the best quadrilateral found by getRectangles; a slot stays null when no
	 * candidate was scored.
	 */
	Point[] mTargetPoints = new Point[4];
	public ShapeDetector(short bImage[], int w,int h, int angleStep,float ratio){
		mAngleStep = angleStep > 0?angleStep:180;
		mWidth = w;
		mHeight = h;
		// The radius bounds any |x cos θ + y sin θ| for pixels in the image, so distances from
		// -mRadius to mRadius fit the row; e.g. 640x480 gives 905 and rows of 1810 cells.
		mRadius = (int)(Math.max(mWidth, mHeight)*Math.sqrt(2));
		mMaxLength = mRadius * 2;
		mMatrix = new short[mAngleStep * mMaxLength];
		mImgData = bImage;
		if(ratio >0 && ratio <= 1)
			mTHRatio = ratio;
		mTargetPoints[3] = mTargetPoints[2] = mTargetPoints[1] = mTargetPoints[0] = null;
	}

	public void setTHRatio(float ratio) {
		mTHRatio = ratio;
	}

	public float getTHRatio() {
		return mTHRatio;
	}
	
	public void resetMatrix() {
		mMatrix = new short[mAngleStep * mMaxLength];
	}

	public void add(int theta, int length){
		add(theta, length, 1);
	}
	
	/**
	 * Each angle owns one row of mMaxLength cells, and a signed distance is shifted by mRadius to
	 * get a non-negative column.
	 */
	public void add(int theta, int length, int add){
		mMatrix[mMaxLength*theta+mRadius+length] += add;
	}

	/**
	 * Votes are added to the current contents of mMatrix, so call resetMatrix first whenever the
	 * matrix was used before, including after processThreshold has overwritten it with 0/1.
	 */
	public void processHoughMatrix()
	{
		final double stepangle = Math.PI / mAngleStep;     //θ值轴 0～PI 步长为PI/angle_step 
		//XY Model to R Theta Model
		for (int x = 5; x < mWidth-5; x++)
		{
			// A 5-pixel border is skipped, and only pixels exactly equal to 255 vote.
			for (int y = 5; y < mHeight-5; y++)
			{
				//统计白点和原点(0,0)之间的距离,对所有白点进行Hough变换
				if (mImgData[mWidth * y + x] == 255)
				{
					//遍历θ 0～PI 步长为PI/angle_step
					for (int angle = 0; angle < mAngleStep; angle++)
					{
						//计算白点与原点的距离 r = xcos(θ) + ysin(θ)
						int r = (int)Math.round(Math.cos(angle * stepangle) * x + Math.sin(angle * stepangle) * y);
						add(angle, r);
					}
				}
			}
		}

		int imax = 0;
		for (int i = 0; i < mMatrix.length; i++)
		{
			if (imax < mMatrix[i])
			{
				imax = mMatrix[i];
			}
		}
		// For example, a top count of 200 with ratio 0.5 gives a threshold of 100.
		mThreshold = (int)(imax * mTHRatio);
	}

	public int smartProcessThreshold() {
		// Defaults try ratios from 0.8 downward in steps of 0.05 and stop near 0.2.
		return smartProcessThreshold(0.8f, 0.2f, 0.05f);
	}

	/**
	 * Lowers the ratio by step until at least 4 peaks survive or the ratio drops below end. Each
	 * pass votes again, so its threshold follows the ratio it tries, the first one included.
	 */
	public int smartProcessThreshold(float start, float end, float step) {
		setTHRatio(start);
		resetMatrix();
		processHoughMatrix();
		int iLineCount = processThreshold();
		float fRatio = getTHRatio();
		while (iLineCount < 4) {
			fRatio -= step;
			if (fRatio < end) {
				break;
			}
			setTHRatio(fRatio);
			resetMatrix();
			processHoughMatrix();
			iLineCount = processThreshold();
		}
		return iLineCount;
	}

	// Binarizes the accumulator, then clears the neighbourhood of each remaining peak
	public int processThreshold() {
		int iret = 0;
		for (int i = 0; i < mMatrix.length; i++)
		{
			if (mMatrix[i] >= mThreshold)
			{
				iret++;
				mMatrix[i] = 1;
			}
			else
			{
				mMatrix[i] = 0;
			}
		}

		for (int r = 0; r < mMaxLength; r++)
		{
			for (int a = 0; a < mAngleStep; a++)
			{
				if (mMatrix[mMaxLength * a + r] == 1)
				{
					// The window spans distance offsets -15..14 and angle offsets -10..9, and it
					// excludes the peak itself.
					for (int dr = -15; dr < 15; dr++)
					{
						if ((r + dr >= 0) && (r + dr < mMaxLength))
						{
							for (int da = -10; da < 10; da++)
							{
								if (dr != 0 || da != 0)
								{
									if ((a + da >= 0) && (a + da < mAngleStep))
									{
										if (mMatrix[(a + da) * mMaxLength + (r + dr)] > 0)
										{
											iret--;
										}
										mMatrix[(a + da) * mMaxLength + (r + dr)] = 0;
									}
								}
							}
						}
					}
				}
			}
		}
		return iret;
	}

	/**
	 * Works on the 0/1 map left by processThreshold. A pair is two peak lines at least 30 columns
	 * apart whose angles differ by fewer than 20 steps in the first scan, or fewer than 30 in the
	 * second. Angles wrap at 180. For each column, only the first match is kept.
	 */
	public int getRectangles(){
		int iret = 0;
		final double stepangle = Math.PI / mAngleStep;

		ArrayList<LinePair> linePairs = new ArrayList<LinePair>(20);
		for (int r = 0; r < mMaxLength; r++)
		{
			for (int a = 0; a < mAngleStep; a++)
			{
				if (mMatrix[mMaxLength * a + r] == 1)
				{
					for (int r1 = r + 30; r1 < mMaxLength; r1++)
					{
						for (int da = 0; da < 20; da++)
						{
							int a1 = a + da;
							int a2 = a - da;
							if (a1 >= 180)
							{
								a1 -= 180;
							}
							if (a1 < 0)
							{
								a1 += 180;
							}
							if (a2 >= 180)
							{
								a2 -= 180;
							}
							if (a2 < 0)
							{
								a2 += 180;
							}

							if (mMaxLength * a1 + r1 < mMatrix.length && mMatrix[mMaxLength * a1 + r1] == 1)
							{
								linePairs.add(new LinePair((short)r, (short)a, (short)r1, (short)a1));
								break;
							}
							else if (mMaxLength * a2 + r1 < mMatrix.length && mMatrix[mMaxLength * a2 + r1] == 1)
							{
								linePairs.add(new LinePair((short)r, (short)a, (short)r1, (short)a2));
								break;
							}
						}
					}
				}
			}
		}



		for (int a = 0; a < mAngleStep; a++)
		{
			for (int r = 0; r < mMaxLength; r++)
			{
				if (mMatrix[mMaxLength * a + r] == 1)
				{
					for (int r1 = r + 30; r1 < mMaxLength; r1++)
					{
						for (int da = 0; da < 30; da++)
						{
							int a1 = a + da;
							int a2 = a - da;
							if (a1 >= 180)
							{
								a1 -= 180;
							}
							if (a1 < 0)
							{
								a1 += 180;
							}
							if (a2 >= 180)
							{
								a2 -= 180;
							}
							if (a2 < 0)
							{
								a2 += 180;
							}

							if (mMaxLength * a1 + r1 < mMatrix.length && mMatrix[mMaxLength * a1 + r1] == 1)
							{
								linePairs.add(new LinePair((short)r, (short)a, (short)r1, (short)a1));
								break;
							}
							else if (mMaxLength * a2 + r1 < mMatrix.length && mMatrix[mMaxLength * a2 + r1] == 1)
							{
								linePairs.add(new LinePair((short)r, (short)a, (short)r1, (short)a2));
								break;
							}

							// If more than 1000 pairs build up, the method stops early and scores
							// nothing.
							if (linePairs.size() > 1000)
							{
								return 0;
							}
						}
					}
				}
			}
		}


		int maxarea = -1;
		int maxpoints = 0;
		for (int i = 0; i < linePairs.size(); i++)
		{
			LinePair linePair1 = linePairs.get(i);
			for (int k = i + 1; k < linePairs.size(); k++)
			{
				LinePair linePair2 = linePairs.get(k);

				int da = Math.abs(linePair1.mTheta1 - linePair2.mTheta1);
				// The first lines of the two pairs must differ by 70 to 109 angle steps, so the
				// two pairs run roughly across each other.
				if (da >= 70 && da < 110)
				{
					ArrayList<Point> points = new ArrayList<Point>();
					// The points come in the order first∩first, first∩second, second∩first,
					// second∩second. The area loop below adds the triangles made by points 0,1,2
					// and by points 1,2,3.
					points.add(getIntersection(linePair1.mR1, linePair1.mTheta1, linePair2.mR1, linePair2.mTheta1));
					points.add(getIntersection(linePair1.mR1, linePair1.mTheta1, linePair2.mR2, linePair2.mTheta2));
					points.add(getIntersection(linePair1.mR2, linePair1.mTheta2, linePair2.mR1, linePair2.mTheta1));
					points.add(getIntersection(linePair1.mR2, linePair1.mTheta2, linePair2.mR2, linePair2.mTheta2));

					int inpoints = 0;
					for (int pindex = 0; pindex < points.size(); pindex++)
					{
						if (points.get(pindex) != null && points.get(pindex).x >= 0 && points.get(pindex).x < mWidth && points.get(pindex).y >= 0 && points.get(pindex).y < mHeight)
						{
							inpoints++;
						}
					}

					// A candidate is scored when it has more corners inside the image than the
					// best so far, or all four. More corners inside win whatever the area; among
					// equals the larger area wins.
					if (inpoints > maxpoints || inpoints == 4)
					{
						if (inpoints > maxpoints) maxarea = -1;
						int area = 0;
						for (int ai = 2; ai < points.size(); ai++)
						{
							Point p1 = points.get(ai - 2);
							Point p2 = points.get(ai - 1);
							Point p3 = points.get(ai);

							// This is the shoelace formula for one triangle. Its absolute value is
							// halved with integer division.
							area += Math.abs(p1.x * p2.y - p1.x * p3.y + p2.x * p3.y - p2.x * p1.y + p3.x * p1.y - p3.x * p2.y) / 2;
						}

						if (area > maxarea)
						{
							for (int initi = 0; initi < 4; initi++)
							{
								mTargetPoints[initi] = null;
							}

							if (area > maxarea)
							{
								for (int ti = 0; ti < points.size(); ti++)
								{
									mTargetPoints[ti] = points.get(ti);
								}
								maxpoints = inpoints;
							}
							maxarea = area;
						}
					}
				}
			}
		}
		return iret;
	}

	/**
	 * Takes two lines given as column index and angle step. It solves x cos a + y sin a = r for
	 * both by Cramer's rule, using sin(a1-a2) as the determinant. For example, with 180 steps,
	 * a1=0 and a2=90 give x=r1 and y=r2 after the mRadius offset is removed.
	 */
	public Point getIntersection(int r1, int a1, int r2, int a2){
		final double stepangle = Math.PI / mAngleStep;
		r1 -= mRadius;
		r2 -= mRadius;
		Point ptret;
		double cosval1 = Math.cos(a1 * stepangle);
		double sinval1 = Math.sin(a1 * stepangle);
		double cosval2 = Math.cos(a2 * stepangle);
		double sinval2 = Math.sin(a2 * stepangle);
		double sinval3 = Math.sin((a1 - a2) * stepangle);

		// An exact zero comes from equal angles, which means parallel lines with no crossing.
		if(sinval3 == 0){
			ptret = null;
		}else{
			ptret = new Point();
			ptret.x = (int)Math.round((r2 * sinval1 - r1 * sinval2) / sinval3);
			ptret.y = (int)Math.round((r1 * cosval2 - r2 * cosval1) / sinval3);
		}
		return ptret;
	}
	/**
	 * Returns a mask indexed [y][x]. It marks a 10x10 block around each target corner, then draws
	 * every line still marked 1 in mMatrix. The drawing steps along whichever axis keeps the line
	 * continuous.
	 */
	public boolean[][] getLineChart(){
		final double stepangle = Math.PI / mAngleStep;
		boolean[][] bret = new boolean[mHeight][mWidth];

		for(int i = 0;i < mTargetPoints.length;i ++){
			if(mTargetPoints[i]!=null){
				for(int dx = -5;dx <5;dx++){
					if(mTargetPoints[i].x + dx >=0 && mTargetPoints[i].x + dx <mWidth){
						for(int dy = -5;dy <5;dy++){
							if(mTargetPoints[i].y + dy >=0 && mTargetPoints[i].y + dy < mHeight){
								bret[mTargetPoints[i].y + dy][mTargetPoints[i].x + dx] = true;
							}
						}
					}
				}
			}
		}

		for(int r = 0;r < mMaxLength;r++){
			for(int a = 0;a < mAngleStep;a++){
				if(mMatrix[mMaxLength * a + r]== 1){
					double cosval = Math.cos(a * stepangle);
					double sinval = Math.sin(a * stepangle);
					int ir = r - mRadius;
					if(cosval == 0){
						//横线
						for(int x = 0;x < mWidth;x++){
							if(ir >= 0 && ir < mHeight)
								bret[ir][x] = true;
						}
					}else if(sinval == 0){
						//竖线
						for(int y = 0;y < mHeight;y++){
							if(ir >= 0 && ir < mWidth)
								bret[y][ir] = true;
						}
					}else if((a >= 0 && a < 45)||(a >=135 && a < 180)){
						//偏垂直轴线
						for(int y = 0;y < mHeight;y++){
							// For lines within 45 steps of angle 0 or 180, x is solved for each
							// row.
							int x = (int)((ir - y * sinval)/cosval);
							if(x >= 0 && x < mWidth){
								bret[y][x] = true;
							}
						}
					}else {
						//偏水平轴线
						for(int x = 0;x < mWidth;x++){
							int y = (int)((ir - x * cosval)/sinval);
							if(y >= 0 && y < mHeight){
								bret[y][x] = true;
							}
						}
					}
				}
			}
		}
		return bret;
	}

	/**
	 * Holds two lines as accumulator column and angle step; getRectangles fills only the first
	 * two.
	 */
	public final class LinePair{
		public short mR1 = 0;
		public short mR2 = 0;
		public short mTheta1 = 0;
		public short mTheta2 = 0;
		public short mR3 = 0;
		public short mR4 = 0;
		public short mTheta3 = 0;
		public short mTheta4 = 0;
		public LinePair(short r1, short theta1, short r2, short theta2 ){
			mR1 = r1;
			mR2 = r2;
			mTheta1 = theta1;
			mTheta2 = theta2;
		}
		public LinePair(short r1, short theta1, short r2, short theta2,short r3, short theta3, short r4, short theta4){
			mR1 = r1;
			mR2 = r2;
			mTheta1 = theta1;
			mTheta2 = theta2;
			mR3 = r3;
			mR4 = r4;
			mTheta3 = theta3;
			mTheta4 = theta4;
		}
	}
}
