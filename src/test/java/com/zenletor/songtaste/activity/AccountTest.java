/*
 * Drives login, logout and registration through the real screens against the server answers that
 * Host provides. Before each test, a fresh main screen is started and switched to its second page.
 * openLogin, and the registration step, catch the started intent and build the next activity from
 * it by hand, because Robolectric starts no activity on its own. submit and fill type into the
 * form and press its button, so every check goes through the same click path a user takes.
 */
package com.zenletor.songtaste.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.zenletor.songtaste.R;
import com.zenletor.songtaste.Ui;
import com.zenletor.songtaste.util.PrefUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Host;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	private ActivityController<MainActivity> controller;
	private MainActivity main;

	@Before
	public void start() {
		controller = Host.startMain();
		main = controller.get();
		((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(1);
		// Lets the page switch settle before views on that page are tapped.
		Host.idle();
	}

	private LoginActivity openLogin() {
		main.findViewById(R.id.login).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		// Fails early if the login entry starts any other screen.
		assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
	}

	private static void submit(LoginActivity login, String name, String password) {
		((EditText) login.findViewById(R.id.username)).setText(name);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.login).performClick();
	}

	@Test
	public void menuLogsInABoundAccountShowsItsNicknameThenLogsOut() {
		LoginActivity login = openLogin();
		submit(login, "amu", "amu123");
		// The chain ends with finish, so isFinishing shows that every request in it has run.
		Host.idleUntil(login::isFinishing);
		assertEquals(101, PrefUtils.getUid());
		assertTrue(PrefUtils.getMyImgUrl().endsWith("/avatar/101.png"));

		// Cycling the main screen through a restart makes it read the saved account again and show
		// its nickname.
		controller.pause().stop().restart().start().resume();
		assertEquals("阿木", Ui.text(main.getWindow().getDecorView(), R.id.name));

		// While logged in, the same entry asks to log out; confirming clears the flag and the uid
		// and puts the login label back.
		main.findViewById(R.id.login).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("您确定要注销吗？", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle();
		assertFalse(PrefUtils.isLogin());
		assertEquals(0, PrefUtils.getUid());
		assertEquals("登录", Ui.text(main.getWindow().getDecorView(), R.id.name));
	}

	@Test
	public void loginChecksItsFieldsAndBindsTheNicknameOfANewAccount() {
		LoginActivity login = openLogin();
		submit(login, "", "x");
		assertEquals("用户名不能为空", ShadowToast.getTextOfLatestToast());
		submit(login, "amu", "");
		assertEquals("密码不能为空", ShadowToast.getTextOfLatestToast());
		submit(login, "amu", "wrong");
		Host.idleUntil(() -> "用户名或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		// This account's nickname is already taken, so the bind step fails with the server's
		// message and the screen stays open, still logged out.
		submit(login, "copycat", "cc000");
		Host.idleUntil(() -> "昵称已被使用".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing() || PrefUtils.isLogin());

		submit(login, "newbie", "nb789");
		Host.idleUntil(login::isFinishing);
		assertTrue(PrefUtils.isLogin());
		assertEquals("新来的", PrefUtils.getNickname());
		// A new account gets its dmid from the login answer and its uid from the bind answer.
		assertEquals(9201, PrefUtils.getDmId());
		assertTrue(PrefUtils.getUid() > 103);
	}

	@Test
	public void registerShowsTheCaptchaChecksTheFormAndSignsUp() {
		LoginActivity login = openLogin();
		login.findViewById(R.id.reg).performClick();
		Intent intent = shadowOf(login).getNextStartedActivity();
		RegActivity reg = Robolectric.buildActivity(RegActivity.class, intent).setup().get();
		ImageView code = (ImageView) reg.findViewById(R.id.code);
		// The captcha loads asynchronously and its session id is stored; a tap on the image
		// fetches a new picture, which is a different drawable.
		Host.idleUntil(() -> code.getDrawable() != null);
		assertTrue(PrefUtils.getSessionid() != null);
		Drawable first = code.getDrawable();
		code.performClick();
		Host.idleUntil(() -> code.getDrawable() != first);

		// Each form leaves out or breaks one field in turn and is paired by index with the toast
		// it should raise; these checks run before any request, so no wait is needed.
		String[][] forms = { { "", "p", "p", "1" }, { "a@b.c", "", "p", "1" }, { "a@b.c", "p", "", "1" },
				{ "a@b.c", "p", "p", "" }, { "ab.c", "p", "p", "1" }, { "a@b.c", "p", "q", "1" } };
		String[] toasts = { "用户名不能为空", "密码不能为空", "确认密码不能为空", "验证码不能为空", "请输入正确的邮箱名", "两次密码输入不一致" };
		for (int i = 0; i < forms.length; i++) {
			fill(reg, forms[i]);
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
		}
		String captcha = Host.standIn().captcha();
		// Picks a code that surely differs from the real one, so the captcha is rejected and the
		// loading overlay comes down again.
		fill(reg, new String[] { "me@mail.com", "pw1", "pw1", captcha.equals("0000") ? "1111" : "0000" });
		Host.idleUntil(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.GONE, reg.findViewById(R.id.loading_layout).getVisibility());

		fill(reg, new String[] { "me@mail.com", "pw1", "pw1", captcha });
		Host.idleUntil(reg::isFinishing);
		assertEquals("注册成功", ShadowToast.getTextOfLatestToast());
		assertFalse(PrefUtils.getSId().isEmpty());

		// The login screen built earlier is still open, so the new account signs in there and ends
		// with the nickname the server gives it.
		submit(login, "me@mail.com", "pw1");
		Host.idleUntil(login::isFinishing);
		assertEquals("sampleuser", PrefUtils.getNickname());
	}

	private static void fill(RegActivity reg, String[] form) {
		((EditText) reg.findViewById(R.id.username)).setText(form[0]);
		((EditText) reg.findViewById(R.id.password)).setText(form[1]);
		((EditText) reg.findViewById(R.id.confirm)).setText(form[2]);
		((EditText) reg.findViewById(R.id.input_code)).setText(form[3]);
		reg.findViewById(R.id.reg).performClick();
	}
}
