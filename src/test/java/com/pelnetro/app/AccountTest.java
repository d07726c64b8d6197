/*
 * Robolectric tests that drive the account screens through their views: logging in, registering,
 * resetting and changing passwords, nickname and avatar changes, messages, cards, wallet, travel
 * terms, businesses, recommendations, feedback, hotline, usage guide and settings. Each test acts
 * through JobTest helpers such as open, click, type, pick and waitFor. Results are checked on
 * screen and in toasts, in DBHelper's login record, and in the JSON state that HttpStub keeps
 * (users, sessions, feedbacks). Some tests also check that certain routes never appear in
 * HttpStub.plain().
 */
package com.pelnetro.app;

import android.app.Activity;
import android.app.ActivityThread;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnetro.app.activity.AccountSettingActivity;
import com.pelnetro.app.activity.AppSettingActivity;
import com.pelnetro.app.activity.BalanceActivity;
import com.pelnetro.app.activity.BusinessListActivity;
import com.pelnetro.app.activity.FAQActivity;
import com.pelnetro.app.activity.FeedBackActivity;
import com.pelnetro.app.activity.LoginActivity;
import com.pelnetro.app.activity.MainActivity;
import com.pelnetro.app.activity.MyRecommendActivity;
import com.pelnetro.app.activity.PersonalFragment;
import com.pelnetro.app.activity.QyscardListActivity;
import com.pelnetro.app.activity.RegistActivity;
import com.pelnetro.app.activity.TravelCardListActivity;
import com.pelnetro.app.activity.UpdatePasswordActivity;
import com.pelnetro.app.activity.UserMessageDetailActivity;
import com.pelnetro.app.activity.UserMessageListActivity;
import com.pelnetro.app.activity.WebViewActivity;
import com.pelnetro.app.db.DBHelper;
import com.pelnetro.app.provider.MessageContentProvider;
import com.pelnetro.app.service.TimerService;
import com.pelnetro.app.service.UpdateAppService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import stubs.HttpStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AccountTest extends JobTest {

	/**
	 * The home activity; personalTab or launch sets it, and avatar, backToMain and result delivery
	 * all read it, so one of those must run first.
	 */
	private MainActivity main;

	@Test
	public void logInFromTheTabSavesTheUserAndShowsIt() {
		personalTab();
		click(main, R.id.login_button);
		Intent toLogin = next(LoginActivity.class);
		LoginActivity login = open(LoginActivity.class, toLogin);
		type(login, R.id.login_user_name, "13902310001");
		type(login, R.id.login_password, "123456");
		loggedIn(login, 1);
		Intent result = shadowOf(login).getResultIntent();
		assertEquals(1, result.getIntExtra("userId", 0));
		assertTrue(broadcast("com.pelnetro.app.broadcast.login"));

		// A finished activity's result is not routed back to its caller here, so the login result
		// is handed to main by hand.
		shadowOf(main).receiveResult(toLogin, Activity.RESULT_OK, result);
		assertEquals(View.GONE, main.findViewById(R.id.login_button).getVisibility());
		assertEquals("李明", text(main, R.id.personal_user_name));
		assertEquals("13902310001", text(main, R.id.personal_user_mobile));
		assertEquals(180, avatar().getHeight());
	}

	@Test
	public void logInChecksItsFieldsAndShowsWhyItFails() {
		LoginActivity login = open(LoginActivity.class, new Intent());
		// Empty name, empty password, a wrong password and then an offline network each give their
		// own toast. The screen never closes, and no login is stored.
		assertEquals("请输入用户名~", toastAfter(login, R.id.login_btn));
		type(login, R.id.login_user_name, "13902310001");
		assertEquals("请输入密码~", toastAfter(login, R.id.login_btn));
		type(login, R.id.login_password, "654321");
		assertEquals("用户名或密码错误", toastAfter(login, R.id.login_btn));
		HttpStub.setOffline(true);
		assertEquals("网络不稳定，请检查网络设置~", toastAfter(login, R.id.login_btn));
		assertFalse(login.isFinishing());
		assertEquals(0, DBHelper.getLoginUserId(app));
	}

	@Test
	public void registerFromTheLoginScreenFillsItInForLogIn() throws Exception {
		// The new account becomes userId 4; resetting the password of an existing account instead
		// logs in userId 2.
		loggedIn(fromRegist(R.id.regist_btn, 0, "13812345678", "abc123"), 4);
	}

	@Test
	public void resetPasswordFromTheLoginScreenFillsItInForLogIn() throws Exception {
		loggedIn(fromRegist(R.id.forget_password_btn, 1, "13602310002", "wf2017"), 2);
	}

	@Test
	public void passwordWithSignsIsRegisteredLoggedInAndChangedOverHttps() throws Exception {
		// A password containing &, =, + and % must pass through register and login as one value
		// before it is changed.
		loggedIn(fromRegist(R.id.regist_btn, 0, "13812345678", "a&b=c+1%"), 4);
		UpdatePasswordActivity update = open(UpdatePasswordActivity.class, new Intent().putExtra("userId", 4));
		type(update, R.id.password, "a&b=c+1%");
		type(update, R.id.new_password, "lm2016");
		type(update, R.id.re_password, "lm2016");
		click(update, R.id.submit_btn);
		waitFor(update::isFinishing);
		// user(3) is the fourth entry in HttpStub's users, the account just registered as userId
		// 4.
		assertEquals("lm2016", user(3).getString("password"));
		// None of these routes may show up among the requests HttpStub.plain() records.
		for (String route : new String[] { "get_verifyCode", "submit_regist", "user_login", "update_userinfo" }) {
			assertFalse(route, HttpStub.plain().contains("www.citycard.example/appservice_" + route));
		}
	}

	@Test
	public void registerChecksItsFieldsAndShowsWhyItFails() {
		RegistActivity regist = open(RegistActivity.class, new Intent().putExtra("flag", 0));
		type(regist, R.id.mobile, "1381234567");
		assertEquals("请输入正确的手机号码~", toastAfter(regist, R.id.get_code_btn));
		type(regist, R.id.mobile, "13812345678");
		assertEquals("请输入收到的短信验证码~", toastAfter(regist, R.id.submit_btn));
		type(regist, R.id.verify_code, "123456");
		type(regist, R.id.password, "abc12");
		assertEquals("请输入6-16位登录密码~", toastAfter(regist, R.id.submit_btn));
		type(regist, R.id.password, "abc123");
		type(regist, R.id.re_password, "abc124");
		assertEquals("两次输入的密码不一致，请重新输入~", toastAfter(regist, R.id.submit_btn));
		type(regist, R.id.re_password, "abc123");
		assertEquals("验证码已失效，请重新获取", toastAfter(regist, R.id.submit_btn));
		type(regist, R.id.mobile, "13902310001");
		assertEquals("该手机号码已注册", toastAfter(regist, R.id.get_code_btn));
		HttpStub.setOffline(true);
		assertEquals("获取验证码失败，请检查网络设置~", toastAfter(regist, R.id.get_code_btn));
		assertFalse(regist.isFinishing());
	}

	@Test
	public void settingsLeadOnAndLogOutLeavesTheTabLoggedOut() {
		tabOf("13902310001", "123456");
		pick(main, R.id.bottom_list_layout, 3);
		Intent toSettings = next(AppSettingActivity.class);
		AppSettingActivity settings = open(AppSettingActivity.class, toSettings);
		pick(settings, R.id.setting_list_view, 0);
		assertEquals(1, next(AccountSettingActivity.class).getIntExtra("userId", 0));
		// Launching main already started a service, so the list is cleared to make
		// getNextStartedService return the update service.
		shadowOf(app).clearStartedServices();
		pick(settings, R.id.setting_list_view, 1);
		Intent update = shadowOf(app).getNextStartedService();
		assertEquals(UpdateAppService.class.getName(), update.getComponent().getClassName());
		UpdateAppService service = Robolectric.buildService(UpdateAppService.class, update).create().startCommand(0, 1).get();
		// In this test the download ends in the failure toast; the service stops itself and leaves
		// no apk in private storage.
		toasted("下载失败，请检查网络设置~");
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertFalse(app.getFileStreamPath("pelnetro.apk").exists());

		// The logout row finishes settings, clears the stored login and broadcasts the logout;
		// forwarding its result to main brings back the login button and empties the name.
		pick(settings, R.id.setting_list_view, 2);
		assertTrue(settings.isFinishing());
		assertEquals(0, DBHelper.getLoginUserId(app));
		assertTrue(broadcast("com.pelnetro.app.broadcast.logout"));
		shadowOf(main).receiveResult(toSettings, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
		assertEquals(View.VISIBLE, main.findViewById(R.id.login_button).getVisibility());
		assertEquals("", text(main, R.id.personal_user_name));
	}

	@Test
	public void updateIsOfferedFromPrivateStorageOverHttpsOrTheFailureTold() {
		// After signedAsInstalled the download succeeds. The notification, posted under id
		// R.string.app_name, opens the apk as a file URI from the app's private files directory.
		signedAsInstalled();
		Intent update = new Intent(app, UpdateAppService.class);
		Robolectric.buildService(UpdateAppService.class, update).create().startCommand(0, 1);
		toasted("下载成功");
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(Uri.fromFile(app.getFileStreamPath("pelnetro.apk")),
				shadowOf(shadowOf(nm).getNotification(R.string.app_name).contentIntent).getSavedIntent().getData());
		assertFalse(HttpStub.plain().contains("www.citycard.example/app.apk"));

		HttpStub.setOffline(true);
		UpdateAppService service = Robolectric.buildService(UpdateAppService.class, update).create().startCommand(0, 1).get();
		toasted("下载失败，请检查网络设置~");
		assertTrue(shadowOf(service).isStoppedBySelf());
		// After an offline run, no notification under that id remains.
		assertNull(shadowOf(nm).getNotification(R.string.app_name));
	}

	@Test
	public void nicknameIsChangedAndShownOnTheTab() throws Exception {
		// The nickname change reaches the server's first user, and the tab shows it after main is
		// paused and resumed.
		AccountSettingActivity account = accountSettings();
		rename(account, "明哥");
		toasted("昵称修改成功");
		assertEquals("明哥", user(0).getString("userName"));
		backToMain();
		assertEquals("明哥", text(main, R.id.personal_user_name));
	}

	@Test
	public void passwordIsChangedThenTheUserLogsInAgain() {
		AccountSettingActivity account = accountSettings();
		pick(account, R.id.list_view, 2);
		Intent toUpdate = next(UpdatePasswordActivity.class);
		UpdatePasswordActivity update = open(UpdatePasswordActivity.class, toUpdate);
		type(update, R.id.password, "123456");
		type(update, R.id.new_password, "lm2016");
		type(update, R.id.re_password, "lm2016");
		click(update, R.id.submit_btn);
		waitFor(update::isFinishing);
		// Returning from the password change clears the login, after which the account screen
		// opens the login screen, where the new password logs in userId 1.
		shadowOf(account).receiveResult(toUpdate, Activity.RESULT_OK, shadowOf(update).getResultIntent());
		assertEquals(0, DBHelper.getLoginUserId(app));

		LoginActivity login = open(LoginActivity.class, next(LoginActivity.class));
		type(login, R.id.login_user_name, "13902310001");
		type(login, R.id.login_password, "lm2016");
		loggedIn(login, 1);
	}

	@Test
	public void passwordChecksItsFieldsAndShowsWhyItFails() {
		UpdatePasswordActivity update = open(UpdatePasswordActivity.class, new Intent().putExtra("userId", 1));
		assertEquals("请输入原来的登录密码~", toastAfter(update, R.id.submit_btn));
		type(update, R.id.password, "654321");
		type(update, R.id.new_password, "lm_2016");
		// The underscore in "lm_2016" breaks the digits-or-letters rule, so that new password is
		// refused before any request is sent.
		assertEquals("新密码为6-16位，并由数字或字母组合~", toastAfter(update, R.id.submit_btn));
		type(update, R.id.new_password, "lm2016");
		type(update, R.id.re_password, "lm2017");
		assertEquals("两次输入的密码不一致，请重新输入~", toastAfter(update, R.id.submit_btn));
		type(update, R.id.re_password, "lm2016");
		assertEquals("原密码不正确", toastAfter(update, R.id.submit_btn));
		assertFalse(update.isFinishing());
	}

	@Test
	public void pickedAvatarIsUploadedAndShown() throws Exception {
		AccountSettingActivity account = accountSettings();
		pickPhoto(account);
		assertTrue(user(0).getString("headimg").endsWith(".JPEG"));
		backToMain();
		// A 300×200 photo shown at the tab's width of 180 is 180 × 200 / 300 = 120 high.
		assertEquals(120, avatar().getHeight());
		// The next login downloads the picture given (150×100), not a 64×64 placeholder
		tabOf("13902310001", "123456");
		assertEquals(120, avatar().getHeight());
	}

	@Test
	public void avatarsFromADocumentProviderWithoutADotOrAlreadyAtTheShownWidthAreShown() throws Exception {
		AccountSettingActivity account = accountSettings();
		pickPhoto(account, "IMG_0002.jpg", 160, 100, Documents.class);
		assertTrue(user(0).getString("headimg").endsWith(".JPEG"));
		Bitmap row = ((BitmapDrawable) ((ImageView) ((ListView) account.findViewById(R.id.list_view)).getChildAt(0)
				.findViewById(R.id.item_icon)).getDrawable()).getBitmap();
		// The account row shows the picked 160-wide photo 80 wide, and its bitmap must still be
		// usable, not recycled.
		assertEquals(80, row.getWidth());
		assertFalse(row.isRecycled());
		pickPhoto(account, "IMG_0003", 360, 240, Media.class);
		// A picked file name without an extension is still saved with ".JPEG" appended.
		assertTrue(app.getFileStreamPath("IMG_0003.JPEG").exists());
		backToMain();
		assertEquals(180, avatar().getWidth());
		assertFalse(avatar().isRecycled());
	}

	@Test
	public void accountChangesRefusedOrFailedLeaveTheUserAsBefore() throws Exception {
		AccountSettingActivity account = accountSettings();
		// A blank nickname is refused and the row keeps the old name; then an offline avatar
		// upload fails, leaving the server's headimg and PersonalFragment.modify unchanged.
		rename(account, " ");
		toasted("昵称不能为空");
		ListView rows = (ListView) account.findViewById(R.id.list_view);
		assertEquals("李明", text(rows.getChildAt(1), R.id.item_desc));
		HttpStub.setOffline(true);
		pickPhoto(account);
		toasted("更新头像失败~");
		assertEquals("upload/head/1_20160520.png", user(0).getString("headimg"));
		assertFalse(PersonalFragment.modify);
	}

	@Test
	public void messagesArriveAreReadFollowedAndDeleted() throws Exception {
		// The link is set in the server state before login, so the downloaded message carries it.
		user(0).getJSONArray("messages").getJSONObject(0).put("messagelink", "http://www.citycard.example/wap_index");
		logIn("13902310001", "123456");
		main = launch();
		// One poll of the timer service posts a notification whose tap opens the inbox.
		Intent fromNotice = shadowOf(poll(shadowOf(app).getNextStartedService()).contentIntent).getSavedIntent();
		assertEquals(UserMessageListActivity.class.getName(), fromNotice.getComponent().getClassName());
		click(main, R.id.message_box);
		UserMessageListActivity inbox = open(UserMessageListActivity.class, next(UserMessageListActivity.class));
		ListView list = (ListView) inbox.findViewById(R.id.message_list_view);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(2, unread(list));

		UserMessageDetailActivity detail = row(inbox, R.id.message_list_view, 1, UserMessageDetailActivity.class);
		assertEquals("充值到账通知", text(detail, R.id.message_title));
		// Opening a message's detail marks it read, which drops the unread count from 2 to 1.
		waitFor(() -> unread(list) == 1);
		click(detail, R.id.message_content);
		assertEquals("http://www.citycard.example/wap_index", next(WebViewActivity.class).getStringExtra("url"));

		// Long-pressing row 0 and choosing menu entry 1, then confirming, deletes that message;
		// the unread one goes with it.
		menu(list, 0, 1);
		confirm();
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals(0, unread(list));
	}

	@Test
	public void messageReopenedAfterTheProcessDiedShowsAndAClosedInboxStopsObserving() throws Exception {
		logIn("13902310001", "123456");
		main = launch();
		poll(shadowOf(app).getNextStartedService());
		ActivityController<UserMessageListActivity> inbox = Robolectric.buildActivity(UserMessageListActivity.class).setup();
		pick(inbox.get(), R.id.message_list_view, 1);
		Bundle extras = next(UserMessageDetailActivity.class).getExtras();
		extras.putBinder("messageBinder", new Binder()); // restored after the process was killed: not the inbox's binder
		assertEquals("充值到账通知", text(open(UserMessageDetailActivity.class, new Intent().putExtras(extras)), R.id.message_title));
		inbox.pause().stop().destroy();
		// Destroying the inbox must unregister its observer from CONTENT_URI.
		assertTrue(shadowOf(app.getContentResolver()).getContentObservers(MessageContentProvider.CONTENT_URI).isEmpty());
	}

	@Test
	public void rowsNeedingAUserAskToLogInFirst() {
		personalTab();
		// This is the service main started; it is polled only after login, so it fetches that
		// user's messages.
		Intent timer = shadowOf(app).getNextStartedService();
		int[][] rows = { { R.id.top_grid_view, 0 }, { R.id.top_grid_view, 1 }, { R.id.top_list_layout, 1 },
				{ R.id.bottom_list_layout, 1 }, { R.id.bottom_list_layout, 2 } };
		// Each of these rows opens the login screen while nobody is logged in.
		for (int[] row : rows) {
			pick(main, row[0], row[1]);
			next(LoginActivity.class);
		}
		AppSettingActivity settings = row(main, R.id.bottom_list_layout, 3, AppSettingActivity.class);
		pick(settings, R.id.setting_list_view, 2);
		// The logout row only shows a toast when there is no user, and settings stay open.
		toasted("请先登录~");
		assertFalse(settings.isFinishing());
		click(main, R.id.message_box);
		Intent toInbox = next(UserMessageListActivity.class);
		UserMessageListActivity inbox = open(UserMessageListActivity.class, toInbox);
		Intent toLogin = next(LoginActivity.class);
		// A cancelled login closes the inbox; the next attempt logs in and then shows two
		// messages.
		shadowOf(inbox).receiveResult(toLogin, Activity.RESULT_CANCELED, null);
		assertTrue(inbox.isFinishing());

		inbox = open(UserMessageListActivity.class, toInbox);
		toLogin = next(LoginActivity.class);
		Intent loggedIn = logIn("13902310001", "123456");
		poll(timer);
		shadowOf(inbox).receiveResult(toLogin, Activity.RESULT_OK, loggedIn);
		assertFalse(inbox.isFinishing());
		assertEquals(2, count((ListView) inbox.findViewById(R.id.message_list_view)));
	}

	@Test
	public void cardsAreListedAddedQueriedAndUnbound() throws Exception {
		logIn("13902310001", "123456");
		ListView list = cards();
		waitFor(() -> count(list) == 1);
		QyscardListActivity screen = (QyscardListActivity) list.getContext();
		type(screen, R.id.card_no, "5500000100200302");
		click(screen, R.id.add_btn);
		waitFor(() -> count(list) == 2);
		// The card list and add-card requests must not appear among HttpStub.plain()'s requests.
		assertFalse(HttpStub.plain().contains("api.citycard.example/appservice_get_card_list"));
		assertFalse(HttpStub.plain().contains("api.citycard.example/appservice_add_qtscard"));
		// The newly added card is listed first.
		assertEquals("5500000100200302", list.getAdapter().getItem(0));
		menu(list, 0, 1);
		// Menu entry 1 queries the balance; menu entry 0 on the older card, after confirming,
		// unbinds it, leaving only the new card on the server.
		waitFor(() -> "￥120.3".equals(text(list.getChildAt(0), R.id.card_balance)));
		menu(list, 1, 0);
		confirm();
		waitFor(() -> count(list) == 1);
		assertEquals("[\"5500000100200302\"]", user(0).getJSONArray("cards").toString());
	}

	@Test
	public void aFirstCardIsBoundOnlyWhenTheServerKnowsItAndThenServes() {
		logIn("13602310002", "wf2016");
		ListView list = cards();
		QyscardListActivity screen = (QyscardListActivity) list.getContext();
		// A user with no cards sees a hidden list and a tips text instead.
		waitFor(() -> list.getVisibility() == View.GONE && text(screen, R.id.tips).length() > 0);
		// A 15-digit number is refused with a toast; an unknown 16-digit number is refused with a
		// tip; a known number is bound and shows the list.
		type(screen, R.id.card_no, "550000010020030");
		click(screen, R.id.add_btn);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		type(screen, R.id.card_no, "5500000100200399");
		click(screen, R.id.add_btn);
		waitFor(() -> "市民卡卡号不存在，请核对后再绑定".equals(text(screen, R.id.tips)));
		type(screen, R.id.card_no, "5500000100200302");
		click(screen, R.id.add_btn);
		waitFor(() -> count(list) == 1 && list.getVisibility() == View.VISIBLE);
		menu(list, 0, 1);
		waitFor(() -> "￥120.3".equals(text(list.getChildAt(0), R.id.card_balance)));
	}

	@Test
	public void walletShowsBalanceAndRecords() {
		tabOf("13902310001", "123456");
		BalanceActivity balance = row(main, R.id.top_grid_view, 1, BalanceActivity.class);
		assertEquals("在线钱包余额", text(balance, R.id.balance_title));
		assertEquals("58.50", text(balance, R.id.balance_number));
		assertEquals("元", text(balance, R.id.balance_units));
		ListView trades = (ListView) balance.findViewById(R.id.trade_detail_list);
		assertEquals(2, trades.getAdapter().getCount());
		View row = trades.getAdapter().getView(1, null, trades);
		// A row's amount is shown as "交易额：" followed by a signed value and "元".
		assertEquals("交易额：-41.50元", text(row, R.id.trade_type));
		assertFalse(HttpStub.plain().contains("www.citycard.example/appservice_query_accountmoney"));
	}

	@Test
	public void walletAnsweredAfterTheTabWasLeftOpensNothing() {
		tabOf("13902310001", "123456");
		Dialog progress;
		// Holding the HttpStub class lock while the tab changes delays the server's answer until
		// after the wallet tab is gone.
		synchronized (HttpStub.class) {// the server answers once the tab is left
			pick(main, R.id.top_grid_view, 1);
			progress = ShadowAlertDialog.getLatestAlertDialog();
			click(main, R.id.footer_btn_service);
			shadowOf(Looper.getMainLooper()).idle();
		}
		waitFor(() -> !progress.isShowing());
		// The late answer closes the progress dialog but must start no screen.
		assertNull(started());
	}

	@Test
	public void travelTermsListEachCardsUnusedPackagesOnce() {
		tabOf("13902310001", "123456");
		TravelCardListActivity terms = row(main, R.id.top_list_layout, 1, TravelCardListActivity.class);
		ListView list = (ListView) terms.findViewById(R.id.travel_card_list);
		waitFor(() -> count(list) == 1);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("5500000100200301", text(row, R.id.card_no));
		LinearLayout lines = (LinearLayout) row.findViewById(R.id.travel_card_content);
		assertEquals(2, lines.getChildCount());
		assertEquals("牛鱼嘴　1次\r\n有效期至：2016-12-31", ((TextView) lines.getChildAt(0)).getText().toString());
		// Binding the same row view again must not add the package lines a second time, so the
		// count stays 2.
		list.getAdapter().getView(0, row, list);
		assertEquals(2, lines.getChildCount());
	}

	@Test
	public void travelTermsAndWalletTellWhenThereIsNothingOrNoNetwork() {
		tabOf("13602310002", "wf2016");
		TravelCardListActivity terms = row(main, R.id.top_list_layout, 1, TravelCardListActivity.class);
		// A user with no travel packages sees the tips text; then an offline wallet query shows a
		// toast and opens nothing.
		waitFor(() -> "暂无旅游套餐记录\r\n请添加购买旅游套餐的市民卡再查询".equals(text(terms, R.id.tips)));
		assertEquals(View.VISIBLE, terms.findViewById(R.id.tips).getVisibility());
		HttpStub.setOffline(true);
		pick(main, R.id.top_grid_view, 1);
		toasted("查询失败，请检查您的网络设置~");
		assertNull(started());
	}

	@Test
	public void businessesDoneAreListed() {
		tabOf("13902310001", "123456");
		BusinessListActivity done = row(main, R.id.top_list_layout, 0, BusinessListActivity.class);
		ListView list = (ListView) done.findViewById(R.id.business_list_view);
		waitFor(() -> count(list) == 1);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("旅游套餐", text(row, R.id.business_name));
		assertEquals("已完成", text(row, R.id.business_status));
	}

	@Test
	public void myRecommendationsAreListed() {
		tabOf("13902310001", "123456");
		pick(main, R.id.bottom_list_layout, 1);
		Intent toRecommend = next(MyRecommendActivity.class);
		// The recommend screen receives userId 1, and its rows use MyRecommendActivity.row's
		// format of name, full-width space and mobile.
		assertEquals(1, toRecommend.getIntExtra("userId", 0));
		MyRecommendActivity recommend = open(MyRecommendActivity.class, toRecommend);
		ListView list = (ListView) recommend.findViewById(R.id.recommend_list_view);
		waitFor(() -> count(list) == 1);
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("王芳　13602310002", text(row, android.R.id.text1));
	}

	@Test
	public void feedbackIsSentAndKept() throws Exception {
		tabOf("13902310001", "123456");
		FeedBackActivity feedback = row(main, R.id.bottom_list_layout, 2, FeedBackActivity.class);
		type(feedback, R.id.feed_back_content, "希望增加公交线路查询");
		assertEquals("感谢您的反馈，我们会尽快处理", toastAfter(feedback, R.id.submit_button));
		assertTrue(feedback.isFinishing());
		JSONObject kept = HttpStub.state().getJSONArray("feedbacks").getJSONObject(0);
		// HttpStub keeps the userId as the string "1".
		assertEquals("1", kept.getString("userId"));
		assertEquals("希望增加公交线路查询", kept.getString("content"));
	}

	@Test
	public void feedbackNeedsTextAndANetwork() throws Exception {
		FeedBackActivity feedback = open(FeedBackActivity.class, new Intent().putExtra("userId", 1));
		// Text that is only spaces counts as empty; a later offline send stores no feedback and
		// keeps the screen open.
		type(feedback, R.id.feed_back_content, "  ");
		assertEquals("请输入您的意见或建议~", toastAfter(feedback, R.id.submit_button));
		type(feedback, R.id.feed_back_content, "查询太慢");
		HttpStub.setOffline(true);
		assertEquals("提交失败，请检查网络设置~", toastAfter(feedback, R.id.submit_button));
		assertFalse(feedback.isFinishing());
		assertEquals(0, HttpStub.state().getJSONArray("feedbacks").length());
	}

	@Test
	public void hotlineOpensTheDialler() {
		personalTab();
		pick(main, R.id.bottom_list_layout, 0);
		Intent dial = started();
		// ACTION_DIAL only fills in the dialler, so no call permission is needed.
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:4005550100", dial.getDataString());
	}

	@Test
	public void usageGuideListsAndSearchesTheFaq() {
		personalTab();
		FAQActivity faq = row(main, R.id.top_list_layout, 2, FAQActivity.class);
		ListView list = (ListView) faq.findViewById(R.id.faq_list);
		// The guide loads four entries, and typing a search term narrows the list to the one that
		// matches.
		waitFor(() -> count(list) == 4);
		type(faq, R.id.search_text, "充值");
		assertEquals(1, count(list));
	}

	private void tabOf(String userName, String password) {
		// Login must come before the launch so the tab shows this user.
		logIn(userName, password);
		personalTab();
	}

	private void personalTab() {
		main = launch();
		click(main, R.id.footer_btn_personal);
		// Waits until the container actually holds a PersonalFragment, since switching tabs is not
		// immediate.
		waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.main_view_container) instanceof PersonalFragment);
	}

	/** Logged in, from the tab's settings row to the account settings. */
	private AccountSettingActivity accountSettings() {
		tabOf("13902310001", "123456");
		AppSettingActivity settings = row(main, R.id.bottom_list_layout, 3, AppSettingActivity.class);
		return row(settings, R.id.setting_list_view, 0, AccountSettingActivity.class);
	}

	private ListView cards() {
		personalTab();
		// The card row needs a logged-in user; without one it would open the login screen instead.
		pick(main, R.id.top_grid_view, 0);
		Intent toCards = next(QyscardListActivity.class);
		return (ListView) open(QyscardListActivity.class, toCards).findViewById(R.id.qyscard_list_view);
	}

	/** From the login screen's button to RegistActivity and back with a new password for the mobile. */
	private LoginActivity fromRegist(int button, int flag, String mobile, String password) throws Exception {
		LoginActivity login = open(LoginActivity.class, new Intent());
		click(login, button);
		Intent toRegist = next(RegistActivity.class);
		assertEquals(flag, toRegist.getIntExtra("flag", -1));
		RegistActivity regist = open(RegistActivity.class, toRegist);
		type(regist, R.id.mobile, mobile);
		click(regist, R.id.get_code_btn);
		// The get-code button turning disabled is the point after which a verification code can be
		// read from the server state.
		waitFor(() -> !regist.findViewById(R.id.get_code_btn).isEnabled());
		JSONObject sessions = HttpStub.state().getJSONObject("sessions");
		// Uses the code stored under the first key of HttpStub's sessions.
		type(regist, R.id.verify_code, sessions.getJSONObject(sessions.keys().next()).getString("verifyCode"));
		type(regist, R.id.password, password);
		type(regist, R.id.re_password, password);
		click(regist, R.id.submit_btn);
		waitFor(regist::isFinishing);
		// The register screen's result fills the mobile and password into the login screen.
		shadowOf(login).receiveResult(toRegist, Activity.RESULT_OK, shadowOf(regist).getResultIntent());
		assertEquals(mobile, text(login, R.id.login_user_name));
		assertEquals(password, text(login, R.id.login_password));
		return login;
	}

	/** Picks a 300×200 photo in the gallery the avatar row opens, as the system answers. */
	private void pickPhoto(AccountSettingActivity account) throws Exception {
		pickPhoto(account, "IMG_0001.jpg", 300, 200, Media.class);
	}

	/** Picks a photo of that name and size as the given store answers, and waits for its upload. */
	private void pickPhoto(AccountSettingActivity account, String name, int width, int height, Class<? extends Media> store)
			throws Exception {
		pick(account, R.id.list_view, 0);
		File photo = new File(app.getCacheDir(), name);
		// Writes a real JPEG of the requested size into the cache directory, so the app decodes an
		// actual image file.
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		picked(account, photo, store);
		// The progress bar going GONE marks the end of the upload.
		waitFor(() -> account.findViewById(R.id.progressBar).getVisibility() == View.GONE);
	}

	/** Lets the message poll the home screen started run once; returns the notification it posts. */
	private Notification poll(Intent timer) {
		Robolectric.buildService(TimerService.class, timer).create().startCommand(0, 1);
		// Advances the main looper five seconds so delayed poll work gets to run, then waits for
		// notification id 1.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> shadowOf(nm).getNotification(1) != null);
		return shadowOf(nm).getNotification(1);
	}

	/** Back on the home screen from the screens above it. */
	private void backToMain() {
		// Pausing and resuming main through instrumentation imitates returning to it, so its
		// resume-time refresh runs; idling lets posted work finish.
		Instrumentation instrumentation = ActivityThread.currentActivityThread().getInstrumentation();
		instrumentation.callActivityOnPause(main);
		instrumentation.callActivityOnResume(main);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Submits the login screen; it closes with userId logged in. */
	private void loggedIn(LoginActivity login, int userId) {
		click(login, R.id.login_btn);
		waitFor(login::isFinishing);
		assertEquals(userId, DBHelper.getLoginUserId(app));
	}

	/** Taps a row and opens the screen it starts. */
	private <T extends Activity> T row(Activity screen, int list, int position, Class<T> opens) {
		// pick must start exactly the given screen, or next fails its class check.
		pick(screen, list, position);
		return open(opens, next(opens));
	}

	private static void rename(AccountSettingActivity account, String name) {
		pick(account, R.id.list_view, 1);
		// The nickname row opens an AlertDialog with an edit_text; the positive button submits it.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.edit_text)).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Long-presses a row and picks an entry of its context menu. */
	private static void menu(ListView list, int row, int item) {
		assertTrue(list.getChildAt(row).performLongClick());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	private static int count(ListView list) {
		// Returns -1 while no adapter is set, so waiting for a count of 0 cannot pass before the
		// list has loaded.
		return list.getAdapter() == null ? -1 : list.getAdapter().getCount();
	}

	private static int unread(ListView list) {
		int unread = 0;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Builds each row afresh with a null convertView, so every item is read from the
			// adapter, not just the rows on screen; a row counts as unread when its tag shows a
			// BitmapDrawable.
			ImageView tag = (ImageView) list.getAdapter().getView(i, null, list).findViewById(R.id.new_message_tag);
			unread += tag.getDrawable() instanceof BitmapDrawable ? 1 : 0;
		}
		return unread;
	}

	private Intent next(Class<?> screen) {
		Intent next = next();
		// Fails unless the next started intent targets exactly that class.
		assertEquals(screen.getName(), next.getComponent().getClassName());
		return next;
	}

	private boolean broadcast(String action) {
		// True if any broadcast sent so far carried the action.
		return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction()));
	}

	private static void toasted(String text) {
		// Only the latest toast is compared, so an earlier matching toast followed by another one
		// does not satisfy the wait.
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	private static JSONObject user(int index) throws Exception {
		// Index 0 is the account logged in as userId 1 in these tests.
		return HttpStub.state().getJSONArray("users").getJSONObject(index);
	}

	private Bitmap avatar() {
		// Throws ClassCastException if the tab shows no bitmap avatar.
		return ((BitmapDrawable) ((ImageView) main.findViewById(R.id.personal_image)).getDrawable()).getBitmap();
	}
}
