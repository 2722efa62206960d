/*
 * A ViewPager adapter with one message-category list per page, where page n shows the maps in
 * pages.get(n). Tapping a category starts MessageExpanded with that category's name and type.
 * notifyDataSetChanged sets a counter that makes getItemPosition answer POSITION_NONE, so the
 * pager destroys and rebuilds the pages it already holds with the new data. setPrimaryItem passes
 * the current page index to the PageListener, so that listener has to be set before the pager
 * shows pages.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lanmenix.easytong.MessageExpanded;
import com.lanmenix.nongzhi.R;

import app.ui.listener.PageListener;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 消息中心 ViewPage 适配器
 */
public class MessagePagerAdapter extends androidx.viewpager.widget.PagerAdapter {

    /**
     * The number of getItemPosition calls still to answer POSITION_NONE. Each notifyDataSetChanged
     * sets it to the page count.
     */
    private int pendingRemovals = 0;
    private Context context;
    private ArrayList<ArrayList<HashMap<String, String>>> pages;
    /**
     * Both this field and messageAdapter are replaced on every instantiateItem call. They hold the
     * page built last, which can be a neighbour the pager builds ahead of the visible page.
     */
    private ArrayList<HashMap<String, String>> currentItems;
    private PageListener pageListener;
    private MessageCategoryAdapter messageAdapter;

    public MessagePagerAdapter(Context context, ArrayList<ArrayList<HashMap<String,
            String>>> pages) {
        this.context = context;
        this.pages = pages;
    }

    public void setPageListener(PageListener pageListener) {
        this.pageListener = pageListener;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object is the View that instantiateItem returned, so it can be removed directly.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        // A null page list counts as zero pages.
        return pages == null ? 0 : pages.size();
    }

    @Override
    public int getItemPosition(Object object) {
        // 刷新后让已有页面重新创建
        if (pendingRemovals > 0) {
            // With 3 pages, a refresh sets the counter to 3. The next three calls return
            // POSITION_NONE, and later calls fall back to the default.
            pendingRemovals--;
            return POSITION_NONE;
        }
        return super.getItemPosition(object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = LayoutInflater.from(context).inflate(R.layout.messages_fragment, container,
                false);
        ListView messageLv = view.findViewById(R.id.messages_lv);


        LinearLayout blankLl = view.findViewById(R.id.message_ll_blank);

        currentItems = pages.get(position);
        // An empty page hides the list and shows the blank layout. The page is inflated fresh
        // every time, so a non-empty page keeps the layout's default visibility.
        if (currentItems.size() == 0) {
            messageLv.setVisibility(View.GONE);
            blankLl.setVisibility(View.VISIBLE);
        }
        messageAdapter = new MessageCategoryAdapter(context, currentItems);
        messageLv.setAdapter(messageAdapter);
        // The listener keeps its own reference to this page's list, so its clicks stay tied to
        // this page after currentItems moves on.
        messageLv.setOnItemClickListener(new
                MessageItemClickListener(currentItems));
        view.setTag(position);
        container.addView(view);
        return view;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The page key is the view itself, which is the object instantiateItem returns.
        return view == object;
    }

    @Override
    public void notifyDataSetChanged() {
        // The counter is set before super so the getItemPosition calls it triggers already see it.
        pendingRemovals = getCount();
        super.notifyDataSetChanged();
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // The pager may call this again for the same position, so the listener can receive
        // repeated indexes.
        pageListener.onPageSelected(position, "");
    }

    /**
     * 消息项点击
     */
    private class MessageItemClickListener implements AdapterView.OnItemClickListener {
        private ArrayList<HashMap<String, String>> items;

        private MessageItemClickListener(ArrayList<HashMap<String, String>> items) {
            this.items = items;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // "message_type_name" becomes the "Title" extra and "message_type" becomes "appId".
            // The "messageType" extra is read from a separate key with that exact name.
            String categoryName = items.get(position).get("message_type_name");
            String categoryId = items.get(position).get("message_type");
            Intent intent = new Intent(context, MessageExpanded.class);
            intent.putExtra("Title", categoryName);
            intent.putExtra("messageType",
                    items.get(position).get("messageType"));
            intent.putExtra("appId", categoryId);
            context.startActivity(intent);
        }
    }
}
