/*
 * Resets a password with identity details: real name, an 18-character ID number, the currently
 * bound account and the new password entered twice. One TextWatcher shared by all five fields
 * enables the submit button only when every check passes. Submitting, by button tap or the
 * keyboard's done action on the new-password field, runs sub(). sub() posts the values from a
 * ThreadManager worker, then shows the server's "msg" on the UI thread and closes the screen when
 * the code is 0.
 */
package com.pelvevo.sdk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.pelvevo.sdk.JavaScript;
import com.pelvevo.sdk.utils.Http;
import com.pelvevo.sdk.utils.ItemView;
import com.pelvevo.sdk.utils.ThreadManager;

import java.net.URLEncoder;

import org.json.JSONObject;

//通过实名信息找回密码
public class PwdReqNameActivity extends Activity implements OnClickListener {

	public static final int IS_SDK = 0x0;

	private View titleBack;
	private TextView titleCont, titleBtn;
	private int contentId;
	private EditText nameET, numberET, accountET, new_pwdET, req_pwdET;
	private TextView subTV;
	/**
	 * Drawable ids for the enabled and disabled submit backgrounds, resolved by name; 0 if
	 * missing.
	 */
	private int greenDraw, grayDraw;

	protected void onDestroy() {
		super.onDestroy();
	}

