package com.evsavex.camscan.adapter;

import android.content.Context;

import com.evsavex.camscan.R;
import com.evsavex.camscan.utils.DocItem;

import java.util.ArrayList;

/*
 * The documents list and grid of the main screen: each item shows the thumbnail, name, time and
 * page count, with DocPageAdapter's selection boxes.
 */
public class ContentListAdapter extends DocPageAdapter
{
    public ContentListAdapter(Context context, ArrayList<DocItem> items){
        super(context, items);
        layout = R.layout.content_item;
    }
}
