/*
 * A list of service orders. getView turns "Status" "1" to "4" into a label, colors status "2"
 * blue, renders "ServiceMessage" as HTML and reformats "Time". One action button per row is shown
 * by two flags. The adapter is the button's click listener: it reads the row position from the
 * button's keyed tag and passes it to the ValueListener set by setActionListener.
 */
package app.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.lanmenix.nongzhi.R;

import app.ui.listener.ValueListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * 服务工单适配器
 */
public class ServiceOrderAdapter extends BaseAdapter implements View.OnClickListener {

    private Context context;
    private LayoutInflater inflater;
    private ArrayList<HashMap<String, String>> items;
    /**
     * Null until setActionListener is called; clicks before then are ignored.
     */
    private ValueListener actionListener;

    public ServiceOrderAdapter(Context context, ArrayList<HashMap<String, String>> items) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" and returns month and day with 月/日 plus hour and minute,
     * dropping the year and seconds. Input that fails to parse is printed as a stack trace and
     * returned unchanged.
     */
    private String formatTime(String inputTime) {

        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        SimpleDateFormat outputFormat = new SimpleDateFormat("MM月dd日 HH:mm", Locale.CHINA);
        Date date;
        try {
            date = inputFormat.parse(inputTime);
            return outputFormat.format(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return inputTime;

    }

    public void setActionListener(ValueListener listener) {
        actionListener = listener;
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        HashMap<String, String> order = items.get(position);

        // "Status" maps first to a state index of 0 to 3 and then to a label. Any other value
        // leaves state at -1 and the label empty. A null "Status" makes the string switch throw
        // NullPointerException.
        int state = -1;
        String status = order.get("Status");
        switch (status) {
            case "1":
                state = 0;
                break;
            case "2":
                state = 1;
                break;
            case "3":
                state = 2;
                break;
            case "4":
                state = 3;
                break;
        }
        String statusStr = "";
        switch (state) {
            case 0:
                statusStr = "进行中";
                break;
            case 1:
                statusStr = "已完成";
                break;
            case 2:
                statusStr = "已评价";
                break;
            case 3:
                statusStr = "已取消";
                break;
        }



        View view;
        // The layout is inflated and the holder filled only when no recycled view is passed in.
        if (convertView == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.item_services, parent, false);
            holder.nameView = view.findViewById(R.id.tv_service_name);
            holder.stateView = view.findViewById(R.id.tv_service_state);
            holder.messageView = view.findViewById(R.id.tv_service_message);
            holder.timeView = view.findViewById(R.id.tv_time);
            holder.actionButton = view.findViewById(R.id.btn_item);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            view = convertView;
        }

        // 名称
        holder.nameView.setText(order.get("OrderName"));

        // 状态
        holder.stateView.setText(statusStr);
        // Only status "2", the completed label, is blue; every other status is grey.
        if (status.equals("2")) {
            holder.stateView.setTextColor(context.getResources().getColor(R.color
                    .service_state_blue));
        } else {
            holder.stateView.setTextColor(context.getResources().getColor(R.color
                    .service_state_grey));
        }

        // 服务消息
        holder.messageView.setText(Html.fromHtml(order.get("ServiceMessage")));

        // 时间
        String timeStr = formatTime(order.get("Time"));
        holder.timeView.setText(timeStr);

        // 操作按钮
        holder.actionButton.setTag(R.id.service_item_btn, position);
        holder.actionButton.setOnClickListener(this);
        // The button is hidden first so a recycled row starts clean. If both flags are "1", the
        // second check runs last and the label ends as "完成". Both keys must be present, since
        // equals is called on their values.
        holder.actionButton.setVisibility(View.GONE);

        // 是否需要评价
        if (order.get("IsCanEvaluate").equals("1")) {
            holder.actionButton.setVisibility(View.VISIBLE);
            holder.actionButton.setText("评价");
        }

        // 是否需要完成
        if (order.get("IsShowCompleteBtn").equals("1")) {
            holder.actionButton.setVisibility(View.VISIBLE);
            holder.actionButton.setText("完成");
        }

        return view;
    }

    @Override
    public void onClick(View v) {
        // Only clicks from the button id are handled.
        if (v.getId() == R.id.btn_item) {
            // Unboxes the Integer that getView stored under the key.
            int position = (int) v.getTag(R.id.service_item_btn);

            if (actionListener != null) {
                actionListener.onValueChanged(position);
            }
        }
    }

    private class ViewHolder {
        TextView nameView;
        TextView stateView;
        TextView messageView;
        TextView timeView;
        Button actionButton;
    }

}
