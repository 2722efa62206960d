/*
 * Shows handling records in my_handle_item rows, each a map of strings keyed Content, CreateTime,
 * DoneFlag, DoneContent, ScoreFlag and Score. A DoneFlag of "0" marks the record untreated and
 * hides the result block; any other value shows DoneContent as the result. A ScoreFlag other than
 * "0" reveals the evaluation block, with an icon picked from Score. Each getView call first copies
 * the row's values into instance fields and then binds from them.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmenix.nongzhi.R;

import java.util.ArrayList;
import java.util.HashMap;

public class HandleRecordAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ArrayList<HashMap<String, String>> records;

	public HandleRecordAdapter(Context context,
			ArrayList<HashMap<String, String>> records) {
		this.records = records;
		this.inflater = LayoutInflater.from(context);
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
		RecordHolder holder;
		// Child views are looked up once per inflated row and cached in a RecordHolder kept as the
		// row's tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.my_handle_item, parent,
					false);
			holder = new RecordHolder();
			holder.contentView = (TextView) convertView
					.findViewById(R.id.advice_item_content);
			holder.timeView = (TextView) convertView
					.findViewById(R.id.advice_item_time);
			holder.handledLabel = (TextView) convertView
					.findViewById(R.id.has_handle);
			holder.handledResult = (TextView) convertView
					.findViewById(R.id.handled_result);
			holder.evaluateIcon = (ImageView) convertView
					.findViewById(R.id.evaluate_result);
			holder.splitLine = convertView.findViewById(R.id.split_line);
			holder.resultLayout = (LinearLayout) convertView
					.findViewById(R.id.result_layout);
            holder.handledResult = (TextView) convertView
                    .findViewById(R.id.handled_result);
            holder.evaluateLayout = (LinearLayout) convertView.findViewById(R.id.evaluate_layout);
			convertView.setTag(holder);
		} else {
			holder = (RecordHolder) convertView.getTag();
		}
		// DoneFlag and ScoreFlag are compared with equals on the value itself, so both keys must
		// be present; a missing key gives null and the comparison throws NullPointerException.
		content = records.get(position).get("Content");
		createTime = records.get(position).get("CreateTime");
		doneFlag = records.get(position).get("DoneFlag");
		doneContent = records.get(position).get("DoneContent");
		scoreFlag = records.get(position).get("ScoreFlag");
		score = records.get(position).get("Score");

		// bind data to views.
		holder.contentView.setText(content);
		holder.timeView.setText(createTime);
        // The result layout's visibility is set again just below from DoneFlag alone, and that
        // later value is what stays; for example, DoneFlag "0" with ScoreFlag "1" ends with the
        // result layout GONE.
        if (doneFlag.equals("0") && scoreFlag.equals("0")) {
			holder.resultLayout.setVisibility(View.GONE);
		} else {
            holder.resultLayout.setVisibility(View.VISIBLE);
        }
		if (doneFlag.equals("0")) {
			holder.handledLabel.setText(R.string.untreated_type);
            holder.resultLayout.setVisibility(View.GONE);
		} else {
			holder.handledLabel.setText(R.string.processed_type);
            holder.resultLayout.setVisibility(View.VISIBLE);
            holder.handledResult.setText(doneContent);
		}
		if (scoreFlag.equals("0")) {
            holder.evaluateLayout.setVisibility(View.GONE);
		} else {
            holder.evaluateLayout.setVisibility(View.VISIBLE);
			// Score is read only when ScoreFlag isn't "0": "1", "2" and "3" pick the discontent,
			// general and satisfaction icons, and any other value picks the fabulous icon.
			if (score.equals("1")) {
				holder.evaluateIcon.setImageResource(R.drawable.discontent_selected);
			} else if (score.equals("2")) {
				holder.evaluateIcon.setImageResource(R.drawable.general_selected);
			} else if (score.equals("3")) {
				holder.evaluateIcon.setImageResource(R.drawable.satisfaction_selected);
			} else {
				holder.evaluateIcon.setImageResource(R.drawable.fabulous_selected);
			}
		}

		return convertView;
	}

	/**
	 * These fields hold the current row's values only while getView runs; each call overwrites
	 * them.
	 */
	private String doneFlag;
	private String doneContent;
	private String scoreFlag;
	private String score;
	private String content;
	private String createTime;

	/**
	 * Holds the looked-up child views of one row so rebinding a recycled row skips findViewById.
	 */
	private class RecordHolder {
		TextView contentView;
		TextView timeView;
		TextView handledLabel;
		TextView handledResult;
		ImageView evaluateIcon;
		View splitLine;
		LinearLayout resultLayout;
        LinearLayout evaluateLayout;
	}
}
