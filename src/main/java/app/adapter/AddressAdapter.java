/*
 * Shows a list of LocationData entries as rows, one per entry, showing its address and name. Each
 * row is inflated from address_item on every call. The first row hides the name, and a check mark
 * appears only on entries whose selected flag is set.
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

public class AddressAdapter extends BaseAdapter {
	private Context context;
	private ArrayList<LocationData> addresses;

	public AddressAdapter(Context context, ArrayList<LocationData> addresses) {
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
		// convertView is ignored and a new row is inflated every time, so no visibility or text
		// can carry over from an earlier row.
		View view = View.inflate(context, R.layout.address_item, null);
		TextView addressView = (TextView) view.findViewById(R.id.address);
		TextView desView = (TextView) view.findViewById(R.id.des);
		ImageView imageView = (ImageView) view.findViewById(R.id.check);
		LocationData address = addresses.get(position);

		// 第一条地址不显示描述
		if (position == 0) {
			desView.setVisibility(View.GONE);
		} else {
			desView.setVisibility(View.VISIBLE);
		}
		
		if (address.selected) {
			// Unselected rows use INVISIBLE rather than GONE, so the check mark's space is kept
			// and rows line up whether selected or not.
			imageView.setVisibility(View.VISIBLE);
		} else {
			imageView.setVisibility(View.INVISIBLE);
		}

		addressView.setText(address.address);
		desView.setText(address.name);

		return view;
	}
}
