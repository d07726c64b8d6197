package stubs;

/*
 * Stand-in for the city transit card (a PBOC e-purse CPU card, name "5115") that the phone reads and
 * recharges over android.nfc.tech.IsoDep (ShadowIsoDepCard hands each transceive to the card in the field).
 * It answers, from its own state, what com.lantatix.nfc.PbocCard / QingYuanTong send while reading and what
 * com.aldelor.recharge.DoAnalyse / BrabeBexAll send while recharging:
 *   00A4 04 00 Lc name [00]     select by name: PAY.APPY.SM, PAY.TICL.SM -> 9000; any other name (the PSE) -> 6A82
 *   00A4 00 00 02 3F00 / 0015   select MF -> 9000; select EF 0015 -> 9000 inside an application, else 6A82
 *   00B0 <80|sfi> 00 00         read binary 0x15 (30 bytes) / 0x11 / 0x16 -> data 9000 (inside an application)
 *   00B2 <n> <sfi<<3|4> 00|17   read record n of SFI 0x18 -> 23 bytes 9000, 6A83 past the last (newest first)
 *   00B2 01 <sfi<<3|5> 00       read all records from 1 -> records joined 9000
 *   0088 0000 10 <16 bytes>     internal authenticate -> 8 bytes 9000
 *   805C 0002 04                get balance (purse app) -> 4 bytes big-endian cents 9000
 *   8050 0002 0B 01 amount(4) terminal(6) [10]   initialize for load -> balance(4) online counter(2)
 *                               key version(1)=01 algorithm(1)=00 random(4) MAC1(4) 9000
 *   8052 0000 0B date(4) time(3) MAC2(4) [04]     credit for load -> TAC(4) 9000: balance += amount, a load
 *                               record (type 02) goes first in SFI 0x18, online counter + 1; no pending load -> 6985,
 *                               wrong MAC2 -> 9302
 *   805A 0002 02 counter(2)     transaction proof of the last load, asked with the counter after that load
 *                               -> MAC2(4) TAC(4) 9000; no such load -> 9406
 * Purse commands (805C, 8050, 8052, 805A, SFI 0x18) need PAY.TICL.SM selected (else 6985 / 6A82). Unknown -> 6D00.
 * MAC rule shared with RechargeStub (no real crypto): mac(text) = first 4 bytes of MD5(ASCII text), upper-case hex;
 *   MAC1 = mac("MAC1" + balance8 + amount8 + counter4 + random8 + terminal12)   (values before the load, hex)
 *   MAC2 = mac("MAC2" + amount8 + counter4 + random8 + terminal12 + date8 + time6)
 *   TAC  = mac("TAC" + MAC2 + balance after the load, 8 hex)
 * Record (23 bytes): counter(2) overdraft(3)=0 amount(4) type(1) terminal(6) date yyyyMMdd(4 BCD) time HHmmss(3 BCD).
 * A tap (tapIntent/tap) puts a card in the field and resets its selection; a tag of a card no longer in the
 * field (remove/removeOn, or another card tapped since) throws IOException on connect/transceive, as a lost tag
 * does. loseAnswer runs one APDU but loses its answer; failOn answers one APDU with a given status word.
 */

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public class CardStub {
	public static final String SEED_UID = "2A5F7C91";
	public static final String SEED_NO = "5115000012345678";
	public static final int SEED_BALANCE = 2000;// 分
	public static final int SEED_COUNTER = 5;
	private static final String APPY = "PAY.APPY.SM", TICL = "PAY.TICL.SM";

	private static CardStub field;// 在感应区的卡

	private final byte[] uid;
	private final String cardNo;
	private final byte[] hist = hex("0000515117630001");
	private byte[] file15, file11, file16;
	private int balance, counter;
	private final LinkedList<byte[]> records = new LinkedList<byte[]>();
	private final List<String> apdus = new ArrayList<String>();
	private String df = "";// 当前应用
	private String[] pending;// amount8, terminal12, random8, counter4
	private int proofCounter = -1;
	private String proof;// MAC2 + TAC of the last load
	private String trap, trapDo;// APDU prefix and what happens to it: "remove", "lose" or a status word

	public CardStub(String uidHex, String cardNo, int balanceCents) {
		this.uid = hex(uidHex);
		this.cardNo = cardNo;
		this.balance = balanceCents;
		this.counter = SEED_COUNTER;
		file15 = hex("5115176300000001" + cardNo + "0001E240" + "2020010120351231" + "0000");
		file11 = hex("5115000100000000" + "0000000000000000");
		file16 = hex("00000000000000000000000000000000");
	}

	/** The seed card: UID 2A5F7C91, no. 5115000012345678, 20.00 元, counter 5, three records (newest first). */
	public static CardStub seed() {
		CardStub c = new CardStub(SEED_UID, SEED_NO, SEED_BALANCE);
		c.records.add(record(4, 5000, 2, "000017630001", "20250301", "091500"));
		c.records.add(record(3, 200, 6, "176300000188", "20250227", "180211"));
		c.records.add(record(3, 150, 6, "176300000188", "20250226", "074530"));
		return c;
	}

	/** A fresh seed card, put in the field (as if tapped). */
	public static synchronized CardStub reset() {
		field = seed();
		return field;
	}

	public static synchronized CardStub current() {
		return field;
	}

	/** NFC hardware present or absent, and switched on or off. */
	public static void nfc(boolean present, boolean enabled) {
		ShadowNfcAdapter.setNfcHardwareExists(present);
		Context ctx = RuntimeEnvironment.getApplication();
		shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, present);
		if (present) {
			shadowOf(NfcAdapter.getDefaultAdapter(ctx)).setEnabled(enabled);
		}
	}

	/** The Tag a tap of this card delivers (tech IsoDep, this UID, the card's historical bytes). */
	public Tag tag() {
		Bundle iso = new Bundle();
		iso.putByteArray("histbytes", hist);
		return Tag.createMockTag(uid, new int[] { 3 }, new Bundle[] { iso }, 0L);
	}

	/** Puts this card in the field and returns the Intent a tap delivers (ACTION_TECH_DISCOVERED, EXTRA_TAG, EXTRA_ID). */
	public Intent tapIntent() {
		synchronized (CardStub.class) {
			field = this;
		}
		synchronized (this) {
			df = "";
			pending = null;
		}
		return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag())
				.putExtra(NfcAdapter.EXTRA_ID, uid);
	}

	/** Taps this card on a running screen (its onNewIntent). */
	public void tap(ActivityController<?> screen) {
		screen.newIntent(tapIntent());
	}

	/** Takes the card away: its tag throws IOException from now on. */
	public void remove() {
		synchronized (CardStub.class) {
			if (field == this)
				field = null;
		}
	}

	/** Once: takes the card away when an APDU starting with this hex arrives (that APDU is not run). */
	public synchronized void removeOn(String hexPrefix) {
		trap = hexPrefix.toUpperCase();
		trapDo = "remove";
	}

	/** Once: runs an APDU starting with this hex but its answer is lost (IOException); the card stays. */
	public synchronized void loseAnswer(String hexPrefix) {
		trap = hexPrefix.toUpperCase();
		trapDo = "lose";
	}

	/** Once: answers an APDU starting with this hex with this status word, without running it. */
	public synchronized void failOn(String hexPrefix, String sw) {
		trap = hexPrefix.toUpperCase();
		trapDo = sw;
	}

	public synchronized int balance() {
		return balance;
	}

	public synchronized void setBalance(int cents) {
		balance = cents;
	}

	public synchronized int counter() {
		return counter;
	}

	/** Records of SFI 0x18, newest first, 23 bytes each as upper-case hex. */
	public synchronized List<String> records() {
		List<String> r = new ArrayList<String>();
		for (byte[] b : records)
			r.add(hex(b));
		return r;
	}

	/** Every APDU received, upper-case hex. */
	public synchronized List<String> apdus() {
		return new ArrayList<String>(apdus);
	}

	public String uid() {
		return hex(uid);
	}

	public String cardNo() {
		return cardNo;
	}

	static void check(byte[] tagId) throws IOException {
		CardStub c = current();
		if (c == null || !Arrays.equals(c.uid, tagId))
			throw new IOException("Tag was lost.");
	}

	static byte[] transceive(byte[] tagId, byte[] apdu) throws IOException {
		check(tagId);
		return current().answer(apdu);
	}

	private synchronized byte[] answer(byte[] apdu) throws IOException {
		String h = hex(apdu);
		apdus.add(h);
		if (trap != null && h.startsWith(trap)) {
			String d = trapDo;
			trap = null;
			if (d.equals("remove"))
				remove();
			else if (d.equals("lose"))
				run(apdu);
			else
				return hex(d);
			throw new IOException("Tag was lost.");
		}
		return hex(run(apdu));
	}

	private String run(byte[] a) {
		if (a.length < 4)
			return "6700";
		int ins = a[1] & 0xFF, p1 = a[2] & 0xFF, p2 = a[3] & 0xFF;
		// Unlike a card following ISO/IEC 7816-4, the class byte a[0] is never checked, so 80A4
		// acts as 00A4 and 6E00 never comes back. Lc is not checked against the data either: the
		// data is cut to the bytes present, with no 6700 for a short APDU.
		byte[] data = a.length > 5 ? Arrays.copyOfRange(a, 5, Math.min(a.length, 5 + (a[4] & 0xFF))) : new byte[0];
		boolean app = df.equals(APPY) || df.equals(TICL), purse = df.equals(TICL);
		switch (ins) {
		case 0xA4:
			if (p1 == 0x04) {
				String name = new String(data);
				if (name.equals(APPY) || name.equals(TICL)) {
					df = name;
					return "9000";
				}
				return "6A82";
			}
			if (hex(data).equals("3F00")) {
				df = "";
				return "9000";
			}
			return hex(data).equals("0015") && app ? "9000" : "6A82";
		case 0xB0:
			// Read binary here ignores P2 and Le and returns the whole file from its first byte.
			// ISO/IEC 7816-4 read binary starts at the P2 offset and returns at most Le bytes.
			byte[] f = (p1 & 0x80) == 0 || !app ? null : (p1 & 0x1F) == 0x15 ? file15 : (p1 & 0x1F) == 0x11 ? file11
					: (p1 & 0x1F) == 0x16 ? file16 : null;
			return f == null ? "6A82" : hex(f) + "9000";
		case 0xB2:
			if (p2 >> 3 != 0x18 || !purse)
				return "6A82";
			if (p1 < 1 || p1 > records.size())
				return "6A83";
			// Le is ignored here too: each record comes back whole, at 23 bytes.
			if ((p2 & 7) == 4)
				return hex(records.get(p1 - 1)) + "9000";
			StringBuilder all = new StringBuilder();
			for (int i = p1 - 1; i < records.size(); i++)
				all.append(hex(records.get(i)));
			return all + "9000";
		case 0x88:
			return data.length == 16 && app ? mac("AUTH" + hex(data)) + mac("AUTH2" + hex(data)) + "9000" : "6700";
		case 0x5C:
			if (!purse)
				return "6985";
			return p2 == 2 ? x(balance, 8) + "9000" : "6A86";
		case 0x50:
			if (!purse)
				return "6985";
			if (data.length != 11 || p2 != 2)
				return "6700";
			String d = hex(data), amount = d.substring(2, 10), term = d.substring(10, 22);
			// This random is derived, not drawn: it depends only on UID, counter and record count.
			// The same card state therefore gives the same random and MAC1 every time, whereas a
			// real card makes a fresh random for each initialize for load.
			String random = mac("RND" + hex(uid) + x(counter, 4) + records.size());
			pending = new String[] { amount, term, random, x(counter, 4) };
			return x(balance, 8) + x(counter, 4) + "0100" + random
					+ mac("MAC1" + x(balance, 8) + amount + x(counter, 4) + random + term) + "9000";
		case 0x52:
			if (!purse || pending == null)
				return "6985";
			String[] p = pending;
			pending = null;
			if (data.length != 11)
				return "6700";
			String c = hex(data), date = c.substring(0, 8), time = c.substring(8, 14);
			String mac2 = mac("MAC2" + p[0] + p[3] + p[2] + p[1] + date + time);
			if (!mac2.equals(c.substring(14, 22)))
				return "9302";
			balance += Integer.parseInt(p[0], 16);
			records.addFirst(record(counter, Integer.parseInt(p[0], 16), 2, p[1], date, time));
			counter++;
			String tac = mac("TAC" + mac2 + x(balance, 8));
			proofCounter = counter;
			proof = mac2 + tac;
			return tac + "9000";
		case 0x5A:
			if (!purse)
				return "6985";
			return proof != null && data.length == 2 && Integer.parseInt(hex(data), 16) == proofCounter ? proof + "9000"
					: "9406";
		default:
			return "6D00";
		}
	}

	private static byte[] record(int counter, int amount, int type, String terminal, String date, String time) {
		return hex(x(counter, 4) + "000000" + x(amount, 8) + x(type, 2) + terminal + date + time);
	}

	/** The MAC rule shared with RechargeStub: first 4 bytes of MD5(ASCII text), upper-case hex. */
	public static String mac(String text) {
		try {
			return hex(MessageDigest.getInstance("MD5").digest(text.getBytes("US-ASCII"))).substring(0, 8);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static String x(long v, int digits) {
		String s = Long.toHexString(v & 0xFFFFFFFFL).toUpperCase();
		while (s.length() < digits)
			s = "0" + s;
		return s;
	}

	static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte v : b)
			s.append(String.format("%02X", v & 0xFF));
		return s.toString();
	}

	static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}
}