	/**
	 * The JavaScript instance is created before initView because sub() builds its parameters from
	 * JavaScript.get().
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 动态加载布局
		contentId = getResources().getIdentifier(
				"net17998_activity_pwd_req_name", "layout", getPackageName());
		setContentView(contentId);
		
		if (null== JavaScript.get()) {
			new JavaScript(this);
		}
		initView();
	}

	private void initView() {
		greenDraw = getResources().getIdentifier(
				"net1798_66ac33_1234_100_1", "drawable", getPackageName());
		grayDraw = getResources().getIdentifier(
				"net1798_999999_1234_100_1", "drawable", getPackageName());

		// 组控件
		View nameV = findViewById(getResources().getIdentifier("net1798_pwd_name_name",
					"id", getPackageName()));
		View numberV = findViewById(getResources().getIdentifier("net1798_pwd_name_number",
					"id", getPackageName()));
		View accountV = findViewById(getResources().getIdentifier("net1798_pwd_name_account",
					"id", getPackageName()));
		View new_pwdV = findViewById(getResources().getIdentifier("net1798_pwd_name_new_pwd",
					"id", getPackageName()));
		View req_pwdV = findViewById(getResources().getIdentifier("net1798_pwd_name_req_pwd",
					"id", getPackageName()));

		ItemView.SetInputItemTitle(nameV, "姓名", InputType.TYPE_CLASS_TEXT, false, false,
				getPackageName());
		ItemView.SetInputItemTitle(numberV, "身份证号码", InputType.TYPE_CLASS_TEXT, false, false,
				getPackageName());
		ItemView.SetInputItemTitle(accountV, "当前绑定号", InputType.TYPE_CLASS_TEXT, false, false,
				getPackageName());
		
		ItemView.SetInputItemTitle(new_pwdV, "新密码", InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD, true, false,
				getPackageName());
		ItemView.SetInputItemTitle(req_pwdV, "重复密码", InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD, true, false,
				getPackageName());
		titleBack = findViewById(getResources().getIdentifier(
				"net1798_float_setting_title_back", "id",
				getPackageName()));
		titleCont = (TextView) findViewById(getResources().getIdentifier(
				"net1798_float_setting_title_cont", "id",
				getPackageName()));
		titleBtn = (TextView) findViewById(getResources().getIdentifier(
				"net1798_float_setting_title_btn", "id",
				getPackageName()));
		// All five groups share the child id net1798_input_item_cont, so each EditText is found
		// within its own group view.
		nameET = (EditText) nameV.findViewById(getResources().getIdentifier(
				"net1798_input_item_cont", "id",
				getPackageName()));
		numberET = (EditText) numberV.findViewById(getResources()
				.getIdentifier("net1798_input_item_cont",
						"id", getPackageName()));
		accountET = (EditText) accountV.findViewById(getResources()
				.getIdentifier("net1798_input_item_cont",
						"id", getPackageName()));
		new_pwdET = (EditText) new_pwdV.findViewById(getResources()
				.getIdentifier("net1798_input_item_cont",
						"id", getPackageName()));
		req_pwdET = (EditText) req_pwdV.findViewById(getResources()
				.getIdentifier("net1798_input_item_cont",
						"id", getPackageName()));
		subTV = (TextView) findViewById(getResources().getIdentifier(
				"net1798_pwd_name_sub", "id", getPackageName()));

		titleCont.setText("身份验证");
		titleBtn.setVisibility(View.GONE);
		// 监听初始化
		titleBack.setOnClickListener(this);
		// The submit button starts unclickable and is enabled only by the TextWatcher below.
		subTV.setOnClickListener(this);
		// 设置默认控件状态
		subTV.setClickable(false);

		// EditText文本改变监听
		TextWatcher textWatcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			// The ID number must be 17 digits followed by one final digit or X/x, e.g.
			// 12345678901234567X passes and a 17-character number fails. Name and account must be
			// non-empty, and the new password at least 6 characters and equal to the repeat.
			@Override
			public void afterTextChanged(Editable s) {

				// 判断确认修改按钮
				if (!TextUtils.isEmpty(nameET.getText().toString())
						&& numberET.getText().toString().matches("[0-9]{17}[0-9|X|x]{1}") 
						&& !TextUtils.isEmpty(accountET.getText().toString())
						&& new_pwdET.getText().toString().length() >= 6
						&& new_pwdET.getText().toString()
								.equals(req_pwdET.getText().toString())) {
					subTV.setBackgroundResource(greenDraw);
					subTV.setTextColor(0xff66ac33);
					subTV.setClickable(true);
				} else {
					subTV.setClickable(false);
					subTV.setBackgroundResource(grayDraw);
					subTV.setTextColor(0xff999999);
				}
			}
		};
		nameET.addTextChangedListener(textWatcher);
		numberET.addTextChangedListener(textWatcher);
		accountET.addTextChangedListener(textWatcher);
		new_pwdET.addTextChangedListener(textWatcher);
		req_pwdET.addTextChangedListener(textWatcher);
		
		//键盘完成事件
		new_pwdET.setOnEditorActionListener(new OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// IME_NULL covers the Enter key of a hardware keyboard. The isClickable check
				// makes the keyboard path obey the same validation as the button. Returning false
				// leaves the event unconsumed, so the default editor handling still runs.
				if ((actionId == EditorInfo.IME_NULL || actionId == EditorInfo.IME_ACTION_DONE)) {
					if (subTV.isClickable()) {
						sub();
					}
				}
				return false;
			}
		});
		

	}

	

	protected void onResume() {
		super.onResume();
	}

	
	public void onClick(View v) {
		if (v == titleBack) {
			PwdReqNameActivity.this.finish();
		} else if (subTV == v) {
			sub();
		}
	}

	/**
	 * 网络提交
	 */
	private void sub() {
		// Field values are read here on the UI thread and captured as finals, so the worker never
		// touches the views.
		final String name = nameET.getText().toString();
		final String number = numberET.getText().toString();
		final String account = accountET.getText().toString();
		final String new_pwd = new_pwdET.getText().toString();

		// 上传信息
		ThreadManager.init().exe(new Runnable() {
					// Stays -1 when the request or parsing throws, so the screen finishes only on
					// a server code of 0.
					private int code = -1;
					String msg = "";

					@Override
					public void run() {
						try {
							String sresult = Http
									.http_post(
											"https://sdk.example/sdkapi.php",
											String
													.format(
															"%s&id_num=%s&pass=%s&real_name=%s&account=%s",
															JavaScript
																	.get()
																	.JsonPar(
																			"reset_pwd_idcard"),
															URLEncoder.encode(number, "UTF-8"),
															URLEncoder.encode(new_pwd, "UTF-8"),
															URLEncoder.encode(name, "UTF-8"),
															URLEncoder.encode(account, "UTF-8")));

							JSONObject obj = new JSONObject(sresult);
							code = obj.getInt("code");
							msg = obj.getString("msg");
						} catch (Exception ex) {
							// Any failure, including a missing "code" or "msg" key, replaces the
							// message with a generic error.
							msg = "修改错误";
						}
						// The result is handed back to the UI thread because toast here calls
						// Toast directly without posting.
						runOnUiThread(new Runnable() {

							@Override
							public void run() {
								toast(msg);
								if (code == 0) {
									PwdReqNameActivity.this.finish();
								}
							}
						});

					}
				});
	}

	/**
	 * 提示
	 */
	private void toast(String msg) {

		// Must be called on the UI thread; the worker in sub() reaches it through runOnUiThread.
		Toast.makeText(getBaseContext(), msg, Toast.LENGTH_SHORT).show();
	}
}
