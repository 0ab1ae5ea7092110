/*
 * Shows the pages of one scanned document as a grid and lets the user add, delete and export them.
 * The document list is JSON text in MyConfig.txt in the CamScan folder on external storage. Each
 * change reads that file whole, edits the document at the static index through LHCSDocuments and
 * writes it back, and then init rebuilds the grid from the file. Pages come in two ways: photo
 * paths passed in the launching intent, which importAction copies in, or a camera capture, which
 * onActivityResult appends. Export packs the document's page files into one PDF on a worker thread
 * and posts the outcome back to the main thread.
 */
package com.evsavex.camscan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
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
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.evsavex.camscan.adapter.DocPageAdapter;
import com.evsavex.camscan.utils.DocItem;
import com.evsavex.camscan.utils.LHCSDocuments;
import com.evsavex.camscan.utils.PDFSettings;
import com.evsavex.camscan.utils.PdfPacker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Page管理
public class DocPage extends AppCompatActivity implements View.OnClickListener {
    private ImageButton back_btn;
    private Button      choose_btn;
    private Button      cancel_btn;
    private Button      delete_btn;

    private RelativeLayout top;
    private LinearLayout   bottom;

    protected static String receive_docname;    // 接受文档名
    public static  Handler  handler;

    private GridView page_grid;
    private DocPageAdapter docPageAdapter;
    private ArrayList<DocItem> docItems;

    /**
     * Config as parsed in onActivityResult when a camera photo is appended as a new page.
     */
    private LHCSDocuments docPage;

    private int                selectedTypeIndex;
    private String[]           type = {"zip", "pdf"};
    /**
     * Shown while an export runs and dismissed by the result that the worker posts back.
     */
    public  ProgressDialog     progress;
    private Dialog             tip;

    public  String       pdfChoice[] = {"Share", "Open"};
    private Dialog       dialog;
    /**
     * Index of the row last checked in the export result dialog: 0 shares the PDF, 1 opens it.
     */
    public  int          PDF_choice_item = 0;
    Dialog    pdf_dialog  = null;

    public int selectID;

    public  String configTXT;
    /**
     * Config as last parsed by init when it built the grid.
     */
    private LHCSDocuments doc;
    /**
     * Position of the open document in the config's document list. It is static, so it outlives
     * this instance and keeps its last value when an intent carries no usable docIndex.
     */
    private static int index;

    public static final int MEDIA_TYPE_IMAGE = 1;
    private Uri fileUri;
    private String rootPath;
    private File docPhoto;  // 文档页面照片

    protected String editPhotoPath;
    public static String outpath;    // PDF路径

    /**
     * Backup path that BackUp produced for the last camera photo, or null if that copy threw.
     */
    public  String bakDocPhoto;

    public int selectIndex;    // 选择项

    /**
     * Whether the last export wrote a PDF. The result dialog is shown only while it is true.
     */
    public boolean status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored before anything else, because a camera result can reach a rebuilt activity and
        // onActivityResult needs the file the photo was written to.
        if (savedInstanceState != null) docPhoto = (File) savedInstanceState.getSerializable("docPhoto");
        setContentView(R.layout.docpage);

        // 获取SD卡的根路径
        File rootFile=Environment.getExternalStorageDirectory();
        // Page images, their backups, the config and the exported PDF all live in this one folder.
        rootPath=rootFile.getPath()+File.separator+"CamScan";
        // JSON text holding every document and its page files; it is read and rewritten in full on
        // each change.
        configTXT=rootPath + File.separator + "MyConfig.txt";
        // A single fixed output path, so each export replaces the previous PDF.
        outpath = rootPath + File.separator + "newPDF.pdf";

        Bundle receive_bundle = getIntent().getExtras();

