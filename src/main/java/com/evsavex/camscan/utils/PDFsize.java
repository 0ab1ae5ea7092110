/*
 * Activity that lists twelve paper types with their sizes through PDFAdapter and lets the user
 * mark one. A tap clears the adapter's static selection map, sets the tapped position and records
 * that row's type and size strings. Confirm returns them as "type" and "size" extras with
 * RESULT_OK to the activity that started this one, while the back button just finishes.
 */
package com.evsavex.camscan.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import com.evsavex.camscan.R;
import com.evsavex.camscan.adapter.PDFAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/*
 *实现pdf输出的纸张大小选择界面
 *
 */
public class PDFsize extends Activity {
    private PDFAdapter adapter;
    private ListView sListView;
    private List<Map<String,Object>> sizeList;
    private Button confirm;
    private ImageButton back_to_setting;
    public String[] type = {"A3","A4","A5","B4","B5","Letter","Tabloid","Legal","Excutive","Postcard","American Foolscap","Europe Foolscap"};
    public String[] size = {"29.7cm * 42.0cm", "21.0cm * 29.7cm", "14.8cm * 21.0cm",  "25.0cm * 35.3cm", "17.6cm * 25.0cm","21.6cm * 27.9cm", "27.9cm * 43.2cm","21.6cm * 35.6cm", "18.4cm * 26.7cm","10.0cm * 14.7cm", "21.6cm * 33.0cm", "22.9cm * 33.0cm"};
    public String typeName;
    public String sizeName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pdf_size);

        sListView = (ListView)findViewById(R.id.size_list);
        // The click handlers only read typeName and sizeName when clicked, so wiring them before
        // the list is built is harmless.
        initUI();

        // Each row map carries the "type" and "size" keys that PDFAdapter reads. Sizes are in cm
        // with a "*" between width and height, written with or without spaces, and
        // PDFSettings.getPageSize trims both parts, so either form parses.
        sizeList = new ArrayList<>();
        Map<String,Object> map = new HashMap<String,Object>();
        map.put("type","A3");
        map.put("size","29.7cm*42.0cm");
        sizeList.add(map);
        Map<String,Object> map1 = new HashMap<String,Object>();
        map1.put("type","A4");
        map1.put("size","21.0cm * 29.7cm");
        sizeList.add(map1);
        Map<String,Object> map2 = new HashMap<String,Object>();
        map2.put("type","A5");
        map2.put("size","14.8cm*21.0cm");
        sizeList.add(map2);
        Map<String,Object> map3 = new HashMap<String,Object>();
        map3.put("type","B4");
        map3.put("size","25.0cm*35.3cm");
        sizeList.add(map3);
        Map<String,Object> map4 = new HashMap<String,Object>();
        map4.put("type","B5");
        map4.put("size","17.6cm*25.0cm");
        sizeList.add(map4);
        Map<String,Object> map5 = new HashMap<String,Object>();
        map5.put("type","Letter");
        map5.put("size","21.6cm*27.9cm");
        sizeList.add(map5);
        Map<String,Object> map6 = new HashMap<String,Object>();
        map6.put("type","Tabloid");
        map6.put("size","27.9cm*43.2cm");
        sizeList.add(map6);
        Map<String,Object> map7 = new HashMap<String,Object>();
        map7.put("type","Legal");
        map7.put("size","21.6cm*35.6cm");
        sizeList.add(map7);
        Map<String,Object> map8 = new HashMap<String,Object>();
        map8.put("type","Excutive");
        map8.put("size","18.4cm*26.7cm");
        sizeList.add(map8);
        Map<String,Object> map9 = new HashMap<String,Object>();
        map9.put("type","Postcard");
        map9.put("size","10.0cm * 14.7cm");
        sizeList.add(map9);
        Map<String,Object> map10 = new HashMap<String,Object>();
        map10.put("type","American Foolscap");
        map10.put("size","21.6cm * 33.0cm");
        sizeList.add(map10);
        Map<String,Object> map11 = new HashMap<String,Object>();
        map11.put("type","Europe Foolscap");
        map11.put("size","22.9cm * 33.0cm");
        sizeList.add(map11);

        // Constructing the adapter replaces its static selection map with twelve false entries, so
        // the screen always starts with nothing marked.
        adapter = new PDFAdapter(this,sizeList);
        sListView.setAdapter(adapter);
        sListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Remembered for the confirm button; a later tap overwrites both.
                typeName = sizeList.get(position).get("type").toString();
                sizeName = sizeList.get(position).get("size").toString();
                // Clearing every position before setting one keeps the selection single, since the
                // map is shared and otherwise earlier taps would stay checked.
                for(int i=0; i<sizeList.size(); i++){
                    PDFAdapter.getIsSelectedMap().put(i, false);
                }
                PDFAdapter.getIsSelectedMap().put(position, true);
                // Rebinds the rows so each checkbox reads the updated map.
                adapter.notifyDataSetChanged();

            }
        });



    }

    public void initUI(){
        confirm = (Button)findViewById(R.id.confirm);
        confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                // Both are null if no row was tapped before confirm.
                bundle.putString("type",typeName);
                bundle.putString("size",sizeName);
                intent.putExtras(bundle);
                setResult(RESULT_OK,intent);
                finish();
            }
        });

        back_to_setting = (ImageButton)findViewById(R.id.back_to_setting);
        back_to_setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing without setResult leaves the result as RESULT_CANCELED, which
                // PDFSettings ignores.
                finish();
            }
        });
    }

}
