/*
 * Bottom sheet listing password questions from a list of string maps, shown as soon as it is
 * constructed. Taps on items go straight to the caller's item-click listener. Nothing here closes
 * the sheet when an item is chosen, so the caller closes it through dismiss().
 */
package app.dialog;

import android.content.Context;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatDialog;

import app.adapter.PasswordQuestionAdapter;

import com.lanmenix.nongzhi.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Dialog for password question selector;
 *
 */
public class QuestionSelectDialog {
    private AppCompatDialog dialog;
    private PasswordQuestionAdapter adapter;

    public QuestionSelectDialog(Context context, ArrayList<HashMap<String, String>> data, AdapterView.OnItemClickListener listener){
        dialog = new AppCompatDialog(context, R.style.AlertTheme);
        dialog.show();

        Window window = dialog.getWindow();
        if (window == null)
            return;
        WindowManager.LayoutParams params = window.getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.BOTTOM;
        window.setAttributes(params);
        window.setWindowAnimations(R.style.bottom_appearence);
        window.setContentView(R.layout.pwd_question_selector);

        ListView list = window.findViewById(R.id.pwd_question_list);
        // Each map in data is one row handed to PasswordQuestionAdapter.
        adapter = new PasswordQuestionAdapter(context, data);
        list.setAdapter(adapter);
        // The caller's listener receives the position and row view of the tapped item as
        // AdapterView passes them.
        list.setOnItemClickListener(listener);
    }

    public void dismiss(){
        dialog.dismiss();
    }
}
