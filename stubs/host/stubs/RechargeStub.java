package stubs;

/*
 * Stand-in for the TCP recharge server that com.aldelor.recharge.TcpClient calls (203.0.113.11:49999 in the
 * code; tests point it here with -Drecharge.host=127.0.0.1). Listens on 127.0.0.1:49999.
 * Framing as com.aldelor.recharge builds it (DoInMessage, DataAllHead, DataCheckCard):
 *   request = LLLL(58+inner, decimal) + "8888888888888888" + "00" + "00" + "02" + UPPER(MD5(inner+"YOUR_SIGN_KEY")) + inner;
 *   the request ends after LLLL chars (or when the client goes quiet); a wrong length or signature is malformed.
 *   reply = the same 58-char head + inner, written in one write (≤2048 bytes), then the socket is closed.
 *   inner = len(4, decimal, counts itself) + type(4) + "01" + yyyyMMddHHmmss + "10" + special len(4) + code(6) + ...
 * 2011 -> 2012: fields by DataCheckCard.rechargeCard widths; the fields after the merchant id / device number are
 *   found by the fixed block [19]-[25] (109 zeros, "01", 40 zeros), so the narrower ids the check screen passes
 *   still parse. The card number is bytes 8-15 of file 0x15 inside the special field (SpeciaDataTran.get_specidata:
 *   phyno + LL ats + "0C" 12 zeros + LL file15). A new order gets serial (9 digits, [19]) and system order
 *   (20 digits, [21]); card_no/card_face_no [24]/[25] = "0000" + card number; [30] cipher_first =
 *   "02" + "01" "20" 00A404000B5041592E5449434C2E534D (select PAY.TICL.SM)
 *        + "02" "22" 805000020B01 + amount(8 hex) + terminal 000017630001 + "10" (INITIALIZE FOR LOAD, last entry);
 *   each entry = 2-digit index + 2-hex-digit length of the APDU text + APDU (DoAnalyse / DataWriteCard).
 * 2101 -> 2102: fields by DataCheckCard.trueRechargeCard widths; the order is found by serial [14] (unknown ->
 *   110083); [24] (the card's INITIALIZE FOR LOAD answer) must carry a right MAC1 for the order's amount
 *   (else 110076); reply [16] system order, [24] echoed (chars 8..12 = card counter), [25] = "01" + 4-hex-digit
 *   length + CREDIT FOR LOAD 805200000B + date(8) time(6) MAC2(8) + "04" (date/time = server now).
 * 2201 -> 2202: fields as DoRechargeFinal fills them ([8] result at 40, [10] merchant 20, ... [29] special at
 *   300); the order is found by system order [17] (unknown -> 110083); records result 0/1/2, balance after,
 *   counter, TAC; answers 000000.
 * MACs: the rule shared with CardStub (CardStub.mac; MAC1/MAC2 formulas at the top of CardStub).
 * Malformed or unknown messages -> 000002; error replies carry only the head (46 chars).
 * stop() takes the server down (connections refused); cutReply(n) cuts the next reply short; splitReply(n) sends
 * the next reply in two writes (its first n characters, then the rest a moment later), as two TCP segments arrive.
 */

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RechargeStub {
	public static final int PORT = 49999;
	public static final String TERMINAL = "000017630001";
	private static final String ZERO_BLOCK = zeros(109) + "01" + zeros(40);
	private static final int[] W2011 = { 4, 4, 2, 14, 2, 4, 6, 4, 2, 20, 2, 4, 0, 4, 0, 8, 10, 2, 12, 9, 16, 20, 64,
			2, 20, 20, 8, 6, 8, 8, -1, 10 };
	private static final int[] W2101 = { 4, 4, 2, 14, 2, 4, 6, 4, 2, 20, 8, 10, 2, 12, 9, 16, 20, 64, 2, 20, 20, 8,
			6, 8, 32, -1, 10 };
	private static final int[] W2201 = { 4, 4, 2, 14, 2, 4, 6, 4, 1, 2, 20, 8, 10, 2, 12, 9, 16, 20, 64, 2, 20, 20,
			8, 6, 8, 8, 8, 8, 8, -1, 10 };

	/** One recharge order as the server keeps it. */
	public static class Order {
		public String serial, sysOrder, cardNo, payOrder, date, time;
		public int amount, balanceBefore;// 分
		public String cardCounter, mac2;// from 2101 / 2102
		public String result, balanceAfter, counterAfter, tac;// from 2201: result "0" ok, "1", "2"; null until then

		public boolean succeeded() {
			return "0".equals(result);
		}
	}

	private static ServerSocket server;
	private static final List<Order> orders = new ArrayList<Order>();
	private static final List<String> received = new ArrayList<String>();
	private static String refuseCheck, refuseLoad;
	private static int seq, cut = -1, split = -1;

	/** Starts the server once (later calls do nothing). */
	public static synchronized void start() {
		if (server != null)
			return;
		try {
			server = new ServerSocket();
			server.setReuseAddress(true);
			server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PORT));
		} catch (Exception e) {
			server = null;
			throw new IllegalStateException("RechargeStub cannot listen on 127.0.0.1:" + PORT, e);
		}
		final ServerSocket ss = server;
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					try {
						Socket s = ss.accept();
						try {
							serve(s);
						} finally {
							s.close();
						}
					} catch (Exception e) {
						if (ss.isClosed())
							return;
					}
				}
			}
		}, "RechargeStub");
		t.setDaemon(true);
		t.start();
	}

	/** Stops listening (the server is down: connections are refused); start() brings it back. */
	public static synchronized void stop() throws java.io.IOException {
		if (server != null)
			server.close();
		server = null;
	}

	/** Forgets orders, received messages and refusals. */
	public static synchronized void reset() {
		orders.clear();
		received.clear();
		refuseCheck = refuseLoad = null;
		seq = 0;
		cut = -1;
		split = -1;
	}

	/** Once: the next reply is cut to its first n characters (a short reply). */
	public static synchronized void cutReply(int n) {
		cut = n;
	}

	/** Once: the next reply goes out in two writes, its first n characters and then, 300 ms later, the rest. */
	public static synchronized void splitReply(int n) {
		split = n;
	}

	/** Answers every 2011 check with this code (e.g. 011003 black list, 020003, 011002, 020005); null = normal. */
	public static synchronized void refuseCheck(String code) {
		refuseCheck = code;
	}

	/** Answers every 2101 load with this code (e.g. 110076); null = normal. */
	public static synchronized void refuseLoad(String code) {
		refuseLoad = code;
	}

	public static synchronized List<Order> orders() {
		return new ArrayList<Order>(orders);
	}

	public static synchronized Order lastOrder() {
		return orders.isEmpty() ? null : orders.get(orders.size() - 1);
	}

	/** Message types received, in order ("2011", "2101", "2201", or "?" when unreadable). */
	public static synchronized List<String> received() {
		return new ArrayList<String>(received);
	}

	private static void serve(Socket s) throws Exception {
		s.setSoTimeout(500);
		InputStream in = s.getInputStream();
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			try {
				int n = in.read(b);
				if (n < 0)
					break;
				buf.write(b, 0, n);
				String got = buf.toString("UTF-8");
				if (got.length() >= 4 && got.substring(0, 4).matches("\\d{4}")
						&& got.length() >= Integer.parseInt(got.substring(0, 4)))
					break;
			} catch (SocketTimeoutException e) {
				if (buf.size() > 0)
					break;
			}
		}
		String reply = answer(buf.toString("UTF-8"));
		OutputStream out = s.getOutputStream();
		int n = splitAt(reply.length());
		out.write(reply.substring(0, n).getBytes("UTF-8"));
		out.flush();
		if (n < reply.length()) {
			Thread.sleep(300);
			out.write(reply.substring(n).getBytes("UTF-8"));
			out.flush();
		}
	}

	private static synchronized int splitAt(int length) {
		int n = split < 0 ? length : Math.min(split, length);
		split = -1;
		return n;
	}

	static synchronized String answer(String msg) {
		String type = msg.length() >= 66 ? msg.substring(62, 66) : "?";
		received.add(type);
		String inner = msg.length() >= 58 ? msg.substring(58) : "";
		String back = type.matches("\\d{4}") ? String.format("%04d", Integer.parseInt(type) + 1) : "0000";
		String r;
		try {
			if (!msg.substring(0, 4).equals(String.format("%04d", msg.length()))
					|| !msg.substring(26, 58).equals(md5(inner + "YOUR_SIGN_KEY"))
					|| !inner.substring(0, 4).equals(String.format("%04d", inner.length())))
				throw new IllegalArgumentException("length or signature");
			if (type.equals("2011"))
				r = check(inner);
			else if (type.equals("2101"))
				r = load(inner);
			else if (type.equals("2201"))
				r = result(inner);
			else
				throw new IllegalArgumentException("type " + type);
		} catch (Exception e) {
			System.err.println("RechargeStub: malformed " + type + ": " + e);
			r = head(back, "000002");
		}
		r = frame(r);
		// cut is cleared whatever the reply was, error replies included, so each cutReply shapes
		// exactly one message; splitAt clears split the same way.
		if (cut >= 0)
			r = r.substring(0, Math.min(cut, r.length()));
		cut = -1;
		return r;
	}

	private static String check(String inner) {
		// Searching from 42 starts after the fixed leading fields. The zero block is 151
		// characters long, so the date lies at i+151..i+159, followed by time (6), amount (8) and
		// balance (8), and the last 10 characters are left out of the special field.
		int i = inner.indexOf(ZERO_BLOCK, 42);
		if (i < 0)
			throw new IllegalArgumentException("no zero block");
		String date = inner.substring(i + 151, i + 159), time = inner.substring(i + 159, i + 165);
		String amount = inner.substring(i + 165, i + 173), before = inner.substring(i + 173, i + 181);
		String special = inner.substring(i + 181, inner.length() - 10);
		String cardNo = cardNo(special);
		if (refuseCheck != null)
			return head("2012", refuseCheck);
		Order o = new Order();
		seq++;
		o.serial = String.format("%09d", seq);
		// Example: the third order since reset gets serial 000000003 and system order 1763 +
		// today's yyyyMMdd + 00000003, which is 20 digits.
		o.sysOrder = "1763" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + String.format("%08d", seq);
		o.cardNo = cardNo;
		o.amount = Integer.parseInt(amount);
		o.balanceBefore = Integer.parseInt(before);
		o.date = date;
		o.time = time;
		orders.add(o);
		String init = "805000020B01" + CardStub.x(o.amount, 8) + TERMINAL + "10";
		String select = "00A404000B5041592E5449434C2E534D";
		String cipher = "02" + "01" + CardStub.x(select.length(), 2) + select + "02" + CardStub.x(init.length(), 2)
				+ init;
		String[] f = { "", "2012", "01", now(), "10", String.format("%04d", cipher.length()), "000000",
				inner.substring(36, 40), "03", zeros(20), "00", "0000", "", "0000", "", "00007778", zeros(10), "00",
				zeros(12), o.serial, zeros(16), o.sysOrder, zeros(64), "01", "0000" + cardNo, "0000" + cardNo, date,
				time, amount, before, cipher, zeros(10) };
		return join(f);
	}

	private static String load(String inner) {
		String[] f = split(inner, W2101, Integer.parseInt(inner.substring(26, 30)));
		Order o = null;
		for (Order x : orders)
			if (x.serial.equals(f[14]))
				o = x;
		if (o == null)
			return head("2102", "110083");
		if (refuseLoad != null)
			return head("2102", refuseLoad);
		String in = f[24], amount = CardStub.x(Integer.parseInt(f[23]), 8);
		String counter = in.substring(8, 12), random = in.substring(16, 24);
		if (Integer.parseInt(f[23]) != o.amount
				|| !in.substring(24, 32).equals(CardStub.mac("MAC1" + in.substring(0, 8) + amount + counter + random
						+ TERMINAL)))
			return head("2102", "110076");
		String dt = now();
		o.payOrder = f[16];
		o.cardCounter = counter;
		o.mac2 = CardStub.mac("MAC2" + amount + counter + random + TERMINAL + dt.substring(0, 8) + dt.substring(8));
		String apdu = "805200000B" + dt + o.mac2 + "04";
		f[0] = "";
		f[1] = "2102";
		f[3] = now();
		f[16] = o.sysOrder;
		f[25] = "01" + CardStub.x(apdu.length(), 4) + apdu;
		f[5] = String.format("%04d", f[25].length());
		f[26] = zeros(10);
		return join(f);
	}

	private static String result(String inner) {
		String[] f = split(inner, W2201, Integer.parseInt(inner.substring(26, 30)));
		Order o = null;
		for (Order x : orders)
			if (x.sysOrder.equals(f[17]))
				o = x;
		if (o == null)
			return head("2202", "110083");
		o.result = f[8];
		o.balanceAfter = f[26];
		o.counterAfter = f[27];
		o.tac = f[28];
		return head("2202", "000000");
	}

	/** Card number = bytes 8-15 of file 0x15, found behind phyno + LL ats + "0C" + 12 zeros + LL file15. */
	private static String cardNo(String special) {
		for (int p = 0; p + 2 <= special.length() && p <= 40; p += 2) {
			int a = Integer.parseInt(special.substring(p, p + 2), 16), q = p + 2 + a;
			if (special.regionMatches(true, q, "0C000000000000", 0, 14)) {
				int g = Integer.parseInt(special.substring(q + 14, q + 16), 16);
				return special.substring(q + 16, q + 16 + g).substring(16, 32).toUpperCase();
			}
		}
		throw new IllegalArgumentException("no card number in the special field");
	}

	private static String[] split(String s, int[] w, int var) {
		String[] f = new String[w.length];
		int at = 0;
		for (int i = 0; i < w.length; i++) {
			int n = w[i] < 0 ? var : w[i];
			f[i] = s.substring(at, at + n);
			at += n;
		}
		if (at != s.length())
			throw new IllegalArgumentException("length " + s.length() + " != " + at);
		return f;
	}

	private static String join(String[] f) {
		StringBuilder s = new StringBuilder();
		for (int i = 1; i < f.length; i++)
			s.append(f[i]);
		return String.format("%04d", s.length() + 4) + s;
	}

	private static String head(String type, String code) {
		return join(new String[] { "", type, "01", now(), "10", "0000", code, zeros(10) });
	}

	private static String frame(String inner) {
		String s = "8888888888888888" + "00" + "00" + "02" + md5(inner + "YOUR_SIGN_KEY") + inner;
		return String.format("%04d", s.length() + 4) + s;
	}

	private static String now() {
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}

	private static String md5(String s) {
		try {
			return CardStub.hex(MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8")));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static String zeros(int n) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < n; i++)
			s.append('0');
		return s.toString();
	}
}
