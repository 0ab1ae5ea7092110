/*
 * Shows the user's scanned documents as a list or grid and keeps them in a JSON config file under
 * a storage root, which init reads back into items for the adapter. New documents come from two
 * paths: a camera photo returned to onActivityResult, or an array of gallery paths passed in the
 * launching intent and handled by importAction. Each path writes a thumbnail, copies the image to
 * a "_src.jpg" backup, adds an entry to the config and then rereads it. A long press or the select
 * menu enters a selection mode that drives deletion and renaming. Every edit rereads the whole
 * config, changes it and rewrites it.
 */
package com.evsavex.camscan;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.evsavex.camscan.adapter.ContentListAdapter;
import com.evsavex.camscan.utils.DocItem;
import com.evsavex.camscan.utils.LHCSDocuments;
import com.evsavex.camscan.utils.ScreenUtils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements View.OnClickListener {

	public static final int MEDIA_TYPE_IMAGE = 1;

	/**
	 * Static, so a pending double-press exit survives across instances until the timer in
	 * clickToExit clears it.
	 */
	private static Boolean isExit = false;

	/**
	 * Static, so the chosen list or grid mode persists for the whole process, not only this
	 * screen.
	 */
	public static boolean isListView = true;

	private Uri fileUri;

	private ListView contentList;
	private GridView contentGrid;

	private ContentListAdapter adapter;

	private RelativeLayout noFile;

	private RelativeLayout top;

	private ImageButton back_btn;

	private Button choose_btn;
	private Button cancel_btn;

	private LinearLayout bottom;

	private Button delete_btn;

	/**
	 * Path of the JSON file holding every document; set in onCreate and read again by each edit.
	 */
	public String configTXT;

	protected String rootPath;

	protected String bakPhoto;

	/**
	 * File the camera is told to write to; set by getOutputMediaFile and restored in onCreate.
	 */
	protected File photo;

	public String docthumb;

	public Dialog tip;

	protected ArrayList<DocItem> items;

	public LHCSDocuments documents;

	/**
	 * init leaves this and index holding the last document read from the config; onActivityResult
	 * passes them on to DesignView.
	 */
	public String send_docname;

	public int index;

	public String value;

	private CheckBox checkBox;

	/**
	 * Index of the single selected item, found by the rename button and used by its dialog's
	 * confirm handler.
	 */
	int selectedItemId = 0;

	int selectedItemCount = 0;

	Dialog renameDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the photo target saved in onSaveInstanceState, so a camera result delivered
		// after recreation still finds its file.
		if (savedInstanceState != null) photo = (File) savedInstanceState.getSerializable("photo");
		setContentView(R.layout.activity_main);

		ScreenUtils.initScreen(this);

		// Initialize the toolbar
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		toolbar.setTitle(R.string.app_name);
		toolbar.setTitleTextColor(getResources().getColor(R.color.colorWhite));
		setSupportActionBar(toolbar);

		// With shared storage mounted, documents and config sit in a CamScan folder at its root;
		// otherwise both go under app-specific external folders.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
			File path = Environment.getExternalStorageDirectory();
			rootPath = path.getPath() + File.separator + "CamScan";
			configTXT = rootPath + File.separator+"MyConfig.txt";
		}
		else{
			File file = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
			rootPath = file + File.separator + "CamScan";
			configTXT = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS) + File.separator+"MyConfig.txt";
		}

		// Display Banner Ads
		AdView mAdView = (AdView) findViewById(R.id.main_adView);
		mAdView.setPadding(0,0,0,0);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
		// initUI must run first, because importAction and init end in updateLayout and adapter
		// calls that use the views it finds.
		initUI();


		// Import runs before init, so documents it adds are already in the config that init lists.
		importAction();


		init();
	}

	/**
	 * Rebuilds items from the config file, creating the root folder and an empty config first if
	 * either is missing.
	 */
	private void init() {
		File rf = new File(rootPath);

		if (!rf.exists()) {
			rf.mkdirs();
		}

		items = new ArrayList<DocItem>();

		File cfg = new File(configTXT);
		if (!cfg.exists()) {
			try {
				cfg.createNewFile();
				documents = new LHCSDocuments();

				// A new config holds only the empty document set, so nothing is listed and the
				// empty view shows.
				WriteTxtFile(documents.toJSONString(), configTXT);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException f) {
				f.printStackTrace();
			}
		} else {
			String list = ReadTxtFile(configTXT);
			JSONObject documents;
			JSONArray docArray;
			try {
				// Expected shape:
				// {"documents":[{"docname","docthumb","files":[{"filename","srcname"}...]}...]}; a
				// parse error stops the loop and keeps the items read so far.
				documents = new JSONObject(list);
				docArray = documents.getJSONArray("documents");
				for (int i = 0; i < docArray.length(); i++) {
					JSONObject document = docArray.getJSONObject(i);
					DocItem docItem = new DocItem();
					String docname = document.getString("docname");
					docItem.setName(docname);
					// An item's index is its position in the config array, the same number the
					// delete and rename handlers use for the config.
					docItem.setIndex(i);
					index = docItem.getIndex();
					send_docname = docItem.getName();
					String docthumb = document.getString("docthumb");
					// The thumbnail path doubles as the item's time value.
					docItem.setTime(docthumb);
					docItem.setThumb(docthumb);
					JSONArray files = document.getJSONArray("files");
					int fileCount = files.length();
					docItem.setCount(fileCount);
					items.add(docItem);

					// A fresh adapter is made and bound on each pass, so after the loop the views
					// show the full list.
					adapter = new ContentListAdapter(this, items);
					updateLayout();
				}
			} catch (JSONException e) {

			}
		}
	}

	private void initUI() {
		noFile = (RelativeLayout) findViewById(R.id.nofile);

		contentList = (ListView) findViewById(R.id.content_list);
		contentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {
				// Opening a document hands DocPage its name and config index and closes this
				// screen.
				Intent intent = new Intent(MainActivity.this, DocPage.class);
				Bundle bundle = new Bundle();
				bundle.putString("docname", items.get(position).getName());
				bundle.putInt("docIndex", items.get(position).getIndex());
				intent.putExtras(bundle);

				startActivity(intent);
				finish();
			}
		});

		contentList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
										   int position, long id) {
				// Long press enters selection mode: the toolbar hides, the selection bars show,
				// every row's check box becomes visible and the pressed row starts selected.
				Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
				toolbar.setVisibility(View.INVISIBLE);

				top.setVisibility(View.VISIBLE);
				bottom.setVisibility(View.VISIBLE);

				for (int i = 0; i < items.size(); i++) {
					// Shows the selection boxes for every item.
					adapter.getIsvisibleMap().put(i, View.VISIBLE);
				}

				adapter.getIsSelectedMap().put(position, true);
				adapter.notifyDataSetChanged();

				// The grid is hidden so only the list shows during selection.
				contentGrid.setVisibility(View.GONE);

				// Wires the rename button now that selection mode is open.
				rename();
				return true;
			}
		});

		contentGrid = (GridView) findViewById(R.id.content_grid);
		contentGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {
				Intent intent = new Intent(MainActivity.this,
						DocPage.class);

				Bundle bundle = new Bundle();
				// Unlike the list click, the grid click also passes send_docname, the last
				// document init read.
				bundle.putString("send_docname", send_docname);
				bundle.putString("docname", items.get(position).getName());
				bundle.putInt("docIndex", items.get(position).getIndex());
				intent.putExtras(bundle);
				startActivity(intent);
				finish();
			}
		});

		contentGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
										   int position, long id) {
				Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
				toolbar.setVisibility(View.INVISIBLE);

				top.setVisibility(View.VISIBLE);
				bottom.setVisibility(View.VISIBLE);

				for (int i = 0; i < items.size(); i++) {
					adapter.getIsvisibleMap().put(i, View.VISIBLE);
				}

				adapter.getIsSelectedMap().put(position, true);
				adapter.notifyDataSetChanged();

				// The list is hidden so only the grid shows during selection.
				contentList.setVisibility(View.GONE);

				rename();
				return true;
			}
		});

		top = (RelativeLayout) findViewById(R.id.top_bar);

		back_btn = (ImageButton) top.findViewById(R.id.back);
		back_btn.setOnClickListener(this);

		choose_btn = (Button) findViewById(R.id.all_choose);
		choose_btn.setOnClickListener(this);

		cancel_btn = (Button) findViewById(R.id.cancel_select);
		cancel_btn.setOnClickListener(this);

		bottom = (LinearLayout) findViewById(R.id.bottom_bar);

		delete_btn = (Button) bottom.findViewById(R.id.delete);
		delete_btn.setOnClickListener(this);

		// Both views share one empty view, which shows while the adapter has no items.
		contentList.setEmptyView(noFile);
		contentGrid.setEmptyView(noFile);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 100 is the request code the camera menu item uses; a cancelled capture does nothing.
		if (requestCode == 100 && resultCode == RESULT_OK) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// BitmapFactory rounds a sample size down to a power of two, so 10 decodes the
			// thumbnail at one eighth of the width and height.
			options.inSampleSize = 10;
			Bitmap thumb = BitmapFactory.decodeFile(photo.getPath(), options);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSS");
			String currentTime = sdf.format(new Date());
			// The thumbnail goes into the root folder with a millisecond timestamp and
			// "_thumb.jpg", which getCount counts.
			docthumb = rootPath + File.separator + currentTime + "_thumb.jpg";

			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(docthumb);
				thumb.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			} finally {
				try {
					if (fos != null) {
						fos.flush();
						fos.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			try {
				// The thumbnail is already written, so the count includes it: two older thumbnails
				// plus this one give c = 3 and a name ending " 3".
				int c = getCount(rootPath);
				bakPhoto = BackUp(photo.getPath());
				documents = LHCSDocuments.fromString(ReadTxtFile(configTXT));
				int i = documents.newDocument(getResources().getString(R.string.doc) + " " + c, docthumb);
				documents.newFile(i, photo.getPath(), bakPhoto);
				WriteTxtFile(documents.toJSONString(), configTXT);
			} catch (JSONException e) {
				// A config that fails to parse ends the handling here, so neither the list refresh
				// nor DesignView happens.
				return;
			}

			// Reloads items so index and send_docname hold the last document in the config.
			init();

			// Only a photo taken, once its document is in the config, goes on to DesignView. It
			// reads photo, which getOutputMediaFile set before the camera started.
			String photoPath = photo.getPath();

			Intent designIntent = new Intent();
			designIntent.setClass(MainActivity.this, DesignView.class);
			Bundle bundle = new Bundle();
			bundle.putString("docname", send_docname);
			bundle.putString("photoPath", photoPath);
			bundle.putString("config_path", configTXT);
			bundle.putInt("index", index);
			bundle.putString("srcfile", bakPhoto);
			bundle.putString("docthumb", docthumb);
			designIntent.putExtras(bundle);
			startActivity(designIntent);
			finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsPanel(View view, Menu menu) {
		if (menu != null) {
			// Only the support library's MenuBuilder is touched; reflection calls its hidden
			// setOptionalIconsVisible so overflow items show icons, and any failure leaves the
			// menu as it was.
			if(menu.getClass() == MenuBuilder.class){
				try {
					Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", boolean.class);
					m.setAccessible(true);
					m.invoke(menu, true);
				} catch (Exception e) {
				}
			}
		}
		return super.onPrepareOptionsPanel(view, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {

			case R.id.album:
				Intent intent = new Intent(this, AlbumGridFromMain.class);
				startActivity(intent);
				break;

			case R.id.switchView:
				// Flips the mode and rebinds the adapter to the chosen view.
				isListView = !isListView;
				updateLayout();
				break;
			case R.id.select:
				// The config is read only to test for emptiness; with no documents a toast is
				// shown and selection mode is not entered.
				String str_c = ReadTxtFile(configTXT);
				JSONObject listObject;
				JSONArray listArray;
				try {
					listObject = new JSONObject(str_c);
					listArray = listObject.getJSONArray("documents");
					if(listArray.length() == 0){
						Toast.makeText(this, R.string.Toast_1,Toast.LENGTH_SHORT).show();
						break;
					}else{
						Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
						toolbar.setVisibility(View.INVISIBLE);

						top.setVisibility(View.VISIBLE);
						bottom.setVisibility(View.VISIBLE);

						// Entering selection mode clears any earlier selection and shows every
						// check box.
						for (int i = 0; i < items.size(); i++) {
							if (adapter.getIsSelectedMap().get(i)) {
								adapter.getIsSelectedMap().put(i, false);
							}
							adapter.getIsvisibleMap().put(i, View.VISIBLE);
						}
						adapter.notifyDataSetChanged();

						updateLayout();
						rename();
						break;
					}
				} catch (JSONException e) {

				}
				break;

			case R.id.camera:
				Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				// Creates the timestamped target file, stores it in photo and hands its URI to the
				// camera app.
				fileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
				cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);

				startActivityForResult(cameraIntent, 100);
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	private Uri getOutputMediaFileUri(int type) {
		return Uri.fromFile(getOutputMediaFile(type));
	}

	// The camera's result may come to this screen rebuilt, so the photo's file is kept for it.
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("photo", photo);
	}

	/**
	 * Names the photo with a millisecond timestamp plus "_img.jpg", making sure the root folder
	 * exists, and stores it in photo for onActivityResult.
	 */
	private File getOutputMediaFile(int type) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSS");
		String timeStamp = sdf.format(new Date());
		// The scan image will create an image file based on folder.
		File docFile = new File(rootPath);
		if (!docFile.exists()) {
			docFile.mkdirs();
		}

		photo = new File(docFile.getPath() + File.separator + timeStamp + "_img.jpg");

		return photo;
	}

	/**
	 * Replaces the file's whole content with the string in the platform's default charset;
	 * failures are only logged.
	 */
	public void WriteTxtFile(String strcontent, String strFilePath) {
		try {
			File file = new File(strFilePath);
			if (!file.exists()) {
				Log.d("TestFile", "Create the file:" + strFilePath);
				file.createNewFile();
			}
			// Character output stream
			FileOutputStream fos = new FileOutputStream(file);
			OutputStreamWriter writer = new OutputStreamWriter(fos);
			writer.write(strcontent);
			writer.close();
		} catch (Exception e) {
			Log.e("TestFile", "Error on write File.");
		}
	}

	/**
	 * Returns the file's text with each line ending in "\n", or an empty string if it can't be
	 * opened.
	 */
	public String ReadTxtFile(String strFilePath) {
		String content = "";

		File file = new File(strFilePath);
		try {
			InputStream instream = new FileInputStream(file);
			if (instream != null) {
				InputStreamReader inputreader = new InputStreamReader(instream);
				BufferedReader buffreader = new BufferedReader(inputreader);
				String line;
				while ((line = buffreader.readLine()) != null) {
					content += line + "\n";
				}
				instream.close();
			}
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		}
		return content;

	}

	/**
	 * Binds the shared adapter to the view for the current mode and hides the other one; the
	 * chosen view's own visibility is left as it is.
	 */
	private void updateLayout() {
		if (isListView) {
			contentList.setAdapter(adapter);
			contentGrid.setVisibility(View.GONE);
		} else {
			contentGrid.setAdapter(adapter);
			contentList.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// Back leaves selection mode: the toolbar returns, the bars hide, and every selection
			// and check box is cleared.
			case R.id.back:
				Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
				toolbar.setVisibility(View.VISIBLE);

				top.setVisibility(View.GONE);
				bottom.setVisibility(View.GONE);
				for (int i = 0; i < items.size(); i++) {
					if (adapter.getIsSelectedMap().get(i)) {
						adapter.getIsSelectedMap().put(i, false);
					}
					adapter.getIsvisibleMap().put(i, View.INVISIBLE);
				}
				adapter.notifyDataSetChanged();

				updateLayout();
				break;
			case R.id.all_choose:
				// Selects every item and swaps the select-all button for the cancel button.
				for (int i = 0; i < items.size(); i++) {
					adapter.getIsSelectedMap().put(i, true);
				}
				adapter.notifyDataSetChanged();

				updateLayout();
				choose_btn.setVisibility(View.GONE);
				cancel_btn.setVisibility(View.VISIBLE);
				break;
			case R.id.cancel_select:
				// Clears every selection and swaps the buttons back.
				for (int i = 0; i < items.size(); i++) {
					adapter.getIsSelectedMap().put(i, false);
				}
				adapter.notifyDataSetChanged();

				updateLayout();
				choose_btn.setVisibility(View.VISIBLE);
				cancel_btn.setVisibility(View.GONE);
				break;
			case R.id.delete:
				tip = new AlertDialog.Builder(this)
						.setTitle(R.string.Delete_Title)
						.setMessage(R.string.Delete_message_doc)
						.setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
							/**
							 * If the user clicks the confirmation button, delete the selected documents and their files from the JSON config
							 */
							public void onClick(DialogInterface dialog, int which) {
								String str = ReadTxtFile(configTXT);

								ArrayList<Integer> list = new ArrayList<Integer>();
								boolean value;
								// Collects the selected positions in ascending order.
								for (int i = 0; i < items.size(); i++) {
									value = adapter.getIsSelectedMap().get(i);
									if (value) {
										list.add(i);
									}
								}

								int[] dindex = new int[list.size()];
								for (int j = 0; j < list.size(); j++) {
									dindex[j] = list.get(j);
								}

								try {
									LHCSDocuments doc = LHCSDocuments.fromString(str);
									for (int k = 0; k < dindex.length; k++) {
										// The file paths come from the config; a file is deleted
										// only if it exists and resolves inside the root folder.
										JSONArray files = doc.getDocument(dindex[k]).getJSONArray("files");
										for (int l = 0; l < files.length(); l++) {
											JSONObject file = files.getJSONObject(l);
											String filename = file.getString("filename");
											String srcname = file.getString("srcname");
											File ftd = new File(filename);
											if (ftd.exists() && isInRootFolder(ftd)) {
												ftd.delete();
											}
											File std = new File(srcname);
											if (std.exists() && isInRootFolder(std)) {
												std.delete();
											}
										}
										// Each removal is made in both the config and items, so
										// their positions stay aligned. Example: selections 1 and
										// 3; removing 1 turns the array into [0, 2], and position
										// 2 is then the item that was at 3.
										doc.removeDocument(dindex[k]);
										items.remove(dindex[k]);
										// Later indices shift down after a removal
										for (int h = 0; h < dindex.length; h++) {
											if (dindex[h] > 0) {
												dindex[h] = dindex[h] - 1;
											}
										}
									}
									// The config is written once, after every selected document is
									// removed; a parse error skips the write entirely.
									WriteTxtFile(doc.toJSONString(), configTXT);
								} catch (JSONException e) {
								}

								for (int k = 0; k < items.size(); k++) {
									adapter.getIsSelectedMap().put(k, false);
								}
								adapter.notifyDataSetChanged();

								updateLayout();
								tip.dismiss();
							}
						})
						.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
							/**
							 * If the user clicks the cancel button, dismiss the Dialog
							 */
							public void onClick(DialogInterface dialog, int which) {
								tip.dismiss();
							}
						}).create(); // Generate Dialog
				tip.show();
		}
	}

	private boolean isInRootFolder(File f) {
		try {
			// Canonical paths resolve ".." and links, and the trailing separator stops a sibling
			// folder from matching. With root /s/CamScan, "/s/CamScan2/a.jpg" does not start with
			// "/s/CamScan/" and is kept. If resolving fails, the file is treated as outside and
			// not deleted.
			String base = new File(rootPath).getCanonicalPath() + File.separator;
			return f.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	public void clickToExit() {
		// A first back press shows a toast and arms isExit for 2000 ms; a second press within that
		// time finishes the screen and ends the process.
		if (!isExit) {
			Toast.makeText(this, R.string.click_to_exit, Toast.LENGTH_SHORT).show();
			isExit = true;
			new Timer().schedule(new TimerTask() {
				@Override
				public void run() {
					isExit = false;
				}
			}, 2000);
		} else {
			finish();
			System.exit(0);
		}
	}

	/**
	 * Counts the files in the folder whose names contain "_thumb.jpg"; new document names use this
	 * number.
	 */
	public int getCount(String rootPath) {
		int count = 0;
		File file = new File(rootPath);
		File[] files = file.listFiles();
		for (File check : files) {
			if (check.getName().contains("_thumb.jpg")) {
				count++;
			}
		}
		return count;
	}

	public void importAction() {
		Intent t = getIntent();
		// Runs only when the launching intent carries a "selectedPhotoPaths" list; the first path
		// supplies the document thumbnail.
		if(t.getStringArrayListExtra("selectedPhotoPaths") != null) {
			Bundle bundle = getIntent().getExtras();
			ArrayList<String> selectedPhotoPaths = bundle.getStringArrayList("selectedPhotoPaths");
			int size = selectedPhotoPaths.size();
			String[] paths = selectedPhotoPaths.toArray(new String[size]);

			Bitmap firstImg;
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The import thumbnail is decoded at one fifth scale, finer than the camera path's.
			options.inSampleSize = 5;
			firstImg = BitmapFactory.decodeFile(paths[0], options);
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSS");
			String currentTime = sdf.format(new Date());
			String firstImgThumb = rootPath + File.separator + currentTime + "_thumb.jpg";
			FileOutputStream fos = null;
			try {
				fos = new FileOutputStream(firstImgThumb);
				firstImg.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			} catch (FileNotFoundException e1) {
				e1.printStackTrace();
			} finally {
				try {
					fos.flush();
					fos.close();
				} catch(IOException e) {
					e.printStackTrace();
				}
			}

			if (!firstImg.isRecycled()) {
				firstImg.recycle();
			}

			String list = ReadTxtFile(configTXT);
			LHCSDocuments afterImport;
			try {
				afterImport = LHCSDocuments.fromString(list);
				int k = getCount(rootPath);
				// As in onActivityResult, the count is taken after this document's thumbnail is
				// written, so it includes it.
				int newDocIndex = afterImport.newDocument(getResources().getString(R.string.doc) + " " + k, firstImgThumb);

				for (int i = 0; i < paths.length; i++) {
					String time = sdf.format(new Date());
					// The loop index is added to the name, so files copied within one millisecond
					// still get different names.
					String newPath = rootPath + File.separator + time + "_" + i + "_img.jpg";
					String importDoc = copy(paths[i], newPath);
					// A source that is missing or can't be copied is skipped, so the document may
					// hold fewer files than were picked.
					if (importDoc == null) continue;
					String bakImportDoc = BackUp(importDoc);
					afterImport.newFile(newDocIndex, importDoc, bakImportDoc);
				}

				WriteTxtFile(afterImport.toJSONString(), configTXT);
			} catch (JSONException e) {
			}
			// Removing the extra means a later read of this intent finds no paths and does not
			// import them again.
			t.removeExtra("selectedPhotoPaths");
		}
	}

	/**
	 * Copies the file in 3072-byte blocks and returns the target path, or null if the source is
	 * missing or an error is thrown.
	 */
	public String copy(String fromPath, String toPath) {
		int c;
		File m = new File(fromPath);
		if (!m.exists()) {
			return null;// if the file doesn't exist, return null;
		} else {
			try {
				InputStream fosfrom = new FileInputStream(fromPath);
				OutputStream fosto = new FileOutputStream(toPath);
				byte bt[] = new byte[3072];
				while ((c = fosfrom.read(bt)) > 0) {
					fosto.write(bt, 0, c);
				}
				fosfrom.close();
				fosto.close();
				return toPath;
			} catch (Exception ex) {
			}
		}
		return null;
	}

	/**
	 * Copies the file to a backup path and returns that path, or null on failure. Example:
	 * "…/123_img.jpg" becomes "…/123_src.jpg", and "…/T_0_img.jpg" becomes "…/T_0_src.jpg".
	 */
	public String BackUp(String filepath) {
		File file = new File(filepath);
		String path = file.getPath();
		int index = path.lastIndexOf("_");
		String bakFilePath = "";

		// The backup path replaces everything from the last '_' with _src.jpg
		if (index > 0) {
			bakFilePath = filepath.substring(0, index) + "_src.jpg";
		}

		int c;
		try {
			InputStream fosfrom = new FileInputStream(filepath);
			OutputStream fosto = new FileOutputStream(bakFilePath);
			byte bt[] = new byte[3072];
			while ((c = fosfrom.read(bt)) > 0) {
				fosto.write(bt, 0, c);
			}
			fosfrom.close();
			fosto.close();
			return bakFilePath;
		} catch (Exception ex) {
		}
		return null;
	}

	/**
	 * Shows the rename button and sets its handler; it is called each time selection mode opens.
	 */
	public void rename() {
		bottom = (LinearLayout) findViewById(R.id.bottom_bar);
		final Button rename_btn = (Button) bottom.findViewById(R.id.rename);
		rename_btn.setVisibility(View.VISIBLE);
		rename_btn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				boolean value;
				selectedItemCount = 0;
				for (int s = 0; s < items.size(); s++) {
					value = adapter.getIsSelectedMap().get(s);
					if (value) {
						selectedItemCount = selectedItemCount+1;
					}
				}
				// Renaming needs exactly one selected item; zero or several show a toast and stop.
				if(selectedItemCount > 1) {
					Toast.makeText(MainActivity.this, R.string.error_info, Toast.LENGTH_SHORT).show();
					selectedItemCount = 0;
				} else if (selectedItemCount == 0) {
					Toast.makeText(MainActivity.this, R.string.error_info2, Toast.LENGTH_SHORT).show();
					selectedItemCount = 0;
				} else if (selectedItemCount == 1) {
					for (int i = 0; i < items.size(); i++) {
						if (adapter.getIsSelectedMap().get(i)) {
							selectedItemId = i;
						}
					}
					final EditText rename_tv = new EditText(MainActivity.this);
					renameDialog = new AlertDialog.Builder(MainActivity.this)
							.setTitle(R.string.rename)
							.setView(rename_tv)
							.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									String newDocName = rename_tv.getText().toString();
									String s = ReadTxtFile(configTXT);
									try {
										LHCSDocuments mDocs = LHCSDocuments.fromString(s);
										// The selected position is used as the config index, the
										// same mapping init sets up.
										mDocs.getDocument(selectedItemId).put("docname", newDocName);
										WriteTxtFile(mDocs.toJSONString(), configTXT);
									} catch (JSONException e) {
									}

									Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
									toolbar.setVisibility(View.VISIBLE);

									top.setVisibility(View.GONE);
									bottom.setVisibility(View.GONE);
									for (int i = 0; i < items.size(); i++) {
										if (adapter.getIsSelectedMap().get(i)) {
											adapter.getIsSelectedMap().put(i, false);
										}
										adapter.getIsvisibleMap().put(i, View.INVISIBLE);
									}
									adapter.notifyDataSetChanged();

									updateLayout();

									// Leaves selection mode, then rebuilds items from the
									// rewritten config so the new name shows.
									init();
								}
							})
							.setNegativeButton(R.string.cancel_select, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									renameDialog.dismiss();
									selectedItemCount = 0;
								}
							})
							.create();
					renameDialog.show();
				}
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes to the double-press exit check, and false is returned for every key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			clickToExit();
		}
		return false;
	}

}
