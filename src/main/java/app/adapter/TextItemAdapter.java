/*
 * A RecyclerView adapter for one-text rows, whose layout and view id the caller passes in. Only
 * the first key and the first id are used. Each text view is tagged with its position and given
 * the same click listener, so one handler serves every row.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 文本适配器
 */
public class TextItemAdapter extends androidx.recyclerview.widget.RecyclerView.Adapter {

    private ArrayList<HashMap<String, String>> items;
    private int layoutId;
    private LayoutInflater inflater;
    private String[] fromKeys;
    private int[] toIds;
    /**
     * Assigned to rows at bind time, so setting it later reaches only rows bound afterwards.
     */
    private View.OnClickListener clickListener;

    public TextItemAdapter(Context context, ArrayList<HashMap<String, String>> items, int
            layoutId, String[] fromKeys, int[] toIds) {
        this.items = items;
        this.inflater = LayoutInflater.from(context);
        this.layoutId = layoutId;
        this.fromKeys = fromKeys;
        this.toIds = toIds;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder itemHolder = (ViewHolder) holder;
        TextView nameView = itemHolder.nameView;
        // Only fromKeys[0] and toIds[0] are read; any other entries are unused.
        nameView.setText(items.get(position).get(fromKeys[0]));
        // The position goes on the tag so the shared listener can tell which row was tapped.
        nameView.setTag(position);
        nameView.setOnClickListener(clickListener);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        view = inflater.inflate(layoutId, parent, false);
        ViewHolder holder = new ViewHolder(view);
        // The holder's text view is set here rather than in its constructor.
        holder.nameView = view.findViewById(toIds[0]);
        return holder;
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    private class ViewHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder {
        TextView nameView;

        private ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
