/*
 * Top-anchored reminder for a schedule entry that cannot be cancelled, built from a map of strings
 * and shown as soon as it is constructed. It fills in the title, a formatted time range and the
 * location, then runs a CountDownTimer that rewrites the remaining minutes once a minute. Either
 * button stops the timer, closes the dialog and reports the entry's id to StatusListener: true for
 * the check button and false for the other. The keys read are ScheduleId, Title, Location,
 * StartTime, EndTime and RemindTime, with times in yyyy-MM-dd HH:mm:ss form.
 */
package app.dialog;

import android.content.Context;
import android.os.CountDownTimer;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;

import app.ui.listener.StatusListener;

import com.lanmenix.nongzhi.R;
import com.lanmenix.utility.ActivityHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class ScheduleRemindDialog implements View.OnClickListener{
    /**
     * Held from construction so onClick can pass it back along with the button's result.
     */
    private String scheduleId;
    private AppCompatDialog dialog;
    private TextView timer;
    private StatusListener listen;
    /**
     * Started in the constructor and cancelled in onClick, so it stops rewriting a view that is
     * already closed.
     */
    private CountDownTimer downTimer;

    public ScheduleRemindDialog(Context context, StatusListener listener, HashMap<String, String> data) {
        listen = listener;
        dialog = new AppCompatDialog(context, R.style.AlertTheme);
        // The back key cannot close it, so the two buttons are the only way out.
        dialog.setCancelable(false);
        dialog.show();

        // 获取待办事件ID；
        scheduleId = data.get("ScheduleId");

        Window window = dialog.getWindow();
        if (window == null)
            return;

        window.setContentView(R.layout.schedule_remind);
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.TOP;
        // Pushes the window 50 dp down from the top edge, converted to pixels for the current
        // screen.
        params.y = ActivityHelper.dpToPx(context, 50);
        window.setAttributes(params);

        TextView title = window.findViewById(R.id.schedule_remind_tv_title);
        TextView time = window.findViewById(R.id.schedule_remind_tv_time);
        TextView location = window.findViewById(R.id.schedule_remind_tv_location);
        timer = window.findViewById(R.id.schedule_remind_tv_timer);

        title.setText(data.get("Title"));
        time.setText(formatScheduleTime(data));
        location.setText(data.get("Location"));

        // Stays 0 when either time fails to parse; the label then reads 0 minutes and the timer
        // finishes at once with the started text.
        long recentTime = 0l;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        try {
            Date remindDate = format.parse(data.get("RemindTime"));
            Date beginDate = format.parse(data.get("StartTime"));
            // The countdown length is the gap from the remind time to the start time, not from the
            // current time. Example: remind at 09:30:00 and start at 10:00:00 gives 1,800,000 ms.
            recentTime = beginDate.getTime() - remindDate.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Integer division rounds down to whole minutes: 1,800,000 ms gives 30, and 89,999 ms
        // gives 1.
        timer.setText(recentTime/1000/60+"分钟后");

        // 1分钟频率
        downTimer = new CountDownTimer(recentTime, 60 * 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                timer.setText(millisUntilFinished/1000/60+"分钟后");
            }

            @Override
            public void onFinish() {
                timer.setText("已开始");
            }
        };
        downTimer.start();

        Button check = window.findViewById(R.id.schedule_remind_btn_check);
        Button confirm = window.findViewById(R.id.schedule_remind_btn_confirm);
        check.setOnClickListener(this);
        confirm.setOnClickListener(this);

    }

    /**
     * Builds month and day, the weekday, and then the start and end clock times joined by a dash,
     * for example the day part, 周一 and 09:30-11:00 for a Monday entry. Returns an empty string if
     * either time fails to parse.
     */
    private String formatScheduleTime(HashMap<String, String> data) {
        String start = data.get("StartTime");
        String end = data.get("EndTime");
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        String result = "";
        try {
            Date begin = dateFormat.parse(start);
            Date finish = dateFormat.parse(end);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(begin);

            String week = "";
            // Exactly one of these seven checks matches, and it picks the weekday label for the
            // start date.
            if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
                week = week+"周日";
            if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY)
                week = week+"周一";
            if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY)
                week = week+"周二";
            if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.WEDNESDAY)
                week = week+"周三";
            if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY)
                week = week+"周四";
            if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY)
                week = week+"周五";
            if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY)
                week = week+"周六";

            SimpleDateFormat dayFormat = new SimpleDateFormat("M月d日", Locale.CHINA);
            String date = dayFormat.format(begin);
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.CHINA);
            // Only the start date is shown; the end time contributes just its clock time.
            result = date+" "+week+" "+timeFormat.format(begin)+"-"+timeFormat.format(finish);


        } catch (ParseException e) {
            e.printStackTrace();
        }
        return result;
    }

    @Override
    public void onClick(View v) {
        // Closes and stops the countdown before reporting, even when there is no listener.
        downTimer.cancel();
        dialog.dismiss();
        if (listen == null)
            return;
        // Any button other than the check button reports false.
        if (v.getId()== R.id.schedule_remind_btn_check)
            listen.onStatusChanged(true, scheduleId);
        else
            listen.onStatusChanged(false, scheduleId);
    }
}
