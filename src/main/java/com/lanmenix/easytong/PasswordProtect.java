/*
 * Lets the user choose three security questions from a list fetched from the server, type an
 * answer to each, and submit them. onCreate starts task 1, which loads the questions into
 * questionList. Tapping a question field records its slot (1–3) in selectedQuestion and opens a
 * QuestionSelectDialog over that list. A pick fills that slot's id and text, then recomputes which
 * questions are taken. Save checks that all three questions and trimmed answers are non-empty,
 * then starts task 2, which sends the answer and id pairs with the "psd" extra; the task callbacks
 * close the loading dialog and act on the result.
 */
package com.lanmenix.easytong;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import app.dialog.QuestionSelectDialog;
import app.ui.listener.ItemListener;

import com.lanmenix.nongzhi.R;
import com.lanmenix.utility.ActivityHelper;
import com.lanmenix.utility.AesUtil;
import com.lanmenix.utility.ApiRequest;
import com.lanmenix.utility.ToastUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * 创建密保问题界面。用户填写密码保护问题答案，提交服务器。
 */
public class PasswordProtect extends BaseActivity implements ItemListener,
		View.OnClickListener, AdapterView.OnItemClickListener {

	/**
	 * The question fields act as clickable pickers, each paired with an answer field below it; the
	 * text they show is also kept in question1Text to question3Text.
	 */
	private EditText question1Edit;
	private EditText answer1Edit;
	private EditText question2Edit;
	private EditText answer2Edit;
	private EditText question3Edit;
	private EditText answer3Edit;

	private QuestionSelectDialog questionPicker;
	private ArrayList<HashMap<String, String>> questionList;
	private ArrayList<HashMap<String, String>> submitList;
	private ActivityHelper helper;

	/**
	 * Each slot's picked "bh" and "mbwt" values, set in onItemClick; they stay null until that
	 * slot is chosen, which onClick checks before saving.
	 */
	private String question1Id, question2Id, question3Id;
	private String question1Text, question2Text, question3Text;
	/**
	 * Trimmed answers captured in onClick right before task 2, so runTask always sends the values
	 * from the latest save tap.
	 */
	private String answer1, answer2, answer3;
	/**
	 * Comes from the "psd" extra; runTask replaces null with "" before building the submit
	 * request.
	 */
	private String protectPassword;
	/**
	 * Slot 1, 2 or 3 whose question field was tapped last; onItemClick writes the picked question
	 * into that slot and ignores any other value.
	 */
	private int selectedQuestion;

	/**
	 * 标记问题备选项中已经被选择的问题
	 */
	private void markAddedQuestions() {
		String[] addedQuestion = new String[3];
		addedQuestion[0] = question1Id;
		addedQuestion[1] = question2Id;
		addedQuestion[2] = question3Id;
		// Every item's "isAdded" flag is recomputed on each call, "1" if its "bh" equals any slot
		// id, else "0". For example, when slot 2 changes from question A to B, A drops back to
		// "0". An unset slot contributes null.
		for (HashMap<String, String> questionItem : questionList) {
			String bh = questionItem.get("bh");
			String isAdded = "0";
			if (Arrays.asList(addedQuestion).contains(bh)) {
				isAdded = "1";
			}
			questionItem.put("isAdded", isAdded);
		}
	}

	private void initViews() {

		String mailAccount = helper.getDataField("/eusp-unify-terminal/app-user/userInfo", "dzxx");
		// Addresses of 12 or more characters are cut to 11 first, then the last two characters become
		// "**". For example, 14 characters become 9 characters plus "**".
		if (mailAccount.length() >= 12) {
			mailAccount = mailAccount.substring(0, 11);
		}
		// Values of 3 to 11 characters keep all but their last two, e.g. 5 characters become 3
		// plus "**". With 2 or fewer, the "xykh" field is shown instead, unmasked.
		if (mailAccount.length() > 2) {
			mailAccount = mailAccount.substring(0, mailAccount.length() - 2) + "**";
		} else {
			mailAccount = helper.getDataField("/eusp-unify-terminal/app-user/userInfo", "xykh");
		}

		TextView mailAccountText = (TextView) findViewById(R.id.pwd_protect_mail_account);
		mailAccountText.setText(mailAccount);
		question1Edit = (EditText) findViewById(R.id.pwd_protect_question_1);
		question1Edit.setOnClickListener(this);
		answer1Edit = (EditText) findViewById(R.id.pwd_protect_answer_1);
		question2Edit = (EditText) findViewById(R.id.pwd_protect_question_2);
		question2Edit.setOnClickListener(this);
		answer2Edit = (EditText) findViewById(R.id.pwd_protect_answer_2);
		question3Edit = (EditText) findViewById(R.id.pwd_protect_question_3);
		question3Edit.setOnClickListener(this);
		answer3Edit = (EditText) findViewById(R.id.pwd_protect_answer_3);
	}

	/**
	 * 请求失败时，提示错误信息。
	 */
	@Override
	public void onTaskFailed(int id) {
		helper.dismissLoadingDialog();
		// The ids match runTask: 1 is the question-list fetch and 2 the answer submit. Each
		// failure toasts the message helper holds for that request's path.
		switch (id) {
		case 1:
			ToastUtils.showShort(helper.getMessageText("/eusp-terminal-user-center/grxxpz/questionList"));
			break;
		case 2:
			ToastUtils.showShort(helper.getMessageText("/eusp-terminal-user-center/grxxpz/setSecurityAnswer"));
			break;
		default:
			break;
		}
	}

	/**
	 * 请求成功时处理返回数据：加载问题列表，或跳转到设置成功界面。
	 */
	@Override
	public void onTaskSucceeded(int id) {
		helper.dismissLoadingDialog();
		switch (id) {
		case 1:
			// Fills questionList in place, the same list object that the picker dialog and
			// markAddedQuestions work on.
			helper.loadArray("/eusp-terminal-user-center/grxxpz/questionList", questionList);
			break;
		case 2:
			Intent intent = new Intent(this, PasswordProtectSucceed.class);
			startActivity(intent);
			// Finishing after starting the success screen keeps this form out of the back stack.
			this.finish();

			break;
		default:
			break;
		}
	}

	/**
	 * 生成请求参数并提交到服务器：获取问题列表，或提交三个问题的答案。
	 */
	@Override
	public boolean runTask(int id) {
		// Unknown ids return false without contacting helper. Otherwise the result is what
		// helper.checkSecureValue returns for the built path and message.
		boolean canDo = false;
		String url = "";
		String message = "";
		switch (id) {
		case 1:
			// The list request body is an empty JSON object, encrypted with AesUtil under the
			// prefix from ActivityHelper.buildPrefix.
			message = AesUtil.encrypt("{}", ActivityHelper.buildPrefix());
			url = "/eusp-terminal-user-center/grxxpz/questionList";
			break;
		case 2:
			if (protectPassword == null) {
				protectPassword = "";
			}
			// Cleared first so that repeated save taps send exactly three entries rather than
			// piling them up.
			submitList.clear();
			// Each entry pairs an answer under "mbda" with its question id under "mbxbh", in slot
			// order 1, 2, 3.
			HashMap<String, String> itemMap = new HashMap<String, String>();
			itemMap.put("mbda", answer1);
			itemMap.put("mbxbh", question1Id);
			submitList.add(itemMap);
			itemMap = new HashMap<String, String>();
			itemMap.put("mbda", answer2);
			itemMap.put("mbxbh", question2Id);
			submitList.add(itemMap);
			itemMap = new HashMap<String, String>();
			itemMap.put("mbda", answer3);
			itemMap.put("mbxbh", question3Id);
			submitList.add(itemMap);
			message = ApiRequest.buildJsonArrayParams("mbda", submitList,
					protectPassword);
			url = "/eusp-terminal-user-center/grxxpz/setSecurityAnswer";
			break;
		default:
			return canDo;
		}

		canDo = helper.checkSecureValue("https://gateway.campus.example", url, message);
		return canDo;
	}

	/**
	 * 根据点击的控件，保存密保答案或弹出对应的问题选择框。
	 * 
	 */
	@Override
	public void onClick(View v) {

		int id = v.getId();
		if (id == R.id.pwd_protect_save) {
			// An empty string counts as unchosen, the same as null.
			if (question1Text == null || "".equals(question1Text)
					|| question2Text == null || "".equals(question2Text)
					|| question3Text == null || "".equals(question3Text)) {
				ToastUtils.showShort("请先选择密保问题");
				return;
			}

			answer1 = answer1Edit.getText().toString().trim();
			answer2 = answer2Edit.getText().toString().trim();
			answer3 = answer3Edit.getText().toString().trim();
			if (answer1 == null || "".equals(answer1) || answer2 == null
					|| "".equals(answer2) || answer3 == null
					|| "".equals(answer3)) {

				ToastUtils.showShort("请先输入密保问题答案");
				return;
			}
			helper.startTask(this, 2);
		} else if (id == R.id.pwd_protect_question_1) {
			// Focus moves to the paired answer field, and each tap builds a new dialog over the
			// current questionList.
			selectedQuestion = 1;
			answer1Edit.requestFocus();
			questionPicker = new QuestionSelectDialog(this, questionList,
					this);
		} else if (id == R.id.pwd_protect_question_2) {
			selectedQuestion = 2;
			answer2Edit.requestFocus();
			questionPicker = new QuestionSelectDialog(this, questionList,
					this);
		} else if (id == R.id.pwd_protect_question_3) {
			selectedQuestion = 3;
			answer3Edit.requestFocus();
			questionPicker = new QuestionSelectDialog(this, questionList,
					this);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.password_protect);
		helper = new ActivityHelper(this);
		helper.setTitleText("密保问题");
		questionList = new ArrayList<HashMap<String, String>>();
		submitList = new ArrayList<HashMap<String, String>>();
		protectPassword = getIntent().getStringExtra("psd");
		initViews();
		// The loading dialog opened here is closed in whichever callback task 1 reaches.
		helper.showLoadingDialog();
		helper.startTask(this, 1);
	}

	/**
	 * 获取选择问题界面listview的点击内容，给问题题目编辑框赋值
	 * 
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
		questionPicker.dismiss();
		// The position indexes questionList directly, so this relies on the dialog listing the
		// items in that list's order.
		HashMap<String, String> item = questionList.get(position);
		switch (selectedQuestion) {
		case 1:
			question1Id = item.get("bh");
			question1Text = item.get("mbwt");
			question1Edit.setText(question1Text);
			break;
		case 2:
			question2Id = item.get("bh");
			question2Text = item.get("mbwt");
			question2Edit.setText(question2Text);
			break;
		case 3:
			question3Id = item.get("bh");
			question3Text = item.get("mbwt");
			question3Edit.setText(question3Text);
			break;
		}
		markAddedQuestions();
	}

}
