/*
 * Lets SimpleAdapter bind the mapped text columns, then adds per-row work to each row. It tags the
 * row with its service id, loads or sets its icon, and shows or hides the new badge. records is
 * the same list handed to the superclass, so its positions match the rows SimpleAdapter builds.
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

public class HomeSimpleAdapter extends SimpleAdapter {
	ArrayList<HashMap<String, String>> records;
    private ImageLoader imageLoader;

    public HomeSimpleAdapter(Context context,
							 ArrayList<HashMap<String, String>> data, int resource, String[] from,
							 int[] to) {
		super(context, data, resource, from, to);
		this.records = data;
        imageLoader = new ImageLoader(context);
    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = super.getView(position, convertView, parent);

		//设置单个item的标识为服务项ID
		String serviceId = records.get(position).get("service_info_id");
		// The row view's tag carries the service id string, so code holding the row can tell which
		// service it shows without its position.
		view.setTag(serviceId);
        //设置图片
        String urlString = records.get(position).get("app_icon_url");
        ImageView iconView = (ImageView) view.findViewById(R.id.home_item_icon);
        // An id of "-1000" uses a bundled drawable instead of loading app_icon_url.
        if ("-1000".equals(serviceId)) {
            iconView.setImageResource(R.drawable.more_function);
        } else {
            imageLoader.displayImage(urlString, iconView);
        }

        //new标签
        ImageView newIcon = (ImageView) view.findViewById(R.id.home_item_is_new);
        String isNew = records.get(position).get("is_new");
        // An is_new of "0" shows the badge; any other value or a missing key hides it.
        if ("0".equals(isNew)) {
            newIcon.setVisibility(View.VISIBLE);
        } else {
            newIcon.setVisibility(View.GONE);
        }

		return view;
	}
    
}
