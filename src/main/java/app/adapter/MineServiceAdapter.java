/*
 * A list of the services on the Mine page, using the view-holder pattern. Each row shows "fwmc" as
 * text and loads its icon from the "fwtb_str" URL. The divider is hidden on the last row.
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

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 我的页面服务列表适配器
 */
public class MineServiceAdapter extends BaseAdapter {

    /**
     * Each call reads this list live, so any change to it needs a notifyDataSetChanged before the
     * list shows it.
     */
    private ArrayList<HashMap<String, String>> data;
    private LayoutInflater inflater;
    private ImageLoader imageLoader;

    public MineServiceAdapter(Context context, ArrayList<HashMap<String, String>> data) {
        this.data = data;
        this.inflater = LayoutInflater.from(context);
        imageLoader = new ImageLoader(context);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids change when rows move.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // The layout is inflated only when there is no recycled view. The holder is stored in the
        // tag so findViewById runs once per view.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_mine_service, parent, false);
            holder = new ViewHolder();
            holder.nameView = convertView.findViewById(R.id.item_mine_service_name);
            holder.iconView = convertView.findViewById(R.id.item_mine_service_icon);
            holder.splitView = convertView.findViewById(R.id.item_mine_service_split);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.nameView.setText(data.get(position).get("fwmc"));
        // The icon is hidden only for an exactly empty string. Both branches set visibility, so a
        // recycled row cannot keep the previous row's state.
        if ("".equals(data.get(position).get("fwtb_str"))) {
            holder.iconView.setVisibility(View.GONE);
        } else {
            holder.iconView.setVisibility(View.VISIBLE);
            String uri = data.get(position).get("fwtb_str");
            imageLoader.displayImage(uri, holder.iconView);
        }
        // With 5 rows, position 4 hides its divider and positions 0 to 3 show theirs.
        if (position == data.size() - 1) {
            holder.splitView.setVisibility(View.GONE);
        } else {
            holder.splitView.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    /**
     * Cached in the row's tag so later binds skip the view lookups.
     */
    private class ViewHolder {
        TextView nameView;
        ImageView iconView;
        View splitView;
    }
}
