/*
 * Binds a list of DocItem entries to grid cells that show a page thumbnail, a checkbox and, when
 * the layout has the fields, the name, time and page count. The selected state and the checkbox
 * visibility for each position live in two static maps. Each constructor creates the maps afresh
 * and fills them through initState. getView reads both maps for every cell, and a click on a
 * checkbox flips that position's entry in the selection map, so outside code can read selections
 * through the static getters.
 */
package com.evsavex.camscan.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.evsavex.camscan.R;
import com.evsavex.camscan.utils.DocItem;

import java.util.ArrayList;
import java.util.HashMap;

/*
 * 文档页面缩略图列表的适配器，每页带一个选择框
 */
public class DocPageAdapter extends BaseAdapter
{
    private LayoutInflater layoutInflater;
    private Context context;
    private ArrayList<DocItem> docItems ;
    /**
     * The cell layout; a layout that also holds doc_name, doc_time and doc_count shows those too.
     */
    protected int layout = R.layout.page_grid;
    /**
     * Static, so every adapter instance and any caller of getIsSelectedMap share one map. It is
     * keyed by list position, not by item, and is replaced whenever a new adapter is constructed.
     */
    private static HashMap<Integer,Boolean> isSelectedMap;
    /**
     * Holds View visibility constants per position, which getView applies to the checkbox;
     * initState sets each one to View.INVISIBLE.
     */
    private static HashMap<Integer,Integer> isvisibleMap;

    public  DocPageAdapter(Context context, ArrayList<DocItem> docItems){
        this.layoutInflater=LayoutInflater.from(context);
        this.context=context;
        this.docItems=docItems;
        isSelectedMap = new HashMap<Integer,Boolean>();
        isvisibleMap = new HashMap<Integer,Integer>();
        initState();
    }

    /**
     * Sets each position from 0 to size-1 back to unselected with a hidden checkbox, while keys
     * beyond the current size keep their entries. getView unboxes get(position), so every shown
     * position needs an entry here first, because a missing key gives null and throws
     * NullPointerException.
     */
    public void initState(){
        for(int i=0; i<docItems.size(); i++){
            getIsSelectedMap().put(i, false);
            getIsvisibleMap().put(i, View.INVISIBLE);
        }
    }

    public static HashMap<Integer,Boolean> getIsSelectedMap() {
        return isSelectedMap;
    }

    public static HashMap<Integer, Integer> getIsvisibleMap() {
        return isvisibleMap;
    }

    /**
     * Replaces the shared map reference; the click handler passes the same map back, so in that
     * path the reference does not change.
     */
    public static void setIsSelected(HashMap<Integer, Boolean> isSelectedMap) {
        DocPageAdapter.isSelectedMap = isSelectedMap;
    }

    @Override
    public int getCount() {
        return docItems.size();
    }

    @Override
    public Object getItem(int position) {
        return docItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public class ViewHolder{
        ImageView img;
        TextView name;
        TextView time;
        TextView count;
        CheckBox checkBox;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        // A recycled row reuses the holder in its tag. Text fields that the layout lacks stay null.
        if (convertView == null) {
            holder=new ViewHolder();

            convertView = layoutInflater.inflate(layout,parent,false);
            holder.img=(ImageView) convertView.findViewById(R.id.doc_img);
            holder.name=(TextView) convertView.findViewById(R.id.doc_name);
            holder.time=(TextView) convertView.findViewById(R.id.doc_time);
            holder.count=(TextView) convertView.findViewById(R.id.doc_count);
            holder.checkBox=(CheckBox) convertView.findViewById(R.id.doc_checkbox);
            //将holder绑定到converView
            convertView.setTag(holder);
        }else {
            holder = (ViewHolder) convertView.getTag();
        }
        //获取数据集中的数据
        holder.img.setImageBitmap(docItems.get(position).getPagethumb());
        if (holder.name != null) {
            holder.name.setText(docItems.get(position).getName());
            holder.time.setText(docItems.get(position).getTime());
            holder.count.setText(context.getString(R.string.pages, docItems.get(position).getCount()));
        }
        // The Boolean is unboxed here, so a position absent from the map fails with
        // NullPointerException.
        holder.checkBox.setChecked(getIsSelectedMap().get(position));
        holder.checkBox.setVisibility(getIsvisibleMap().get(position));

        // A fresh listener is attached on every bind and captures this position, so a recycled
        // checkbox toggles the row it now shows rather than the one it showed before.
        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // Flips the stored state; for example, position 3 goes from false to true on its
                // first click, while the CheckBox toggles its own checked display.
                if(isSelectedMap.get(position)){
                    isSelectedMap.put(position, false);
                    setIsSelected(isSelectedMap);
                }else{
                    isSelectedMap.put(position, true);
                    setIsSelected(isSelectedMap);
                }
            }
        });




        return convertView;
    }
}
