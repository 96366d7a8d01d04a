/*
 * A ClickableSpan that forwards taps to a settable View.OnClickListener, ignoring them while none
 * is set, and keeps the default link colour but drops the underline.
 */
package com.pelvevo.sdk.view;

import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.View.OnClickListener;

//无下划线的可点击文字
public class NoLineClickSpan extends ClickableSpan {

	private OnClickListener listener;

	public NoLineClickSpan(String text) {
	}

	public void setOnClickListener(OnClickListener listener) {
		this.listener = listener;
	}

	@Override
	public void onClick(View widget) {
		if (listener != null) {
			listener.onClick(widget);
		}
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		super.updateDrawState(ds);
		ds.setUnderlineText(false);
	}
}
