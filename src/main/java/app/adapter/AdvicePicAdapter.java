/*
 * Shows a list of bitmaps in advice_pics_item rows and opens a PictureMagnifierDialog with the
 * bitmap of the tapped row. getView stores each row's bitmap as the image view's tag, and onClick
 * reads that tag back. That tag is the only link between a tapped view and its picture.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.lanmenix.nongzhi.R;

import app.dialog.PictureMagnifierDialog;

import java.util.ArrayList;

public class AdvicePicAdapter extends BaseAdapter implements View.OnClickListener {
    private ArrayList<Bitmap> pictures;
    private LayoutInflater inflater;
    private Context context;

    public AdvicePicAdapter(Context context, ArrayList<Bitmap> pictures) {
        this.pictures = pictures;
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public int getCount() {
        return pictures.size();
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
        ImageView image;
        // The image view is looked up and given this adapter as click listener only when a row is
        // first inflated; recycled rows get it back from the row tag.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.advice_pics_item, parent, false);
            image = (ImageView) convertView.findViewById(R.id.advice_pics_item_pic);
            image.setOnClickListener(this);
            convertView.setTag(image);
        } else {
            image = (ImageView) convertView.getTag();
        }
        Bitmap pic = pictures.get(position);
        if (pic != null) {
            image.setImageBitmap(pic);
        } else {
            // A null entry clears the image so a recycled row doesn't go on showing the picture it
            // had before.
            image.setImageDrawable(null);
        }
        // The tag is written on every bind, null included, so tapping a row whose entry is null
        // opens no dialog.
        image.setTag(pic);
        return convertView;
    }

    @Override
    public void onClick(View v) {
        Bitmap tag = (Bitmap) v.getTag();
        if (tag != null) {
            new PictureMagnifierDialog(context, tag, R.style.AlertTheme).show();
        }
    }
}
