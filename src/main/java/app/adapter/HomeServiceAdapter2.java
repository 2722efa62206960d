/*
 * Binds rows of home-screen services. SimpleAdapter fills the from/to bindings first. getView then
 * tags each row with its "service_info_id" and sets the icon and the new-item badge from the same
 * row map.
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
 * 主页服务信息适配器
 */
public class HomeServiceAdapter2 extends SimpleAdapter {

    /**
     * Kept next to the superclass data so getView can read keys that are not listed in from, such
     * as the id, the icon URL and "is_new".
     */
    ArrayList<HashMap<String, String>> items;
    private ImageLoader imageLoader;

    public HomeServiceAdapter2(Context context, ArrayList<HashMap<String, String>> items,
                               int resource, String[] from, int[] to) {
        super(context, items, resource, from, to);
        this.items = items;
        imageLoader = new ImageLoader(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The superclass inflates or reuses the row and applies the from/to bindings, and the code
        // below changes that row afterwards.
        View view = super.getView(position, convertView, parent);

        // set map id
        String mapId = items.get(position).get("service_info_id");
        // Listeners elsewhere can read the row's service id back from the view's tag.
        view.setTag(mapId);

        // loader image
        String uri = items.get(position).get("app_icon_url");
        ImageView iconView = view.findViewById(R.id.home_item_icon);
        ImageView isNewView = view.findViewById(R.id.home_item_is_new);

        // A "-1000" id gets the local drawable; every other id loads its "app_icon_url".
        if ("-1000".equals(mapId)) {
            iconView.setImageResource(R.drawable.more_function);
        } else {
            imageLoader.displayImage(uri, iconView);
        }
        // The badge shows only when "is_new" is exactly "0", and it is set on every bind so a
        // recycled row loses an old badge.
        isNewView.setVisibility("0".equals(items.get(position).get("is_new")) ? View.VISIBLE :
                View.GONE);

        return view;
    }

}
