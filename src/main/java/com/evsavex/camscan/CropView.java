/*
 * Shows a downscaled preview of a page image and lets the user re-crop it from its saved source
 * copy. The edit button hides the preview and the ad, shows the ClipBoxView, and alternates
 * between loading the source image for cropping (status 0 to 1) and applying the crop (status 1 to
 * 0). The back button writes the cropped result over the page file only when a crop has just been
 * applied, then restarts DocPage as a fresh task.
 */
package com.evsavex.camscan;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;

public class CropView extends Activity
{
	private ClipBoxView edit_img;
	private ImageButton edit_btn;
	private ImageButton back_to_page;
	private String filePath;
	public ImageView edit_iv;
	public String srcPath;
	public ProgressDialog Loadingdialog;
	
	public static Handler handler;
	
	/**
	 * Result of the background loadBitmap call, written on the worker thread and read only inside
	 * the runnable it posts afterwards.
	 */
	public boolean status;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.edit);
		
		AdView edit_AdView = (AdView) findViewById(R.id.edit_adview);
		AdRequest adRequest = new AdRequest.Builder().build();
		edit_AdView.loadAd(adRequest);
		
		// The launching intent must carry extras with a filePath entry; with no extras bundle this
		// line throws.
		filePath = getIntent().getExtras().getString("filePath");
		
		edit_iv = (ImageView) findViewById(R.id.edit_iv);

		BitmapFactory.Options options=new BitmapFactory.Options();
		options.inSampleSize = 3;
		// Kept final so the edit listener can recycle it; this subsampled preview is shown only
		// until edit is first pressed.
		final Bitmap iv=BitmapFactory.decodeFile(filePath, options);
		edit_iv.setImageBitmap(iv);
		
		edit_img = (ClipBoxView) findViewById(R.id.edit_img);
		
		back_to_page = (ImageButton) findViewById(R.id.back_to_page);
		back_to_page.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				back_to_page.setImageResource(R.drawable.arrow_back);
				// Visible with status 0 means a crop was just applied, so it is saved over
				// filePath before leaving; status 1 means crop mode is still open and nothing is
				// written.
				if(edit_img.getVisibility() == View.VISIBLE && edit_img.getStatus() == 0)
				{
					edit_img.saveImage(filePath);
					Intent intent = new Intent(CropView.this,DocPage.class);
					// Clearing the task makes DocPage the only activity, so back from it cannot
					// return to this screen.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
					finish();
				}
				else if(edit_img.getVisibility() == View.VISIBLE && edit_img.getStatus() == 1)
				{
					Intent intent = new Intent(CropView.this,DocPage.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
					finish();
				}
				else if(edit_img.getVisibility() == View.GONE)
				{
					Intent intent = new Intent(CropView.this,DocPage.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					startActivity(intent);
					finish();
				}
			}
		});
		
		edit_btn = (ImageButton) findViewById(R.id.edit);		
		edit_btn.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				edit_iv = (ImageView) findViewById(R.id.edit_iv);
				edit_iv.setVisibility(View.GONE);
				
				AdView edit_AdView = (AdView) findViewById(R.id.edit_adview);
				edit_AdView.setVisibility(View.GONE);
				
				// The guard skips recycling when edit is pressed a second or later time.
				if(!(iv.isRecycled()))
				{
					iv.recycle();
				}
				
				edit_img = (ClipBoxView) findViewById(R.id.edit_img);
				edit_img.setVisibility(View.VISIBLE);
				
				// Builds the source copy's path by cutting at the last underscore, e.g.
				// /x/doc_3.jpg becomes /x/doc_src.jpg; a path with no underscore makes substring
				// throw.
				int c = filePath.lastIndexOf("_");
				srcPath = filePath.substring(0,c) + "_src.jpg";
				File srcPic = new File(srcPath);
				if(srcPic.exists())	{
					if(edit_img.getStatus() == 0)
					{
						Loadingdialog = new ProgressDialog(CropView.this);
						Loadingdialog.setMessage("Loading...");
						Loadingdialog.setCancelable(false);
						Loadingdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						// Created on the UI thread, so the runnable posted from the worker runs
						// there and may touch the view and the dialog.
						handler = new Handler();
						Loadingdialog.show();
						new Thread(new Runnable(){
							@Override
							public void run() {
								status = edit_img.loadBitmap(srcPath);
								handler.post(new Runnable(){
									@Override
									public void run() {
										if(status){			
											edit_img.invalidate();
										}
										Loadingdialog.dismiss();
									}
								});
							}
						}).start();
						
						// These run right after the thread starts, not when loading ends; the
						// non-cancelable spinner blocks input until the posted runnable dismisses
						// it.
						edit_img.setStatus(1);
						edit_img.invalidate();
						edit_btn.setImageResource(R.drawable.done);
						back_to_page.setImageResource(R.drawable.arrow_back);
					}
					else if(edit_img.getStatus() == 1)
					{
						// A second press applies the crop and swaps icons so the back button shows
						// a check, signalling that leaving will save.
						edit_img.clipImage();
						edit_img.setStatus(0);
						edit_img.invalidate();
						edit_btn.setImageResource(R.drawable.cancel);
						back_to_page.setImageResource(R.drawable.check);
					}
				} else {
					// Without a source copy there is nothing to re-crop, yet the preview has
					// already been hidden and recycled above.
					Toast.makeText(CropView.this,
							getResources().getString(R.string.recrop_fail),
							Toast.LENGTH_SHORT).show();
				}
			}
		});	
	}
}