        // With no extras, the static title and index left by an earlier launch are reused. The
        // setup that follows matches the other branch step for step.
        if (receive_bundle == null) {
            // 标题栏
            Toolbar toolbar = (Toolbar) findViewById(R.id.doc_toolbar);
            toolbar.setTitle(receive_docname);
            toolbar.setTitleTextColor(getResources().getColor(R.color.colorWhite));
            toolbar.setNavigationIcon(R.drawable.back_arrow);
            setSupportActionBar(toolbar);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent back_main = new Intent();
                    back_main.setClass(DocPage.this, MainActivity.class);
                    // Clearing the task leaves MainActivity as the only screen, so back from there
                    // exits the app instead of returning here.
                    back_main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(back_main);
                    DocPage.this.finish();
                }
            });

            // 广告
            AdView doc_AdView = (AdView) findViewById(R.id.doc_adview);
            AdRequest adRequest = new AdRequest.Builder().build();
            doc_AdView.loadAd(adRequest);

            // 初始化
            initUI();

            // 导入图片
            importAction();

            // Order matters: importAction writes imported pages to the config before init reads it
            // to build the grid.
            init();
        } else {
            // 接收标题
            if (receive_bundle.getString("docname") != null) {
                receive_docname = receive_bundle.getString("docname");
            }

            // 获取标记
            if (receive_bundle.containsKey("docIndex")) {
                // A negative docIndex is ignored and the previous index is kept.
                if (receive_bundle.getInt("docIndex") >= 0) {
                    index = receive_bundle.getInt("docIndex");
                }
            }

            // 从编辑页面获取图片
            if (receive_bundle.getString("editPhoto") != null) {
                editPhotoPath = receive_bundle.getString("editPhoto");
            }

            // 标题栏
            Toolbar toolbar = (Toolbar) findViewById(R.id.doc_toolbar);
            toolbar.setTitle(receive_docname);
            toolbar.setTitleTextColor(getResources().getColor(R.color.colorWhite));
            toolbar.setNavigationIcon(R.drawable.back_arrow);
            setSupportActionBar(toolbar);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent back_main = new Intent();
                    back_main.setClass(DocPage.this, MainActivity.class);
                    back_main.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(back_main);
                    DocPage.this.finish();
                }
            });

            // 广告
            AdView mAdView = (AdView) findViewById(R.id.doc_adview);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);

            // 初始化
            initUI();

            // 导入图片
            importAction();

            // Same order as in the other branch: import first, so the rebuilt grid already holds
            // the new pages.
            init();
        }
    }

    /**
     * Long press enters selection mode. It shows both bars, makes every checkbox visible and
     * selects the pressed page.
     */
    public void initUI(){
        top = (RelativeLayout)findViewById(R.id.top_bar);
        back_btn = (ImageButton)top.findViewById(R.id.back);
        back_btn.setOnClickListener(this);
        choose_btn = (Button)findViewById(R.id.all_choose);
        choose_btn.setOnClickListener(this);
        cancel_btn = (Button)findViewById(R.id.cancel_choose);
        cancel_btn.setOnClickListener(this);

        bottom = (LinearLayout)findViewById(R.id.bottom_bar);
        delete_btn = (Button)bottom.findViewById(R.id.delete);
        delete_btn.setOnClickListener(this);

        page_grid = (GridView) findViewById(R.id.page_grid);
        page_grid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                top.setVisibility(RelativeLayout.VISIBLE);
                bottom.setVisibility(LinearLayout.VISIBLE);
                for (int i = 0; i < docItems.size(); i ++){
                    // Every page's checkbox is made visible, not just the pressed one.
                    docPageAdapter.getIsvisibleMap().put(i, View.VISIBLE);
                }
                docPageAdapter.getIsSelectedMap().put(position, true);
                docPageAdapter.notifyDataSetChanged();
                return true;
            }
        });
        page_grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // A plain tap opens that page's image file in CropView for editing.
                Intent it = new Intent(DocPage.this, CropView.class);
                Bundle bundle = new Bundle();
                bundle.putString("filePath", docItems.get(position).getPath());

                it.putExtras(bundle);
                startActivity(it);

            }
        });
    }

    public void init(){
        // The list is rebuilt from the config each time, so the grid mirrors what is on disk.
        docItems = new ArrayList<DocItem>();
        String list = ReadTxtFile(configTXT);
        try {
            doc = LHCSDocuments.fromString(list);

            // Each entry of the document's files array becomes one grid item, in file order. Its
            // filename serves as both the page path and the thumbnail.
            JSONArray files = doc.getDocument(index).getJSONArray("files");
            int count = files.length();
            for (int i = 0; i < count; i++) {
                JSONObject file = files.getJSONObject(i);
                DocItem docItem = new DocItem();
                String filename = file.getString("filename");
                docItem.setPath(filename);
                docItem.setPagethumb(filename);
                docItems.add(docItem);
            }

            // A new adapter is built and attached on every call instead of notifying the old one.
            docPageAdapter  = new DocPageAdapter(this, docItems);
            page_grid.setAdapter(docPageAdapter);
        } catch (JSONException e) {

        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_page, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsPanel(View view, Menu menu) {
        //setOptionalIconsVisible为隐藏方法，反射调用它显示图标
        if(menu!=null){
            // Only the support MenuBuilder has the hidden setOptionalIconsVisible, so other menu
            // classes are skipped.
            if(menu.getClass()==MenuBuilder.class){
                try {
                    // Reflection is needed because the method is not public. Enabling it shows
                    // icons beside overflow items; if anything fails, the menu appears without
                    // icons.
                    Method m=menu.getClass().getDeclaredMethod("setOptionalIconsVisible",boolean.class);
                    m.setAccessible(true);
                    //MenuBuilder实现Menu接口，创建菜单时，传进来的menu其实就是MenuBuilder对象(java的多态特征)
                    m.invoke(menu,true);
                } catch (Exception e) {
                }
            }
        }
        return super.onPrepareOptionsPanel(view, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch(id) {
            case R.id.out:

                // Export runs on a worker thread. The non-cancellable progress dialog stays up
                // until the result is posted back, whether or not a PDF was written.
                progress = new ProgressDialog(this);
                progress.setMessage(getResources().getString(R.string.pdf_generate));
                progress.setCancelable(false);
                progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);

                // Created here on the main thread, so the runnables the worker posts run there and
                // may touch the dialogs.
                handler = new Handler();
                progress.show();

                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // The worker reads the config again instead of using docItems, so it
                        // exports the pages as stored on disk.
                        String pdflist = ReadTxtFile(configTXT);
                        PdfPacker pdfPacker = new PdfPacker();
                        status = false;
                        try {
                            LHCSDocuments pdfDoc = LHCSDocuments.fromString(pdflist);
                            JSONArray pdfFiles = pdfDoc.getDocument(index).getJSONArray("files");
                            // Page size is taken from the PDF settings as they stand when the
                            // export starts.
                            pdfPacker.setPageSize(PDFSettings.getPageSize());
                            int pdfcount = pdfFiles.length();
                            for (int j = 0; j < pdfcount; j++) {
                                JSONObject file = pdfFiles.getJSONObject(j);
                                String pdfFilepath = file.getString("filename");
                                pdfPacker.addImage(pdfFilepath);
                            }
                            // True only when pages were written; a JSONException leaves it false.
                            status = pdfPacker.generatePdfFile(outpath) > 0;
                        } catch (JSONException e) {

                        }

                        // The outcome is posted back because dialogs and views may only be changed
                        // on the main thread.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                progress.dismiss();    // 取消进度条
                                if (status) {

                                    pdf_dialog = new AlertDialog.Builder(DocPage.this)
                                            .setTitle(R.string.Choose)
                                            .setSingleChoiceItems(pdfChoice, 0, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    PDF_choice_item = which;
                                                }
                                            }).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    if (PDF_choice_item == 0) {
                                                        // 系统调用分享
                                                        Intent sendIntent = new Intent();
                                                        sendIntent.setAction(Intent.ACTION_SEND);
                                                        sendIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        // The PDF is shared as a file URI with the PDF MIME
                                                        // type, through the system chooser.
                                                        sendIntent.putExtra(Intent.EXTRA_STREAM,Uri.parse("file://" + outpath));
                                                        sendIntent.setType("application/pdf");
                                                        startActivity(Intent.createChooser(sendIntent, getResources().getText(R.string.share_dialog)));
                                                    } else if(PDF_choice_item == 1) {
                                                        Intent openPDF = new Intent();
                                                        openPDF.setAction(Intent.ACTION_VIEW);
                                                        openPDF.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                                        openPDF.setDataAndType(Uri.fromFile(new File(outpath)),"application/pdf");
                                                        try {
                                                            // If no installed app can view PDFs this throws, and
                                                            // a short toast is shown instead.
                                                            startActivity(openPDF);
                                                        } catch (ActivityNotFoundException e0) {
                                                            Toast.makeText(DocPage.this, "文件打开失败", Toast.LENGTH_SHORT).show();
                                                        }
                                                    }
                                                }
                                            }
                                    ).setNegativeButton(R.string.cancel_select, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    pdf_dialog.dismiss();
                                                }
                                            }
                                    ).create();
                                    pdf_dialog.show();
                                }
                            }
                        });

                    }
                });
                thread.start();
                break;
            case R.id.pdf_settings:
                startActivity(new Intent(this, PDFSettings.class));
                break;
            case R.id.album:
                Intent it = new Intent(this, AlbumGridFromDoc.class);
                startActivity(it);
                break;
            case R.id.select:
                // Enters selection mode from the menu with every page unchecked, unlike the long
                // press, which checks the pressed page.
                top.setVisibility(RelativeLayout.VISIBLE);
                bottom.setVisibility(LinearLayout.VISIBLE);
                for (int i = 0; i < docItems.size(); i++){
                    if (docPageAdapter.getIsSelectedMap().get(i)){
                        docPageAdapter.getIsSelectedMap().put(i, false);
                    }
                    docPageAdapter.getIsvisibleMap().put(i, View.VISIBLE);
                }
                docPageAdapter.notifyDataSetChanged();
                break;
            case R.id.camera:
                Intent cam_intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // This call also stores the new File in docPhoto, which onActivityResult and
                // onSaveInstanceState later read.
                fileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE); // create a file to save the image
                cam_intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri); // set the image file name
                // Request code 100 is the value onActivityResult checks for.
                startActivityForResult(cam_intent, 100);

                break;
        }
        return super.onOptionsItemSelected(item);
    }

    // 拍摄跳转
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a confirmed capture with the matching request code adds a page; a cancelled capture
        // leaves the config as it was.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            try {
                // The backup copy is made before the crop screen opens, so the photo as taken is
                // kept; for example, T_img.jpg gets T_src.jpg beside it.
                bakDocPhoto = BackUp(docPhoto.getPath());
                docPage = LHCSDocuments.fromString(ReadTxtFile(configTXT));
                // The photo and its backup are appended as a new page of the current document.
                docPage.newFile(index, docPhoto.getPath(), bakDocPhoto);
                WriteTxtFile(docPage.toJSONString(), configTXT);
            } catch (JSONException e) {

            }
            // Rebuilds the grid so the new page is there when the user comes back.
            init();

            // The new photo then goes straight to CropView.
            Intent it = new Intent(this, CropView.class);
            Bundle bundle = new Bundle();
            bundle.putString("filePath", docPhoto.getPath());
            it.putExtras(bundle);

            startActivity(it);
        }

    }

    // The camera's result may come to this page rebuilt, so the photo's file is kept for it.
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("docPhoto", docPhoto);
    }

    /** Create a file Uri for saving an image */

    private Uri getOutputMediaFileUri(int mediaType) {
        return Uri.fromFile(getOutputMediaFile(mediaType));
    }

    /** Create a File for saving an image */
    private File getOutputMediaFile(int mediaType){
        // To be safe, you should check that the SDCard is mounted
        // using Environment.getExternalStorageState() before doing this.
        String timeStamp = new SimpleDateFormat("yyyyMMddHHmmssSS").format(new Date());
        File mediaStorageDir = new File(rootPath);

        // The folder is created on first use.
        if (!mediaStorageDir.exists()){
            mediaStorageDir.mkdirs();
        }

        // Named after the current time down to milliseconds, as <stamp>_img.jpg. Keeping it in
        // docPhoto lets the camera result and the saved state find it.
        docPhoto = new File(mediaStorageDir.getPath() + File.separator + timeStamp + "_img.jpg");

        return docPhoto;

    }

    // TXT写入
    public static void WriteTxtFile(String strcontent, String strFilePath)
    {
        OutputStreamWriter writer = null;
        try {
            File file = new File(strFilePath);
            // A missing file is created first.
            if (!file.exists()) {
                Log.d("TestFile", "Create the file:" + strFilePath);
                file.createNewFile();
            }

            // Opened without append, so the new content replaces the whole file.
            FileOutputStream fos = new FileOutputStream(file);
            writer = new OutputStreamWriter(fos);
            writer.write(strcontent);
        } catch (Exception e) {
            // Failures are only logged and not rethrown; the method returns normally either way.
            Log.e("TestFile", "Error on write File.");
        } finally {
            // Closing the writer also flushes the buffered text to the file.
            try { if (writer != null) writer.close(); } catch (IOException e) { }
        }
    }

    // TXT读取
    public String ReadTxtFile(String strFilePath)
    {
        // Stays empty if the file cannot be opened, because the IOException is caught here.
        String content = ""; //文件内容字符串
        //打开文件
        File file = new File(strFilePath);
        InputStream instream = null;
        try {
            instream = new FileInputStream(file);
            if (instream != null)
            {
                InputStreamReader inputreader = new InputStreamReader(instream);
                BufferedReader buffreader = new BufferedReader(inputreader);
                String line = "";
                //分行读取
                while (( line = buffreader.readLine()) != null) {
                    // A newline is added after each line, so content that is not empty always ends
                    // with one.
                    content += line + "\n";
                }
            }

        } catch (IOException e) {
        } finally {
            try { if (instream != null) instream.close(); } catch (IOException e) { }//关闭输入流
        }
        return content;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.back:
                // Leaving selection mode clears the selections and hides the checkboxes.
                top.setVisibility(View.GONE);
                bottom.setVisibility(View.GONE);
                for (int i = 0; i < docItems.size(); i++){
                    if (docPageAdapter.getIsSelectedMap().get(i)){
                        docPageAdapter.getIsSelectedMap().put(i,false);
                    }
                    docPageAdapter.getIsvisibleMap().put(i, View.INVISIBLE);
                }
                docPageAdapter.notifyDataSetChanged();
                break;
            case R.id.all_choose:
                for(int i = 0; i < docItems.size(); i++){
                    docPageAdapter.getIsSelectedMap().put(i, true);
                }
                docPageAdapter.notifyDataSetChanged();
                // Select-all hides itself and shows the cancel button; cancel_choose swaps them
                // back.
                choose_btn.setVisibility(Button.GONE);
                cancel_btn.setVisibility(View.VISIBLE);
                break;
            case R.id.delete:
                // 删除选中项
                tip = new AlertDialog.Builder(this)
                        .setTitle(getResources().getString(R.string.Delete_Title))
                        .setMessage(getResources().getString(R.string.Delete_message_file))
                        .setPositiveButton(getResources().getString(R.string.confirm), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The config is read when the user confirms, not when the dialog
                                // opens.
                                String content = ReadTxtFile(configTXT);
                                ArrayList<Integer> list = new ArrayList<Integer>();
                                // 遍历看哪些是选中的CheckBox
                                for (int j = 0; j < docItems.size(); j++) {
                                    boolean isSelected = docPageAdapter.getIsSelectedMap().get(j);
                                    if (isSelected) {
                                        list.add(j);
                                    }
                                }
                                // 意思应该是这样，将删除的项一个一个找到他们在data链表中的位置
                                // 什么时候前个删过后边存储顺序的变动，所以边删边实时更新数据
                                int findex[] = new int[list.size()];
                                for (int j = 0; j < list.size(); j++) {
                                    findex[j] = list.get(j);
                                }

                                // 本地删除
                                try {
                                    LHCSDocuments doc = LHCSDocuments.fromString(content);
                                    // For each target, the page is removed from the document and
                                    // from docItems, and its image file and backup file are
                                    // deleted from storage.
                                    for (int k = 0; k < findex.length; k++) {
                                        JSONArray files = doc.getDocument(index).getJSONArray("files");
                                        JSONObject file = files.getJSONObject(findex[k]);
                                        String filename = file.getString("filename");
                                        String srcname = file.getString("srcname");
                                        doc.removeFile(index, findex[k]);

                                        docItems.remove(findex[k]);

                                        File ftd = new File(filename);
                                        if (ftd.exists()) {
                                            ftd.delete();
                                        }
                                        File std = new File(srcname);
                                        if (std.exists()) {
                                            std.delete();
                                        }

                                        // Each removal moves the pages after it down by one, so
                                        // the stored targets are shifted to match. With [1, 3]:
                                        // removing 1 leaves [0, 2], and position 2 now holds the
                                        // page that was at 3.
                                        for (int h = 0; h < findex.length; h++) {
                                            if (findex[h] > 0) {
                                                findex[h] = findex[h] - 1;
                                            }
                                        }
                                    }
                                    // The config is written once, after all removals.
                                    WriteTxtFile(doc.toJSONString(), configTXT);
                                } catch (JSONException e) {

                                }

                                // Unchecks the remaining pages; the bars and checkboxes stay
                                // visible.
                                for (int m = 0; m < docItems.size(); m++) {
                                    docPageAdapter.getIsSelectedMap().put(m, false);
                                }
                                docPageAdapter.notifyDataSetChanged();
                                tip.dismiss();
                            }

                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        tip.dismiss();
                    }
                }).create();
                tip.show();
                break;
            case R.id.cancel_choose:
                for(int i = 0; i < docItems.size(); i++){
                    docPageAdapter.getIsSelectedMap().put(i, false);
                }
                docPageAdapter.notifyDataSetChanged();
                choose_btn.setVisibility(Button.VISIBLE);
                cancel_btn.setVisibility(View.GONE);
                break;
        }
    }

    // 导入图片
    public void importAction() {
        // Imports the photos passed in "selectedPhotoPaths". Each is copied into CamScan under a
        // timestamp name, backed up, and appended to the current document; one that cannot be
        // copied is skipped. The config is then written once.
        Intent t = getIntent();
        if (t.getStringArrayListExtra("selectedPhotoPaths") != null) {
            ArrayList<String> selectedPhotoPaths = getIntent().getExtras().getStringArrayList("selectedPhotoPaths");
            int size = selectedPhotoPaths.size();
            String[] paths = selectedPhotoPaths.toArray(new String[size]);
            String time;
            String newPath;
            String list = ReadTxtFile(configTXT);
            try {
                LHCSDocuments afterImport = LHCSDocuments.fromString(list);
                afterImport.getDocument(index);
                for (int k = 0; k < paths.length; k++) {
                    time = new SimpleDateFormat("yyyyMMddHHmmssSS").format(new Date());
                    // The loop index keeps names apart when several photos share a timestamp, for
                    // example <stamp>_0_img.jpg and <stamp>_1_img.jpg.
                    newPath = rootPath + File.separator + time + "_" + k + "_img.jpg";
                    String importFile = copy(paths[k], newPath);
                    if (importFile == null) continue;
                    // The backup name is cut at the last underscore, so <stamp>_0_img.jpg gets
                    // <stamp>_0_src.jpg.
                    String bakImportFile = BackUp(importFile);
                    afterImport.newFile(index, importFile, bakImportFile);
                }
                WriteTxtFile(afterImport.toJSONString(), configTXT);
            } catch (JSONException e) {

            }
            // The extra is dropped from this activity's intent, so a later importAction call on it
            // finds nothing to import.
            t.removeExtra("selectedPhotoPaths");
        }
    }

    /**
     * Copies fromPath to toPath in 3 KB chunks and returns toPath. It returns null if the source
     * is missing or any step throws, and importAction skips the photo in that case.
     */
    public String copy(String fromPath, String toPath){

        File file = new File(fromPath);

        if (!file.exists()){
            toPath = null;
        } else {
            InputStream fosfrom = null;
            OutputStream fosto = null;
            try {
                fosfrom = new FileInputStream(fromPath);
                fosto = new FileOutputStream(toPath);
                byte bt[] = new byte[1024 * 3];
                int c;
                while ((c = fosfrom.read(bt)) > 0){
                    fosto.write(bt, 0, c);
                }
            } catch (Exception ex) {
                toPath = null;
            } finally {
                try { if (fosfrom != null) fosfrom.close(); if (fosto != null) fosto.close(); } catch (IOException e) { }
            }
        }

        return toPath;
    }

    /**
     * Copies the file to a sibling path cut at the last underscore plus _src.jpg (X_0_img.jpg
     * becomes X_0_src.jpg) and returns that path, or null if the copy throws.
     */
    public String BackUp(String filepath){
        File file = new File(filepath);
        String bakFilePath = "";
        int index = file.getPath().lastIndexOf("_");
        if (index > 0){
            bakFilePath = filepath.substring(0, index) + "_src.jpg";
        }
        try {
            InputStream fosfrom = new FileInputStream(filepath);
            OutputStream fosto = new FileOutputStream(bakFilePath);
            byte bt[] = new byte[1024];
            int c;
            while ((c = fosfrom.read(bt)) > 0){
                fosto.write(bt, 0, c);
            }
            fosfrom.close();
            fosto.close();
        } catch (Exception ex) {
            bakFilePath = null;
        }
        return bakFilePath;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key acts like the toolbar arrow: it starts MainActivity as a fresh
        // task and finishes this page.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Intent backMain = new Intent();
            backMain.setClass(DocPage.this, MainActivity.class);
            backMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(backMain);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
