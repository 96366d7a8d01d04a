package com.pelvevo.sdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PwdReqActivityTest {

	private PwdReqActivity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(PwdReqActivity.class).setup().get();
	}

	private View view(View parent, String id) {
		return parent.findViewById(activity.getResources().getIdentifier(id,
				"id", activity.getPackageName()));
	}

	private TextView rowView(String row, String id) {
		return (TextView) view(view(activity.getWindow().getDecorView(), row), id);
	}

	@Test
	public void opensWithTitledRowsAndBackCloses() {
		View root = activity.getWindow().getDecorView();
		assertEquals("找回密码", ((TextView) view(root, "net1798_float_setting_title_cont")).getText().toString());
		String[][] rows = { { "net1798_phone_number", "手机号" },
				{ "net1798_phone_number_code", "验证码" },
				{ "net1798_new_pwd", "新密码" }, { "net1798_pre_pwd", "重复密码" } };
		for (String[] row : rows) {
			assertEquals(row[1], rowView(row[0], "net1798_input_item_title").getText().toString());
			assertEquals(row[0].equals("net1798_phone_number_code") ? View.VISIBLE : View.GONE,
					rowView(row[0], "net1798_input_item_send_code").getVisibility());
		}
		view(root, "net1798_float_setting_title_back").performClick();
		assertTrue(activity.isFinishing());
	}
}
