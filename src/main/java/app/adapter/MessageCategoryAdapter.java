/*
 * Shows message categories, each row with a type name, first title, push time, optional icon and
 * an unread count dot. The text "null" in firstpush_time hides the time. An empty first_title
 * hides the content, and an empty message_type_img_url hides the icon and skips loading. red_count
 * drives the dot and is capped at "99+".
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
import com.lanmenix.utility.ImageLoader;
import com.lanmenix.utility.StringUtils;
import com.lanmenix.widget.DotText;

import java.util.ArrayList;
import java.util.HashMap;

public class MessageCategoryAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ArrayList<HashMap<String, String>> records;
	private ImageLoader imageLoader;

	public MessageCategoryAdapter(Context context,
			ArrayList<HashMap<String, String>> records) {
		this.records = records;
		this.inflater = LayoutInflater.from(context);
		imageLoader = new ImageLoader(context);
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
		CategoryHolder holder;
		// The holder, with the DotText for the unread count, is built once per inflated row and
		// kept as its tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.messages_category, parent,
					false);
			holder = new CategoryHolder();
			holder.title = (TextView) convertView
					.findViewById(R.id.messages_category_title);
			holder.content = (TextView) convertView
					.findViewById(R.id.messages_category_content);
			holder.time = (TextView) convertView
					.findViewById(R.id.messages_category_time);
			holder.pic = (ImageView) convertView
					.findViewById(R.id.messages_category_pic);
            holder.unreadDot = (DotText) convertView.findViewById(R.id.messages_category_unread);
			convertView.setTag(holder);
		} else {
			holder = (CategoryHolder) convertView.getTag();
		}
		holder.title.setText(records.get(position).get(
				"message_type_name"));
		holder.content.setText(records.get(position).get(
				"first_title"));
		String pushTime = records.get(position).get("firstpush_time");
		// The raw push time goes through StringUtils.extractTimeTokens before display.
		holder.time.setText(StringUtils.extractTimeTokens(pushTime));

		// This checks for the text "null", not a Java null. Such rows hide the time but keep its
		// space; other rows show it (a recycled row may have hidden it).
		holder.time.setVisibility("null".equals(records.get(position).get("firstpush_time"))
				? View.INVISIBLE : View.VISIBLE);

		// Only an empty string hides the content; a missing key gives null, which isn't equal to
		// "", so the content stays visible.
		holder.content.setVisibility("".equals(records.get(position).get("first_title"))
				? View.GONE : View.VISIBLE);
		// An empty URL hides the icon and skips loading; otherwise the icon is made visible again,
		// since a recycled row may have hidden it.
		if ("".equals(records.get(position).get("message_type_img_url"))) {
			holder.pic.setVisibility(View.GONE);
		} else {
			holder.pic.setVisibility(View.VISIBLE);
			String imgUrl = records.get(position).get(
					"message_type_img_url");
			imageLoader.displayImage(imgUrl, holder.pic);
		}

        String redCount = records.get(position).get("red_count");
        // Examples: an empty value or "0" hides the dot and keeps its space, "5" shows "5", and
        // "150" shows "99+"; any other value must be numeric for parseInt.
        if (StringUtils.isEmpty(redCount) || "0".equals(redCount)) {
            holder.unreadDot.setVisibility(View.INVISIBLE);
        } else {
            holder.unreadDot.setVisibility(View.VISIBLE);
            String dotNum = redCount;
            if (Integer.parseInt(redCount) > 99)
                dotNum = "99+";
            holder.unreadDot.setDotNum(dotNum);
        }

		return convertView;
	}

	/**
	 * Holds one category row's views, found once when the row is inflated.
	 */
	private class CategoryHolder {
		TextView title;
		TextView time;
		TextView content;
		ImageView pic;
        DotText unreadDot;
	}
}
