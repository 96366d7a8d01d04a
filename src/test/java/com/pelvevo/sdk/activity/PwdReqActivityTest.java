/*
 * Drives PwdReqActivity under Robolectric: its titled input rows, requesting an SMS code with the
 * countdown that follows, filling a code from the SMS inbox, submitting a reset, and the two links
 * in the prompt text. Network tests start a FormServer with a canned JSON reply, compare the exact
 * form body it recorded, and use FormServer.await so results posted to the main looper get run;
 * tearDown stops the server.
 */
package com.pelvevo.sdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import com.pelvevo.sdk.JavaScript;
import com.pelvevo.sdk.view.NoLineClickSpan;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PwdReqActivityTest {

	private PwdReqActivity activity;
	private FormServer server;

	// 手机收件箱
	public static class SmsProvider extends ContentProvider {
		/**
		 * Static so the provider instance Robolectric creates sees rows the test adds; it outlives
		 * each test, so a test clears it before use.
		 */
		static final List<Object[]> inbox = new ArrayList<>();

		public boolean onCreate() { return true; }
		/**
		 * Projection, selection and sort order are ignored: every row comes back in insertion
		 * order with body and date columns.
		 */
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			MatrixCursor cursor = new MatrixCursor(new String[] { "body", "date" });
			inbox.forEach(cursor::addRow);
			return cursor;
		}
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues v) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Before
	public void setUp() throws Exception {
		// Static fields can survive between tests in one JVM, so clearing instance keeps an object
		// from an earlier test from reaching this activity.
		Field js = JavaScript.class.getDeclaredField("instance");// 如新进程，尚无JavaScript
		js.setAccessible(true);
		js.set(null, null);
		activity = Robolectric.buildActivity(PwdReqActivity.class).setup().get();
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
		// Every input row reuses the same inner ids, so the row is found by its own id first and
		// the child is looked up inside it.
		return (TextView) view(view(activity.getWindow().getDecorView(), row), id);
	}

	private void type(String row, String text) {
		rowView(row, "net1798_input_item_cont").setText(text);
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
			// Only the verification-code row may show its send button; the other three must be
			// GONE.
			assertEquals(row[0].equals("net1798_phone_number_code") ? View.VISIBLE : View.GONE,
					rowView(row[0], "net1798_input_item_send_code").getVisibility());
		}
		view(root, "net1798_float_setting_title_back").performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void requestsCodeThenCountsDown() throws Exception {
		server = new FormServer("{\"code\":0,\"info\":\"验证码已发送\"}");
		TextView send = rowView("net1798_phone_number_code", "net1798_input_item_send_code");
		type("net1798_phone_number", "13800138000");
		// An 11-digit number enables the send button; compare the 10-digit number in
		// requestCodeRefusedShowsWhy.
		assertTrue(send.isEnabled());
		send.performClick();
		// The label turns to 600 only once the reply to the background request has been handled on
		// the main looper.
		FormServer.await(() -> send.getText().toString().equals("600"));
		// An exact string comparison, so field order matters as much as the values.
		assertEquals("act=send_phone_code&mod=res&tel=13800138000", server.body);
		assertFalse(rowView("net1798_phone_number", "net1798_input_item_cont").isEnabled());
		// 610 s of looper time outlasts a countdown starting at 600, after which the label, the
		// button and the phone field are all restored.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(610));
		assertEquals("获取验证码", send.getText().toString());
		assertTrue(send.isEnabled());
		assertTrue(rowView("net1798_phone_number", "net1798_input_item_cont").isEnabled());
	}

	@Test
	public void requestCodeRefusedShowsWhy() throws Exception {
		server = new FormServer("{\"code\":1,\"info\":\"该手机号未绑定账号\"}");
		TextView send = rowView("net1798_phone_number_code", "net1798_input_item_send_code");
		type("net1798_phone_number", "1380013800");
		assertFalse(send.isEnabled());
		send.performClick();
		// idle() suffices because the rejected click never reaches the network; body staying null
		// shows no request was sent.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("请检查手机号", ShadowToast.getTextOfLatestToast());
		assertNull(server.body);

		type("net1798_phone_number", "13800138001");
		send.performClick();
		// Waits on both the toast and the re-enabled button so the assertions below don't race the
		// reply.
		FormServer.await(() -> "该手机号未绑定账号".equals(ShadowToast.getTextOfLatestToast()) && send.isEnabled());
		assertEquals("该手机号未绑定账号", ShadowToast.getTextOfLatestToast());
		assertEquals("获取验证码", send.getText().toString());
		assertTrue(send.isEnabled());
	}

	@Test
	public void smsFillsNewestFreshCode() {
		Robolectric.setupContentProvider(SmsProvider.class, "sms");
		SmsProvider.inbox.clear();
		// Dates are in milliseconds; 601 s is just past the 600 s age the first broadcast is
		// expected to reject, leaving the field empty.
		long now = System.currentTimeMillis();
		SmsProvider.inbox.add(new Object[] { "【示例科技】验证码111111", now - 601 * 1000 });
		// The broadcast prompts the activity to read the inbox; idle() runs its receiver on the
		// main looper.
		activity.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", rowView("net1798_phone_number_code", "net1798_input_item_cont").getText().toString());

		// 333333 follows 222222 in row order but is 50 s older, and the newest row lacks the code
		// message's text, so only picking the newest matching fresh message yields 222222.
		SmsProvider.inbox.add(new Object[] { "【示例科技】验证码222222", now - 10 * 1000 });
		SmsProvider.inbox.add(new Object[] { "【示例科技】验证码333333", now - 60 * 1000 });
		SmsProvider.inbox.add(new Object[] { "其他短信 444444", now });
		activity.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("222222", rowView("net1798_phone_number_code", "net1798_input_item_cont").getText().toString());
	}

	@Test
	public void resetsPasswordWithCode() throws Exception {
		server = new FormServer("{\"code\":0,\"info\":\"密码修改成功\"}");
		TextView sub = (TextView) view(activity.getWindow().getDecorView(), "net1798_pwd_ch_sub");
		type("net1798_phone_number", "13800138000");
		type("net1798_phone_number_code", "123456");
		type("net1798_new_pwd", "abcdef");
		type("net1798_pre_pwd", "abcdeg");
		assertFalse(sub.isClickable());
		type("net1798_pre_pwd", "abcdef");
		assertTrue(sub.isClickable());
		sub.performClick();
		FormServer.await(() -> ShadowToast.getLatestToast() != null);
		assertEquals("act=verify_phone_code&pass=abcdef&code=123456&tel=13800138000&mod=res", server.body);
		// The reply's info field is what gets toasted, and success also finishes the activity.
		assertEquals("密码修改成功", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void promptLinksCopyQqAndOpenNameRecovery() {
		Spanned prompt = (Spanned) ((TextView) view(activity.getWindow().getDecorView(), "net1798_pwd_ch_prompt")).getText();
		// The test expects the first span over the QQ number and the second over the name-recovery
		// text.
		NoLineClickSpan[] links = prompt.getSpans(0, prompt.length(), NoLineClickSpan.class);
		assertEquals("4000000000", prompt.subSequence(prompt.getSpanStart(links[0]), prompt.getSpanEnd(links[0])).toString());
		// NoLineClickSpan passes the widget straight through, so both listeners must cope with a
		// null view.
		links[0].onClick(null);
		shadowOf(Looper.getMainLooper()).idle();
		ClipboardManager clip = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("4000000000", clip.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("成功复制QQ号", ShadowToast.getTextOfLatestToast());

		assertEquals("实名验证找回", prompt.subSequence(prompt.getSpanStart(links[1]), prompt.getSpanEnd(links[1])).toString());
		links[1].onClick(null);
		assertTrue(activity.isFinishing());
		assertEquals(PwdReqNameActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
