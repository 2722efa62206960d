/*
 * Shows messages with title, content, department name and creation time, plus a status icon chosen
 * from message_type. For type "1", the unread icon shows only when is_read is "2" and is hidden
 * otherwise. For type "2", the icon always shows and reflects handle_status. A view holder in the
 * row tag caches the child views.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmenix.nongzhi.R;

import java.util.ArrayList;
import java.util.HashMap;

public class MessageAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ArrayList<HashMap<String, String>> records;

	public MessageAdapter(Context context,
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
		MessageHolder holder;
		// Child views are looked up only for a new row; recycled rows reuse the holder from the
		// tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.message_expanded_item,
					parent, false);
			holder = new MessageHolder();
			holder.title = (TextView) convertView
					.findViewById(R.id.message_expanded_item_title);
			holder.content = (TextView) convertView
					.findViewById(R.id.message_expanded_item_content);
			holder.author = (TextView) convertView
					.findViewById(R.id.message_expanded_item_author);
			holder.time = (TextView) convertView
					.findViewById(R.id.message_expanded_item_time);
			holder.readStatus = (ImageView) convertView.findViewById(R.id.message_expanded_read_status);
			convertView.setTag(holder);
		} else {
			holder = (MessageHolder) convertView.getTag();
		}
		holder.time.setText(records.get(position).get("create_time"));
		holder.title.setText(records.get(position).get("message_title"));
		holder.content.setText(records.get(position).get("message_info"));
		holder.author.setText(records.get(position).get("dept_name"));

		String type = records.get(position).get("message_type");
		// For a message_type other than "1" or "2", neither branch runs, and the status view keeps
		// whatever visibility and image it last had.
		if ("1".equals(type)) {
			String isRead = records.get(position).get("is_read");
			if ("2".equals(isRead)) {
                holder.readStatus.setVisibility(View.VISIBLE);
                holder.readStatus.setImageResource(R.drawable.message_status_unread);
            } else {
                // The read image is still set while hidden, so the view holds it if it is made
                // visible later.
                holder.readStatus.setVisibility(View.GONE);
                holder.readStatus.setImageResource(R.drawable.message_status_readed);
            }
		} else if ("2".equals(type)) {
			String handleStatus = records.get(position).get("handle_status");
			holder.readStatus.setVisibility(View.VISIBLE);
			// A handle_status of "1" shows the unhandled icon; any other value, or a missing key,
			// shows the handled icon.
			if ("1".equals(handleStatus)) {
				holder.readStatus.setImageResource(R.drawable.message_status_unhandle);
			} else {
				holder.readStatus.setImageResource(R.drawable.message_status_handle);
			}
		}

		return convertView;
	}

	private class MessageHolder {
		TextView title;
		TextView content;
		TextView author;
		TextView time;
		ImageView readStatus;
	}
}
