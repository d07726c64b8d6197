/*
 * Reads a contactless stored-value card over IsoDep and turns its files into display strings. load
 * connects the tag, stores the physical ID in DataManager.card_phyno, sends a fixed select
 * command, clears the shared CityRechargeMess.log and hands the tag to QingYuanTong.load. That
 * subclass fills the protected string fields through parseBalance, parseInfo, parseLog and
 * ParseCard. Records come from readLog, which relies on addLog to split responses and to append
 * their raw text to CityRechargeMess.log. toString then passes the fields through the format
 * methods, which turn empty values into null, and on to DataManager.buildResult.
 */
package com.lantatix.nfc;

import android.content.res.Resources;
import android.nfc.tech.IsoDep;

import com.brabebex.reutil.CityRechargeMess;
import com.aldelor.recharge.BrabeBexUtils;

import java.util.ArrayList;
import java.util.Arrays;

public class PbocCard {

	/**
	 * Also used as the initial capacity of the list that readLog builds.
	 */
	protected final static int MAX_LOG = 10;// 获取交易记录的最大条数

	protected final static int SFI_EXTRA = 21;// 卡片信息文件SFI编号

	protected final static int SFI_EXTRA1 = 17;// 附加信息文件SFI编号

	protected final static int SFI_EXTRA2 = 22;// 附加信息文件SFI编号

	protected final static int SFI_LOG = 24;// 交易记录文件SFI编号。

	protected final static byte TRANS_CSU = 6; // 消费、取现

	protected final static byte TRANS_CSU_CPX = 9; // 消费、取现的复合交易

	/**
	 * The shift gives 0x3F, so the array is {0x3F, 0x00}.
	 */
	protected final static byte[] DFI_MF = { (0x3F00 >> 8), 0x00 };// 主目录文件标识

	/**
	 * The shift gives 0x10, so the array is {0x10, 0x01}.
	 */
	protected final static byte[] DFI_EP = { (0x1001 >> 8), 0x01 };// 钱包目录文件标识

	protected final static byte[] DFN_PSE = { 0x31, 0x50, 0x41, 0x59, 0x2E, 0x53, 0x59, 0x53, 0x2E, 0x44, 0x44, 0x46, 0x30, 0x31 };// "1PAY.SYS.DDF01"

	protected final static byte[] DFN_PXX = { 0x50 };

	// 读取的卡片信息
	protected String cardname, // 卡名
			id, // 物理卡号
			serl, // 卡号
			version, // 版本
			date, // 有效期
			cash, // 余额
			count, // 剩余次数
			log, // 交易记录
			cardno;// 卡片信息

	public static CardInfo load(IsoDep tech, Resources res) {

		IsoForBase.Tag tag = new IsoForBase.Tag(tech);
		tag.connect();
		tag.getID();
		DebugManager.println("物理卡号" + tag.getID());
		DataManager.card_phyno = tag.getID();

		// The command goes through the static IsoForBase.Tag.getQY rather than the tag instance,
		// and its response text is kept in Util.isCUP.
		String selectApdu = "00A404000E325041592E5359532E4444463031";
		IsoForBase.Response response = IsoForBase.Tag.getQY(selectApdu);
		Util.isCUP = response.toString();
		DebugManager.println(":::::::::::::::::::::::"+Util.isCUP);
		// Cleared before any record is read so that addLog appends only this card's records.
		CityRechargeMess.log = "";

		PbocCard card = QingYuanTong.load(tag, res);
		DebugManager.println("QingYuanTong.load(tag, res)):"+(card==null));

		// When QingYuanTong.load finds no card, load returns null instead of a CardInfo.
		return card != null ? card.toString(res) : null;
	}

	// /////////////////////////////////////////////////////////////////////
	protected PbocCard(IsoForBase.Tag tag) {
		// getID取物理卡号
		id = tag.getID();
	}

	protected void ParseCard(String string) {
		cardno = string;
	}

	/**
	 * 获取卡基本信息<br />
	 * <b>注意：</b>读取失败时会清空<tt>serl/version/date/count</tt><br />
	 * 
	 * @param data
	 *            命令返回的数据
	 * @param dec
	 *            尾数长度
	 * @param bigEndian
	 *            是否是大端模式
	 */
	protected void parseInfo(IsoForBase.Response data, final int dec,
			final boolean bigEndian) {
		// The reads below go as far as index 27, so a failed or short response clears the fields
		// instead.
		if (data.isOkey() && data.size() >= 30) {
			final byte[] bytes = data.getBytes();

			if (dec >= 1 && dec <= 10) {
				final long val = 0xffffffffL;
				// The mask prints the int as unsigned: a raw value of -1 becomes 4294967295.
				this.serl = String.format("%d", (val & (bigEndian ? DataUtil
						.toIntR(bytes, 19, dec) : DataUtil.toInt(bytes,
						20 - dec, dec))));
			} else {
				// A dec outside 1 to 10 falls back to the hex text of bytes 10 to 19.
				this.serl = DataUtil.toHexString(bytes, 10, 10);
			}
			// A zero version byte leaves version null.
			this.version = bytes[9] != 0 ? String.valueOf(bytes[9]) : null;
			// Bytes 20 to 27 are printed as hex, so 0x20 0x19 0x01 0x01 gives "2019.01.01" for the
			// first half.
			this.date = String
					.format("%02X%02X.%02X.%02X - %02X%02X.%02X.%02X", bytes[20], bytes[21],
							bytes[22], bytes[23], bytes[24],
							bytes[25], bytes[26], bytes[27]);
			this.count = null;
		} else {
			this.serl = this.version = this.date = this.count = null;
		}
	}

