/*
 * Binds search results. SimpleAdapter fills the from/to text, then getView tags the row with its
 * "service_info_id" and loads the icon from "app_icon_url".
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

import com.lanmenix.nongzhi.R;
import com.lanmenix.utility.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 搜索结果列表适配器
 */
public class SearchResultAdapter extends SimpleAdapter {

    private ArrayList<HashMap<String, String>> items;
    private ImageLoader imageLoader;

    public SearchResultAdapter(Context context, ArrayList<HashMap<String, String>> items, int
            resource, String[] from,
                               int[] to) {
        super(context, items, resource, from, to);
        this.items = items;
        imageLoader = new ImageLoader(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The superclass inflates or reuses the row and applies the from/to bindings.
        View view = super.getView(position, convertView, parent);

        String mapId = items.get(position).get("service_info_id");
        // The service id goes in the tag for click handlers to read.
        view.setTag(mapId);

        ImageView imageView = view.findViewById(R.id.search_result_img);
        String uri = items.get(position).get("app_icon_url");
        // Loaded on every bind so a recycled row shows this row's icon.
        imageLoader.displayImage(uri, imageView);

        return view;
    }

}
