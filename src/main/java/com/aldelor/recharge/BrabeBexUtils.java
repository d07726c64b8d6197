/*
 * Runs one recharge step on a background thread and reports its code to a Handler. iPay stores the
 * branch, city data and handler, shows a cancellable progress dialog and starts a daemon thread.
 * That thread calls newUser, which picks a BrabeBexAll method by branch, then posts the code as
 * message 402 and closes the progress dialog. Cancelling the dialog sets isCanceled, cancels the
 * NetworkManager and posts PAY_CANCEL. Static helpers convert yuan amounts to fen and pad strings
 * with zeros.
 */
package com.aldelor.recharge;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;

import com.lantatix.nfc.DebugManager;
import com.lantatix.util.BrabeBexBase;
import com.lantatix.util.NetworkManager;

/**
 * 发卡总控制
 */
public class BrabeBexUtils extends BrabeBexBase {

	private Handler handler;
	private int begin;// 走卡的分支
	private BrabebexCity dcity;
	/**
	 * Marked volatile because the dialog's cancel callback writes it on one thread and the worker
	 * thread reads it.
	 */
	private volatile boolean isCanceled = false;
	private NetworkManager networkManager;
	public BrabeBexUtils(Context context) {
		super(context);

		tagName = BrabeBexUtils.class.getName();
		brabebexUtils = this;
	}

	@Override
	protected String getTag() {
		return tagName;
	}
	/**
	 * Stores the arguments in fields the worker thread reads, shows the SHOW_PROGRESS dialog, then
	 * starts a daemon thread. myWhat is not used.
	 */
	public synchronized void iPay(int beginType,BrabebexCity dcity,
			int myWhat, Handler handler) throws Exception {
		this.handler = handler;
		this.begin = beginType;
		this.dcity = dcity;
		this.isCanceled = false;
		sendMessage(SHOW_PROGRESS, new Object[] { "提示", "正在努力加载...",
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						isCanceled = true;
						if (networkManager != null) {
							networkManager.cancel();
						}
						// 发送取消事件
						if (BrabeBexUtils.this.handler != null) {
							BrabeBexUtils.this.handler
									.sendEmptyMessage(BrabeBexId.PAY_CANCEL);
						}
					}
				} });
		Thread t = new Thread(runBrabebexRunnable);
		t.setDaemon(true);
		t.setPriority(Thread.NORM_PRIORITY);
		t.start();
	}
	private Runnable runBrabebexRunnable = new Runnable() {

		@Override
		public void run() {
			try {
				// Checked before the work begins and again before the result is sent.
				if (isCanceled) {
					return;
				}
				String result_message = newUser();
				// Cancelling does not stop a step that is already running; this check only keeps
				// its result from being posted.
				if (isCanceled) {
					return;
				}
				// Message 402 goes out in both cases, so the handler must judge success from the
				// code, which may be null after an exception.
				if (result_message!=null&&result_message.equals("000000")) {
					sendMessage(402, result_message, handler);
				} else {
					sendMessage(402, result_message, handler);// 操作失败
				}

			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {// 关闭进度条
				// This runs on every exit, including an early return after cancel, so the dialog
				// is always closed.
				closeProgress();
			}
		}
	};

	/**
	 * 按分支操作城市发卡：上行交易，验卡，充值，发卡前验卡
	 */
	private String newUser() {
		String is_ok = null;
		try {
			if (networkManager == null) {
				networkManager = new NetworkManager(getContext());
			}
			// Branches 0, 1, 2 and 4 are handled; any other value leaves is_ok null, which becomes
			// 000002.
			switch (begin) {
			case 0:
				// 只做上行交易操作，交易完成报文发送与返回
				is_ok = BrabeBexAll.upresult_card(dcity);
				break;
			case 1:
				// 只返回验卡 报文发送与返回
				is_ok = BrabeBexAll.check_card(dcity);
				break;
			case 2:
				// 充值
				is_ok = BrabeBexAll.recharge_card(dcity);
				break;
			case 4:
				// 只返回验卡 报文发送与返回
				is_ok = BrabeBexAll.check_card_begin(dcity);
				break;
			default:
				break;
			}
			DebugManager.println("BrabebexUtils返回状态" + is_ok);
			// A step returning null maps to 000002, while an exception instead yields null.
			if (is_ok == null) {
				is_ok = "000002";
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			is_ok = null;
		}
		return is_ok;
	}

	public void notifyInstallState(boolean state) {
	}

	public void onDestroy() {
	}

	public void cancel() {
		// 发送取消事件
		if (handler != null) {
			handler.sendEmptyMessage(BrabeBexId.PAY_CANCEL);
		}
	}
	/**
	 * 将元转换分
	 * 
	 * @param amount
	 * @return
	 */
	public static String changeY2F(String amount) {
		// Strips $, ￥ and commas, then cuts to two decimals without rounding. "12" gives 1200.
		// "1,234.567" gives 123456. "3.5" gives 350. "3." gives 300. Non-numeric input throws
		// NumberFormatException.
		String currency = amount.replaceAll("\\$|\\￥|\\,", ""); // 处理包含, ￥
																	// 或者$的金额
		int index = currency.indexOf(".");
		int length = currency.length();
		Long amLong = 0l;
		if (index == -1) {
			amLong = Long.valueOf(currency + "00");
		} else if (length - index >= 3) {
			amLong = Long.valueOf((currency.substring(0, index + 3)).replace(
					".", ""));
		} else if (length - index == 2) {
			amLong = Long.valueOf((currency.substring(0, index + 2))
					.replace(".", "") + 0);
		} else {
			amLong = Long.valueOf((currency.substring(0, index + 1)).replace(
					".", "") + "00");
		}
		return amLong.toString();
	}
	/**
	 * 充值加零
	 * 
	 * @param s
	 * @return
	 */
	public static String addZero(String s) {
		// Longer strings are returned unchanged, not truncated.
		while (s.length() < 4) {
			s = "0" + s;
		}
		return s;
	}

	/**
	 * 左补零到8位
	 * 
	 * @param s
	 * @return
	 */
	public static String addZeroE(String s) {
		while (s.length() < 8) {
			s = "0" + s;
		}
		return s;
	}
	/**
	 * 普通命令要是二位十进制
	 * 
	 * @param s
	 * @return
	 */
	public static String addZeroF(String s) {
		while (s.length() < 2) {
			s = "0" + s;
		}
		return s;
	}

	/***
	 * apdu执行不是16倍数的报文结尾加0
	 * @param s
	 * @return
	 */
	public static String addZeroEnd(String s) {
		// Pads on the right until the length is a multiple of 16, so 20 characters become 32. An
		// empty string stays empty.
		while (s.length() % 16 != 0) {
			s = s + "0";
		}
		return s;
	}
}
