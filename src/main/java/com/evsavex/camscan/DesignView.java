/*
 * Lets the user crop a newly captured page before it joins a document, backed by a JSON config
 * file on external storage. On create it loads the photo into a ClipBoxView on a worker thread
 * behind a non-cancelable spinner, then wires three buttons: edit toggles crop mode and applies
 * the crop, forward saves the image and hands the photo path, document name and index to DocPage,
 * and cancel asks for confirmation before removing the document entry from the config and deleting
 * its files. Helpers copy a page to its source backup and read or write the config text.
 */
package com.evsavex.camscan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;

import com.evsavex.camscan.utils.LHCSDocuments;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import org.json.JSONException;

public class DesignView extends Activity {
	protected String targetPhotoPath;
	protected String targetName;
	private ImageButton forward_button;
	private ImageButton backward_button;
	private ImageButton edit_button;
	
	public ClipBoxView clipBoxView;
	public String srcfile;
	
	private Dialog dialog;
	/**
	 * Position of this document in the config list, used to remove it on cancel and passed on to
	 * DocPage.
	 */
	private int docindex;
	public String rootPath;
	public String configTXT;
	public String targetDocThumb;
	
	/**
	 * Static and recreated on each onCreate; bound to the UI thread's looper, so posted work runs
	 * on the main thread.
	 */
	public static Handler handler;
	public boolean status;
	
