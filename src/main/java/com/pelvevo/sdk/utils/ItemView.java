/*
 * Configures views found by resource name under the given package: one fills an input row's title,
 * input type, password masking and send-code button visibility, the other turns chosen substrings
 * of a TextView into clickable spans, each with its own listener.
 */
package com.pelvevo.sdk.utils;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvevo.sdk.view.NoLineClickSpan;

//输入行与提示文字的设置
public class ItemView {

	// 设置一行输入：标题、输入类型、是否密码、是否显示获取验证码
	public static void SetInputItemTitle(View row, String title,
			int inputType, boolean password, boolean sendCode, String pkg) {
		// All three ids must exist inside the row; otherwise a lookup yields null and the calls
		// below throw.
		TextView titleTV = (TextView) row.findViewById(row.getResources()
				.getIdentifier("net1798_input_item_title", "id", pkg));
		EditText contET = (EditText) row.findViewById(row.getResources()
				.getIdentifier("net1798_input_item_cont", "id", pkg));
		View sendCodeV = row.findViewById(row.getResources().getIdentifier(
				"net1798_input_item_send_code", "id", pkg));
		titleTV.setText(title);
		contET.setInputType(inputType);
		if (password) {
			contET.setTransformationMethod(PasswordTransformationMethod
					.getInstance());
		}
		sendCodeV.setVisibility(sendCode ? View.VISIBLE : View.GONE);
	}

	// 把tv中的每段文字变为可点击链接
	public static void SetTextClickTextViewDraw(TextView tv, String pkg,
			String[] s, OnClickListener[] ll) {
		String check = tv.getText().toString();
		SpannableString ss = new SpannableString(check);
		for (int i = 0; i < s.length; i++) {
			// Strings with no listener at the same index are skipped, so s may be longer than ll.
			if (ll.length <= i)
				continue;
			// Only the first occurrence is linked, and a string absent from the text is ignored.
			int sI = check.indexOf(s[i]);
			if (-1 != sI) {
				NoLineClickSpan clickableSpan = new NoLineClickSpan(s[i]);
				clickableSpan.setOnClickListener(ll[i]);
				ss.setSpan(clickableSpan, sI, sI + s[i].length(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		tv.setText(ss);
		// Without LinkMovementMethod the spans are drawn but taps never reach onClick.
		tv.setMovementMethod(LinkMovementMethod.getInstance());
	}
}
