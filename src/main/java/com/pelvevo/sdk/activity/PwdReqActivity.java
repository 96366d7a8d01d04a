/*
 * Resets a password with an SMS verification code. The user enters an 11-digit phone number,
 * requests a code, then submits a new password together with the six-digit code. A code request
 * posts to the server on a ThreadManager worker. On success a Handler counts down once per second,
 * and the request button and phone field stay disabled until it ends. An SMS_RECEIVED receiver
 * scans the inbox and fills the code field with the newest matching code. The request button's tag
 * works as a busy flag: non-null while a request or countdown runs, null when a new request is
 * allowed.
 */
package com.pelvevo.sdk.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvevo.sdk.JavaScript;
import com.pelvevo.sdk.utils.Http;
import com.pelvevo.sdk.utils.ItemView;
import com.pelvevo.sdk.utils.ThreadManager;
import com.pelvevo.sdk.view.NoLineClickSpan;

import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

//通过手机验证码找回密码
public class PwdReqActivity extends Activity implements OnClickListener {

	public static final int IS_SDK = 0x0;

	private View titleBack;
	private TextView titleCont, titleBtn;
	private int contentId;
	private EditText phoneET, new_pwdET, pre_pwdET, phone_codeET;
	private TextView promptTV, phone_code_reqTV;// phone_code_reqTV 验证码获取，更改验证码显示状态
	private TextView subTV;// 提交按钮

	private final static int HANDLER_COUNTDOWN = 1;// 验证码倒计时消息
	private ClipboardManager clipboardManager;
	/**
	 * Drawable ids for the enabled (green) and disabled (gray) button backgrounds, looked up by
	 * name in onCreate; getIdentifier returns 0 when the name is not found.
	 */
	private int greenDraw, grayDraw;

