/*
 * Shows login records in login_record_item rows, one per map. Each row shows the map's login_type,
 * login_time, login_device and login_ip values as text, unchanged. A view holder kept in the row's
 * tag saves repeated view lookups on recycled rows.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanmenix.nongzhi.R;

import java.util.ArrayList;
import java.util.HashMap;

public class LoginRecordAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ArrayList<HashMap<String, String>> records;

	public LoginRecordAdapter(Context context,
			ArrayList<HashMap<String, String>> records) {
		this.inflater = LayoutInflater.from(context);
		this.records = records;
	}

	@Override
	public int getCount() {
		return records.size();
	}

	@Override
	public Object getItem(int position) {
		return records.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RecordHolder holder;
		// Only a newly inflated row runs the lookups; a recycled row gets its holder back from the
		// tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.login_record_item, parent,
					false);
			holder = new RecordHolder();
			holder.type = (TextView) convertView.findViewById(R.id.login_rec_type);
			holder.time = (TextView) convertView.findViewById(R.id.login_rec_time);
			holder.device = (TextView) convertView
					.findViewById(R.id.login_rec_device);
			holder.ip = (TextView) convertView.findViewById(R.id.login_rec_ip);
			convertView.setTag(holder);
		} else {
			holder = (RecordHolder) convertView.getTag();
		}
		// All four fields are set on every bind, so a recycled row keeps nothing from the record
		// it showed before.
		holder.type.setText(records.get(position).get("login_type"));
		holder.time.setText(records.get(position).get("login_time"));
		holder.device.setText(records.get(position).get("login_device"));
		holder.ip.setText(records.get(position).get("login_ip"));
		return convertView;
	}

	/**
	 * Holds one row's four text views, found once when the row is inflated.
	 */
	private class RecordHolder {
		TextView type;
		TextView time;
		TextView device;
		TextView ip;
	}

}
