/*
 * A list of security questions: each row shows "mbwt", and its content section is hidden when
 * "isAdded" is "1". Rows are reused through a view holder stored in the tag.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmenix.nongzhi.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 密保问题列表适配器
 */
public class PasswordQuestionAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private ArrayList<HashMap<String, String>> items;

    public PasswordQuestionAdapter(Context context, ArrayList<HashMap<String, String>> items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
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
        // The id is the position.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // The layout is inflated and the holder built only when no recycled view is passed in.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.password_question_item, parent, false);
            holder = new ViewHolder();
            holder.nameView = convertView.
                    findViewById(R.id.pwd_question_item_name);
            holder.contentView = convertView
                    .findViewById(R.id.pwd_question_item_content);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Only "1" hides the section; a null or any other value shows it. Both branches set
        // visibility so recycled rows reset.
        if ("1".equals(items.get(position).get("isAdded"))) {
            holder.contentView.setVisibility(View.GONE);
        } else {
            holder.contentView.setVisibility(View.VISIBLE);
        }
        holder.nameView.setText(items.get(position).get("mbwt"));
        return convertView;
    }

    /**
     * Stored in the row's tag so a reused row skips findViewById.
     */
    private class ViewHolder {
        TextView nameView;
        LinearLayout contentView;
    }

}
