/*
 * Shows map search results from a list of LocationData, one map_search_item row per entry with its
 * address and name. Each call inflates a new row.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmenix.nongzhi.R;
import com.lanmenix.utility.LocationData;

import java.util.ArrayList;

public class MapSearchAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<LocationData> addresses;

	public MapSearchAdapter(Context context, ArrayList<LocationData> addresses) {
		this.context = context;
		this.addresses = addresses;
	}

	@Override
	public int getCount() {
		return addresses.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored, so every row is built fresh and carries no state from an earlier
		// one.
		View view = View.inflate(context, R.layout.map_search_item, null);
		TextView addressView = (TextView) view.findViewById(R.id.address);
		TextView desView = (TextView) view.findViewById(R.id.des);
		ImageView imageView = (ImageView) view.findViewById(R.id.check);
		LocationData address = addresses.get(position);

		// Only the address and name are bound.
		addressView.setText(address.address);
		desView.setText(address.name);

		return view;
	}
}
