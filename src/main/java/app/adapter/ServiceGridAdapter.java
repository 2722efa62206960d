/*
 * A RecyclerView grid of all services, split into groups. Each map's "Type" gives its view type: 0
 * builds a group-title row and any other value builds a service cell. A span lookup set when the
 * adapter attaches gives type 1 a single column and every other type 4 columns. Tapping a cell
 * passes its position to ServiceItemDispatcher, and the add button passes the map to
 * MapListener.onMapUpdated.
 */
package app.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanmenix.nongzhi.R;
import com.lanmenix.utility.ImageLoader;
import com.lanmenix.utility.ServiceItemDispatcher;

import app.ui.listener.MapListener;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 全部服务---服务列表适配器
 */
public class ServiceGridAdapter extends androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder> {

    private Activity activity;
    private ImageLoader imageLoader;
    private ArrayList<HashMap<String, String>> items;
    private MapListener listener;
    /**
     * The dispatcher is built over the same list, so the positions it receives index the same
     * data.
     */
    private ServiceItemDispatcher dispatcher;

    public ServiceGridAdapter(Activity activity, ArrayList<HashMap<String, String>> items, MapListener
            listener) {
        this.items = items;
        this.activity = activity;
        dispatcher = new ServiceItemDispatcher(activity, items);
        imageLoader = new ImageLoader(activity);
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // "Type" must hold an integer string; a null or non-numeric value makes parseInt throw
        // NumberFormatException.
        return Integer.parseInt(items.get(position).get("Type"));
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // The RecyclerView must already use a GridLayoutManager when the adapter attaches, or this
        // cast or the call below fails.
        GridLayoutManager manager = (GridLayoutManager) recyclerView.getLayoutManager();
        // 分组标题占满一行，服务项占一格
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int i) {
                // For types [0,1,1,0,1], both headers span 4 and each service spans 1. Any type
                // other than 1 also spans 4, even though onCreateViewHolder builds a service cell
                // for it.
                if (getItemViewType(i) != 1) {
                    return 4;
                } else
                    return 1;
            }
        });
    }


    @Override
    public void onBindViewHolder(androidx.recyclerview.widget.RecyclerView
                                   .ViewHolder viewHolder, int position) {
        final HashMap<String, String> item = items.get(position);
        if (getItemViewType(position) == 0) {
            String groupName = item.get("service_name");
            GroupViewHolder group = (GroupViewHolder) viewHolder;

            // Header holders are marked non-recyclable, so their views are dropped rather than
            // reused.
            group.setIsRecyclable(false);
            group.titleView.setText(groupName);
        } else {
            String serviceName = item.get("service_name");
            ServiceViewHolder holder = (ServiceViewHolder) viewHolder;
            // The position is kept on the root's tag and read at click time.
            holder.getRootView().setTag(position);
            holder.getRootView().setOnClickListener(v -> dispatcher.onServiceSelected((Integer) v.getTag()));
            holder.nameView.setText(serviceName);

            // 服务提供ICON
            String uri = item.get("app_icon_url");
            imageLoader.displayImage(uri, holder.iconView);

            // 点击添加
            holder.addView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onMapUpdated(item);
                }
            });

            // 是否是已添加的服务
            boolean isAdd = "1".equals(item.get("is_added"));
            if (isAdd) {
                holder.addView.setVisibility(View.GONE);
            } else {
                holder.addView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public androidx.recyclerview.widget.RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int
            viewType) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Zero inflates the group title. Every other type inflates the service cell with the list
        // background.
        if (viewType == 0) {
            View view = inflater.inflate(R.layout.all_item_group, viewGroup, false);
            return new GroupViewHolder(view);
        } else {
            View view = inflater.inflate(R.layout.item_serviced_all, viewGroup, false);
            view.setBackgroundResource(R.drawable.list);
            return new ServiceViewHolder(view);
        }
    }

    private class ServiceViewHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder {
        private ImageView iconView;
        private TextView nameView;
        private ImageView addView;
        private View rootView;

        private ServiceViewHolder(View itemView) {
            super(itemView);
            this.rootView = itemView;
            iconView = itemView.findViewById(R.id.item_service_all_icon);
            nameView = itemView.findViewById(R.id.item_service_all_name);
            addView = itemView.findViewById(R.id.item_service_all_add);
        }

        private View getRootView() {
            return rootView;
        }
    }

    private class GroupViewHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder {
        private TextView titleView;

        private GroupViewHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.all_item_group_name);
        }
    }
}
