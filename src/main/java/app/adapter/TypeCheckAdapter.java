/*
 * A RecyclerView list of check boxes, one per type, each labelled from "TypeName" and identified
 * by "TypeNum". onClick records which codes are checked in a set, and each bind reads that set
 * back so reused boxes show their own row's state. The adapter is every box's click listener: it
 * records the new state first and then forwards the click to an optional outside listener.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * 多选适配器
 */
public class TypeCheckAdapter extends androidx.recyclerview.widget.RecyclerView.Adapter implements View.OnClickListener {

    private LayoutInflater inflater;
    private ArrayList<HashMap<String, String>> items;
    private int layoutId;
    private int[] fromIds;
    /**
     * Optional; null means clicks only update checkedCodes.
     */
    private View.OnClickListener clickListener;
    // 已勾选的 TypeNum
    private HashSet<String> checkedCodes = new HashSet<>();

    public TypeCheckAdapter(Context context, ArrayList<HashMap<String, String>> items, int layoutId, int[] fromIds) {
        this.items = items;
        this.inflater = LayoutInflater.from(context);
        this.layoutId = layoutId;
        this.fromIds = fromIds;

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ViewHolder itemHolder = (ViewHolder) holder;
        CheckBox checkBox = itemHolder.checkBox;
        String checkCode = items.get(position).get("TypeNum");
        String checkName = items.get(position).get("TypeName");

        // 设置items 里的值到相应的控件
        if (checkName.length() > 4) {
            checkName = checkName.substring(0, 4) + "...";
        }
        checkBox.setText(checkName);
        // The tag holds "TypeNum" so onClick knows which code to add or remove.
        checkBox.setTag(items.get(position).get("TypeNum"));
        // The checked state comes from checkedCodes by "TypeNum", so a recycled box shows its own
        // row's state.
        if (checkedCodes.contains(checkCode)) {
            checkBox.setChecked(true);
        } else {
            checkBox.setChecked(false);
        }
        checkBox.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // 记下该类型的勾选状态，再交给外部监听
        if (((CheckBox) v).isChecked()) {
            checkedCodes.add((String) v.getTag());
        } else {
            checkedCodes.remove(v.getTag());
        }
        // Called after the set is updated, so the outside listener sees the new selection.
        if (clickListener != null) {
            clickListener.onClick(v);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        view = inflater.inflate(layoutId, parent, false);
        ViewHolder holder = new ViewHolder(view);
        // Only fromIds[0] is used, to find the check box.
        holder.checkBox = view.findViewById(fromIds[0]);
        return holder;
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }


    private class ViewHolder extends androidx.recyclerview.widget.RecyclerView.ViewHolder {
        CheckBox checkBox;

        private ViewHolder(View itemView) {
            super(itemView);
        }
    }
}