	/**
	 * Returns false on a failed status or when the response holds fewer than 23 bytes, which is
	 * what ends the loops in readLog.
	 */
	protected static boolean addLog(IsoForBase.Response rsp, ArrayList<byte[]> logs) {
		if (rsp.isOkey()) {
			if(rsp.toString().length()>4)
				CityRechargeMess.log += rsp;
			final byte[] data = rsp.getBytes();
			// Whole records only: 46 bytes give cnt 23 and records at 0 and 23, and 50 bytes also
			// give two records, dropping the last 4 bytes.
			final int cnt = data.length - 23;
			if (cnt < 0)
				return false;
			// 每条记录23字节
			for (int i = 0; i <= cnt; i += 23) {
				logs.add(Arrays.copyOfRange(data, i, i + 23));
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * A response can hold several records, so the list can grow past MAX_LOG entries.
	 */
	protected static ArrayList<byte[]> readLog(final IsoForBase.Tag tag, final int sfi) {
		final ArrayList<byte[]> ret = new ArrayList<byte[]>(MAX_LOG);
		// A read without a record number is used as a probe that chooses between the two loops.
		if (tag.readRecord(sfi).isOkey()) {
			for (int i = 1; i <= MAX_LOG; ++i) {
				if (!addLog(tag.readRecord(sfi, i), ret)) {
					break;
				}
			}
		} else {
			for (int i = 1; i <= MAX_LOG; ++i) {
				// readRecord is tried only when readRecordForTong fails, and the loop stops only
				// when both fail.
				if (!(addLog(tag.readRecordForTong(sfi, i), ret) || addLog(tag
						.readRecord(sfi, i), ret))) {
					break;
				}
			}
		}
		return ret;
	}

	/**
	 * 解析消费、充值记录<br />
	 * 
	 * @param logs
	 *            交易记录列表
	 */
	@SuppressWarnings("unchecked")
	protected void parseLog(final ArrayList<byte[]>... logs) {
		// Null lists are skipped, but an empty list sets log to "" and returns at once, dropping
		// any text built from earlier lists.
		final StringBuilder r = new StringBuilder();
		DebugManager.println("logs:" + logs.length);
		for (final ArrayList<byte[]> log : logs) {
			if (log == null)
				continue;

			if (r.length() > 0) {
				r.append("<br />--------------");
			}

			DebugManager.println("logs log.size():" + log.size());
			if (log.size() == 0) {
				this.log = "";
				return;
			}

			for (int i = 0, j; i < log.size(); ++i) {
				final byte[] v = log.get(i);
				// Bytes 5 to 8 hold the amount in cents, and only records with a positive amount
				// are printed.
				j = DataUtil.toInt(v, 5, 4);
				DebugManager.println("logs log cash:" + j);
				if (j > 0) {
					// Bytes 16 to 21 print as date and time, so 20 19 01 01 12 30 gives
					// "2019.01.01 12:30".
					r.append("<br />").append(
							String.format("%02X%02X.%02X.%02X %02X:%02X ",
									v[16], v[17], v[18], v[19], v[20], v[21],
									v[22] ));

					// A type byte of 6 or 9 is shown as a debit; any other type is shown as a
					// credit. For example, 1250 cents becomes 12.5 before formatting.
					r.append((v[9] == TRANS_CSU) || (v[9] == TRANS_CSU_CPX) ? '-'
							: '+').append(DataUtil.toAmountString(j / 100.0f));
					// Bytes 2 to 4 hold a second amount, which is shown in brackets only when it
					// is positive.
					if ((j = DataUtil.toInt(v, 2, 3)) > 0) {
						r
								.append(" [o:").append(
										DataUtil.toAmountString(j / 100.0f))
								.append(']');
					}
					r.append(" [").append(DataUtil.toHexString(v, 10, 6))
							.append(']');
				}
			}
		}
		DebugManager.println("log is" ,r.toString());
		this.log = r.toString();
	}

	/**
	 * 获取卡余额<br />
	 * 读取失败时会清空<tt>cash</tt>。
	 * 
	 * @param data
	 *            命令返回的数据
	 */
	protected void parseBalance(IsoForBase.Response data) {
		int balance;
		if (data.isOkey() && data.size() >= 4) {
			// to integer
			if ((balance = DataUtil.toInt(data.getBytes(), 0, 4)) > 100000
					|| balance < -100000) {
				// 超出正常范围时去掉最高位
				balance -= Integer.MIN_VALUE;
			}
			// The value is treated as cents, so 100 becomes 1.0 before toAmountString formats it.
			this.cash = DataUtil.toAmountString(balance / 100.0f);
			
			DebugManager.println("卡片余额为" + BrabeBexUtils.changeY2F(this.cash));
		} else {
			this.cash = null;
		}
	}

	///////////////////////////////////////////////////////////////////////////
	protected String formatInfo(final Resources res) {
		// serl is only the gate, since the value returned is the validity date.
		if (this.serl == null)
			return null;

		return this.date;
	}

	protected String formatLog(final Resources res) {
		return (this.log != null && this.log.length() >= 1) ? this.log : null;
	}

	protected String formatBalance(final Resources res) {
		return (this.cash != null && this.cash.length() >= 1) ? this.cash
				: null;
	}

	/**
	 * Any of the five values passed to buildResult may be null.
	 */
	protected CardInfo toString(final Resources res) {

		final String info = this.formatInfo(res);
		final String hist = this.formatLog(res);
		final String cash = this.formatBalance(res);

		DebugManager.println("================-cardinfo======================");
		DebugManager.println("cardname:" + cardname);
		DebugManager.println("info:" + info);
		DebugManager.println("cash:" + cash);
		DebugManager.println("hist:" + hist);
		DebugManager.println("cardno:" + cardno);
		return DataManager.buildResult(cardname, info, cash, hist, cardno);
	}
}
