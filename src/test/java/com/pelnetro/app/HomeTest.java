/*
 * Robolectric tests that drive the home screen, MainActivity, against the HttpStub server and
 * check what it stores, shows and starts. The tests cover the splash start data, the version
 * offer, message polling by TimerService, the function tiles, the share and customer-service
 * panels, and the offers tab. Tests set the stub's state, or switch it offline, before launching.
 * Some hold the HttpStub class lock so that a server answer arrives at a chosen moment. The
 * private helpers below wait on the main looper, open tabs and read the provider and database, so
 * that assertions only run once the asynchronous work has settled.
 */
package com.pelnetro.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnetro.app.activity.AppSettingActivity;
import com.pelnetro.app.activity.BalanceActivity;
import com.pelnetro.app.activity.CouponListActivity;
import com.pelnetro.app.activity.DevelopingActivity;
import com.pelnetro.app.activity.InfoListActivity;
import com.pelnetro.app.activity.MainActivity;
import com.pelnetro.app.activity.UserMessageListActivity;
import com.pelnetro.app.activity.WebViewActivity;
import com.pelnetro.app.db.DBHelper;
import com.pelnetro.app.provider.MessageContentProvider;
import com.pelnetro.app.service.TimerService;
import com.pelnetro.app.utils.ImageType;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

