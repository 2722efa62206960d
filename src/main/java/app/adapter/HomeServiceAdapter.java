/*
 * Feeds a RecyclerView grid that mixes group titles and service items, with each map's "Type"
 * value choosing the kind: 0 gives a title row and any other value an item row.
 * onAttachedToRecyclerView gives type 1 a span of one and every other type a span of 4. Tapping an
 * item row passes the position stored in its tag to a ServiceItemDispatcher built over the same
 * list. Item icons are loaded by URL through ImageLoader.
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

import java.util.ArrayList;
import java.util.HashMap;

public class HomeServiceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    private Activity activity;
    private ArrayList<HashMap<String, String>> items;
    private ServiceItemDispatcher clickHandler;
    private ImageLoader imageLoader;

    public HomeServiceAdapter(Activity activity, ArrayList<HashMap<String, String>> items) {
        this.items = items;
        this.activity = activity;
        this.clickHandler = new ServiceItemDispatcher(activity, items);
        imageLoader = new ImageLoader(activity);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        // viewType is the number getItemViewType parsed from "Type"; only 0 gets the title layout,
        // and every other value gets the clickable item layout.
        if (viewType == 0) {
            View view = inflater.inflate(R.layout.all_item_group, parent,
                    false);
            return new TitleHolder(view);
        } else {
            View view = inflater.inflate(R.layout.home_item, parent, false);
            // The listener is set once per created view; which item was tapped is read from the
            // view's tag when the click happens.
            view.setOnClickListener(this);
            view.setBackgroundResource(R.drawable.list);
            return new ItemHolder(view);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The view type is looked up again here rather than from the holder's class, so it must
        // give the same value it gave when the holder was created.
        if (getItemViewType(position) == 0) {
            String title = items.get(position).get("service_name");
            TitleHolder groupHolder = (TitleHolder) holder;
            // Title holders are never recycled, so the GONE set on the title at position 0, which
            // is never reset, can't appear on another title.
            groupHolder.setIsRecyclable(false);
            groupHolder.title.setText(title);
            if (position == 0) {
                groupHolder.title.setVisibility(View.GONE);
            }
        } else {
            String title = items.get(position).get("service_name");
            String isNew = items.get(position).get("is_new");
            ItemHolder itemHolder = (ItemHolder) holder;

            // The position is stored as a boxed Integer; onClick casts it back and hands it to the
            // dispatcher.
            itemHolder.getItemView().setTag(position);
            itemHolder.name.setText(title);

            String picUrl = items.get(position).get("app_icon_url");
            imageLoader.displayImage(picUrl, itemHolder.icon);

            // An is_new of "0" shows the badge; any other value, or a missing key, hides it.
            if ("0".equals(isNew)) {
                itemHolder.newBadge.setVisibility(View.VISIBLE);
            } else {
                itemHolder.newBadge.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        int position = (Integer) v.getTag();
        clickHandler.onServiceSelected(position);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // The RecyclerView must already have a GridLayoutManager when the adapter is attached; any
        // other manager makes this cast throw ClassCastException.
        GridLayoutManager manager = (GridLayoutManager) recyclerView.getLayoutManager();
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // For example, a "Type" of 1 takes 1 span, while a title (0) takes 4.
                return getItemViewType(position) == 1 ? 1 : 4;
            }
        });
    }

    @Override
    public int getItemViewType(int position) {
        // A missing or non-numeric "Type" makes parseInt throw NumberFormatException; this value
        // drives holder creation, binding and span size alike.
        return Integer.parseInt(items.get(position).get("Type"));
    }

    private class TitleHolder extends RecyclerView.ViewHolder {
        private TextView title;

        private TitleHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.all_item_group_name);
        }
    }

    /**
     * Holds the item view and its icon, name and badge views, found once when the holder is
     * created.
     */
    private class ItemHolder extends RecyclerView.ViewHolder {
        private View itemView;
        private ImageView icon;
        private TextView name;
        private ImageView newBadge;

        private ItemHolder(View itemView) {
            super(itemView);
            this.itemView = itemView;
            this.icon = (ImageView) itemView.findViewById(R.id.home_item_icon);
            this.name = (TextView) itemView.findViewById(R.id.home_item_name);
            this.newBadge = (ImageView) itemView.findViewById(R.id.home_item_is_new);
        }

        private View getItemView() {
            return itemView;
        }
    }
}
