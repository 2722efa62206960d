/*
 * Shows the user's services as icons in a RecyclerView grid, one item_all_my_service view per map,
 * with each icon loaded by URL from app_icon_url. Tapping an icon passes its position to a
 * ServiceItemDispatcher built over the same list. onAttachedToRecyclerView sets every position's
 * span size to 5, and it needs a GridLayoutManager already set.
 */
package app.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanmenix.nongzhi.R;
import com.lanmenix.utility.ImageLoader;
import com.lanmenix.utility.ServiceItemDispatcher;

import java.util.ArrayList;
import java.util.HashMap;

public class MyServiceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    private Activity activity;
    private ArrayList<HashMap<String, String>> items;
    private ServiceItemDispatcher clickHandler;
    private ImageLoader imageLoader;

    public MyServiceAdapter(Activity activity, ArrayList<HashMap<String, String>> items) {
        this.items = items;
        this.activity = activity;
        this.clickHandler = new ServiceItemDispatcher(activity, items);
        imageLoader = new ImageLoader(activity);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(activity);
        // There is one view type, so viewType is ignored and every holder uses the same layout.
        View view = inflater.inflate(R.layout.item_all_my_service, parent, false);
        return new ServiceHolder(view);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ServiceHolder itemHolder = (ServiceHolder) holder;
        String picUrl = items.get(position).get("app_icon_url");
        imageLoader.displayImage(picUrl, itemHolder.icon);
        // The tag is rewritten on every bind, so a recycled icon reports the position it is
        // showing now, not the one it was created for.
        itemHolder.icon.setTag(position);
        itemHolder.icon.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The tag set in onBindViewHolder is cast back to Integer; the dispatcher decides what the
        // selected service does.
        int position = (Integer) v.getTag();
        clickHandler.onServiceSelected(position);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // The RecyclerView must already hold a GridLayoutManager when this adapter is attached, or
        // the cast throws ClassCastException.
        GridLayoutManager manager = (GridLayoutManager) recyclerView.getLayoutManager();
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Every position asks for 5 spans, whatever its content.
                return 5;
            }
        });
    }

    /**
     * Holds the icon view, found once when the holder is created.
     */
    private class ServiceHolder extends RecyclerView.ViewHolder {
        private ImageView icon;

        private ServiceHolder(View itemView) {
            super(itemView);
            this.icon = (ImageView) itemView.findViewById(R.id.item_all_my_service_icon);
        }
    }
}