import stubs.HttpStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class HomeTest extends JobTest {

	/**
	 * Private file names the slider images are saved under. When offline, the home screen also
	 * gets them back from cache as its "sliderList" extra.
	 */
	private static final String[] SLIDES = { "20160601_1.png", "20160601_2.png", "20160601_3.png" };

	@Test
	public void startDataFillsSliderNewsLineAndUserInfo() {
		logIn("李明", "123456");
		MainActivity main = launch();
		assertEquals("市民卡APP上线旅游套餐服务", text(main, R.id.latest_info));
		for (String slide : SLIDES) {
			assertTrue(app.getFileStreamPath(slide).exists());
		}
		assertEquals(3, sliderRows());
		assertEquals(3, ((ViewPager) main.findViewById(R.id.main_slider_view)).getAdapter().getCount());
		assertEquals(320, app.getSharedPreferences("userInfo", 0).getInt("scoreBalance", 0));
		assertEquals("58.50", app.getSharedPreferences("userInfo", 0).getString("accountMoney", null));
	}

	@Test
	public void startFailuresFallBackOrKeepTheNews() throws Exception {
		// The first, online launch fills the caches. The second, offline launch must then show the
		// default news line but still pass on the cached slide names.
		launch();
		HttpStub.setOffline(true);
		MainActivity main = launch();
		assertEquals("欢迎使用清远市民卡APP", text(main, R.id.latest_info));
		assertEquals(Arrays.asList(SLIDES), main.getIntent().getSerializableExtra("sliderList"));

		HttpStub.setOffline(false);
		// Without a "citycard" version entry the news must still load, and no version dialog may
		// appear.
		HttpStub.state().getJSONObject("status").remove("citycard");
		main = launch();
		assertEquals("市民卡APP上线旅游套餐服务", text(main, R.id.latest_info));
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void homeClosedDuringTheSplashIgnoresItsStartData() {
		// create() without setup() leaves the splash showing. Destroying at once checks that start
		// data arriving after destroy never hides start_view.
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).create();
		c.destroy();
		// The newsContent extra shows the start data has reached the destroyed activity's intent.
		waitFor(() -> c.get().getIntent().hasExtra("newsContent"));
		long after = SystemClock.uptimeMillis() + 2000; // the message follows, one second late at most
		waitFor(() -> SystemClock.uptimeMillis() >= after);
		assertEquals(View.VISIBLE, c.get().findViewById(R.id.start_view).getVisibility());
	}

	@Test
	public void newerVersionIsDownloadedAndRefusedBySignature() throws Exception {
		// Version 2 is above the installed one, so the update offer appears. Accepting it starts a
		// download whose signature does not match. The result is a failure toast and a closed
		// dialog with the progress still at "100", no apk left in either storage, and no install
		// intent.
		HttpStub.state().getJSONObject("status").put("citycard", 2);
		MainActivity main = launch();
		AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("版本更新", shadowOf(offer).getTitle());
		offer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != offer);
		AlertDialog download = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("下载中...", shadowOf(download).getTitle());
		assertEquals("下载失败，请检查网络设置~", toast());
		assertFalse(download.isShowing());
		assertEquals("100", text(download, R.id.progress_title));
		assertFalse(new File(Environment.getExternalStorageDirectory(), "pelnetro.apk").exists());
		assertFalse(app.getFileStreamPath("pelnetro.apk").exists());
		assertNull(started());
	}

	@Test
	public void newerVersionSignedAsInstalledIsOfferedFromPrivateStorageOverHttps() throws Exception {
		HttpStub.state().getJSONObject("status").put("citycard", 2);
		// With a matching signature, the install intent must point at the private-storage copy.
		// The apk URL must not appear among the plain requests HttpStub recorded.
		signedAsInstalled();
		launch();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(Uri.fromFile(app.getFileStreamPath("pelnetro.apk")), next().getData());
		assertFalse(HttpStub.plain().contains("www.citycard.example/citycard.apk"));
	}

	@Test
	public void messagesPolledIntoProviderNotificationAndBadgeLogoutHidesIt() {
		logIn("李明", "123456");
		MainActivity main = launch();
		// poll() runs one service cycle. The badge, the two unread rows for user 1 and
		// notification id 1 must all come from that single fetch.
		poll();
		waitFor(() -> main.findViewById(R.id.message_number).getVisibility() == View.VISIBLE);
		assertEquals("2", text(main, R.id.message_number));
		assertEquals(2, unread(1));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = shadowOf(nm).getNotification(1);
		assertEquals("您有2条新消息", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(UserMessageListActivity.class.getName(),
				shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

		click(main, R.id.footer_btn_personal);
		waitFor(() -> main.findViewById(R.id.bottom_list_layout) != null);
		// Bottom-list row 3 opens settings, and setting row 2 logs out. Logging out must both hide
		// the badge and cancel the notification.
		tap(main, R.id.bottom_list_layout, 3);
		AppSettingActivity setting = open(AppSettingActivity.class, started());
		tap(setting, R.id.setting_list_view, 2);
		waitFor(() -> main.findViewById(R.id.message_number).getVisibility() == View.GONE);
		assertNull(shadowOf(nm).getNotification(1));
	}

	@Test
	public void badgeFollowsTheUserLoggedInAfterStart() {
		// The user logs in only after the splash, so the badge has to follow the login that
		// happened later. A pause and resume must keep it visible.
		ActivityController<MainActivity> c = home();
		MainActivity main = c.get();
		logIn("李明", "123456");
		poll();
		waitFor(() -> main.findViewById(R.id.message_number).getVisibility() == View.VISIBLE);
		c.pause().resume();
		assertEquals(View.VISIBLE, main.findViewById(R.id.message_number).getVisibility());
		assertEquals("2", text(main, R.id.message_number));
	}

	@Test
	public void timerRestartedWithoutIntentAndStoppedMidPollKeepsTheMessages() {
		logIn("李明", "123456");
		ServiceController<TimerService> timer = Robolectric.buildService(TimerService.class).create();
		// A null intent is what a sticky service gets on restart. The service must still poll for
		// the logged-in user.
		timer.get().onStartCommand(null, 0, 1);// as the system restarts a sticky service
		synchronized (HttpStub.class) {// the server holds its answer until the service is destroyed
			// Idling five seconds lets the service's timer fire and block on the held server.
			// Destroy then happens mid-request.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
			timer.destroy();
		}
		// The answer released after destroy must still be stored: two unread rows.
		waitFor(() -> unread(1) == 2);
	}

	@Test
	public void sharePanelOffersWeixinSmsAndLink() {
		MainActivity main = launch();
		// Tile 15 opens the share panel. Row 0 fails here and closes the panel, row 2 builds an
		// SMS intent and row 3 copies the link, so the panel is reopened before each row.
		tap(main, R.id.card_business_grid, 15);
		assertEquals(View.VISIBLE, main.findViewById(R.id.recommend_list).getVisibility());
		tap(main, R.id.recommend_list, 0);
		assertEquals("您还没有安装微信安户端", toast());
		assertEquals(View.GONE, main.findViewById(R.id.recommend_layout).getVisibility());
		tap(main, R.id.card_business_grid, 15);
		tap(main, R.id.recommend_list, 2);
		Intent sms = started();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:", sms.getDataString());
		assertEquals(main.getString(R.string.recommend_sms), sms.getStringExtra("sms_body"));
		tap(main, R.id.card_business_grid, 15);
		tap(main, R.id.recommend_list, 3);
		assertEquals("复制成功，可以发给您的朋友们了。", toast());
		ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("http://a.app.qq.com/o/simple.jsp?pkgname=com.pelnetro.app", cm.getPrimaryClip().getItemAt(0).getText());
	}

	@Test
	public void customerServiceTriesQqThenDials() {
		// Row 0 of the service list tries a chat app, and that fails in the test environment. Row
		// 1 dials the hotline.
		MainActivity main = launch();
		click(main, R.id.client_service);
		assertEquals(View.VISIBLE, main.findViewById(R.id.service_list).getVisibility());
		tap(main, R.id.service_list, 0);
		assertEquals("拉取QQ客服失败~", toast());
		click(main, R.id.client_service);
		tap(main, R.id.service_list, 1);
		Intent dial = started();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:4000000000", dial.getDataString());
	}

	@Test
	public void pointsTileShowsBalanceAndRecords() {
		logIn("李明", "123456");
		MainActivity main = launch();
		// Tile 11 queries points for the logged-in user, then opens BalanceActivity. It shows the
		// 320 balance and the two record rows the stub returns.
		tap(main, R.id.card_business_grid, 11);
		Intent intent = next();
		BalanceActivity balance = open(BalanceActivity.class, intent);
		assertEquals("积分余额", text(balance, R.id.balance_title));
		assertEquals("320", text(balance, R.id.balance_number));
		assertEquals("分", text(balance, R.id.balance_units));
		assertEquals(2, ((AdapterView<?>) balance.findViewById(R.id.trade_detail_list)).getAdapter().getCount());
	}

	@Test
	public void pointsAnsweredAfterTheTabWasLeftOpenNothing() {
		logIn("李明", "123456");
		MainActivity main = launch();
		Dialog progress;
		// The tap, the tab switch and the main-looper idle all happen while the server is held.
		// The points answer therefore arrives only after the user has left the home tab.
		synchronized (HttpStub.class) {// the server answers once the tab is left
			tap(main, R.id.card_business_grid, 11);
			progress = ShadowAlertDialog.getLatestAlertDialog();
			click(main, R.id.footer_btn_personal);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Once the dialog closes, a further 500 ms allows the handler that follows it to run. That
		// handler must start nothing.
		waitFor(() -> !progress.isShowing());
		long after = SystemClock.uptimeMillis() + 500; // the answer follows the dialog at once
		waitFor(() -> SystemClock.uptimeMillis() >= after);
		assertNull(started());
	}

	@Test
	public void pointsTileAsksForLoginOrReportsNetworkFailure() {
		ActivityController<MainActivity> c = home();
		MainActivity main = c.get();
		tap(main, R.id.card_business_grid, 11);
		assertEquals("请先登录~", toast());
		// Resetting clears the first toast, so the next toast() can only be the network failure.
		ShadowToast.reset();
		logIn("李明", "123456");
		HttpStub.setOffline(true);
		// The pause and resume let the home screen pick up the login that was made after it
		// started.
		c.pause().resume();
		tap(main, R.id.card_business_grid, 11);
		assertEquals("查询失败，请检查您的网络设置~", toast());
		assertNull(started());
	}

	@Test
	public void newsLineAndNewsListOpenTheNews() throws Exception {
		MainActivity main = launch();
		// The news line opens the first news item's contents as web data. The list page opens the
		// item of the row tapped: row 1 gives the second item.
		click(main, R.id.latest_info);
		Intent intent = started();
		assertEquals("资讯详情", intent.getStringExtra("title"));
		WebViewActivity web = open(WebViewActivity.class, intent);
		assertEquals("资讯详情", text(web, R.id.activity_title));
		String first = HttpStub.state().getJSONArray("news").getJSONObject(0).getString("contents");
		assertEquals(first, shadowOf(webView(web)).getLastLoadDataWithBaseURL().data);

		click(main, R.id.check_more);
		InfoListActivity list = open(InfoListActivity.class, started());
		waitFor(() -> ((AdapterView<?>) list.findViewById(R.id.info_list)).getAdapter() != null);
		assertEquals(3, ((AdapterView<?>) list.findViewById(R.id.info_list)).getAdapter().getCount());
		tap(list, R.id.info_list, 1);
		web = open(WebViewActivity.class, started());
		String second = HttpStub.state().getJSONArray("news").getJSONObject(1).getString("contents");
		assertEquals(second, shadowOf(webView(web)).getLastLoadDataWithBaseURL().data);
	}

	@Test
	public void webTilesOpenTheirPageInTheApp() {
		MainActivity main = launch();
		tap(main, R.id.card_business_grid, 4);
		WebViewActivity web = open(WebViewActivity.class, started());
		assertEquals("社保查询", text(web, R.id.activity_title));
		assertEquals("http://api.qysi.gov.cn/qysiapi/wap/index.html", shadowOf(webView(web)).getLastLoadedUrl());
		// false means links under the same host load inside the in-app WebView instead of being
		// handed off.
		assertFalse(shadowOf(webView(web)).getWebViewClient().shouldOverrideUrlLoading(webView(web), "http://api.qysi.gov.cn/x"));
		tap(main, R.id.card_business_grid, 8);
		assertEquals("图书借阅", started().getStringExtra("title"));
	}

	@Test
	public void tilesNotYetOfferedOpenDevelopingAndCouponsListTheUsers() {
		logIn("李明", "123456");
		MainActivity main = launch();
		// Each of these tiles must open DevelopingActivity. Tile 14 is tapped once more
		// afterwards, to inspect the page it opens.
		for (int tile : new int[] { 7, 9, 10, 12, 14 }) {
			tap(main, R.id.card_business_grid, tile);
			assertEquals(DevelopingActivity.class.getName(), started().getComponent().getClassName());
		}
		tap(main, R.id.card_business_grid, 14);
		DevelopingActivity dev = open(DevelopingActivity.class, started());
		assertEquals("敬请期待", text(dev, R.id.activity_title));
		ViewGroup page = (ViewGroup) dev.findViewById(R.id.activity_title_bar).getParent();
		// Child 1 of the page, after the title bar, holds the notice text.
		assertEquals("该功能正在开发中，敬请期待~", ((TextView) page.getChildAt(1)).getText().toString());
		tap(main, R.id.card_business_grid, 13);
		CouponListActivity coupons = open(CouponListActivity.class, started());
		waitFor(() -> ((AdapterView<?>) coupons.findViewById(R.id.coupon_list_view)).getAdapter() != null);
		assertEquals(2, ((AdapterView<?>) coupons.findViewById(R.id.coupon_list_view)).getAdapter().getCount());
	}

	@Test
	public void offersTabFilesOffersUnderTheirTabsAndOpensThem() throws Exception {
		MainActivity main = offers();
		// The stub's offers are sorted into the four category tabs by type. Tab 1 gets two, tabs 0
		// and 3 get one each.
		assertEquals(1, rows(tab(main, 0)).getCount());
		assertEquals(1, rows(tab(main, 3)).getCount());
		ListView drugs = rows(tab(main, 1));
		assertEquals(2, drugs.getCount());
		View row = drugs.getAdapter().getView(0, null, drugs);
		assertEquals("百姓大药房9.5折", ((TextView) row.findViewById(R.id.special_title)).getText().toString());
		assertEquals("时间至2016-08-15", ((TextView) row.findViewById(R.id.special_time)).getText().toString());
		// The row icon is loaded from the saved slide file, so that file must exist before the
		// drawable is checked.
		assertTrue(app.getFileStreamPath("20160601_2.png").exists());
		assertNotNull(((ImageView) row.findViewById(R.id.special_icon)).getDrawable());

		drugs.performItemClick(row, 0, 0);
		Intent intent = started();
		assertEquals("特惠详情", intent.getStringExtra("title"));
		WebViewActivity web = open(WebViewActivity.class, intent);
		assertEquals("http://www.service.example/special_detail?id=2", shadowOf(webView(web)).getLastLoadedUrl());
	}

	@Test
	public void offersTabShowsTipsForEmptyTabsAndTheCacheOffline() throws Exception {
		JSONArray specials = HttpStub.state().getJSONArray("specials");
		// Only the first offer is kept, so tab 2 has nothing. It must show the tips view in place
		// of the list.
		HttpStub.state().put("specials", new JSONArray().put(specials.get(0)));
		// The offline pass reads what the online pass cached and must lay out the same tabs.
		for (boolean offline : new boolean[] { false, true }) {
			HttpStub.setOffline(offline);
			MainActivity main = offers();
			assertEquals(1, rows(tab(main, 0)).getCount());
			View empty = tab(main, 2);
			assertEquals(View.VISIBLE, empty.findViewById(R.id.no_special_tips).getVisibility());
			assertEquals(View.GONE, empty.findViewById(R.id.special_list_view).getVisibility());
		}
	}

	@Test
	public void offersTabShowsTheWholeCacheOfflineAsItWasOnline() {
		// Every offer is compared tab by tab, so cached data must keep both the contents and the
		// category assignment.
		String online = offerTexts(offers());
		HttpStub.setOffline(true);
		assertEquals(online, offerTexts(offers()));
	}

	@Test
	public void newsListAndCouponsReportFailures() {
		// Both screens are opened directly with empty intents. One checks the no-login message,
		// the other the offline message.
		open(CouponListActivity.class, new Intent());
		assertEquals("请先登录", toast());
		ShadowToast.reset();
		HttpStub.setOffline(true);
		open(InfoListActivity.class, new Intent());
		assertEquals("获取数据失败，请检查网络设置~", toast());
	}

	private ActivityController<MainActivity> home() {
		// setup() runs the whole lifecycle. The helper then waits until the splash hides, meaning
		// start data was handled.
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		waitFor(() -> c.get().findViewById(R.id.start_view).getVisibility() == View.GONE);
		return c;
	}

	private void poll() {
		// The service is built from the intent MainActivity started. getNextStartedService takes
		// it off the queue, so each home launch gives one call. Idling five seconds lets the
		// service's timed poll run.
		Robolectric.buildService(TimerService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
	}

	private MainActivity offers() {
		MainActivity main = launch();
		// The offers page is inflated on demand. The progress bar only exists once it is, and it
		// hides once loading ends.
		click(main, R.id.footer_btn_special);
		waitFor(() -> main.findViewById(R.id.progressBar) != null
				&& main.findViewById(R.id.progressBar).getVisibility() == View.GONE);
		return main;
	}

	/** Taps an offers category as a user does and returns its page once laid out. */
	private static View tab(MainActivity main, int tab) {
		((ViewGroup) main.findViewById(R.id.special_category)).getChildAt(tab).performClick();
		// ViewPager places page k at left k × width. With width 480, tab 2 is the child whose left
		// is 960.
		ViewPager pager = (ViewPager) main.findViewById(R.id.special_content_viewpager);
		// One-slot array so the lambda can hand the found page back.
		View[] page = new View[1];
		// Pages are added and laid out asynchronously after the click, so the search is retried
		// until a laid-out child sits at that offset.
		waitFor(() -> {
			for (int k = 0; k < pager.getChildCount(); k++) {
				View child = pager.getChildAt(k);
				if (child.isLaidOut() && child.getLeft() == tab * pager.getWidth()) {
					page[0] = child;
				}
			}
			return page[0] != null;
		});
		return page[0];
	}

	private static ListView rows(View page) {
		return (ListView) page.findViewById(R.id.special_list_view);
	}

	/** The title and text of every offer, tab by tab. */
	private static String offerTexts(MainActivity main) {
		StringBuilder texts = new StringBuilder();
		// Four category tabs are fixed, and each is opened by tapping so that its page exists.
		for (int tab = 0; tab < 4; tab++) {
			ListView rows = rows(tab(main, tab));
			for (int i = 0; i < rows.getCount(); i++) {
				// Rows are maps. A missing key appends "null", which still compares equal between
				// two runs.
				Map<?, ?> offer = (Map<?, ?>) rows.getItemAtPosition(i);
				texts.append(offer.get("specialtitle")).append(offer.get("specialinfo")).append('\n');
			}
		}
		return texts.toString();
	}

	/**
	 * Counts this user's rows with messageStatus "0" through the provider, then closes the cursor.
	 */
	private int unread(int userId) {
		Cursor c = app.getContentResolver().query(MessageContentProvider.CONTENT_URI, null, "messageStatus=? and userId=?",
				new String[] { "0", String.valueOf(userId) }, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	private int sliderRows() {
		// Reads the app database directly, version 1, counting only rows of the index-slider image
		// type.
		Cursor c = new DBHelper(app, "pelnetro.db", null, 1).getReadableDatabase()
				.rawQuery("select * from ImageUrl where imageType=?", new String[] { ImageType.IndexSliderImage.toString() });
		int n = c.getCount();
		c.close();
		return n;
	}

	private static WebView webView(WebViewActivity web) {
		return (WebView) web.findViewById(R.id.web_view);
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static void tap(Activity screen, int id, int position) {
		AdapterView<?> list = (AdapterView<?>) screen.findViewById(id);
		// The row view is built from the adapter with no recycled view, and the position also
		// serves as the id. This fires the item listener without the list being laid out or
		// scrolled.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}
}
