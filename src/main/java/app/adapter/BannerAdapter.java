/*
 * Shows each banner map as a full-size, center-cropped ImageView in a ViewPager and reacts to taps
 * and page changes. A tap finds its banner through the position stored in the view's tag. A banner
 * that allows a jump either opens H5Activity at once, or first runs a ticket request through
 * ActivityHelper, which calls back into runTask and then onTaskSucceeded or onTaskFailed. The
 * clicked field carries the tapped banner across that round trip, so openBanner and runTask read
 * the banner of the latest tap.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.lanmenix.easytong.AccountLogin;
import com.lanmenix.easytong.H5Activity;
import com.lanmenix.utility.ActivityHelper;
import com.lanmenix.utility.ApiRequest;
import com.lanmenix.utility.ImageLoader;
import com.lanmenix.utility.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;

import app.ui.listener.AppConfig;
import app.ui.listener.ItemListener;

/**
 * 首页轮播图适配器。每页一张图，is_jump 为 "1" 时点击打开 jump_url；
 * 翻到某页时按该页 extra_parm 里的名称通知加载同名的标题背景。
 */
public class BannerAdapter extends PagerAdapter implements View.OnClickListener, ItemListener {
    private static final String GET_ST = "/eusp-unify-terminal/app-user/getSt";
    private Context context;
    private ArrayList<HashMap<String, String>> banners;
    private ImageLoader imageLoader;
    private AppConfig titleBackgroundListener;
    /**
     * Last page reported to the title-background listener. Starting at -1 guarantees that the
     * first setPrimaryItem call always fires.
     */
    private int shownPosition = -1;
    private ActivityHelper helper;
    /**
     * Banner of the most recent tap that passed the jump checks. It is set before either branch in
     * onClick so that openBanner and runTask can read it later.
     */
    private HashMap<String, String> clicked;

    /**
     * The list is kept by reference and read live by getCount and every lookup, so any change to
     * it must be followed by notifyDataSetChanged.
     */
    public BannerAdapter(Context context, ArrayList<HashMap<String, String>> banners) {
        this.context = context;
        this.banners = banners;
        imageLoader = new ImageLoader(context);
    }

    public void setTitleBackgroundListener(AppConfig titleBackgroundListener) {
        this.titleBackgroundListener = titleBackgroundListener;
    }

    @Override
    public int getCount() {
        return banners.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // This position tag is the only link from a tapped view back to its banner map in onClick.
        imageView.setTag(position);
        imageView.setOnClickListener(this);
        imageLoader.displayImage(banners.get(position).get("url"), imageView);
        container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    /**
     * extra_parm 形如 "abcdefTOP-1"：六位前缀后到 '-' 为名称，标题背景是同名且标记为 "2" 的那条
     */
    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        super.setPrimaryItem(container, position, object);
        // ViewPager can call setPrimaryItem more than once for the same page. This guard makes the
        // listener fire only when the primary page actually changes.
        if (position == shownPosition) {
            return;
        }
        shownPosition = position;
        String extraParm = banners.get(position).get("extra_parm");
        // The name runs from index 6 up to the first '-'. Example: "abcdefTOP-1" has '-' at index
        // 9, so substring(6, 9) gives "TOP".
        titleBackgroundListener.loadTitleBackground(position, extraParm.substring(6, extraParm.indexOf("-")));
    }

    @Override
    public void onClick(View v) {
        HashMap<String, String> banner = banners.get((Integer) v.getTag());
        // Taps do nothing unless is_jump is exactly "1" and jump_url is non-empty. In that case
        // clicked keeps its previous value.
        if (!"1".equals(banner.get("is_jump")) || StringUtils.isEmpty(banner.get("jump_url"))) {
            return;
        }
        // need_cas_st 为 "1" 时先取票据（getSt），H5Activity 再把它拼到地址上
        clicked = banner;
        if ("1".equals(banner.get("need_cas_st"))) {
            helper = new ActivityHelper((Activity) context);
            // runTask and onTaskFailed use the helper built here, so each tap that needs a ticket
            // gets its own instance. The context must be an Activity for this cast to succeed.
            helper.startTask(this, 1);
        } else {
            openBanner();
        }
    }

    private void openBanner() {
        HashMap<String, String> banner = clicked;
        Intent intent = new Intent(context, H5Activity.class);
        intent.putExtra("url", banner.get("jump_url"));
        intent.putExtra("need_cas_st", banner.get("need_cas_st"));
        context.startActivity(intent);
    }

    @Override
    public boolean runTask(int id) {
        // Takes login_token from the helper's data for the login endpoint and builds the getSt
        // parameters with this banner's cas_service. The boolean from checkSecureEmpty becomes the
        // task result.
        String token = helper.getDataField("/eusp-unify-terminal/app-user/login", "login_token");
        return helper.checkSecureEmpty("https://gateway.campus.example", GET_ST,
                ApiRequest.buildServiceParams(token, "", clicked.get("cas_service")));
    }

    @Override
    public void onTaskSucceeded(int id) {
        openBanner();
    }

    @Override
    public void onTaskFailed(int id) {
        // A failure with this exact result code sends the user to AccountLogin. Any other failure
        // only shows the message returned for GET_ST.
        if ("100041".equals(helper.getResultCode(GET_ST))) {
            context.startActivity(new Intent(context, AccountLogin.class));
        } else {
            helper.showToast(helper.getMessageText(GET_ST));
        }
    }
}