	/**
	 * Each HANDLER_COUNTDOWN message carries the remaining seconds in arg1. Example: the request
	 * starts it at 600, so one second later it shows "599S"; when arg1 drops from 0 to -1 the
	 * button is reset to "获取验证码".
	 */
	Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			if (msg.what == HANDLER_COUNTDOWN) {
				msg.arg1--;
				phone_code_reqTV.setText(msg.arg1 + "S");
				// Clearing the tag ends the busy state, so checkCodeBtn turns the button green
				// again only if the phone field still holds 11 characters.
				if (msg.arg1 < 0) {
					phone_code_reqTV.setTag(null);
					checkCodeBtn();
					phone_code_reqTV.setText("获取验证码");
					checkCodeBtn();
					phoneET.setEnabled(true);
				} else {
					// A copy is queued because the dispatched message is recycled by the Looper
					// once handleMessage returns.
					sendMessageDelayed(Message.obtain(msg), 1000);
				}
			}
		}
	};

	/**
	 * Used twice: as the countdown start, and in checkCode as the maximum age of an SMS whose code
	 * is accepted (600 s = 600000 ms).
	 */
	private int codeTime = 600;// 获取短信验证时间，单位秒，小于时间的验证码无效
	/**
	 * Any incoming SMS triggers a full inbox rescan rather than parsing the broadcast itself.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			checkCode(context);
		}
	};

	/**
	 * Walks every inbox row and keeps the code from the latest-dated message containing the
	 * keyword. curtime starts at 0, so the first match is always taken; a later row replaces it
	 * only when its date is not older.
	 */
	private void checkCode(Context context) {
		long curtime = 0;
		String smsCode = "";
		try {
			Uri addr = Uri.parse("content://sms/inbox");
			Cursor cur = context.getContentResolver().query(addr, null, null,
					null, null);

			while (cur.moveToNext()) {

				// 指定列名
				int bodyColumn = cur.getColumnIndex("body");
				int dateColumn = cur.getColumnIndex("date");

				String body = cur.getString(bodyColumn);
				if (-1 != body.indexOf("示例科技") && curtime <= cur.getLong(dateColumn)) {
					// Takes the first run of six digits in the body; a longer number such as
					// 1234567 would yield 123456.
					Pattern pattern = Pattern.compile("[0-9]{6}");
					Matcher matcher = pattern.matcher(body);
					if (matcher.find()) {
						smsCode = matcher.group();
						curtime = cur.getLong(dateColumn);
					}

				}
			}
			cur.close();// 关闭游标
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// curtime 0 means nothing matched, so the field is left untouched. Otherwise the message
		// must be at most codeTime seconds old. Setting the text fires the TextWatcher, which may
		// enable the submit button.
		if (curtime != 0 && curtime > System.currentTimeMillis() - 1000*codeTime ) {
			phone_codeET.setText(smsCode);
		}

		if (null== JavaScript.get()) {
			new JavaScript(this);
		}
	}

	/**
	 * Removing queued messages stops the countdown from touching views after the screen is gone;
	 * the receiver registered in onCreate is released here.
	 */
	protected void onDestroy() {

		super.onDestroy();
		unregisterReceiver(receiver);
		handler.removeCallbacksAndMessages(null);
	}

	/**
	 * Layout and drawables are resolved by name from the host package at runtime. The JavaScript
	 * instance must exist before any request, because the request parameters are built from
	 * JavaScript.get().JsonPar.
	 */
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		greenDraw = getResources().getIdentifier(
				"net1798_66ac33_1234_100_1", "drawable", getPackageName());
		grayDraw = getResources().getIdentifier(
				"net1798_999999_1234_100_1", "drawable", getPackageName());
		// 动态加载布局
		contentId = getResources().getIdentifier("net17998_activity_pwd_req",
				"layout", getPackageName());
		setContentView(contentId);

		if (null== JavaScript.get()) {
			new JavaScript(this);
		}

		// 添加广播信息
		registerReceiver(receiver, new IntentFilter(
				"android.provider.Telephony.SMS_RECEIVED"));
		initView();
	}

	private void initView() {
		clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		titleBack = findViewById(getResources().getIdentifier(
				"net1798_float_setting_title_back", "id",
				getPackageName()));
		titleCont = (TextView) findViewById(getResources().getIdentifier(
				"net1798_float_setting_title_cont", "id",
				getPackageName()));
		titleBtn = (TextView) findViewById(getResources().getIdentifier(
				"net1798_float_setting_title_btn", "id",
				getPackageName()));

		// 组控件
		View phone = findViewById(getResources().getIdentifier(
				"net1798_phone_number", "id",
				getPackageName()));
		View code = findViewById(getResources().getIdentifier(
				"net1798_phone_number_code", "id",
				getPackageName()));
		View new_pwd = findViewById(getResources().getIdentifier(
				"net1798_new_pwd", "id", getPackageName()));
		View pre_pwd = findViewById(getResources().getIdentifier(
				"net1798_pre_pwd", "id", getPackageName()));
		ItemView.SetInputItemTitle(phone, "手机号", InputType.TYPE_CLASS_PHONE, false, false,
				getPackageName());
		ItemView
				.SetInputItemTitle(code, "验证码", InputType.TYPE_CLASS_NUMBER, false, true, getPackageName());
		ItemView.SetInputItemTitle(new_pwd, "新密码", InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD, true, false,
				getPackageName());
		ItemView.SetInputItemTitle(pre_pwd, "重复密码", InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD, true, false,
				getPackageName());
		promptTV = (TextView) findViewById(getResources().getIdentifier(
				"net1798_pwd_ch_prompt", "id",
				getPackageName()));
		// Every input group uses the same child id net1798_input_item_cont, so each EditText is
		// looked up inside its own group view, not in the whole activity.
		phoneET = (EditText) phone.findViewById(getResources().getIdentifier(
				"net1798_input_item_cont", "id",
				getPackageName()));
		new_pwdET = (EditText) new_pwd.findViewById(getResources()
				.getIdentifier("net1798_input_item_cont",
						"id", getPackageName()));
		pre_pwdET = (EditText) pre_pwd.findViewById(getResources()
				.getIdentifier("net1798_input_item_cont",
						"id", getPackageName()));
		phone_codeET = (EditText) code.findViewById(getResources()
				.getIdentifier("net1798_input_item_cont",
						"id", getPackageName()));
		phone_code_reqTV = (TextView) code.findViewById(getResources()
				.getIdentifier(
						"net1798_input_item_send_code", "id",
						getPackageName()));
		subTV = (TextView) findViewById(getResources().getIdentifier(
				"net1798_pwd_ch_sub", "id", getPackageName()));
		// 监听初始化
		phone_code_reqTV.setOnClickListener(this);
		titleBack.setOnClickListener(this);
		subTV.setOnClickListener(this);
		// 设置默认控件状态
		subTV.setClickable(false);
		titleCont.setText("找回密码");
		titleBtn.setVisibility(View.GONE);
		
		//EditText文本改变监听
		TextWatcher textWatcher = new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Runs on every edit of any of the four fields. Submit turns green only when the
				// new password has at least 6 characters, the code has exactly 6 and both
				// passwords match. Example: passwords "abc123"/"abc123" with code "12345" stay
				// gray. The phone number is not checked here.
				checkCodeBtn();
				// 判断确认修改按钮
				if (new_pwdET.getText().toString().length() >= 6
						&& phone_codeET.getText().toString().length() == 6
						&& new_pwdET.getText().toString()
								.equals(pre_pwdET.getText().toString())) {
					subTV.setBackgroundResource(greenDraw);
					subTV.setTextColor(0xff66ac33);
					subTV.setClickable(true);
				} else {
					subTV.setBackgroundResource(grayDraw);
					subTV.setTextColor(0xff999999);
					subTV.setClickable(false);
				}
			}
		};
		phoneET.addTextChangedListener(textWatcher);
		new_pwdET.addTextChangedListener(textWatcher);
		pre_pwdET.addTextChangedListener(textWatcher);
		phone_codeET.addTextChangedListener(textWatcher);
		// 连接修改
		String[] texts = new String[] { "4000000000", "实名验证找回" };
		// Listeners are paired with texts by index: the first copies the fixed number to the
		// clipboard, the second replaces this screen with the ID-based reset screen.
		OnClickListener[] ll = new OnClickListener[] {
				new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						clipboardManager.setPrimaryClip(ClipData.newPlainText(
								"text", "4000000000"));
						toast("成功复制QQ号");
					}
				},
				new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						finish();
						startActivity(new Intent(getBaseContext(),
								PwdReqNameActivity.class));
					}
				} };

		ItemView.SetTextClickTextViewDraw(promptTV, getPackageName(), texts,
				ll);

	}

	// 确认获取验证码按钮是否可用
	private void checkCodeBtn() {
		// The request button is enabled only with exactly 11 characters in the phone field and no
		// request or countdown in progress (null tag).
		if (phoneET.length() == 11 && phone_code_reqTV.getTag() == null) {
			phone_code_reqTV.setBackgroundResource(greenDraw);
			phone_code_reqTV.setTextColor(0xff66ac33);
			phone_code_reqTV.setEnabled(true);
		} else {
			phone_code_reqTV.setBackgroundResource(grayDraw);
			phone_code_reqTV.setTextColor(0xff999999);
			phone_code_reqTV.setEnabled(false);
		}
	}

	protected void onResume() {
		super.onResume();
	}

	private void setTextClick(String[] s, OnClickListener[] ll) {
		String check = promptTV.getText().toString();
		SpannableString ss = new SpannableString(check);
		for (int i = 0; i < s.length; i++) {
			if (ll.length <= i)
				continue;
			int sI = check.indexOf(s[i]);
			if (-1 != sI) {
				NoLineClickSpan clickableSpan = new NoLineClickSpan(s[i]);
				clickableSpan.setOnClickListener(ll[i]);
				ss.setSpan(clickableSpan, sI, sI + s[i].length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		promptTV.setText(ss);
		promptTV.setMovementMethod(LinkMovementMethod.getInstance());

	}

	public void onClick(View v) {
		if (v == phone_code_reqTV) {
			if (phoneET.getText().length() != 11) {
				toast("请检查手机号");
				return;
			}
			// Marking busy before the worker starts disables the button at once, so repeated taps
			// cannot send duplicate code requests.
			phone_code_reqTV.setTag("");
			checkCodeBtn();
			ThreadManager.init().exe(new Runnable() {// 进行验证码请求
						@Override
						public void run() {
							try {
								String sresult = Http
										.http_post(
												"https://sdk.example/sdkapi.php",
												JavaScript.get().JsonPar(
														"send_phone_code")
														+ "&"
														+ "mod=res&tel="
														+ URLEncoder.encode(phoneET.getText()
																.toString(), "UTF-8"));
								Log.e("Net1798", sresult);
								JSONObject obj = new JSONObject(sresult);
								// Success starts the countdown on the UI thread. The return skips
								// the reset below, so the button stays disabled until the Handler
								// clears the tag.
								if (obj.getInt("code") == 0) {
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											phone_code_reqTV.setText(codeTime
													+ "");
											// arg1 carries the seconds left (codeTime); the
											// Handler decrements it on each tick.
											Message msg = Message
													.obtain(handler,
															HANDLER_COUNTDOWN,
															codeTime, 1);
											handler.sendMessageDelayed(msg,
													1000);
											phoneET.setEnabled(false);
										}
									});
									return;
								} else {
									// A non-zero code shows the server's "info" text, then falls
									// through to re-enable the button.
									String info = obj.getString("info");
									toast(info);
								}
							} catch (final Exception ex) {
								// toast posts to the UI thread, so it can be called from this
								// worker.
								toast("发送失败");
								ex.printStackTrace();
							}
							// Reached on server error or exception; it clears the busy flag so the
							// user can retry.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									phone_code_reqTV.setTag(null);
									checkCodeBtn();
								}
							});
						}
					});
			return;
		} else if (v == titleBack) {
			PwdReqActivity.this.finish();
		} else if (subTV == v) {
			sub();
		}
	}

	/**
	 * Posts the new password, code and phone, each URL-encoded, after the
	 * JsonPar("verify_phone_code") prefix. code stays -1 if anything throws, so the screen closes
	 * only when the server returns 0.
	 */
	private void sub() {
		// 上传信息
		ThreadManager.init().exe(new Runnable() {
					private String info;
					private int code = -1;
					@Override
					public void run() {
						try {
							String sresult = Http
									.http_post(
											"https://sdk.example/sdkapi.php",
											String
													.format(
															"%s&pass=%s&code=%s&tel=%s&mod=res",
															JavaScript
																	.get()
																	.JsonPar(
																			"verify_phone_code"),
															URLEncoder.encode(new_pwdET.getText()
																	.toString(), "UTF-8"),
															URLEncoder.encode(phone_codeET
																	.getText()
																	.toString(), "UTF-8"),
															URLEncoder.encode(phoneET.getText()
																	.toString(), "UTF-8")));
									
							JSONObject obj = new JSONObject(sresult);
							code = obj.getInt("code");
							info = obj.getString("info");
						} catch (Exception ex) {
							// Network, JSON parse and missing-key failures all end up with this
							// generic message.
							info = "修改错误";
						}
						toast(info);
						if (code == 0) {
							PwdReqActivity.this.finish();
						}
					}
				});
	}

	/**
	 * Posts to the UI thread, so both workers and UI code can call it.
	 */
	private void toast(final String info) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {

				Toast.makeText(getBaseContext(), info, Toast.LENGTH_SHORT)
						.show();
			}
		});

	}
}
