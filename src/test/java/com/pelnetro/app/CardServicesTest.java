/*
 * Drives the city-card service screens end to end: card and travel queries, the application
 * lookup, loss reports, the card business forms with photo uploads, and the FAQ. Tests reach a
 * screen from the home grid or the services tab through home and tile, which store the launched
 * MainActivity in main so that listed can later switch to the personal tab of that same activity.
 * Forms are driven by checks, which submits and compares the next toast for each refusal in order,
 * and by confirmed, which expects the confirm screen. HttpStub.state() holds the server data that
 * tests edit or inspect, and next(Class) drains started Intents until one for the wanted screen
 * appears.
 */
package com.pelnetro.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelnetro.app.activity.ApplyQueryActivity;
import com.pelnetro.app.activity.ApplyQueryResultActivity;
import com.pelnetro.app.activity.BusinessApplyCardActivity;
import com.pelnetro.app.activity.BusinessConfirmActivity;
import com.pelnetro.app.activity.BusinessListActivity;
import com.pelnetro.app.activity.BusinessOldManCardActivity;
import com.pelnetro.app.activity.BusinessReapplyCardActivity;
import com.pelnetro.app.activity.BusinessTravelCardActivity;
import com.pelnetro.app.activity.CardBusinessFragment;
import com.pelnetro.app.activity.CardQueryActivity;
import com.pelnetro.app.activity.CardQueryResultActivity;
import com.pelnetro.app.activity.FAQActivity;
import com.pelnetro.app.activity.LossCardActivity;
import com.pelnetro.app.activity.MainActivity;
import com.pelnetro.app.activity.TravelActivity;
import com.pelnetro.app.activity.TravelQueryResultActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import stubs.HttpStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CardServicesTest extends JobTest {

	/**
	 * Set by home, tile and the FAQ test; listed reads it, so listed must follow one of those
	 * calls in the same test.
	 */
	private MainActivity main;

	// ---------------------------------------------------------------- jobs

	@Test
	public void cardQueryShowsBalanceAndTradesOfTheRange() {
		// Home tile 1 opens the card query; the number field is waited for because it is not yet
		// present right after the screen opens.
		Activity query = open(CardQueryActivity.class, home(1, CardQueryActivity.class));
		waitFor(() -> query.findViewById(R.id.query_card_no) != null);
		type(query, R.id.query_card_no, "5500000100200301");
		// The date picker takes a zero-based month, so 2016, 5, 1 is shown as "2016-06-01", as the
		// next assertion checks.
		pick(query, R.id.start_date, 2016, 5, 1);
		pick(query, R.id.end_date, 2016, 5, 11);
		assertEquals("2016-06-01", text(query, R.id.start_date));
		click(query, R.id.card_query_btn);
		Activity result = open(CardQueryResultActivity.class, next(CardQueryResultActivity.class));
		assertEquals("5500000100200301", text(result, R.id.card_query_result_cardNo));
		assertEquals("56.80元", text(result, R.id.card_query_result_balance));
		// Trades inside 1 to 11 June appear, while the dates just outside the range (30 May and 12
		// June) must be absent, which proves the range filters the trades.
		String trades = rows(result, R.id.trade_detail_list);
		assertTrue(trades, trades.contains("红萝卜便利店") && trades.contains("-15.50"));
		assertFalse(trades, trades.contains("2016-05-30") || trades.contains("2016-06-12"));
	}

	@Test
	public void travelQueryShowsBalancesAndConsumptionOnTwoPages() {
		// Page 0 of the result pager lists remaining balances and page 1 lists consumption; each
		// is read through its own list.
		Activity result = travelResult();
		assertEquals("5500000100200301", text(result, R.id.travel_result_cardNo));
		ViewPager pages = result.findViewById(R.id.travel_query_result_viewpager);
		String balances = rows((ListView) pages.getChildAt(0).findViewById(R.id.travel_query_result_list));
		String consumed = rows((ListView) pages.getChildAt(1).findViewById(R.id.travel_query_result_list));
		assertTrue(balances, balances.contains("牛鱼嘴 剩余次数：1 有效期至：2016-12-31") && !balances.contains("消费时间"));
		// " +" allows any padding between the route and the time; the one expected row ends in the
		// space and newline that rows appends.
		assertTrue(consumed, consumed.matches("玄真古洞 +消费时间：2016-06-05 10:12:00 \n"));
		// Clicking the consumption label must switch the pager to page 1.
		click(result, R.id.travel_consume_label);
		assertEquals(1, pages.getCurrentItem());
	}

	@Test
	public void travelQueryTakesARowWithoutConsumeAsABalance() throws Exception {
		// Removes the consume field from the first travel row; that row must still be listed among
		// the balances.
		HttpStub.state().getJSONArray("cards").getJSONObject(0).getJSONArray("travel").getJSONObject(0).remove("consume");
		Activity result = travelResult();
		ViewPager pages = result.findViewById(R.id.travel_query_result_viewpager);
		String balances = rows((ListView) pages.getChildAt(0).findViewById(R.id.travel_query_result_list));
		assertTrue(balances, balances.contains("牛鱼嘴 剩余次数：1 有效期至：2016-12-31"));
		click(result, R.id.travel_consume_label);
		assertEquals(1, pages.getCurrentItem());
	}

	/** Queries card 5500000100200301's travel packages from the card query's second tab; returns the result screen. */
	private Activity travelResult() {
		Activity query = open(CardQueryActivity.class, home(1, CardQueryActivity.class));
		click(query, R.id.travel_query_label);
		waitFor(() -> query.findViewById(R.id.travelcard_no) != null);
		type(query, R.id.travelcard_no, "5500000100200301");
		click(query, R.id.travel_query_btn);
		return open(TravelQueryResultActivity.class, next(TravelQueryResultActivity.class));
	}

	@Test
	public void applyQueryListsEachCardWithStatusAndPlace() {
		// Home tile 2 opens the application lookup.
		Activity query = open(ApplyQueryActivity.class, home(2, ApplyQueryActivity.class));
		type(query, R.id.idcard_no, "441802199008214020");
		click(query, R.id.idcard_query_btn);
		Activity result = open(ApplyQueryResultActivity.class, next(ApplyQueryResultActivity.class));
		assertEquals("441802199008214020", text(result, R.id.query_result_idCardNo));
		String cards = rows(result, R.id.apply_query_result_list);
		assertTrue(cards, cards.contains("5500000100200306") && cards.contains("当前状态：已制卡，待领取")
				&& cards.contains("联系单位：清城区市民卡服务中心"));
	}

	@Test
	public void lossReportMarksTheCardLost() throws Exception {
		Activity loss = open(LossCardActivity.class, tile("自助挂失", LossCardActivity.class));
		type(loss, R.id.id_card_no, "441802198503152336");
		click(loss, R.id.loss_card_query_btn);
		ListView list = loss.findViewById(R.id.loss_card_query_list);
		// The list is filled only after the lookup is answered, so its single row is waited for.
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals("正常", status(list));
		assertTrue(rows(list).contains("余额：56.80元"));
		// A fresh row view is built from the adapter and its button clicked; the status is then
		// read from fresh rows until it changes.
		list.getAdapter().getView(0, null, list).findViewById(R.id.loss_do_btn).performClick();
		waitFor(() -> status(list).equals("挂失"));
		// The server's stored card also changed, not only the row.
		assertEquals("挂失", HttpStub.state().getJSONArray("cards").optJSONObject(0).optString("status"));
	}

	@Test
	public void reapplyForLostCardAndAsStudentCardIsConfirmedAndListed() {
		// Logs in first, which the confirm and the personal business list below rely on.
		logIn("陈志强", "qy8888");
		Activity form = open(BusinessReapplyCardActivity.class, tile("遗失补办", BusinessReapplyCardActivity.class));
		type(form, R.id.id_card_no, "441881197611053512");
		// Typing the ID starts a lookup that fills the lost card number and the holder's name, so
		// the number is waited for.
		waitFor(() -> text(form, R.id.card_no).equals("5500000100200303"));
		assertEquals("陈志强", text(form, R.id.id_card_name));
		type(form, R.id.mobile, "15816330003");
		type(form, R.id.link_man, "陈志强");
		type(form, R.id.link_address, "清城区北江路18号");
		// First confirmed as a plain reapplication at 25.00元; the same form is then resubmitted as
		// a student card.
		confirmed(form, "遗失补办", "25.00元", "5500000100200303");
		click(form, R.id.load_student_card);
		((Spinner) form.findViewById(R.id.grade)).setSelection(3);
		// Grade index 3 shows as "三年级", and the fee changes to 5.00元.
		confirmed(form, "学生卡办理", "5.00元", "三年级", "5500000100200303");
		listed("学生卡办理");
	}

	@Test
	public void newStudentCardWithPhotosIsConfirmedAndListed() throws Exception {
		logIn("李明", "123456");
		Activity form = open(BusinessApplyCardActivity.class, tile("新卡办理", BusinessApplyCardActivity.class));
		fill(form, "441802201003014564", "李小明");
		click(form, R.id.load_student_card);
		// Toggling the student card reveals the grade row.
		assertEquals(View.VISIBLE, form.findViewById(R.id.grade_layout).getVisibility());
		((Spinner) form.findViewById(R.id.grade)).setSelection(3);
		photos(form);
		confirmed(form, "学生卡办理", "5.00元", "三年级");
		listed("学生卡办理");
	}

	@Test
	public void oldManCardOfTheSecondCategoryIsConfirmedAndListed() throws Exception {
		logIn("李明", "123456");
		Activity form = open(BusinessOldManCardActivity.class, tile("老人卡业务", BusinessOldManCardActivity.class));
		fill(form, "441802195001011230", "李老伯");
		// category_1 selects the second category; the stored business gets category 1, as checked
		// at the end.
		form.findViewById(R.id.category_1).performClick();
		photos(form);
		confirmed(form, "老人卡业务", "20.00元", "李老伯");
		listed("老人卡业务");
		// The new business is stored at index 1 of businesses.
		assertEquals(1, HttpStub.state().getJSONArray("businesses").getJSONObject(1).getInt("category"));
	}

	@Test
	public void oldManCardWithPhotosFromADocumentProviderIsConfirmed() throws Exception {
		logIn("李明", "123456");
		Activity form = open(BusinessOldManCardActivity.class, tile("老人卡业务", BusinessOldManCardActivity.class));
		fill(form, "441802195001011230", "李老伯");
		// Both pictures come from the Documents store instead of the default Media store.
		photo(form, R.id.uploat_photo_btn, CardBusinessFragment.UPLOAD_PHOTO, Documents.class);
		photo(form, R.id.uploat_image_btn, CardBusinessFragment.UPLOAD_IMAGE, Documents.class);
		confirmed(form, "老人卡业务", "李老伯");
	}

	@Test
	public void travelPackageForAnExistingCardIsConfirmedAndListed() throws Exception {
		logIn("李明", "123456");
		Activity form = open(BusinessTravelCardActivity.class, tile("加载旅游卡", BusinessTravelCardActivity.class));
		((Spinner) form.findViewById(R.id.travel_package)).setSelection(2);
		type(form, R.id.id_card_name, "李明");
		// Only the short number is typed, yet the confirm screen must show the full sixteen-digit
		// card number.
		type(form, R.id.card_no, "100200301");
		type(form, R.id.mobile, "13902310001");
		confirmed(form, "旅游套餐", "150.00元", "5500000100200301");
		listed("旅游套餐");
	}

	@Test
	public void faqFromTheSearchBarFiltersAndClears() {
		main = launch();
		click(main, R.id.footer_btn_card_business);
		waitFor(() -> main.findViewById(R.id.search_bar) != null);
		click(main, R.id.search_bar);
		Activity faq = open(FAQActivity.class, next(FAQActivity.class));
		// The FAQ list is loaded after the screen opens, so its four rows are waited for.
		waitFor(() -> rows(faq, R.id.faq_list).split("\n").length == 4);
		type(faq, R.id.search_text, "学生");
		// Typing a keyword leaves just the one matching question and answer; clearing the search
		// brings back all four.
		assertEquals("学生卡如何办理？ 在遗失补办或新卡办理时勾选学生卡并选择年级。 \n", rows(faq, R.id.faq_list));
		click(faq, R.id.clear_search_text);
		assertEquals(4, rows(faq, R.id.faq_list).split("\n").length);
	}

	// ---------------------------------------------------------------- checks and error paths

	@Test
	public void cardQueryChecksNumberAndSaysWhenTheCardOrItsRangeFails() {
		// Opened straight from an empty Intent, without the home grid.
		Activity query = open(CardQueryActivity.class, new Intent());
		waitFor(() -> query.findViewById(R.id.query_card_no) != null);
		type(query, R.id.query_card_no, "550000010020030");
		// A 15-digit number is refused with a toast before any request, so the progress bar never
		// shows.
		assertTrue(toastAfter(query, R.id.card_query_btn) != null && query.findViewById(R.id.qyscard_query_progressBar).getVisibility() != View.VISIBLE);
		type(query, R.id.query_card_no, "5500000100200399");
		String failed = queried(query, R.id.card_query_btn);
		type(query, R.id.query_card_no, "5500000100200301");
		// A start date after the end date must give the same toast as the unknown card typed just
		// before.
		pick(query, R.id.start_date, 2016, 5, 12);
		pick(query, R.id.end_date, 2016, 5, 1);
		assertEquals(failed, queried(query, R.id.card_query_btn));
		assertNull(started());
		// With the start date emptied the query succeeds, and the result shows the no-detail tips.
		type(query, R.id.start_date, "");
		click(query, R.id.card_query_btn);
		Activity result = open(CardQueryResultActivity.class, next(CardQueryResultActivity.class));
		assertEquals(View.VISIBLE, result.findViewById(R.id.no_detail_tips).getVisibility());
	}

	@Test
	public void travelQueryChecksNumberAndRealNameAndOffersToBuyAPackage() {
		Activity query = open(CardQueryActivity.class, new Intent());
		waitFor(() -> query.findViewById(R.id.travelcard_no) != null);
		type(query, R.id.travelcard_no, "550000010020030");
		assertEquals("卡号错误,请重新输入！", toastAfter(query, R.id.travel_query_btn));
		// A card that is not under a real name is refused without a screen being opened.
		type(query, R.id.travelcard_no, "5500000100200304");
		assertEquals("您的市民卡不是实名制卡，无法购买旅游套餐。", queried(query, R.id.travel_query_btn));
		type(query, R.id.travelcard_no, "5500000100200302");
		// This card is answered with an offer dialog; its positive button opens the travel form
		// with the card number already filled.
		click(query, R.id.travel_query_btn);
		waitFor(() -> ShadowDialog.getLatestDialog() != null);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the start that follows the button click run before next looks for it.
		shadowOf(Looper.getMainLooper()).idle();
		Activity form = open(BusinessTravelCardActivity.class, next(BusinessTravelCardActivity.class));
		assertEquals("5500000100200302", text(form, R.id.card_no));
	}

	@Test
	public void queriesSayWhenTheNetworkFails() {
		// Offline, each query screen reports the failure with its own message.
		HttpStub.setOffline(true);
		Activity query = open(CardQueryActivity.class, new Intent());
		waitFor(() -> query.findViewById(R.id.travelcard_no) != null);
		type(query, R.id.query_card_no, "5500000100200301");
		assertEquals("数据读取异常，请检查网络连接~", toastAfter(query, R.id.card_query_btn));
		type(query, R.id.travelcard_no, "5500000100200301");
		assertEquals("数据读取异常，请检查网络连接~", queried(query, R.id.travel_query_btn));
		Activity apply = open(ApplyQueryActivity.class, new Intent());
		type(apply, R.id.idcard_no, "441802199008214020");
		assertEquals("网络连接出错，查询失败！", toastAfter(apply, R.id.idcard_query_btn));
		// Clears earlier toasts so that the toast shown when the FAQ opens is the one read.
		ShadowToast.reset();
		open(FAQActivity.class, new Intent());
		assertEquals("获取数据失败，请检查网络设置~", toast());
		assertNull(started());
	}

	@Test
	public void applyQueryChecksLengthAndShowsTheServersRefusal() {
		Activity apply = open(ApplyQueryActivity.class, new Intent());
		// A 17-digit ID is refused before any request; a well-formed ID without applications gets
		// the server's refusal.
		type(apply, R.id.idcard_no, "44180219900821402");
		assertEquals("身份证号码错误,请重新输入！", toastAfter(apply, R.id.idcard_query_btn));
		type(apply, R.id.idcard_no, "441802198503152336");
		assertEquals("没有查询到该身份证号码的申领记录", toastAfter(apply, R.id.idcard_query_btn));
		assertNull(started());
	}

	@Test
	public void lossChecksNumberKeepsLostCardsAndSaysWhenTheReportFails() {
		Activity loss = open(LossCardActivity.class, new Intent());
		// A 17-digit ID is refused, then an ID without cards gets its own toast.
		type(loss, R.id.id_card_no, "44188119761105351");
		assertEquals("身份证号码错误,请重新输入！", toastAfter(loss, R.id.loss_card_query_btn));
		type(loss, R.id.id_card_no, "441802195001011230");
		assertEquals("该身份证号码下没有市民卡", toastAfter(loss, R.id.loss_card_query_btn));
		// A holder whose only card is already lost gets a row with its report button disabled.
		type(loss, R.id.id_card_no, "441881197611053512");
		click(loss, R.id.loss_card_query_btn);
		ListView list = loss.findViewById(R.id.loss_card_query_list);
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertFalse(list.getAdapter().getView(0, null, list).findViewById(R.id.loss_do_btn).isEnabled());
		type(loss, R.id.id_card_no, "441802198503152336");
		click(loss, R.id.loss_card_query_btn);
		waitFor(() -> status(list).equals("正常"));
		// Offline, the report fails with a toast and the row keeps the status "正常".
		HttpStub.setOffline(true);
		ShadowToast.reset();
		list.getAdapter().getView(0, null, list).findViewById(R.id.loss_do_btn).performClick();
		assertEquals("数据读取错误，请检查网络连接~", toast());
		assertEquals("正常", status(list));
	}

	@Test
	public void lossReportAnsweredByAWebPageSaysSo() throws Exception {
		Activity loss = open(LossCardActivity.class, new Intent());
		type(loss, R.id.id_card_no, "441802198503152336");
		click(loss, R.id.loss_card_query_btn);
		ListView list = loss.findViewById(R.id.loss_card_query_list);
		waitFor(() -> list.getAdapter().getCount() == 1);
		// Under replies, the loss-report path gets an HTML page instead of JSON, and the report
		// must then say the JSON is malformed.
		HttpStub.state().put("replies", new JSONObject().put("www.citycard.example/appservice_card_loss_do", "<html><body>系统维护中</body></html>"));
		ShadowToast.reset();
		list.getAdapter().getView(0, null, list).findViewById(R.id.loss_do_btn).performClick();
		assertEquals("JSON格式错误~", toast());
	}

	@Test
	public void reapplyChecksEachFieldFindsOnlyLostCardsAndShowsRefusals() {
		Activity form = open(BusinessReapplyCardActivity.class, new Intent());
		// Order of refusals: empty ID, then an over-60 ID gets the elder tip, then a younger ID
		// whose card is not lost is rejected by the lookup.
		checks(form, "请输入正确的身份证号码", R.id.id_card_no, "441802195001011230",
				"提示：办理人年龄已满60岁，请选择老人卡业务。", R.id.id_card_no, "441802198503152336");
		// That lookup toast arrives after the request, so it is waited for rather than read at
		// once.
		waitFor(() -> "没有找到挂失信息，请确认市民卡已挂失。".equals(ShadowToast.getTextOfLatestToast()));
		checks(form, "请输入办理人的姓名", R.id.id_card_name, "李明", "请输入遗失的市民卡卡号",
				R.id.card_no, "5500000100200301", "请输入办理人的手机号码", R.id.mobile, "13902310001", "请输入收件人姓名",
				R.id.link_man, "李明", "请输入收件人地址", R.id.link_address, "清城区北江路18号");
		// Ticking the student card without a grade is refused; unticking brings back the not-lost
		// refusal.
		click(form, R.id.load_student_card);
		checks(form, "请选择持卡人就读年级");
		click(form, R.id.load_student_card);
		checks(form, "该卡未挂失，请先办理挂失");
		// Offline, the submit reports the network error.
		HttpStub.setOffline(true);
		checks(form, "数据读取异常，请检查网络设置~");
	}

	@Test
	public void newCardChecksEachFieldPhotosAndGrade() throws Exception {
		Activity form = cardFormChecks(BusinessApplyCardActivity.class, "441802195001011230",
				"提示：办理人年龄已满60岁，请选择老人卡业务。", "441802201003014564", "李小明");
		// With both pictures uploaded, the only refusal left is the missing grade of the student
		// card.
		photo(form, R.id.uploat_image_btn, CardBusinessFragment.UPLOAD_IMAGE);
		click(form, R.id.load_student_card);
		checks(form, "请选择持卡人就读年级");
	}

	@Test
	public void oldManCardChecksAgeFieldsAndPhotos() throws Exception {
		// The elder form refuses the under-60 ID with the reverse age tip.
		cardFormChecks(BusinessOldManCardActivity.class, "441802198503152336",
				"提示：办理人年龄未满60岁，不能办理老人卡业务。", "441802195001011230", "李老伯");
	}

	@Test
	public void travelPackageChecksBothCategoriesAndTheCard() throws Exception {
		Activity form = open(BusinessTravelCardActivity.class, new Intent());
		checks(form, "请选择加载旅游套餐的线路");
		((Spinner) form.findViewById(R.id.travel_package)).setSelection(1);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("温馨提示", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		checks(form, "请输入办理人的姓名", R.id.id_card_name, "王芳", "请输入加载旅游套餐的市民卡号",
				R.id.card_no, "5500000100200304", "请输入办理人的手机号码", R.id.mobile, "13602310002",
				"您的市民卡不是实名制卡，无法购买旅游套餐。", R.id.card_no, "5500000100200399", "您的市民卡状态异常或不存在");
		// Switching to the category with a new card clears the mobile field, so it is typed again
		// below.
		form.findViewById(R.id.category_1).performClick();
		assertEquals("", text(form, R.id.mobile));
		checks(form, "请输入正确的身份证号码", R.id.id_card_no, "441802199008214020", R.id.id_card_name, "王芳",
				R.id.mobile, "13602310002", "请输入收件人姓名", R.id.link_man, "王芳", "请输入收件人地址",
				R.id.link_address, "清城区北江路18号", "请上传办理人的证件照");
		// The form then asks for the ID image, and the submit goes through once both pictures are
		// uploaded.
		photo(form, R.id.uploat_photo_btn, CardBusinessFragment.UPLOAD_PHOTO);
		checks(form, "请上传办理人的身份证明");
		photo(form, R.id.uploat_image_btn, CardBusinessFragment.UPLOAD_IMAGE);
		// A new card has no number yet
		assertFalse(confirmed(form, "旅游套餐", "441802199008214020").contains("市民卡号"));
	}

	@Test
	public void travelPackageCardLookupAnsweredWithAPageFreesTheForm() throws Exception {
		// The card-info path is answered with an HTML page under replies; the packageId extra
		// preselects a route.
		HttpStub.state().put("replies", new JSONObject().put("www.citycard.example/wap_get_cardinfo.json", "<html><body>系统繁忙</body></html>"));
		Activity form = open(BusinessTravelCardActivity.class, new Intent().putExtra("packageId", 2));
		type(form, R.id.id_card_name, "李明");
		type(form, R.id.card_no, "5500000100200301");
		type(form, R.id.mobile, "13902310001");
		assertEquals("JSON格式错误~", toastAfter(form, R.id.submi_btn));
		// After the failure the progress bar is gone, so the form can be submitted again.
		assertEquals(View.GONE, form.findViewById(R.id.progressBar).getVisibility());
	}

	@Test
	public void travelPackageBoughtFromThePackagesPageKeepsItsRoute() {
		// Home tile 6 opens the packages page; buying package 2 opens the form with that route
		// selected.
		Activity travel = open(TravelActivity.class, home(6, TravelActivity.class));
		click(travel, R.id.travel_package_2);
		click(travel, R.id.travel_buy_btn);
		Activity form = open(BusinessTravelCardActivity.class, next(BusinessTravelCardActivity.class));
		assertEquals("周边线路", ((Spinner) form.findViewById(R.id.travel_package)).getSelectedItem());
	}

	// ---------------------------------------------------------------- helpers

	/** Clicks a query button and returns the toast of the answer (no screen is opened). */
	private String queried(Activity query, int button) {
		String toast = toastAfter(query, button);
		// The toast must be the whole answer; no screen may have started.
		assertNull(started());
		return toast;
	}

	/**
	 * Fills a form and submits it step by step: an id followed by a text types that text into the field; a lone
	 * text submits the form (once its last request is answered) and expects that toast.
	 */
	private static void checks(Activity form, Object... steps) {
		// Each step is either an Integer id followed by the text to type, or the expected toast of
		// a submit.
		for (int i = 0; i < steps.length; i++) {
			if (steps[i] instanceof Integer) {
				// ++i consumes the text that belongs to the id, so the loop then resumes at the
				// next step. For example, R.id.mobile followed by a number types that number, and
				// a following "请输入收件人姓名" submits.
				type(form, (Integer) steps[i], (String) steps[++i]);
				continue;
			}
			// Waits until the previous request has finished, so the toast read belongs to this
			// submit and not to an earlier one.
			waitFor(() -> form.findViewById(R.id.progressBar).getVisibility() != View.VISIBLE);
			assertEquals(steps[i], toastAfter(form, R.id.submi_btn));
		}
	}

	/**
	 * The checks the new-card and elder-card forms make in turn, from the ID number (wrongAge gets ageTip) to the
	 * missing ID image; returns the form.
	 */
	private Activity cardFormChecks(Class<? extends Activity> screen, String wrongAge, String ageTip, String idCardNo,
			String name) throws Exception {
		Activity form = open(screen, new Intent());
		checks(form, "请输入正确的身份证号码", R.id.id_card_no, wrongAge, ageTip, R.id.id_card_no, idCardNo,
				"请输入办理人的姓名", R.id.id_card_name, name, "请输入办理人的手机号码", R.id.mobile, "13902310001",
				"请输入收件人姓名", R.id.link_man, "李明", "请输入收件人地址", R.id.link_address, "清城区北江路18号",
				"请上传办理人的证件照");
		// Only the photo is uploaded here, so the last check expects the missing ID image.
		photo(form, R.id.uploat_photo_btn, CardBusinessFragment.UPLOAD_PHOTO);
		checks(form, "请上传办理人的身份证明");
		return form;
	}

	/** Fills the applicant fields of a card form (mobile of 李明). */
	private static void fill(Activity form, String idCardNo, String name) {
		type(form, R.id.id_card_no, idCardNo);
		type(form, R.id.id_card_name, name);
		type(form, R.id.mobile, "13902310001");
		type(form, R.id.link_man, name);
		type(form, R.id.link_address, "清城区北江路18号");
	}

	/** Picks the photo and the ID image as the system's picker answers: a media Uri whose _data is a real PNG. */
	private void photos(Activity form) throws Exception {
		photo(form, R.id.uploat_photo_btn, CardBusinessFragment.UPLOAD_PHOTO);
		photo(form, R.id.uploat_image_btn, CardBusinessFragment.UPLOAD_IMAGE);
	}

	/**
	 * Uses the Media store, as the system picker answers.
	 */
	private void photo(Activity form, int button, int requestCode) throws Exception {
		photo(form, button, requestCode, Media.class);
	}

	private void photo(Activity form, int button, int requestCode, Class<? extends Media> store) throws Exception {
		click(form, button);
		// The file is named after the request code, so the photo and the ID image are written to
		// separate files.
		File file = new File(app.getCacheDir(), requestCode + ".png");
		// A real 4×3 RGB PNG is written, so the form can read the picked file as an image.
		ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", file);
		// picked must return the request code the form asked with, which proves the button started
		// the matching pick.
		assertEquals(requestCode, picked(form, file, store));
	}

	/** Clicks a home grid tile; returns the Intent it starts for screen. */
	private Intent home(int position, Class<?> screen) {
		main = launch();
		AdapterView<?> grid = main.findViewById(R.id.card_business_grid);
		// Clicks with no view, using the position as the id as well.
		grid.performItemClick(null, position, position);
		return next(screen);
	}

	/** Clicks a tile of the card services tab by its label; returns the Intent it starts for screen. */
	private Intent tile(String label, Class<?> screen) {
		main = launch();
		click(main, R.id.footer_btn_card_business);
		waitFor(() -> main.findViewById(R.id.business_grid_view) != null);
		AdapterView<?> grid = main.findViewById(R.id.business_grid_view);
		// Clicks every tile whose label matches; with no match nothing is clicked and next keeps
		// waiting.
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (grid.getAdapter().getItem(i).equals(label)) {
				grid.performItemClick(null, i, i);
			}
		}
		return next(screen);
	}

	/** Waits for the app to start screen and returns that Intent (others started before it are skipped). */
	private Intent next(Class<?> screen) {
		// A one-element array lets the lambda keep the match across calls to waitFor.
		Intent[] found = new Intent[1];
		waitFor(() -> {
			// Drains started Intents one by one; those for other screens or without a component
			// are skipped and consumed, and the loop stops at the first match.
			for (Intent i = started(); i != null && found[0] == null; i = started()) {
				if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) {
					found[0] = i;
				}
			}
			return found[0] != null;
		});
		return found[0];
	}

	/**
	 * Builds a fresh view of row 0 from the adapter, so the status reflects the adapter's current
	 * data; only the first card is read.
	 */
	private static String status(ListView list) {
		return ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.loss_card_status)).getText().toString();
	}

	/** Opens the date picker of a field and sets a date as the user does. */
	private static void pick(Activity screen, int field, int year, int month, int day) {
		click(screen, field);
		DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
		dialog.updateDate(year, month, day);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling lets the date-set callback update the field before it is read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The texts of every row of a list, as its adapter draws them. */
	private static String rows(Activity screen, int list) {
		return rows((ListView) screen.findViewById(list));
	}

	/**
	 * A list with no adapter yields an empty string; each row ends with '\n'.
	 */
	private static String rows(ListView list) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			texts(list.getAdapter().getView(i, null, list), sb);
			sb.append('\n');
		}
		return sb.toString();
	}

	/**
	 * Walks the view tree depth first and appends each TextView's text followed by a space, so a
	 * row holding "A" and "B" reads "A B " before its newline.
	 */
	private static void texts(View view, StringBuilder sb) {
		if (view instanceof TextView) {
			sb.append(((TextView) view).getText()).append(' ');
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), sb);
			}
		}
	}

	/** Submits a form; the confirm screen it opens must show the business, its fee and the given values. */
	private String confirmed(Activity form, String... shown) {
		click(form, R.id.submi_btn);
		Activity confirm = open(BusinessConfirmActivity.class, next(BusinessConfirmActivity.class));
		String info = rows(confirm, R.id.business_info_list);
		for (String s : shown) {
			assertTrue(info, info.contains(s));
		}
		// Every confirm must also show "提交成功"; the full text is returned so callers can assert
		// what is absent.
		assertTrue(info, info.contains("提交成功"));
		return info;
	}

	/** The personal tab's business list shows the business first. */
	private void listed(String business) {
		click(main, R.id.footer_btn_personal);
		waitFor(() -> main.findViewById(R.id.top_list_layout) != null);
		((AdapterView<?>) main.findViewById(R.id.top_list_layout)).performItemClick(null, 0, 0);
		Activity list = open(BusinessListActivity.class, next(BusinessListActivity.class));
		waitFor(() -> ((ListView) list.findViewById(R.id.business_list_view)).getAdapter() != null);
		// Only the newest row, the first, is checked for the business and the pending status
		// "待审核".
		String first = rows(list, R.id.business_list_view).split("\n")[0];
		assertTrue(first, first.contains(business) && first.contains("待审核"));
	}
}
