/*
 * Activity where the user picks the page direction and paper size for PDF output. Direction comes
 * from a single-choice dialog and paper size from the PDFsize screen, started for a result. Both
 * choices are stored in static fields, so getPageSize, a static method callable from anywhere,
 * turns them into a page size in points that lasts across visits while the process lives.
 */
package com.evsavex.camscan.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.evsavex.camscan.R;
import com.pdfjet.A4;

/*
 *实现pdf输出的页面设置界面
 *
 */
public class PDFSettings extends Activity {
    private Dialog dirDialog;
    private Dialog sizeDialog;
    /**
     * Static, like size, so the choice reaches the next exports while the app runs.
     */
    static int selectedDirectionIndex;
    private TextView dirText;
    private TextView sizeText;
    public String type;
    /**
     * Holds text such as "21.0cm * 29.7cm" from PDFsize, which getPageSize parses; null means no
     * paper has been chosen.
     */
    public static String size;
    /**
     * Only index 2 changes the output of getPageSize; indexes 0 and 1 both keep width and height
     * as given.
     */
    final String[] dirItem = {"自动调整","纵向","横向"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pdf_settings);

        ImageButton back=(ImageButton)findViewById(R.id.back_to_page);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        dirText = (TextView)findViewById(R.id.dir);
        sizeText = (TextView)findViewById(R.id.size);
        Button dirButton = (Button)findViewById(R.id.txt1);
        dirButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dirDialog = new AlertDialog.Builder(PDFSettings.this)
                        .setTitle("PDF页面方向")
                        .setSingleChoiceItems(dirItem, 0,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        //将选中状态保存，方向
                                        selectedDirectionIndex = which;
                                        dirText.setText(dirItem[selectedDirectionIndex]);
                                    }
                                })
                        .create();
                dirDialog.show();
            }

        });


        // The label starts at the direction chosen last, or at the first entry.
        dirText.setText(dirItem[selectedDirectionIndex]);

        Button sizeButton = (Button)findViewById(R.id.txt2);
        sizeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PDFSettings.this,PDFsize.class);
                startActivityForResult(intent,0);
            }
        });

    }

    /**
     * The chosen paper in points (cm x 72 / 2.54), A4 until one is chosen; the third direction
     * (landscape) swaps width and height.
     */
    public static float[] getPageSize() {
        float[] pageSize = {A4.PORTRAIT[0], A4.PORTRAIT[1]};
        if (size != null) {
            // For "21.0cm * 29.7cm", stripping "cm" and splitting on "*" gives "21.0 " and "
            // 29.7", which after trim become about 595.3 by 841.9 points. The text must contain
            // "*" or cm[1] is out of bounds.
            String[] cm = size.replace("cm", "").split("\\*");
            pageSize[0] = Float.parseFloat(cm[0].trim()) * 72 / 2.54f;
            pageSize[1] = Float.parseFloat(cm[1].trim()) * 72 / 2.54f;
        }
        if (selectedDirectionIndex == 2) {
            return new float[]{pageSize[1], pageSize[0]};
        }
        return pageSize;
    }

    /*
    选择纸张类型界面反馈结果
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK is handled, so backing out of PDFsize changes nothing. Confirming without
        // picking a row returns null extras, which sets size back to null and makes getPageSize
        // fall back to A4.
        switch (resultCode){
            case RESULT_OK:
                Bundle bundle = data.getExtras();
                type = bundle.getString("type");
                size = bundle.getString("size");
                sizeText.setText(type+" "+size);
                break;
        }
    }

}
