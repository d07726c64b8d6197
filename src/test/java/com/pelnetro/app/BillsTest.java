/*
 * Drives the bill-payment screens end to end under Robolectric. Each test walks from the home grid
 * through the bill hub and the water query to a payment screen, then asserts on texts, dialogs,
 * toasts and the next started Intent. HttpStub.state() is a shared JSON document that tests edit
 * mid-flow to change what the server answers, and setOffline makes requests fail. The private
 * helpers chain in a fixed order (hub, waterQuery, query, choose, online), each opening the screen
 * whose Intent the previous step started. The stubbed PayTask result status is set per test and
 * cleared after each.
 */
package com.pelnetro.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.alipay.sdk.app.PayTask;
import com.pelnetro.app.activity.BillPayActivity;
import com.pelnetro.app.activity.DevelopingActivity;
import com.pelnetro.app.activity.MainActivity;
import com.pelnetro.app.activity.MessageActivity;
import com.pelnetro.app.activity.WaterPayActivity;
import com.pelnetro.app.activity.WaterPayOnlineActivity;
import com.pelnetro.app.activity.WaterPayQyscardActivity;
import com.pelnetro.app.activity.WaterQueryActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.HttpStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BillsTest extends JobTest {

	/**
	 * Runs after every test so a result status set by one online-payment test does not leak into
	 * the next; the unpaid case relies on no status being set.
	 */
	@After
	public void unpaid() {
		PayTask.setResultStatus(null);
	}

	/**
	 * Row 0 of the hub list leads to the water query and row 1 to the developing placeholder; each
	 * pick is checked against the Intent started right after it.
	 */
	@Test
	public void billTileOpensWaterQueryAndTheOtherTileDeveloping() {
		BillPayActivity hub = hub();
		pick(hub, R.id.bill_pay_list, 0);
		assertEquals(WaterQueryActivity.class.getName(), started().getComponent().getClassName());
		pick(hub, R.id.bill_pay_list, 1);
		assertEquals(DevelopingActivity.class.getName(), started().getComponent().getClassName());
	}

	/**
	 * The owed total is shown with the currency sign and two decimals; the city-card test stores
	 * the same bill as totalCost 4690, so 4690 becomes "￥46.90".
	 */
	@Test
	public void owedBillOpensPayScreenWithClientAndAmount() {
		WaterPayActivity pay = query("0100235", "李明");
		assertEquals("0100235", text(pay, R.id.clientNoTxt));
		assertEquals("李明", text(pay, R.id.clientNameTxt));
		assertEquals("￥46.90", text(pay, R.id.totalFeeTxt));
	}

	/**
	 * Gives the payment-way list a height of one pixel so only one row is laid out, then checks
	 * that row 0 can still be picked and leads to the city-card screen.
	 */
	@Test
	public void aWayIsChosenWhenTheListHasRoomForOneRowOnly() {
		WaterPayActivity pay = query("0100235", "李明");
		ListView list = pay.findViewById(R.id.pay_type_list);
		list.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
		// Idling the main looper lets the new layout params take effect before the children are
		// counted.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, list.getChildCount());
		assertEquals(WaterPayQyscardActivity.class.getName(), choose(pay, 0).getComponent().getClassName());
	}

	/**
	 * Stores an account name containing "&" before querying; the unchanged total proves the query
	 * still carried the name so that the stub matched it.
	 */
	@Test
	public void clientNameWithSignsFindsItsBill() throws Exception {
		HttpStub.state().getJSONArray("waterAccounts").getJSONObject(0).put("clientName", "清城A&B茶餐厅");
		assertEquals("￥46.90", text(query("0100235", "清城A&B茶餐厅"), R.id.totalFeeTxt));
	}

	/**
	 * One query screen is walked through each refusal in turn (missing number, missing name, no
	 * debt, unknown number, offline), and every step keeps the fields typed before it.
	 */
	@Test
	public void queryChecksFieldsAndTellsUnknownSettledAndOffline() {
		WaterQueryActivity query = waterQuery();
		assertEquals("请输入查询的水表编号", toastAfter(query, R.id.water_query_btn));
		type(query, R.id.water_client_no, "0100871");
		assertEquals("请输入水表的用户姓名", toastAfter(query, R.id.water_query_btn));
		type(query, R.id.water_client_name, "王芳");
		assertEquals("该水表暂无欠费", dialogAfter(query, R.id.water_query_btn));
		type(query, R.id.water_client_no, "0999999");
		assertEquals("水表编号不存在，请核对后再查询", dialogAfter(query, R.id.water_query_btn));
		HttpStub.setOffline(true);
		assertEquals("数据读取异常，请检查网络连接~", toastAfter(query, R.id.water_query_btn));
		// Proves that none of the refusals opened a screen.
		assertEquals(null, started());
	}

	@Test
	public void cityCardPaysCreateBillWithThatCardAndMessageLeadsHome() throws Exception {
		WaterPayQyscardActivity card = open(WaterPayQyscardActivity.class, choose(query("0100235", "李明"), 0));
		type(card, R.id.water_pay_card_no, "5500000100200301");
		assertTrue(dialogAfter(card, R.id.water_do_pay_btn).contains("持卡人姓名：李明"));
		// The holder's name reached the confirm dialog without any request to the card-status
		// check path.
		assertFalse(HttpStub.plain().contains("www.waterpay.example/appservice_check_card_status"));
		// Confirming creates the order; the newest order is the last entry of waterOrders, which
		// is why it is read from the end of the array.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent done = next();
		JSONArray orders = HttpStub.state().getJSONArray("waterOrders");
		JSONObject order = orders.getJSONObject(orders.length() - 1);
		assertEquals("5500000100200301", order.getString("cardNo"));
		// 4690 is the stored form of the "￥46.90" shown on the pay screen.
		assertEquals(4690, order.getLong("totalCost"));
		MessageActivity message = open(MessageActivity.class, done);
		assertEquals("订单创建成功", text(message, R.id.message_title));
		assertTrue(text(message, R.id.message_content).contains("0100235"));
		click(message, R.id.message_button);
		assertEquals(MainActivity.class.getName(), started().getComponent().getClassName());
	}

	@Test
	public void cardPayTellsNoWayChosenLostUnknownCardAndRefusedBill() throws Exception {
		WaterPayActivity pay = query("0100235", "李明");
		// Pressing pay with no way picked answers with a dialog instead of starting a screen.
		assertEquals("请选择缴交水费的方式！", dialogAfter(pay, R.id.water_pay_btn));
		WaterPayQyscardActivity card = open(WaterPayQyscardActivity.class, choose(pay, 0));
		type(card, R.id.water_pay_card_no, "5500000100200303");
		assertEquals("该卡片已挂失，暂不能使用。", dialogAfter(card, R.id.water_do_pay_btn));
		type(card, R.id.water_pay_card_no, "5500000100299999");
		assertEquals("市民卡卡号不存在", dialogAfter(card, R.id.water_do_pay_btn));
		type(card, R.id.water_pay_card_no, "5500000100200301");
		// The confirm dialog is opened while the bill still exists, and the bills are emptied only
		// afterwards, so the refusal comes at order creation rather than at card lookup.
		dialogAfter(card, R.id.water_do_pay_btn);
		HttpStub.state().getJSONArray("waterAccounts").getJSONObject(0).put("bills", new JSONArray());
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Waiting for a different latest dialog keeps the confirm dialog itself from being read as
		// the answer.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm);
		assertEquals("该水表暂无欠费", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		HttpStub.setOffline(true);
		assertEquals("数据处理异常~", toastAfter(card, R.id.water_do_pay_btn));
		assertEquals(null, started());
	}

	@Test
	public void onlinePaymentThatSucceedsReportsTheBillPaid() throws Exception {
		WaterPayOnlineActivity online = online("0100235", "李明");
		JSONArray orders = HttpStub.state().getJSONArray("waterOrders");
		JSONObject order = orders.getJSONObject(orders.length() - 1);
		// An online order is created with an empty card number, unlike the city-card order.
		assertEquals("", order.getString("cardNo"));
		assertEquals(order.getString("seqNo"), text(online, R.id.seqNoTxt));
		assertEquals("￥46.90", text(online, R.id.totalFeeTxt));
		// With this status the stubbed PayTask reports success, as the "支付成功" title below shows.
		PayTask.setResultStatus("9000");
		click(online, R.id.water_pay_btn);
		MessageActivity message = open(MessageActivity.class, next());
		assertEquals("支付成功", text(message, R.id.message_title));
		// The payment went through without any request to the order-info path.
		assertFalse(HttpStub.plain().contains("www.waterpay.example/get_alipay_order_info"));
	}

	@Test
	public void onlinePaymentUnpaidCancelledUnsignedRefusedAndOfflineOrder() throws Exception {
		WaterPayOnlineActivity online = online("0100235", "李明");
		// With no result status set, the payment is reported as failed on the next screen.
		click(online, R.id.water_pay_btn);
		assertEquals("支付失败", next().getStringExtra("title"));
		PayTask.setResultStatus("6001");
		assertEquals("支付已取消", toastAfter(online, R.id.water_pay_btn));
		JSONArray orders = HttpStub.state().getJSONArray("waterOrders");
		// Marking the newest order paid makes the next attempt fail to fetch the fee.
		orders.getJSONObject(orders.length() - 1).put("status", "paid");
		assertEquals("获取水费信息失败，可能水费已支付成功~", toastAfter(online, R.id.water_pay_btn));

		// With no bills left, opening the online screen straight from an Intent fails at order
		// creation; the failure is handed to the next screen and the online screen finishes
		// itself.
		HttpStub.state().getJSONArray("waterAccounts").getJSONObject(0).put("bills", new JSONArray());
		Activity refused = open(WaterPayOnlineActivity.class, new Intent().putExtra("clientNo", "0100235"));
		Intent failed = next();
		assertEquals("订单创建失败", failed.getStringExtra("title"));
		assertEquals("该水表暂无欠费", failed.getStringExtra("message"));
		assertTrue(refused.isFinishing());
		// Offline, the same direct open reports the network read error through the next screen's
		// message.
		HttpStub.setOffline(true);
		open(WaterPayOnlineActivity.class, new Intent().putExtra("clientNo", "0203356"));
		assertEquals("数据读取异常，请检查网络连接~", next().getStringExtra("message"));
	}

	/**
	 * Home grid tile 5 opens the bill hub.
	 */
	private BillPayActivity hub() {
		MainActivity main = launch();
		pick(main, R.id.card_business_grid, 5);
		return open(BillPayActivity.class, started());
	}

	private WaterQueryActivity waterQuery() {
		BillPayActivity hub = hub();
		pick(hub, R.id.bill_pay_list, 0);
		return open(WaterQueryActivity.class, started());
	}

	private WaterPayActivity query(String clientNo, String clientName) {
		WaterQueryActivity query = waterQuery();
		type(query, R.id.water_client_no, clientNo);
		type(query, R.id.water_client_name, clientName);
		click(query, R.id.water_query_btn);
		return open(WaterPayActivity.class, next());
	}

	/**
	 * Picks a payment-way row and presses pay; returns whatever started() yields after that click.
	 */
	private Intent choose(WaterPayActivity pay, int row) {
		pick(pay, R.id.pay_type_list, row);
		click(pay, R.id.water_pay_btn);
		return started();
	}

	private WaterPayOnlineActivity online(String clientNo, String clientName) {
		WaterPayOnlineActivity online = open(WaterPayOnlineActivity.class, choose(query(clientNo, clientName), 1));
		// The order is created after the screen opens, so the sequence number is waited for before
		// the screen is handed back.
		waitFor(() -> text(online, R.id.seqNoTxt).length() > 0);
		return online;
	}

	/**
	 * Remembers the latest dialog before the click so an older dialog is never taken as the
	 * answer; it waits until a different, non-null dialog is the latest and returns its message.
	 */
	private static String dialogAfter(Activity screen, int button) {
		AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
		click(screen, button);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before && ShadowAlertDialog.getLatestAlertDialog() != null);
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}
}
