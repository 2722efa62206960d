/*
 * An editable list of the user's services, where each row shows an icon, a name and a delete
 * button. Delete passes the row map to MapListener.onMapLoaded and does not remove the row here.
 * As an IntPairListener it receives move requests; onPairChanged reorders the shared list in place
 * and refreshes.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanmenix.nongzhi.R;
import com.lanmenix.utility.ImageLoader;

import app.log.Log;
import app.ui.listener.IntPairListener;
import app.ui.listener.MapListener;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 我的功能列表适配器（可删除、可调整顺序）
 */
public class MyServiceAdapter2 extends BaseAdapter implements IntPairListener {

    private Context context;
    /**
     * The caller's list, mutated directly by onPairChanged, so the caller sees the new order.
     */
    private ArrayList<HashMap<String, String>> items;
    private MapListener listener;
    private ImageLoader imageLoader;

    public MyServiceAdapter2(Context context, ArrayList<HashMap<String, String>> items,
                             MapListener listener) {
        this.context = context;
        this.items = items;
        this.listener = listener;
        imageLoader = new ImageLoader(context);
    }

    @Override
    public void onPairChanged(int src, int dst) {
        // Moving src 0 to dst 2 in [A,B,C,D] removes A to give [B,C,D], then inserts A at 2 to
        // give [B,C,A,D]. A dst equal to or past the original size is ignored.
        if (dst < items.size()) {
            HashMap<String, String> item = items.remove(src);
            items.add(dst, item);
            notifyDataSetChanged();
        }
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
        // The id is the position, so ids do not follow an item after a reorder.
        return position;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        HashMap<String, String> item = items.get(position);

        View view = null;
        if (convertView == null) {
            holder = new ViewHolder();
            // The layout is inflated with a null parent, so the root's layout_* attributes from
            // XML are not applied against the list.
            view = LayoutInflater.from(context).inflate(R.layout.item_my_service, null);

            holder.deleteView = view.findViewById(R.id.my_service_item_delete);
            holder.iconView = view.findViewById(R.id.my_service_item_icon);
            holder.nameView = view.findViewById(R.id.my_service_item_name);
            holder.containerView = view.findViewById(R.id.my_service_item_container);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            view = convertView;
        }

        // 点击删除
        holder.deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.debug("Service " + items.get(position).get("service_name"));
                listener.onMapLoaded(items.get(position));
            }
        });

        // 服务图标
        String uri = item.get("app_icon_url");
        // displayImage runs on every bind, so a recycled row gets this row's icon.
        imageLoader.displayImage(uri, holder.iconView);

        // 服务名称
        holder.nameView.setText(item.get("service_name"));

        // 背景颜色
        holder.containerView.setBackgroundColor(Color.WHITE);

        return view;
    }

    class ViewHolder {
        ImageView deleteView;
        ImageView iconView;
        TextView nameView;
        View containerView;
    }

}
