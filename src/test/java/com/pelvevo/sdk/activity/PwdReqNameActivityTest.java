/*
 * Drives PwdReqNameActivity, the identity-based reset screen, under Robolectric: five titled rows
 * without send buttons, which inputs make the submit view clickable, the exact form body with its
 * success toast, and failures from a refusing or unreachable server. fill() types all five rows of
 * the shared activity and returns the submit view, so each call fully replaces the previous form.
 */
package com.pelvevo.sdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PwdReqNameActivityTest {

	private PwdReqNameActivity activity;
	private FormServer server;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(PwdReqNameActivity.class).setup().get();
	}

	@After
	public void tearDown() throws Exception {
		if (server != null) server.stop();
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

	/**
	 * texts must hold at least five entries; a sixth, as in the case rows, is ignored.
	 */
	private TextView fill(String... texts) {
		String[] rows = { "net1798_pwd_name_name", "net1798_pwd_name_number",
				"net1798_pwd_name_account", "net1798_pwd_name_new_pwd", "net1798_pwd_name_req_pwd" };
		for (int i = 0; i < rows.length; i++) {
			rowView(rows[i], "net1798_input_item_cont").setText(texts[i]);
		}
		return (TextView) view(activity.getWindow().getDecorView(), "net1798_pwd_name_sub");
	}

	@Test
	public void submitOnlyWhenFormIsComplete() {
		String id = "11010519900307123X";
		// Each row is name, ID number, account, new password, repeat and the expected
		// clickability. Both ...123X and ...1234 pass while a 17-character ID or a final Y fails,
		// so the expected rule is on length and the last character, not a check digit; 5-character
		// passwords fail where 6 pass.
		String[][] cases = { { "张三", id, "demo01", "abcdef", "abcdef", "true" },
				{ "张三", "11010519900307123x", "demo01", "abcdef", "abcdef", "true" },
				{ "张三", "110105199003071234", "demo01", "abcdef", "abcdef", "true" },
				{ "", id, "demo01", "abcdef", "abcdef", "false" },
				{ "张三", "1101051990030712X", "demo01", "abcdef", "abcdef", "false" },
				{ "张三", "11010519900307123Y", "demo01", "abcdef", "abcdef", "false" },
				{ "张三", id, "", "abcdef", "abcdef", "false" },
				{ "张三", id, "demo01", "abcde", "abcde", "false" },
				{ "张三", id, "demo01", "abcdef", "abcdeg", "false" } };
		for (String[] c : cases) {
			// The joined row is the assertion message, naming the failing case.
			assertEquals(String.join(",", c), Boolean.parseBoolean(c[5]), fill(c).isClickable());
		}
	}

	@Test
	public void resetsPasswordAndClosesOnSuccess() throws Exception {
		// This screen's replies carry their text under msg, not info as for PwdReqActivity.
		server = new FormServer("{\"code\":0,\"msg\":\"密码修改成功\"}");
		fill("张三", "11010519900307123X", "demo01", "abcdef", "abcdef").performClick();
		FormServer.await(() -> ShadowToast.getLatestToast() != null);
		// real_name is percent-encoded UTF-8 while the ASCII fields appear as typed; field order
		// is part of the expected string.
		assertEquals("act=reset_pwd_idcard&id_num=11010519900307123X&pass=abcdef"
				+ "&real_name=%E5%BC%A0%E4%B8%89&account=demo01", server.body);
		assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void keyboardDoneSubmitsAndFailuresKeepScreen() throws Exception {
		server = new FormServer("{\"code\":3,\"msg\":\"姓名或身份证号码不符\"}");
		TextView sub = fill("李四", "11010519900307123X", "demo01", "abcdef", "abcdef");
		// The IME done action on the new-password row submits the same as the button does.
		rowView("net1798_pwd_name_new_pwd", "net1798_input_item_cont").onEditorAction(EditorInfo.IME_ACTION_DONE);
		FormServer.await(() -> ShadowToast.getLatestToast() != null);
		assertEquals("姓名或身份证号码不符", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());

		// The https.proxy properties still name the closed proxy port, so the next request fails
		// to connect and the activity must show its generic error; nulling server keeps tearDown
		// from stopping it again.
		server.stop();
		server = null;
		sub.performClick();
		// Waits for a second toast, since until then the first one, from the refused request, is
		// still the latest.
		FormServer.await(() -> ShadowToast.shownToastCount() == 2);
		assertEquals("修改错误", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
	}
}
