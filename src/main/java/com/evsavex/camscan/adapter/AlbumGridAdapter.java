/*
 * Feeds the picker grid from a list of image paths, drawing each cell as a decoded thumbnail with
 * a check box. Picked cells are tracked by position in a SparseBooleanArray. Callers read this
 * array through getSelectionMap and reset it with clearSelectionMap. Because getView rebuilds the
 * check state from that array each time, a recycled cell view always shows its own position's
 * state.
 */
package com.evsavex.camscan.adapter;

import android.content.Context;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.evsavex.camscan.R;
import com.evsavex.camscan.utils.DocItem;

import java.util.ArrayList;

/*
 * The picker's grid: each cell shows an image and a check box, and a tap on the cell toggles it.
 * The list may be null when no image was found.
 */
public class AlbumGridAdapter extends BaseAdapter
{
    private LayoutInflater layoutInflater;
    private ArrayList<String> imagePaths;
    /**
     * Keyed by position; only checked positions are kept, so an empty map means nothing is picked.
     */
    private SparseBooleanArray selectionMap = new SparseBooleanArray();

    public AlbumGridAdapter(Context context, ArrayList<String> imagePaths){
        this.layoutInflater = LayoutInflater.from(context);
        // The list is held as given and may be null. getCount reports 0 in that case, so the grid
        // asks for no cells.
        this.imagePaths = imagePaths;
    }

    public SparseBooleanArray getSelectionMap() {
        return selectionMap;
    }

    public void clearSelectionMap() {
        selectionMap.clear();
    }

    @Override
    public int getCount() {
        return imagePaths == null ? 0 : imagePaths.size();
    }

    @Override
    public Object getItem(int position) {
        return imagePaths.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is simply the position, matching how selections are keyed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled view keeps its old image, check state and listener. All three are reset below
        // for this position.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.album_item, parent, false);
        }
        ImageView img = (ImageView) convertView.findViewById(R.id.album_img);
        final CheckBox checkBox = (CheckBox) convertView.findViewById(R.id.album_checkbox);

        // Each call decodes the image file again, at grid-cell size, on the thread that asks for
        // the view.
        DocItem item = new DocItem();
        item.setPagethumb(imagePaths.get(position));
        img.setImageBitmap(item.getPagethumb());
        // SparseBooleanArray.get returns false for an absent key, so an unpicked position shows
        // unchecked.
        checkBox.setChecked(selectionMap.get(position));

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deleting instead of storing false keeps only picked positions in the map. Its
                // size is therefore the number of picked images, and an empty map means nothing is
                // picked.
                if (selectionMap.get(position)) {
                    selectionMap.delete(position);
                } else {
                    selectionMap.put(position, true);
                }
                // The check box updates only after the map changes, so the two stay in step. The
                // listener is replaced on every getView, so a reused view toggles its new
                // position.
                checkBox.setChecked(selectionMap.get(position));
            }
        });
        return convertView;
    }
}
