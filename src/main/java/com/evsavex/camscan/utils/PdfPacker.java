/*
 * Collects image file paths and writes them into one PDF with PDFjet, laying pages out by one of
 * three modes. Callers add paths and may set a page size in points (A4 portrait by default) and a
 * mode before calling generatePdfFile. That method skips paths that are not regular files and
 * returns how many images it counted, or a negative error code.
 */
package com.evsavex.camscan.utils;

import com.pdfjet.A4;
import com.pdfjet.Image;
import com.pdfjet.ImageType;
import com.pdfjet.PDF;
import com.pdfjet.Page;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class PdfPacker
{
	
	public final static int PAGE_SIZE_OPT_AUTO = 1;
	public final static int PAGE_SIZE_OPT_FIX = 2;
	public final static int PAGE_SIZE_OPT_SCALE = 3;
	
	public final static int PAGE_SIZE_ERROR = -2;
	
	/**
	 * Width and height in PDF points; the mode decides whether the height is used as is.
	 */
	protected float[] mPageSize = {A4.PORTRAIT[0],A4.PORTRAIT[1]};
	protected int mHeightOpt = PAGE_SIZE_OPT_AUTO;
	protected ArrayList<String> mFileList = new ArrayList<>();
	
	public PdfPacker() {
	}
	
	public void addImage(String imgpath) {
		mFileList.add(imgpath);
	}
	
	public void setPageSize(float fwidth,float fheight) {
		mPageSize[0] = fwidth;
		mPageSize[1] = fheight;
	}
	
	public void setPageSize(float[] psize) {
		setPageSize(psize[0],psize[1]);
	}
	
	/**
	 * Returns the field array itself, so a caller changing it changes later output.
	 */
	public float[] getPageSize() {
		return mPageSize;
	}
	
	public void setPageSizeOpt(int popt) {
		mHeightOpt = popt;
	}
	
	public int getPageSizeOpt() {
		return mHeightOpt;
	}
	
	/*
	 return count of  page added  ;
	 -1: IO error   ;  -2 :pagesize setting error;  -10000: other error;
	 */
	public int generatePdfFile(String outpath) {
		int iret = 0;
		// With no paths, returns 0 before any output file is created.
		if(mFileList.size()<=0) {
			return 0;
		}
		// Only the width is checked; a zero or negative height passes this test.
		if(mPageSize[0]<=0) {
			return PAGE_SIZE_ERROR;
		}
		FileOutputStream fos = null;
		try
		{
			fos = new FileOutputStream(outpath);
			PDF pdf = new PDF(fos);
			float fLastHPos = 0.0f;
			Page page = null;
			for(int i=0; i<mFileList.size(); i++) {
				File file = new File(mFileList.get(i));
				if(!(file.exists() && file.isFile())) {
					continue;
				}
				FileInputStream fis = new FileInputStream(file);
				// Every file is decoded as JPEG, whatever its extension.
				Image image = new Image(pdf,fis,ImageType.JPG);
				float[] pagesize = new float[2];
				pagesize[0] = mPageSize[0];
				pagesize[1] = mPageSize[1];
				switch(mHeightOpt) {
					// Each image gets its own page of fixed width whose height follows the image's
					// aspect; for example, width 595.3 and an image of 1000 by 1500 give a scale
					// of 0.5953 and a page about 893 high.
					case PAGE_SIZE_OPT_AUTO:
						float wratio = pagesize[0]/image.getWidth();
						float hratio = pagesize[1]/image.getHeight();
						float destheight = image.getHeight()*wratio;
						page = new Page(pdf,new float[]{pagesize[0],destheight});
						image.scaleBy(wratio);
						image.setPosition(0.0f,0.0f);
						image.drawOn(page);
						break;
					// Images are scaled to the page width and stacked on fixed-size pages. With
					// 842-high pages and images scaled to 400 each, the first starts a page at 0,
					// the second fits at 400 (800 ≤ 842) and the third starts a new page, since
					// 1200 > 842.
					case PAGE_SIZE_OPT_FIX:
						wratio = pagesize[0]/image.getWidth();
						hratio  = pagesize[1]/image.getHeight();
						float destwidth = pagesize[0];
						destheight = image.getHeight()*wratio;
						// An image taller than the page height after scaling to width gets its own
						// page, scaled to that height instead; that page is then full.
						if(destheight > pagesize[1]) {
							//new page
							destheight = pagesize[1];
							destwidth = image.getWidth()*hratio;
							page = new Page(pdf,pagesize);
							image.scaleBy(hratio);
							// Centres the narrowed image horizontally on its page.
							image.setPosition((pagesize[0]-destwidth)/2,0.0f);
							image.drawOn(page);
							fLastHPos = destheight;
							break;
						}
						if(page == null || (fLastHPos+destheight>pagesize[1])) {
							//new page
							page = new Page(pdf,pagesize);
							image.scaleBy(wratio);
							image.setPosition(0.0f,0.0f);
							image.drawOn(page);
							fLastHPos = destheight;
							break;
						}
						//current page
						image.scaleBy(wratio);
						// Placed at the height already used on the current page, so the next image
						// goes directly after it.
						image.setPosition(0.0f,fLastHPos);
						image.drawOn(page);
						fLastHPos += destheight;
						break;
					// Stretches width and height independently to fill the page, so the image's
					// aspect ratio is not kept.
					case PAGE_SIZE_OPT_SCALE:
						page = new Page(pdf,pagesize);
						image.scaleBy(pagesize[0]/image.getWidth(),pagesize[1]/image.getHeight());
						image.setPosition(0.0f,0.0f);
						image.drawOn(page);
						break;
				}
				// Counts every file that existed, including one whose mode matched no case and so
				// drew nothing.
				iret ++;
			}
			// The document is written to the stream only at flush, after all pages are added.
			pdf.flush();
			fos.close();
		}
		catch (IOException e)
		{
			if(fos!=null) {
				try
				{
					fos.close();
				}
				catch (IOException ex)
				{
				}
			}
			// Any IOException, from opening the output or reading an image, gives -1 after closing
			// the output stream.
			return -1;
		} catch (Exception e) {
			if(fos!=null) {
				try
				{
					fos.close();
				}
				catch (IOException ex)
				{
				}
			}
			// Any other exception, such as one from the PDF library, gives -10000.
			return -10000;
		}
		return iret;
	}
	
	
}
