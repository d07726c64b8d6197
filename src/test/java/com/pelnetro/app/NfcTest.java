/*
 * Drives the city-card top-up flow through its screens: a tap screen reads the card, a check
 * screen shows balance and history and takes an amount, payment is made to succeed or fail through
 * PayTask, and a write screen loads the card and leads to a success, failure or doubtful result
 * screen. The helpers chain these steps: tapped opens the check screen, paid returns the write
 * screen's Intent, and written returns the result screen. The card, recharge and HTTP stubs are
 * shaped per test to refuse, cut replies or drop cards. Memos the app reports through
 * CheckCallback collect in reported, and @After clears the PayTask status a test set.
 */
package com.pelnetro.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.alipay.android.app.pay.PayTask;
import com.aldelor.recharge.BrabeBexAll;
import com.brabebex.reutil.CityRechargeMess;
import com.lantatix.nfcali.DoCheckActivity;
import com.lantatix.nfcali.DoMainActivity;
import com.lantatix.nfcali.DoRechargeActivity;
import com.lantatix.nfcali.DoResultSuccessActivity;
import com.lantatix.nfcali.NewNUnkowActivity;
import com.lantatix.util.CheckCallback;
import com.lantatix.util.CheckCallbackInterface;
import com.pelnetro.app.activity.MainActivity;
import com.pelnetro.app.activity.OutServiceActivity;
import com.pelnetro.app.nfc.BaseDodo;
import com.pelnetro.app.nfc.DoDoMainActivity;
import com.pelnetro.app.nfc.DoDoRechargeActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import stubs.CardStub;
import stubs.HttpStub;
import stubs.RechargeStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NfcTest extends JobTest {

	/**
	 * The order text built by BaseDodo, shared by all tests; bad orders are made from it by
	 * replacing one part.
	 */
	private static final String ORDER = BaseDodo.getOrderInfo();
	/**
	 * Memos from CheckCallback, filled by tapped and read by checkScreenGates, checkFails and
	 * checkErrorsReportAndClose; as an instance field it starts empty for each test.
	 */
	private final List<String> reported = new ArrayList<String>();

	@After
	public void unpaid() {
		// Without this, a status one test set would make the next test's payments succeed.
		PayTask.setResultStatus(null);
	}

	@Test
	public void tileTapCheckPayWriteShowsSuccessAndRaisesBalance() throws Exception {
		MainActivity main = launch();
		GridView grid = (GridView) main.findViewById(R.id.card_business_grid);
		assertTrue(grid.performItemClick(grid.getChildAt(0), 0, 0));
		Intent tile = started();
		assertEquals(DoDoMainActivity.class.getName(), tile.getComponent().getClassName());
		DoCheckActivity check = tapped(Robolectric.buildActivity(DoDoMainActivity.class, tile).setup());
		// The seeded card holds 2000 cents, shown as 20.00.
		assertEquals("余额:20.00元", text(check, R.id.tv_card_balance));
		assertEquals("清远市民卡", text(check, R.id.tv_card_city));
		assertEquals("卡号:" + CardStub.SEED_NO, text(check, R.id.tv_card_no));
		LinearLayout hist = (LinearLayout) check.findViewById(R.id.layout_hist_list);
		// The seeded card's history gives three rows, a top-up first and a spend second.
		assertEquals(3, hist.getChildCount());
		assertEquals("充值", text(hist.getChildAt(0), R.id.tv_chongzhi));
		assertEquals("消费", text(hist.getChildAt(1), R.id.tv_chongzhi));

		// The button with id btn_ten_yuan charges 5000 cents, as the amount list in
		// unpaidWritesNoCardForAnyOfTheFourAmounts shows.
		DoResultSuccessActivity result = (DoResultSuccessActivity) written(paid(check, R.id.btn_ten_yuan));
		assertEquals("充值成功50.00元", text(result, R.id.tv_balance));
		// The seeded 2000 plus the 5000 charged gives 7000, which the recharge order also records
		// as its eight-digit balance after.
		assertEquals(7000, CardStub.current().balance());
		RechargeStub.Order o = RechargeStub.lastOrder();
		assertTrue(o.succeeded());
		assertEquals("00007000", o.balanceAfter);
		// The HTTP stub keeps the order under the card number, so the card the check screen read
		// is the one the server saw.
		assertEquals(CardStub.SEED_NO, HttpStub.state().getJSONArray("rechargeOrders").getJSONObject(0).getString("cardno"));
	}

	@Test
	public void aCardTappedOutsideTheAppIsOfferedToTheTopUpScreenAlone() {
		// setPackage limits the query to this app, so the single match must be the tap screen.
		List<ResolveInfo> screens = app.getPackageManager().queryIntentActivities(
				new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).setPackage(app.getPackageName()), 0);
		assertEquals(1, screens.size());
		assertEquals(DoDoMainActivity.class.getName(), screens.get(0).activityInfo.name);
	}

	@Test
	public void tapScreenChecksOrderTextAndNfc() {
		// Only create runs: with this token of the order text replaced, the screen toasts and
		// finishes within onCreate.
		DoDoMainActivity tap = Robolectric.buildActivity(DoDoMainActivity.class, order(ORDER.replace("dalianpay", "other"))).create().get();
		assertEquals("处理数据出现问题,接收数据异常", toast());
		assertTrue(tap.isFinishing());

		// The cases run in order: a bad order, no NFC chip, NFC switched off, then a tag the app
		// cannot read.
		CardStub.nfc(false, false);
		tap = Robolectric.buildActivity(DoDoMainActivity.class, order(ORDER)).create().get();
		assertEquals("您的手机没有NFC芯片，无法提供公交卡充值查询服务", toast());
		assertTrue(tap.isFinishing());

		CardStub.nfc(true, false);
		open(DoDoMainActivity.class, order(ORDER));
		assertEquals("NFC开关已经关闭请打开", toast());
		// With NFC switched off the screen also opens the system NFC settings.
		assertEquals(Settings.ACTION_NFC_SETTINGS, started().getAction());

		CardStub.nfc(true, true);
		ActivityController<DoDoMainActivity> screen = Robolectric.buildActivity(DoDoMainActivity.class, order(ORDER)).setup();
		// Reset so the toasts from setting the screen up do not answer the wait below.
		ShadowToast.reset();
		// The tag reaches the running screen through onNewIntent, as a tap while the screen is in
		// front does.
		screen.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, mifareTag()));
		assertEquals("暂时不支持的卡类型", toast());
		assertNull(started());
	}

	@Test
	public void tapScreenOpenedWithoutExtrasTakesTheBuiltInOrder() {
		// With no message extra the screen neither refuses nor finishes, and a tap still reaches
		// the check screen.
		ActivityController<DoDoMainActivity> tap = Robolectric.buildActivity(DoDoMainActivity.class, new Intent()).setup();
		assertFalse(tap.get().isFinishing());
		CardStub.current().tap(tap);
		assertEquals(DoCheckActivity.class.getName(), next().getComponent().getClassName());
	}

	@Test
	public void serviceStatusZeroShowsOutOfServiceAndItsButtonCloses() throws Exception {
		// The HTTP stub's smartcard status drives the tap screen at start: 0 here, 2 in the next
		// test.
		HttpStub.state().getJSONObject("status").put("smartcard", 0);
		DoDoMainActivity tap = open(DoDoMainActivity.class, order(ORDER));
		Intent out = next();
		assertEquals(OutServiceActivity.class.getName(), out.getComponent().getClassName());
		assertTrue(tap.isFinishing());
		// open adds the class to the Intent the tap screen sent, so the notice opens with exactly
		// the extras it was given.
		OutServiceActivity notice = open(OutServiceActivity.class, out);
		click(notice, R.id.btn_confirm);
		assertTrue(notice.isFinishing());
	}

	@Test
	public void newerServiceVersionOffersToGoHome() throws Exception {
		HttpStub.state().getJSONObject("status").put("smartcard", 2);
		open(DoDoMainActivity.class, order(ORDER));
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
		assertEquals(MainActivity.class.getName(), next().getComponent().getClassName());
	}

	@Test
	public void checkScreenGates() {
		// With this code replaced in the order text, the recharge button shows a city refusal;
		// clicking it closes the screen and reports a failure memo.
		DoCheckActivity check = checkScreen(ORDER.replace("511500", "440300"));
		assertEquals("暂不支持该城市充值", text(check, R.id.btn_do_recharge));
		click(check, R.id.btn_do_recharge);
		assertTrue(check.isFinishing());
		assertEquals("该卡片不支持充值", reported.get(0));

		ShadowBuild.setModel("XY-9000");
		check = checkScreen(ORDER);
		assertEquals("该机型暂不支持充值", text(check, R.id.btn_do_recharge));
		// Restores the accepted model so the later parts of this test pass the model gate.
		ShadowBuild.setModel(app.getResources().getStringArray(R.array.all_phone_model)[0]);

		// A card answering this command as failOn sets it leads to the card-type refusal.
		CardStub.current().failOn("00A404000E", "9000");
		check = checkScreen(ORDER);
		assertEquals("暂不支持该类型卡充值", text(check, R.id.btn_do_recharge));

		// A card already holding 96000 cents is refused with an amount-limit toast before any
		// request reaches the recharge stub.
		CardStub.current().setBalance(96000);
		check = checkScreen(ORDER);
		click(check, R.id.btn_do_recharge);
		assertEquals("交易金额超限", toast());
		assertTrue(RechargeStub.received().isEmpty());
	}

	@Test
	public void unpaidWritesNoCardForAnyOfTheFourAmounts() throws Exception {
		// PayTask's status is null here, as @After leaves it, so every payment fails.
		DoCheckActivity check = checkScreen(ORDER);
		int[] buttons = { R.id.btn_ten_yuan, R.id.btn_twenty_yuan, R.id.btn_hundred_yuan, R.id.btn_twohundred_yuan };
		int[] cents = { 5000, 10000, 20000, 50000 };
		for (int i = 0; i < 4; i++) {
			// Reset each round so each failure toast is this amount's own.
			ShadowToast.reset();
			click(check, buttons[i]);
			click(check, R.id.btn_do_recharge);
			assertEquals("订单支付失败", toast());
			// Even an unpaid attempt registers an order with the chosen amount, index by index:
			// 5000, 10000, 20000, 50000 cents.
			assertEquals(cents[i], RechargeStub.lastOrder().amount);
		}
		assertNull(started());
		assertFalse(check.isFinishing());
		assertEquals(2000, CardStub.current().balance());
		// One order per attempt reaches the HTTP stub, while the card keeps its seeded 2000.
		assertEquals(4, HttpStub.state().getJSONArray("rechargeOrders").length());
	}

	@Test
	public void checkErrorsReportAndClose() throws Exception {
		// A refusal code from the recharge stub reaches the memo; null restores normal checks.
		RechargeStub.refuseCheck("011003");
		assertEquals("黑名单卡", checkFails());
		RechargeStub.refuseCheck(null);
		// With the reply cut, the check reports a failure memo instead of its result.
		RechargeStub.cutReply(40);
		assertEquals("验卡失败", checkFails());
		Intent pay = paid(R.id.btn_ten_yuan);
		// With the recharge stub stopped, the write screen closes with no result screen; its
		// network-error memo is the list's last entry because paid does not clear reported.
		RechargeStub.stop();
		DoRechargeActivity write = open(DoRechargeActivity.class, pay);
		waitFor(write::isFinishing);
		assertNull(started());
		assertEquals("网络异常", reported.get(reported.size() - 1));
		assertEquals("网络异常", checkFails());
	}

	@Test
	public void aReplyInTwoSegmentsIsReadWholeAndNoReplyIsANetworkError() {
		// cutReply(0) leaves no reply, reported as a network error; splitReply(100) delivers the
		// reply in two pieces, which the check must join before reading.
		RechargeStub.cutReply(0);
		assertEquals("网络异常", checkFails());
		RechargeStub.splitReply(100);
		assertEquals("充值成功50.00元", text(written(paid(R.id.btn_ten_yuan)), R.id.tv_balance));
	}

	@Test
	public void aCancelledCheckGoesNoFurtherAndCanBeRunAgain() {
		DoCheckActivity check = checkScreen(ORDER);
		// Payment is set to succeed, so only the cancel keeps the write screen from opening.
		PayTask.setResultStatus("9000");
		// Both markers are cleared so the waits below see only values this run sets.
		BrabeBexAll.Apdu = "";
		CityRechargeMess.order_id = null;
		synchronized (HttpStub.class) {// the order request waits until the user has cancelled
			click(check, R.id.btn_do_recharge);
			// Apdu becoming non-empty shows the check's background work has begun while the order
			// request is still held.
			waitFor(() -> !BrabeBexAll.Apdu.isEmpty());
			shadowOf(Looper.getMainLooper()).idle();// the progress dialog, queued before the work began
			ShadowDialog.getLatestDialog().cancel();
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Once the lock is released the order reply arrives and sets order_id; idling then runs
		// whatever the work posted.
		waitFor(() -> CityRechargeMess.order_id != null);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(started());
		assertFalse(check.isFinishing());
		// The same check screen must still carry a full paid recharge after the cancel.
		paid(check, R.id.btn_ten_yuan);
	}

	@Test
	public void cardWhoseSelectFailsOpensNothingUntilTappedAgain() {
		failedTapThenCheck(DoDoMainActivity.class, "00A404000B5041592E5449434C");
	}

	@Test
	public void cardWhoseInfoFileReadFailsOpensNothingUntilTappedAgain() {
		// Checked on both tap screens, the one in the nfc package and the one in the app package.
		for (Class<? extends Activity> screen : Arrays.asList(DoDoMainActivity.class, com.pelnetro.app.DoDoMainActivity.class)) {
			failedTapThenCheck(screen, "00B095");
		}
	}

	/** On a tap screen, a card that fails this command (6A82) opens nothing; the next tap opens the check. */
	private void failedTapThenCheck(Class<? extends Activity> screen, String apdu) {
		ActivityController<? extends Activity> tap = Robolectric.buildActivity(screen, order(ORDER)).setup();
		CardStub.current().failOn(apdu, "6A82");
		// The count lets the wait below see that the card was read, so the asserts after it are
		// not passed merely by work not yet done.
		int sent = CardStub.current().apdus().size();
		CardStub.current().tap(tap);
		waitFor(() -> CardStub.current().apdus().size() > sent);// the screen has read the card
		assertNull(started());
		assertFalse(tap.get().isFinishing());
		CardStub.current().tap(tap);
		assertEquals(DoCheckActivity.class.getName(), next().getComponent().getClassName());
	}

	@Test
	public void cardTakenAwayOrAnotherCardIsAskedForAgain() {
		// Each helper call builds a fresh check screen on the current card.
		Intent pay = paid(R.id.btn_ten_yuan);
		CardStub card = CardStub.current();
		card.remove();
		ActivityController<DoRechargeActivity> write = Robolectric.buildActivity(DoRechargeActivity.class, pay).setup();
		assertEquals("找不到卡片，请将卡片重写贴到手机上", toast());
		// A second card with another number and 1000 cents is refused as not the card the order
		// was for.
		new CardStub("04A1B2C3", "5115000087654321", 1000).tap(write);
		assertEquals("卡片信息不一致,请重新贴卡", toast());
		// The first card tapped again completes the write: 2000 plus 5000 gives 7000.
		card.tap(write);
		waitFor(write.get()::isFinishing);
		assertEquals(DoResultSuccessActivity.class.getName(), started().getComponent().getClassName());
		assertEquals(7000, card.balance());
	}

	@Test
	public void refusedOrLostStepsShowFailedOrDoubtfulResult() throws Exception {
		// A load refused by the recharge stub gives the failure screen; null lifts the refusal.
		RechargeStub.refuseLoad("110076");
		assertEquals("充值失败50.00元", text(written(paid(R.id.btn_ten_yuan)), R.id.tv_balance));
		RechargeStub.refuseLoad(null);

		// A card failing the 8052 command also gives the failure screen, and the order is closed
		// with result "1".
		CardStub.current().failOn("8052", "9302");
		assertEquals("充值失败50.00元", text(written(paid(R.id.btn_ten_yuan)), R.id.tv_balance));
		assertEquals("1", RechargeStub.lastOrder().result);

		CardStub card = CardStub.current();
		// A card removed at 8052 leaves the outcome unknown: the doubtful-result screen, result
		// "2", and the balance still 2000.
		card.removeOn("8052");
		assertTrue(written(paid(R.id.btn_ten_yuan)) instanceof NewNUnkowActivity);
		assertEquals("2", RechargeStub.lastOrder().result);
		assertEquals(2000, card.balance());
	}

	@Test
	public void lostCreditAnswerIsProvedAndReportsTheNewBalance() {
		// The card's answer to 8052 is lost, yet the write ends in success: 2000 plus the 20000
		// that btn_hundred_yuan charges gives 22000, also recorded as the order's balance after.
		CardStub.current().loseAnswer("8052");
		Activity result = written(paid(R.id.btn_hundred_yuan));
		assertEquals("充值成功200.00元", text(result, R.id.tv_balance));
		assertEquals(22000, CardStub.current().balance());
		assertTrue(RechargeStub.lastOrder().succeeded());
		assertEquals("00022000", RechargeStub.lastOrder().balanceAfter);
	}

	@Test
	public void portalOpensTapScreenReloadsAndClosesOnConfirm() {
		IndexActivity portal = open(IndexActivity.class, new Intent());
		// The portal starts the app-package tap screen at once, carrying ORDER as its message.
		Intent tap = started();
		assertEquals(com.pelnetro.app.DoDoMainActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals(ORDER, tap.getStringExtra("message"));
		WebView wv = (WebView) portal.findViewById(id(portal, "webView1", "id"));
		assertEquals("https://www.citycard.example/wap_index", shadowOf(wv).getLastLoadedUrl());
		// This link is overridden and starts the same tap screen again.
		assertTrue(shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, "http://www.citycard.example/app_recharge"));
		assertEquals(tap.getComponent(), started().getComponent());
		Menu menu = new RoboMenu(portal);
		assertTrue(portal.onCreateOptionsMenu(menu));
		// Reload must reach the WebView once; close asks for confirmation and finishes the portal
		// on the positive button.
		portal.onOptionsItemSelected(menu.findItem(id(portal, "reload", "id")));
		assertEquals(1, shadowOf(wv).getReloadInvocations());
		portal.onOptionsItemSelected(menu.findItem(id(portal, "close_title", "id")));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick());
		waitFor(portal::isFinishing);
	}

	@Test
	public void otherTapScreensReadTheCard() {
		open(IndexActivity.class, new Intent());
		// The app-package tap screen, opened from the portal's Intent, and DoMainActivity both
		// read the seeded 20.00 balance.
		assertEquals("余额:20.00元", text(tapped(Robolectric.buildActivity(com.pelnetro.app.DoDoMainActivity.class, started()).setup()), R.id.tv_card_balance));
		assertEquals("余额:20.00元", text(tapped(Robolectric.buildActivity(DoMainActivity.class,
				new Intent(app, DoMainActivity.class)).setup()), R.id.tv_card_balance));
	}

	@Test
	public void tapScreensOpenAtOnceOnASlowStatusAndThenReadATypeBCard() throws Exception {
		for (Class<? extends Activity> screen : Arrays.asList(DoDoMainActivity.class, com.pelnetro.app.DoDoMainActivity.class)) {
			// The latch ensures the slow thread holds the lock before the screen is built.
			CountDownLatch held = new CountDownLatch(1);
			Thread slow = new Thread(() -> {
				synchronized (HttpStub.class) {// the stand-in answers the status request 3 s late
					held.countDown();
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e) {
					}
				}
			});
			slow.start();
			held.await();
			ActivityController<? extends Activity> tap = Robolectric.buildActivity(screen, order(ORDER)).setup();
			assertTrue(slow.isAlive());// the screen is up while the status is still on its way
			assertNull(started());
			Bundle typeB = new Bundle();// an ISO-DEP type B card has no historical bytes
			tap.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG,
					Tag.createMockTag(CardStub.current().tag().getId(), new int[] { 3 }, new Bundle[] { typeB }, 0L)));
			// next() waits up to 10 s, longer than the 3 s hold, so the check screen may arrive
			// after the status is answered.
			assertEquals(DoCheckActivity.class.getName(), next().getComponent().getClassName());
		}
	}

	@Test
	public void otherWriteScreenWritesTheCard() {
		Intent pay = paid(R.id.btn_ten_yuan);
		// DoDoRechargeActivity takes the same Intent as DoRechargeActivity and must bring the card
		// to 7000.
		DoDoRechargeActivity write = open(DoDoRechargeActivity.class, pay);
		waitFor(write::isFinishing);
		assertEquals("充值成功50.00元", text(open(DoResultSuccessActivity.class, started()), R.id.tv_balance));
		assertEquals(7000, CardStub.current().balance());
	}

	@Test
	public void writeScreensLaunchedByTheCardChargeItOnce() {
		long loads = 0;// INITIALIZE FOR LOAD commands: one per recharge
		for (Class<? extends Activity> screen : Arrays.asList(DoRechargeActivity.class, DoDoRechargeActivity.class)) {
			// The card's tap extras travel in the Intent, so the write screen starts with the card
			// already present.
			Activity write = open(screen, paid(R.id.btn_ten_yuan).putExtras(CardStub.current().tapIntent()));
			// The load count must rise by exactly one per screen, so no screen sends its load
			// twice.
			assertEquals(++loads, CardStub.current().apdus().stream().filter(a -> a.startsWith("805000020B01")).count());
			waitFor(write::isFinishing);
			assertEquals("充值成功50.00元", text(open(DoResultSuccessActivity.class, started()), R.id.tv_balance));
		}
		// Two 5000-cent charges on the seeded 2000 give 12000.
		assertEquals(12000, CardStub.current().balance());
	}

	/** The Intent home tile 0 starts the tap screen with, carrying this order text. */
	private static Intent order(String message) {
		return new Intent().putExtra("message", message);
	}

	/** Taps the card (the check screen's results are reported through CheckCallback) on a running tap screen and opens the check screen it starts. */
	private DoCheckActivity tapped(ActivityController<? extends Activity> tap) {
		// Both success and failure append only the memo to reported; status, code and card go
		// unread.
		new CheckCallback(app, new CheckCallbackInterface() {
			@Override
			public void success(int status, String memo, String code, String card) {
				reported.add(memo);
			}

			@Override
			public void fail(int status, String memo, String code, String card) {
				reported.add(memo);
			}
		});
		CardStub.current().tap(tap);
		// next waits because the start may come after the tap returns.
		Intent check = next();
		assertEquals(DoCheckActivity.class.getName(), check.getComponent().getClassName());
		return open(DoCheckActivity.class, check);
	}

	/**
	 * Every call builds a new tap screen from the given order text and taps the current card.
	 */
	private DoCheckActivity checkScreen(String message) {
		return tapped(Robolectric.buildActivity(DoDoMainActivity.class, order(message)).setup());
	}

	private Intent paid(int amount) {
		return paid(checkScreen(ORDER), amount);
	}

	/** Chooses an amount, pays (the test makes the payment succeed) and returns the write screen's Intent. */
	private Intent paid(DoCheckActivity check, int amount) {
		// The status is set before clicking and stays set until @After clears it.
		PayTask.setResultStatus("9000");
		click(check, amount);
		click(check, R.id.btn_do_recharge);
		waitFor(check::isFinishing);
		Intent pay = started();
		assertEquals(DoRechargeActivity.class.getName(), pay.getComponent().getClassName());
		return pay;
	}

	/** Opens the write screen with the card in place and returns the result screen it leads to. */
	private Activity written(Intent pay) {
		DoRechargeActivity write = open(DoRechargeActivity.class, pay);
		waitFor(write::isFinishing);
		// The result screen is opened by whatever class the write screen named, so one helper
		// serves the success, failure and doubtful screens.
		Intent result = started();
		return open((Class<? extends Activity>) classOf(result), result);
	}

	private String checkFails() {
		// Cleared first, so index 0 is this check's own memo.
		reported.clear();
		DoCheckActivity check = checkScreen(ORDER);
		click(check, R.id.btn_do_recharge);
		waitFor(check::isFinishing);
		return reported.get(0);
	}

	private static Class<?> classOf(Intent intent) {
		try {
			return Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			// An unknown class name fails the test as an assertion.
			throw new AssertionError(e);
		}
	}

	private static int id(Activity screen, String name, String type) {
		// getIdentifier returns 0 when the package has no resource of that name and type.
		return screen.getResources().getIdentifier(name, type, screen.getPackageName());
	}

	private static Tag mifareTag() {
		Bundle nfcA = new Bundle();
		nfcA.putShort("sak", (short) 0x08);
		nfcA.putByteArray("atqa", new byte[] { 0x04, 0x00 });
		// Lists techs 1 and 8 but not 3, the ISO-DEP used in tapScreensOpenAtOnce, so the app must
		// refuse it.
		return Tag.createMockTag(new byte[] { 1, 2, 3, 4 }, new int[] { 1, 8 }, new Bundle[] { nfcA, new Bundle() }, 0L);
	}

	/**
	 * JobTest's text takes an Activity; this overload reads from any view, such as a history row.
	 */
	private static String text(android.view.View row, int id) {
		return ((android.widget.TextView) row.findViewById(id)).getText().toString();
	}
}
