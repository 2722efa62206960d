/*
 * An expandable list adapter whose group rows use the superclass binding while child rows go
 * through its own bindView. A TextView gets a string value, and an ImageView gets a drawable
 * resource id parsed from a string.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

public class StyledExpandableAdapter extends SimpleExpandableListAdapter {

    /**
     * Its own references to the child data and mappings, so getChildView can bind children without
     * the superclass binder.
     */
    private List<? extends List<? extends Map<String, ?>>> childData;
    private String[] childFrom;
    private int[] childTo;

    public StyledExpandableAdapter(Context context,
                                   List<? extends Map<String, ?>> groupData, int groupLayout,
                                   String[] groupFrom, int[] groupTo,
                                   List<? extends List<? extends Map<String, ?>>> childData, int childLayout,
                                   String[] childFrom, int[] childTo) {
        super(context, groupData, groupLayout,
                groupFrom, groupTo,
                childData, childLayout,
                childFrom, childTo);
        this.childData = childData;
        this.childFrom = childFrom;
        this.childTo = childTo;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        // A child view is created only when there is nothing to reuse, and the isLastChild flag
        // goes to the superclass's newChildView.
        if (convertView == null) {
            convertView = newChildView(isLastChild, parent);
        }

        Map<String, ?> data = childData.get(groupPosition).get(
                childPosition);

        // Every mapped view is rewritten on each call so a reused view shows the current child.
        bindView(convertView, data, childFrom, childTo);

        return convertView;
    }

    // ImageView 对应的值为图片资源 ID 的字符串
    private void bindView(View view, Map<String, ?> data, String[] from, int[] to) {
        // from and to pair up by index, so from needs at least as many entries as to. Ids missing
        // from the layout, and views that are neither text nor image, are skipped. An image value
        // must be a String such as String.valueOf of a drawable id; a non-String value throws
        // ClassCastException and a non-numeric one throws NumberFormatException.
        for (int i = 0, len = to.length; i < len; i++) {
            View v = view.findViewById(to[i]);
            if (v != null) {
                if (v instanceof TextView) {
                    ((TextView) v).setText((String) data.get(from[i]));
                } else if (v instanceof ImageView) {
                    ((ImageView) v).setImageResource(Integer.parseInt((String) data.get(from[i])));
                }
            }
        }
    }
}
