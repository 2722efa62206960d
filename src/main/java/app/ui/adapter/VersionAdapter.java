/*
 * Binds a list of version maps to the platform's two-line list row, with versionCode on the first
 * line and versionInfo on the second. Recycled rows are reused and overwritten on every call, and
 * each item id is simply its position.
 */
package app.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 版本列表适配器：第一行版本号，第二行版本说明
 */
public class VersionAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<HashMap<String, String>> items;

    public VersionAdapter(Context context, ArrayList<HashMap<String, String>> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Inflated against the parent for its layout params but not attached, leaving
            // attachment to the ListView.
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        HashMap<String, String> item = items.get(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(item.get("versionCode"));
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(item.get("versionInfo"));
        return convertView;
    }
}
