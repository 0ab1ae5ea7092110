/*
 * Binds a list of maps holding "type" and "size" strings to rows of R.layout.size, each with a
 * checkbox that mirrors a static per-position selection map. The adapter only displays the
 * selection; other code changes the map and then calls notifyDataSetChanged.
 */
package com.evsavex.camscan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.evsavex.camscan.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PDFAdapter extends BaseAdapter {
    private LayoutInflater layoutInflater;
    private Context context;
    /**
     * Static and shared with the paper size screen, which clears the map and sets one position on
     * each tap; every constructor replaces it.
     */
    private static HashMap<Integer,Boolean> isSelectedMap;
    private List<Map<String, Object>> sData;

    public  PDFAdapter(Context context, List<Map<String, Object>> sData){
        this.context=context;
        this.sData = sData;
        layoutInflater = LayoutInflater.from(context);
        isSelectedMap = new HashMap<Integer,Boolean>();
        initState();
    }

    /**
     * Puts false for each position so that the unboxing in getView finds an entry for every row.
     */
    public void initState(){
        for(int i=0; i<sData.size(); i++){
            getIsSelectedMap().put(i, false);
        }
    }

    public static HashMap<Integer,Boolean> getIsSelectedMap() {
        return isSelectedMap;
    }

    @Override
    public int getCount() {
        return sData.size();
    }

    @Override
    public Object getItem(int position) {
        return sData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Views are looked up again on each bind, with no holder kept in the tag.
        if (convertView == null) {
            //获取该行布局
            convertView = layoutInflater.inflate(R.layout.size, parent, false);
        }
        //获取组件对象
        final TextView type =(TextView) convertView.findViewById(R.id.type);
        TextView size =(TextView) convertView.findViewById(R.id.size);
        CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.size_checkbox);

        // Both values are cast to String, so a map holding another type under these keys throws
        // ClassCastException.
        type.setText((String) sData.get(position).get("type"));
        size.setText((String) sData.get(position).get("size"));
        // No listener is set here, so a tap on the row changes selection only through the list's
        // item click handler.
        checkBox.setChecked(getIsSelectedMap().get(position));
        return convertView;
    }
}