	 @Override
     protected void onCreate(Bundle savedInstanceState) {
		 
		 // The config lives at the external storage root under CamScan/MyConfig.txt; the rootPath
		 // built here is local to onCreate.
		 File path = Environment.getExternalStorageDirectory();
		 String rootPath = path.getPath() + File.separator + "CamScan";
	     configTXT = rootPath + File.separator + "MyConfig.txt";
		 
         super.onCreate(savedInstanceState);

         setContentView(R.layout.designview);
	    	clipBoxView = (ClipBoxView)findViewById(R.id.preview);          
         // photoPath, srcfile and docthumb must all be present, because cancel builds File objects
         // from them.
         Bundle bundle = this.getIntent().getExtras();
         targetPhotoPath = bundle.getString("photoPath");
         targetDocThumb = bundle.getString("docthumb");
         targetName = bundle.getString("docname");
         docindex = bundle.getInt("index");
         srcfile = bundle.getString("srcfile");
 	    
 	    final ProgressDialog Loadingdialog = 
 				new ProgressDialog(this);
 		Loadingdialog.setMessage("Loading...");
 		Loadingdialog.setCancelable(false);
 		Loadingdialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
 		handler = new Handler();
 		Loadingdialog.show();
 		new Thread(new Runnable(){
 			@Override
 			public void run() {
 				// loadBitmap runs off the UI thread; the posted runnable redraws only on success
 				// but dismisses the spinner either way.
 				status = clipBoxView.loadBitmap(targetPhotoPath);
 				
 				handler.post(new Runnable(){
 					@Override
 					public void run() {
 						if(status){			
 							clipBoxView.invalidate();   
 						}
						Loadingdialog.dismiss();
 					}
 				});
 			}
 		}).start();	    
 	    
         edit_button = (ImageButton) findViewById(R.id.edit);
                
         edit_button.setOnClickListener(new View.OnClickListener()
 		{
			public void onClick(View v) 
			{
				// Status 0 enters crop mode and shows the done icon; status 1 applies the crop,
				// returns to 0 and shows the cancel icon, so presses alternate.
				if(clipBoxView.getStatus() == 0)
				{
					clipBoxView.setStatus(1);
	                clipBoxView.invalidate();	                
	                edit_button.setImageResource(R.drawable.done);
				}
				else if(clipBoxView.getStatus() == 1)
				{
					clipBoxView.clipImage();
					clipBoxView.setStatus(0);
					clipBoxView.invalidate();
					edit_button.setImageResource(R.drawable.cancel);
				}
			}
		});

         forward_button = (ImageButton) findViewById(R.id.complete_edit);

         forward_button.setOnClickListener(new View.OnClickListener()
         {
    		public void onClick(View v) 
    		{
    			// Overwrites the original photo with whatever the view holds, cropped or not,
    			// before DocPage receives it through the editPhoto extra.
    			clipBoxView.saveImage(targetPhotoPath);
			   				
    			 Intent goToDoc = new Intent();
				 goToDoc.setClass(DesignView.this, DocPage.class);
				 
				 Bundle docBundle = new Bundle();
				 docBundle.putString("editPhoto", targetPhotoPath);
				 docBundle.putString("docname", targetName);
				 docBundle.putInt("docIndex", docindex);
				 goToDoc.putExtras(docBundle);

				 startActivity(goToDoc);
				 
				 finish();
    		}
         });
 		
         backward_button = (ImageButton) findViewById(R.id.cancel_action);
        
 		backward_button.setOnClickListener(new View.OnClickListener(){
 			public void onClick(View v) {
 				dialog = new AlertDialog.Builder(DesignView.this)
						.setTitle(getResources().getString(R.string.hint))
						.setMessage(getResources().getString(R.string.hint_message))
						.setPositiveButton(
								getResources().getString(R.string.confirm),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface,
											int which) {
										
										// Reads the whole config, drops the entry at docindex and
										// writes the list back; if the text is not valid JSON the
										// entry stays, yet the files below are still deleted.
										String content=ReadTxtFile(configTXT);
										try {
											LHCSDocuments doc = LHCSDocuments.fromString(content);
											doc.removeDocument(docindex);
											WriteTxtFile(doc.toJSONString(),configTXT);
										} catch (JSONException e) {}
									    
									    // Deletes the page photo, its source backup and the
									    // document thumbnail; each delete just returns false if
									    // the file is absent.
									    File file = new File(targetPhotoPath);
										file.delete();
										
										File bakSrc = new File(srcfile);
										bakSrc.delete();

										File docThumb = new File(targetDocThumb);
										docThumb.delete();

										Intent goBack = new Intent(DesignView.this,
												MainActivity.class);
										startActivity(goBack);
										finish();
									}
								})
						.setNegativeButton(
								getResources().getString(R.string.cancel),
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface,
											int which) {
										dialogInterface.dismiss();
									}
								}).create();
				dialog.show();
 			}
 		});
    }
	 
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Starts MainActivity and still passes the back key on to the default handling, which
		// normally closes this activity.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent goBack    = new Intent(this, MainActivity.class);
			startActivity(goBack);
		}
		return super.onKeyDown(keyCode, event);
 	}
	
	/**
	 * Copies filepath to a sibling named by cutting the file name at its last underscore and
	 * adding _src.jpg, and returns that path, or null if the copy fails.
	 */
	public String BackUp(String filepath){
		File file=new File(filepath);
		// Searching only the name keeps underscores in directory names from matching. Example:
		// /a/b/page_2.jpg gives index 4; length 15 minus name length 10 plus 4 is 9, so the backup
		// is /a/b/page_src.jpg.
		int index=file.getName().lastIndexOf("_");
		String bakFilePath="";
		// With no underscore, or one at the very start of the name, the path stays empty, opening
		// it fails and null is returned.
		if(index>0){
			// index is relative to the file name, so offset it by the directory part
			String fullPath = file.getPath();
			bakFilePath=fullPath.substring(0,fullPath.length()-file.getName().length()+index)+"_src.jpg";
		}
		InputStream fosfrom = null;
		OutputStream fosto = null;
		try{
			fosfrom = new FileInputStream(filepath);
			fosto = new FileOutputStream(bakFilePath);
			byte bt[] = new byte[1024*5];
			int c; 
			// Copies in 5 KB chunks until read reports the end of the stream.
			while ((c = fosfrom.read(bt)) > 0) {
				fosto.write(bt, 0, c); //将内容写到新文件当中
			}
		} catch(Exception e){
			bakFilePath=null;
		} finally {
			// Closes whichever streams were opened, on success or failure.
			try { if(fosfrom != null) fosfrom.close(); if(fosto != null) fosto.close(); } catch (IOException e) { }
		}
		return bakFilePath;
	}
	
	/**
	 * Replaces the file's content with strcontent in the platform default charset; errors are
	 * logged and swallowed, so callers cannot tell whether the write happened.
	 */
	public void WriteTxtFile(String strcontent, String strFilePath)  
	{  
	    try  
	    {  
	        File file = new File(strFilePath);  
	        if (!file.exists())  
	        {  
	            Log.d("TestFile", "Create the file:" + strFilePath);  
	            file.createNewFile();  
	        }  
	        // Opened without append, so earlier content is truncated.
	        FileOutputStream fos = new FileOutputStream(file);  
	        
	        OutputStreamWriter writer = new OutputStreamWriter(fos);
            writer.write(strcontent);
            writer.close();
            
	    }  
	    catch(Exception e)  
	    {  
	        Log.e("TestFile", "Error on write File.");  
	    }  
	}  
	
	//读取指定TXT文件的内容  
	public String ReadTxtFile(String strFilePath)  
	{  
	   String content = ""; //文件内容字符串  
	     //打开文件  
	   File file = new File(strFilePath);   
              try {   
                  InputStream instream = new FileInputStream(file);   
                  if (instream != null)   
                  {   
                      InputStreamReader inputreader = new InputStreamReader(instream);   
                      BufferedReader buffreader = new BufferedReader(inputreader);   
                      String line = "";   
                      //分行读取   
                      while (( line = buffreader.readLine()) != null) {   
                         // Each line is re-terminated with \n, so the result ends in a newline and
                         // any \r\n endings become \n.
                         content += line + "\n";                           
                      }      
                    
                      instream.close();   
                  }   
              }   
              catch (IOException e)   
              {   
              }   
              // A missing or unreadable file yields an empty string, or whatever was read before
              // the error.
              return content;   
            
      }
}
