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
public class PwdReqNameActivityTest {

	private PwdReqNameActivity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(PwdReqNameActivity.class).setup().get();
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
		assertEquals("身份验证", ((TextView) view(root, "net1798_float_setting_title_cont")).getText().toString());
		String[][] rows = { { "net1798_pwd_name_name", "姓名" },
				{ "net1798_pwd_name_number", "身份证号码" },
				{ "net1798_pwd_name_account", "当前绑定号" },
				{ "net1798_pwd_name_new_pwd", "新密码" },
				{ "net1798_pwd_name_req_pwd", "重复密码" } };
		for (String[] row : rows) {
			assertEquals(row[1], rowView(row[0], "net1798_input_item_title").getText().toString());
			assertEquals(View.GONE,
					rowView(row[0], "net1798_input_item_send_code").getVisibility());
		}
		view(root, "net1798_float_setting_title_back").performClick();
		assertTrue(activity.isFinishing());
	}
}
