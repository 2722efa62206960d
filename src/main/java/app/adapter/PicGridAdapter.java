/*
 * Shows a grid of picked pictures plus one add cell, up to three pictures. getCount adds the add
 * cell after the pictures until there are three. Each picture cell shows a delete button whose tag
 * is the picture's index, and tapping it passes that index to the SelectListener. A view holder in
 * the row tag caches the image and button.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.lanmenix.nongzhi.R;

import app.ui.listener.SelectListener;

import java.util.ArrayList;

public class PicGridAdapter extends BaseAdapter implements View.OnClickListener {
    private ArrayList<Bitmap> pictures;
    private LayoutInflater inflater;
    private SelectListener listener;

    public PicGridAdapter(Context context, ArrayList<Bitmap> pictures, SelectListener listener) {
        this.pictures = pictures;
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    @Override
    public int getCount() {
        // Examples: 0 pictures give 1 cell (just the add cell), 2 give 3, and 3 give 3 with no add
        // cell.
        int size = pictures.size();
        if (size == 3) {
            return 3;
        }
        return (size + 1);
    }

    @Override
    public Object getItem(int position) {
        return pictures.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        PicViewHolder holder;
        if (convertView == null) {
            // The delete button gets this adapter as listener only when a cell is first inflated;
            // recycled cells reuse the holder.
            convertView = inflater.inflate(R.layout.make_advice_pics_item, parent, false);
            holder = new PicViewHolder();
            holder.picture = (ImageView) convertView.findViewById(R.id.make_advice_pics_item_pic);
            holder.deleteButton = (ImageButton) convertView.findViewById(R.id.make_advice_pics_item_delete);
            holder.deleteButton.setOnClickListener(this);
            convertView.setTag(holder);
        } else {
            holder = (PicViewHolder) convertView.getTag();
        }
        // A position equal to the picture count marks the add cell; with three pictures, getCount
        // never reaches it.
        if (position == pictures.size()) {
            holder.picture.setImageResource(R.drawable.add_picture);
            // The add cell hides the delete button, so its stale tag from a recycled cell can't be
            // clicked.
            holder.deleteButton.setVisibility(View.GONE);
        } else {
            Bitmap bitmap = pictures.get(position);
            // A null bitmap leaves the cell's previous image, button visibility and tag as they
            // were.
            if (bitmap != null) {
                holder.picture.setImageBitmap(bitmap);
                holder.deleteButton.setVisibility(View.VISIBLE);
                holder.deleteButton.setTag(position);
            }
        }
        return convertView;
    }

    private class PicViewHolder {
        ImageView picture;
        ImageButton deleteButton;
    }

    @Override
    public void onClick(View v) {
        // The index comes from the tag set in getView; the listener decides what removing that
        // picture means.
        int position = (Integer) v.getTag();
        listener.onSelected(position);
    }
}
