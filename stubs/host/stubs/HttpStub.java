// 替身：应用访问而此处没有的 HTTP 服务器 —— www.citycard.example、api.citycard.example、www.smartcard.example、
// www.waterpay.example、www.service.example（80 端口）和 pay.example:9997（充值下单）。
// 应用经 JVM 代理设置（-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=18080，https 同）到达这里：只监听 127.0.0.1:18080，
// 按请求行里的绝对 URI（或 Host 头）分派；https 先 CONNECT，再用 stubs/tls.p12 的证书（JVM 信任库也设为它）做 TLS。状态在内存里，由 stubs/data.json 载入，各接口按状态作答并修改状态。
package stubs;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

public class HttpStub {

	private static final int PORT = 18080;
	// 监听线程的名字：另一个类加载器（另一个 Robolectric 沙箱）里的 start() 凭它接管端口
	private static final String THREAD_NAME = "HttpStub-" + PORT;

	private static ServerSocket server;
	private static JSONObject state;
	private static volatile boolean offline;
	private static volatile boolean portal;
	private static Random random = new Random();
	private static byte[] png;
	// 用户上传的图片：服务器路径（/upload/…）到原样的字节
	private static Map<String, byte[]> uploads = new HashMap<String, byte[]>();
	private static byte[] apk;
	// 以明文 HTTP 收到过的请求（主机 + 路径）
	private static Set<String> plain = new HashSet<String>();
	private static SSLContext tls;

	/**
	 * 在 127.0.0.1:18080 启动（已在运行则什么也不做）；第一次启动时从 stubs/data.json 载入状态
	 */
	public static synchronized void start() {
		if (server != null && !server.isClosed()) {
			return;
		}
		try {
			if (state == null) {
				reset();
			}
			for (Thread t : Thread.getAllStackTraces().keySet()) {
				if (t.getName().equals(THREAD_NAME)) {
					t.interrupt();
					t.join();
				}
			}
			final ServerSocket ss = new ServerSocket();
			ss.setReuseAddress(true);
			ss.bind(new InetSocketAddress("127.0.0.1", PORT));
			ss.setSoTimeout(200);
			server = ss;
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						while (!Thread.currentThread().isInterrupted()) {
							try {
								final Socket s = ss.accept();
								new Thread(new Runnable() {
									@Override
									public void run() {
										serve(s);
									}
								}).start();
							} catch (SocketTimeoutException e) {
							}
						}
					} catch (IOException e) {
					} finally {
						try {
							ss.close();
						} catch (IOException e) {
						}
					}
				}
			}, THREAD_NAME);
			t.setDaemon(true);
			t.start();
		} catch (Exception e) {
			throw new IllegalStateException("HttpStub 无法启动", e);
		}
	}

	/**
	 * 重新从 stubs/data.json 载入状态（系统属性 stubs.data 可另给路径），并恢复联网
	 */
	public static synchronized void reset() {
		try {
			File file = new File(System.getProperty("stubs.data", "stubs/data.json"));
			state = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
			offline = false;
			portal = false;
			uploads.clear();
			plain.clear();
		} catch (Exception e) {
			throw new IllegalStateException("stubs/data.json 无法载入", e);
		}
	}

	/**
	 * true：之后的连接一接上就断开，应用得到 IOException
	 */
	public static void setOffline(boolean offline) {
		HttpStub.offline = offline;
	}

	/**
	 * true：明文 HTTP 的请求都得到一张认证网页（如公共 Wi-Fi 未登录时），https 照常
	 */
	public static void setPortal(boolean portal) {
		HttpStub.portal = portal;
	}

	/**
	 * 以明文 HTTP 收到过的请求（主机 + 路径，如 www.citycard.example/appservice_user_login）
	 */
	public static synchronized Set<String> plain() {
		return new HashSet<String>(plain);
	}

	/**
	 * 服务器的现时状态（活的对象，改它即改服务器）
	 */
	public static synchronized JSONObject state() {
		if (state == null) {
			reset();
		}
		return state;
	}

	// ---------------------------------------------------------------- HTTP/1.1

	private static void serve(Socket socket) {
		try {
			socket.setSoTimeout(30000);
			if (offline) {
				socket.close();
				return;
			}
			InputStream in = new BufferedInputStream(socket.getInputStream());
			String line = readLine(in);
			if (line == null || line.indexOf(' ') < 0) {
				socket.close();
				return;
			}
			Map<String, String> headers = new HashMap<String, String>();
			String h;
			while ((h = readLine(in)) != null && h.length() > 0) {
				int i = h.indexOf(':');
				if (i > 0) {
					headers.put(h.substring(0, i).trim().toLowerCase(), h.substring(i + 1).trim());
				}
			}
			if (line.startsWith("CONNECT ")) {// https：隧道接通后在同一连接上做 TLS，再按其中的请求作答
				socket.getOutputStream().write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(StandardCharsets.UTF_8));
				SSLSocket secure = (SSLSocket) tls().getSocketFactory().createSocket(socket, null, socket.getPort(), true);
				secure.setUseClientMode(false);
				serve(secure);
				return;
			}
			byte[] body = readBody(in, headers);
			// 请求行里的值未经 URL 编码，可能有空格：方法在第一个空格前，协议版本在最后一个空格后
			String method = line.substring(0, line.indexOf(' '));
			int last = line.lastIndexOf(' ');
			String uri = last > line.indexOf(' ') ? line.substring(line.indexOf(' ') + 1, last) : line.substring(line.indexOf(' ') + 1);
			String host = headers.containsKey("host") ? headers.get("host") : "";
			if (uri.startsWith("http://")) {
				int p = uri.indexOf('/', 7);
				host = p < 0 ? uri.substring(7) : uri.substring(7, p);
				uri = p < 0 ? "/" : uri.substring(p);
			}
			if (host.endsWith(":80") || host.endsWith(":443")) {
				host = host.substring(0, host.lastIndexOf(':'));
			}
			String path = uri;
			Map<String, String> params = new HashMap<String, String>();
			Map<String, byte[]> files = new HashMap<String, byte[]>();
			int q = uri.indexOf('?');
			if (q >= 0) {
				path = uri.substring(0, q);
				parseForm(uri.substring(q + 1), params);
			}
			String type = headers.containsKey("content-type") ? headers.get("content-type") : "";
			if (type.toLowerCase().startsWith("multipart/form-data")) {
				parseMultipart(body, type, params, files);
			} else if (body.length > 0) {
				parseForm(new String(body, StandardCharsets.UTF_8), params);
			}
			String session = null;
			Matcher m = Pattern.compile("JSESSIONID=([^;\\s]+)").matcher(headers.containsKey("cookie") ? headers.get("cookie") : "");
			if (m.find()) {
				session = m.group(1);
			}
			Object reply;
			synchronized (HttpStub.class) {
				if (!(socket instanceof SSLSocket)) {
					plain.add(host + path);
				}
				reply = portal && !(socket instanceof SSLSocket) ? "<html><head><title>Wi-Fi 认证</title></head><body>请先登录</body></html>"
						: handle(method, host, path, params, files, session);
			}
			byte[] out;
			String contentType;
			if (reply instanceof byte[]) {
				out = (byte[]) reply;
				contentType = path.endsWith(".apk") ? "application/vnd.android.package-archive" : "image/png";
			} else {
				out = (reply == null ? "Not Found" : reply.toString()).getBytes(StandardCharsets.UTF_8);
				contentType = reply instanceof JSONObject || reply instanceof JSONArray ? "application/json;charset=UTF-8"
						: reply != null && reply.toString().startsWith("<") ? "text/html;charset=UTF-8" : "text/plain;charset=UTF-8";
			}
			OutputStream os = socket.getOutputStream();
			os.write(("HTTP/1.1 " + (reply == null ? "404 Not Found" : "200 OK") + "\r\nContent-Type: " + contentType
					+ "\r\nContent-Length: " + out.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			os.write(out);
			os.flush();
			socket.close();
		} catch (Exception e) {
			e.printStackTrace();
			try {
				socket.close();
			} catch (IOException e1) {
			}
		}
	}

	// stubs/tls.p12：应用各主机名的自签证书
	private static synchronized SSLContext tls() throws Exception {
		if (tls == null) {
			KeyStore store = KeyStore.getInstance("PKCS12");
			char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "stubtls").toCharArray();
			InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore", "stubs/tls.p12"));
			store.load(in, password);
			in.close();
			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(store, password);
			tls = SSLContext.getInstance("TLS");
			tls.init(keys.getKeyManagers(), null, null);
		}
		return tls;
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			buf.write(c);
		}
		if (c == -1 && buf.size() == 0) {
			return null;
		}
		String s = new String(buf.toByteArray(), StandardCharsets.UTF_8);
		return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
	}

	private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
			int size;
			while ((size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0) {
				for (int i = 0; i < size; i++) {
					buf.write(in.read());
				}
				readLine(in);
			}
			readLine(in);
		} else if (headers.containsKey("content-length")) {
			int len = Integer.parseInt(headers.get("content-length"));
			for (int i = 0; i < len; i++) {
				int c = in.read();
				if (c == -1) {
					break;
				}
				buf.write(c);
			}
		}
		return buf.toByteArray();
	}

	// k=v&k=v，值按原样（UTF-8 文字）；只有纯 ASCII 且带 %XX 的值才做 URL 解码
	private static void parseForm(String text, Map<String, String> params) {
		for (String pair : text.split("&")) {
			int i = pair.indexOf('=');
			if (i <= 0) {
				continue;
			}
			String value = pair.substring(i + 1);
			if (value.matches("[\\x20-\\x7e]*%[0-9A-Fa-f]{2}[\\x20-\\x7e]*")) {
				try {
					value = URLDecoder.decode(value, "UTF-8");
				} catch (Exception e) {
				}
			}
			params.put(pair.substring(0, i), value);
		}
	}

	// 宽松地解析 multipart：冒号后可无空格，文件名写作 fileName= 或 filename=
	private static void parseMultipart(byte[] body, String contentType, Map<String, String> params, Map<String, byte[]> files) {
		Matcher bm = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType);
		if (!bm.find()) {
			return;
		}
		byte[] delim = ("--" + bm.group(1).trim()).getBytes(StandardCharsets.ISO_8859_1);
		List<Integer> marks = new ArrayList<Integer>();
		for (int i = indexOf(body, delim, 0); i >= 0; i = indexOf(body, delim, i + delim.length)) {
			marks.add(i);
		}
		for (int k = 0; k + 1 < marks.size(); k++) {
			int start = marks.get(k) + delim.length;
			int end = marks.get(k + 1);
			if (start + 1 < end && body[start] == '\r' && body[start + 1] == '\n') {
				start += 2;
			}
			if (end - 2 >= start && body[end - 2] == '\r' && body[end - 1] == '\n') {
				end -= 2;
			}
			int split = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (split < 0 || split > end) {
				continue;
			}
			String head = new String(body, start, split - start, StandardCharsets.UTF_8);
			byte[] content = new byte[Math.max(0, end - split - 4)];
			System.arraycopy(body, split + 4, content, 0, content.length);
			Matcher name = Pattern.compile("[;\\s]name=\"([^\"]*)\"").matcher(head);
			Matcher file = Pattern.compile("(?i)filename=\"([^\"]*)\"").matcher(head);
			if (!name.find()) {
				continue;
			}
			if (file.find()) {
				params.put(name.group(1), file.group(1));
				files.put(name.group(1), content);
			} else {
				params.put(name.group(1), new String(content, StandardCharsets.UTF_8));
			}
		}
	}

	private static int indexOf(byte[] data, byte[] what, int from) {
		for (int i = Math.max(0, from); i + what.length <= data.length; i++) {
			int j = 0;
			while (j < what.length && data[i + j] == what[j]) {
				j++;
			}
			if (j == what.length) {
				return i;
			}
		}
		return -1;
	}

	// ---------------------------------------------------------------- 接口

	private static Object handle(String method, String host, String path, Map<String, String> p, Map<String, byte[]> files,
			String session) throws Exception {
		String route = host + path;
		switch (route) {
		// www.citycard.example
		case "www.citycard.example/app_services_status":
			return String.valueOf(state.getJSONObject("status").getInt("citycard"));
		case "www.citycard.example/citycard.apk":
		case "www.citycard.example/app.apk":
			return apk();
		case "www.citycard.example/appservice_start_data":
			return startData(p);
		case "www.citycard.example/appservice_handle_timer":
			return handleTimer(p);
		case "www.citycard.example/appservice_query_accountmoney":
			return balanceAndRecords(p, "wallet");
		case "www.citycard.example/appservice_get_verifyCode":
			return verifyCode(p);
		case "www.citycard.example/appservice_submit_regist":
			return regist(p, session, 0);
		case "www.citycard.example/appservice_reset_password":
			return regist(p, session, 1);
		case "www.citycard.example/appservice_user_login":
			return login(p);
		case "www.citycard.example/appservice_update_userinfo":
			return updateUserInfo(p, files);
		case "www.citycard.example/appservice_user_cardinfo":
			return userCardInfo(p);
		case "www.citycard.example/appservice_card_loss_query":
			return lossQuery(p);
		case "www.citycard.example/appservice_card_loss_do":
			return lossDo(p);
		case "www.citycard.example/wap_get_cardinfo.json":
			return cardInfo(p);
		case "www.citycard.example/appservice_travel_query":
			return travelQuery(p);
		case "www.citycard.example/appservice_user_travelcard_query":
			return userTravelCards(p);
		case "www.citycard.example/appservice_get_travel_place_info":
			return placeInfo(p);
		case "www.citycard.example/appservice_netpoint_list":
			return netPoints(p);
		case "www.citycard.example/appservice_water_query":
			return waterQuery(p);
		case "www.citycard.example/appservice_water_create_bill":
			return waterCreateBill(p);
		case "www.citycard.example/appservice_news_list":
			return result(1, "查询成功").put("data", state.getJSONArray("news"));
		case "www.citycard.example/appservice_coupon_list":
			return coupons(p);
		case "www.citycard.example/appservice_my_recommend":
			return recommends(p);
		case "www.citycard.example/appservice_feedback":
			return feedback(p);
		case "www.citycard.example/appservice_faq_list":
			return result(1, "查询成功").put("data", state.getJSONArray("faqs"));
		// api.citycard.example
		case "api.citycard.example/appservice_get_card_list":
			return cardList(p);
		case "api.citycard.example/appservice_add_qtscard":
			return addCard(p);
		// www.smartcard.example
		case "www.cardservice.example/app_services_status":// 另一版本的刷卡页问这里，与 smartcard 同答
		case "www.smartcard.example/app_services_status":
			return String.valueOf(state.getJSONObject("status").getInt("smartcard"));
		case "www.smartcard.example/appservice_query_score":
			return balanceAndRecords(p, "points");
		case "www.smartcard.example/appservice_apply_query":
			return applyQuery(p);
		case "www.smartcard.example/appservice_card_balance":
			return cardBalance(p);
		case "www.smartcard.example/appservice_card_trade_detail":
			return tradeDetail(p);
		case "www.smartcard.example/appservice_card_business_post":
			return businessPost(p, files, false);
		case "www.smartcard.example/appservice_travel_card_post":
			return businessPost(p, files, true);
		case "www.smartcard.example/appservice_business_list":
			return businessList(p);
		// www.waterpay.example
		case "www.waterpay.example/appservice_check_card_status":
			return checkCardStatus(p);
		case "www.waterpay.example/get_alipay_order_info":
			return alipayOrderInfo(p);
		// www.service.example
		case "www.service.example/appservice_special_list":
			return result(1, "查询成功").put("data", state.getJSONArray("specials"));
		case "www.service.example/special_detail":
			return specialDetail(p);
		// pay.example:9997
		case "pay.example:9997/TCPServerM/chinaPayOrderAction.action":
			return rechargeOrder(p);
		default:
			// 应用下载的图片：用户上传的按原样答，其余（轮播图、特惠、景点、种子头像）都答一张素色 PNG
			if ((host.equals("www.citycard.example") || host.equals("www.service.example")) && path.startsWith("/upload/")
					&& path.matches("(?i).*\\.(png|jpe?g|gif)")) {
				return uploads.containsKey(path) ? uploads.get(path) : png();
			}
			return null;
		}
	}

	private static JSONObject startData(Map<String, String> p) throws JSONException {
		JSONObject ret = new JSONObject();
		JSONArray images = new JSONArray();
		JSONArray sliders = state.getJSONArray("sliders");
		for (int i = 0; i < sliders.length(); i++) {
			images.put(new JSONObject().put("imageurl", sliders.getString(i)));
		}
		ret.put("imageData", images);
		JSONObject user = user(p.get("userId"));
		if (user != null) {
			ret.put("userInfo", new JSONObject().put("score", user.getJSONObject("points").getInt("balance"))
					.put("accountmoney", user.getJSONObject("wallet").getLong("balance") / 100.0));
		}
		JSONArray news = state.getJSONArray("news");
		if (news.length() > 0) {
			ret.put("newsData", new JSONObject().put("title", news.getJSONObject(0).getString("title"))
					.put("contents", news.getJSONObject(0).getString("contents")));
		}
		return ret;
	}

	// 取出该用户排队的消息（取出即出队）
	private static JSONObject handleTimer(Map<String, String> p) throws JSONException {
		JSONObject user = user(p.get("userId"));
		if (user == null || user.getJSONArray("messages").length() == 0) {
			return new JSONObject().put("code", 0).put("msgCount", 0);
		}
		JSONArray data = user.getJSONArray("messages");
		user.put("messages", new JSONArray());
		return new JSONObject().put("code", 1).put("msgCount", data.length()).put("data", data);
	}

	// 在线钱包（元）或积分（分）的余额与明细
	private static JSONObject balanceAndRecords(Map<String, String> p, String kind) throws JSONException {
		JSONObject user = user(p.get("userId"));
		if (user == null) {
			return result(0, "用户不存在").put("balance", kind.equals("wallet") ? "0.00" : "0").put("dataList", new JSONArray());
		}
		JSONObject account = user.getJSONObject(kind);
		String balance = kind.equals("wallet") ? yuan(account.getLong("balance")) : String.valueOf(account.getLong("balance"));
		return result(1, "查询成功").put("balance", balance).put("dataList", account.getJSONArray("records"));
	}

	private static JSONObject verifyCode(Map<String, String> p) throws JSONException {
		String mobile = param(p, "mobile");
		String flag = param(p, "flag");
		if (!mobile.matches("1\\d{10}")) {
			return result(0, "请输入正确的手机号码");
		}
		if (!flag.equals("0") && !flag.equals("1")) {
			return result(0, "参数错误");
		}
		boolean registered = find("users", "mobile", mobile) != null;
		if (flag.equals("0") && registered) {
			return result(0, "该手机号码已注册");
		}
		if (flag.equals("1") && !registered) {
			return result(0, "该手机号码未注册");
		}
		String sessionId = String.format("%016X%016X", random.nextLong(), random.nextLong());
		String code = String.format("%06d", random.nextInt(1000000));
		state.getJSONObject("sessions").put(sessionId,
				new JSONObject().put("mobile", mobile).put("verifyCode", code).put("flag", Integer.parseInt(flag)).put("createtime", now()));
		return result(1, sessionId);
	}

	// 注册（flag 0）或重设密码（flag 1）：凭取验证码时的会话核对手机号和验证码
	private static JSONObject regist(Map<String, String> p, String sessionId, int flag) throws JSONException {
		JSONObject sessions = state.getJSONObject("sessions");
		JSONObject session = sessionId == null ? null : sessions.optJSONObject(sessionId);
		String mobile = param(p, "mobile");
		String password = param(p, "password");
		if (session == null || session.getInt("flag") != flag) {
			return result(0, "验证码已失效，请重新获取");
		}
		if (!session.getString("mobile").equals(mobile)) {
			return result(0, "手机号码与获取验证码的号码不一致");
		}
		if (!session.getString("verifyCode").equals(param(p, "verifyCode"))) {
			return result(0, "验证码错误");
		}
		if (password.length() < 6 || password.length() > 16) {
			return result(0, "请输入6-16位登录密码");
		}
		JSONObject user = find("users", "mobile", mobile);
		if (flag == 0) {
			if (user != null) {
				return result(0, "该手机号码已注册");
			}
			JSONArray users = state.getJSONArray("users");
			user = new JSONObject().put("userId", nextId(users, "userId")).put("userName", mobile).put("mobile", mobile)
					.put("password", password).put("headimg", "").put("recommender", 0).put("createtime", now())
					.put("cards", new JSONArray())
					.put("wallet", new JSONObject().put("balance", 0).put("records", new JSONArray()))
					.put("points", new JSONObject().put("balance", 0).put("records", new JSONArray()))
					.put("messages", new JSONArray()).put("coupons", new JSONArray());
			users.put(user);
		} else {
			if (user == null) {
				return result(0, "该手机号码未注册");
			}
			user.put("password", password);
		}
		sessions.remove(sessionId);
		return result(1, flag == 0 ? "注册成功，请登录" : "密码重置成功，请登录");
	}

	private static JSONObject login(Map<String, String> p) throws JSONException {
		String name = param(p, "userName");
		JSONObject user = find("users", "mobile", name);
		if (user == null) {
			user = find("users", "userName", name);
		}
		if (user == null || !user.getString("password").equals(param(p, "password"))) {
			return result(0, "用户名或密码错误");
		}
		return result(1, "登录成功").put("data", new JSONObject().put("userId", user.getInt("userId"))
				.put("userName", user.getString("userName")).put("mobile", user.getString("mobile"))
				.put("headimg", user.getString("headimg")));
	}

	// 昵称（userName）、密码（password+newPassword）或头像（multipart 的 headImage 文件）
	private static JSONObject updateUserInfo(Map<String, String> p, Map<String, byte[]> files) throws JSONException {
		JSONObject user = user(p.get("userId"));
		if (user == null) {
			return result(0, "用户不存在，请重新登录");
		}
		if (files.containsKey("headImage")) {
			if (files.get("headImage").length == 0) {
				return result(0, "头像文件为空");
			}
			String fileName = param(p, "headImage");
			String ext = fileName.lastIndexOf('.') >= 0 ? fileName.substring(fileName.lastIndexOf('.')) : ".jpg";
			String path = "upload/head/" + user.getInt("userId") + "_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ext;
			uploads.put("/" + path, files.get("headImage"));
			user.put("headimg", path);
			return result(1, "头像修改成功");
		} else if (p.containsKey("newPassword")) {
			String newPassword = param(p, "newPassword");
			if (!user.getString("password").equals(param(p, "password"))) {
				return result(0, "原密码不正确");
			}
			if (newPassword.length() < 6 || newPassword.length() > 16) {
				return result(0, "请输入6-16位新密码");
			}
			user.put("password", newPassword);
			return result(1, "密码修改成功");
		} else if (p.containsKey("userName")) {
			if (param(p, "userName").trim().length() == 0) {
				return result(0, "昵称不能为空");
			}
			user.put("userName", param(p, "userName"));
			return result(1, "昵称修改成功");
		}
		return result(0, "参数错误");
	}

	// flag 0：解绑 userId 的 cardNo；flag 1：查 cardNo 的余额（message 为元）
	private static JSONObject userCardInfo(Map<String, String> p) throws JSONException {
		if (param(p, "flag").equals("1")) {
			JSONObject card = card(p.get("cardNo"));
			return card == null ? result(0, "卡号不存在") : result(1, yuan(card.getLong("balance")));
		}
		if (!param(p, "flag").equals("0")) {
			return result(0, "参数错误");
		}
		JSONObject user = user(p.get("userId"));
		if (user == null) {
			return result(0, "用户不存在，请重新登录");
		}
		JSONArray cards = user.getJSONArray("cards");
		for (int i = 0; i < cards.length(); i++) {
			if (cards.getString(i).equals(param(p, "cardNo"))) {
				cards.remove(i);
				return result(1, "解除绑定成功");
			}
		}
		return result(0, "您没有绑定该市民卡");
	}

	private static JSONObject lossQuery(Map<String, String> p) throws JSONException {
		String idCardNo = param(p, "idCardNo");
		if (!validIdCard(idCardNo)) {
			return result(0, "请输入正确的身份证号码");
		}
		JSONArray list = new JSONArray();
		JSONArray cards = state.getJSONArray("cards");
		for (int i = 0; i < cards.length(); i++) {
			JSONObject card = cards.getJSONObject(i);
			if (card.getString("idCardNo").equalsIgnoreCase(idCardNo)) {
				list.put(new JSONObject().put("status", card.getString("status")).put("idname", card.getString("idname"))
						.put("cardNumber", card.getString("cardNo")).put("balance", yuan(card.getLong("balance"))));
			}
		}
		if (list.length() == 0) {
			return result(0, "该身份证号码下没有市民卡");
		}
		return result(1, "查询成功").put("data", new JSONObject().put("cardList", list));
	}

	private static JSONObject lossDo(Map<String, String> p) throws JSONException {
		JSONObject card = card(p.get("cardNo"));
		if (card == null) {
			return result(0, "卡号不存在");
		}
		if (card.getString("status").equals("挂失")) {
			return result(0, "该卡已挂失");
		}
		card.put("status", "挂失");
		state.getJSONArray("lossReports").put(new JSONObject().put("cardNo", card.getString("cardNo"))
				.put("idCardNo", card.getString("idCardNo")).put("idname", card.getString("idname")).put("createtime", now()));
		return result(1, "挂失成功");
	}

	// 实名卡的 ResMsg 带打星号的持卡人姓名
	private static JSONObject cardInfo(Map<String, String> p) throws JSONException {
		JSONObject card = card(p.get("cardno1"));
		String resInt = "1", resMsg;
		if (card == null) {
			resInt = "0";
			resMsg = "卡号不存在";
		} else if (card.getString("status").equals("挂失")) {
			resInt = "2";
			resMsg = "该卡已挂失";
		} else if (card.getBoolean("realName")) {
			String name = card.getString("idname");
			resMsg = "持卡人：" + name.substring(0, 1) + "**".substring(0, Math.min(2, name.length() - 1)) + "，实名制卡";
		} else {
			resMsg = "非实名制卡";
		}
		return new JSONObject().put("obj", new JSONObject().put("ResInt", resInt).put("ResMsg", resMsg));
	}

	private static JSONObject travelQuery(Map<String, String> p) throws JSONException {
		JSONObject card = card(p.get("cardNo"));
		if (card == null) {
			return result(0, "卡号不存在");
		}
		if (card.getJSONArray("travel").length() == 0) {
			return result(0, "该卡号没有购买旅游卡套餐");
		}
		return result(1, "查询成功").put("data", new JSONObject().put("cardList", card.getJSONArray("travel")));
	}

	// 用户绑定的卡中有旅游套餐的那些（顶层数组）
	private static JSONArray userTravelCards(Map<String, String> p) throws JSONException {
		JSONArray ret = new JSONArray();
		JSONObject user = user(p.get("userId"));
		if (user == null) {
			return ret;
		}
		JSONArray cards = user.getJSONArray("cards");
		for (int i = 0; i < cards.length(); i++) {
			JSONObject card = card(cards.getString(i));
			if (card != null && card.getJSONArray("travel").length() > 0) {
				ret.put(new JSONObject().put("cardNo", card.getString("cardNo")).put("dataList", card.getJSONArray("travel")));
			}
		}
		return ret;
	}

	private static JSONObject placeInfo(Map<String, String> p) throws JSONException {
		JSONObject place = find("places", "placeName", param(p, "placeName"));
		if (place == null) {
			return result(0, "暂无该景点的信息");
		}
		return result(1, "查询成功").put("placeinfo", place.getString("placeinfo")).put("pictures", place.getString("pictures"))
				.put("questions", place.getString("questions")).put("notice", place.getString("notice"));
	}

	// 网点按与 lat,lng 的距离由近到远；type 0 为全部
	private static JSONArray netPoints(Map<String, String> p) throws JSONException {
		double lat = number(param(p, "lat")), lng = number(param(p, "lng"));
		String type = param(p, "type");
		List<JSONObject> list = new ArrayList<JSONObject>();
		JSONArray outlets = state.getJSONArray("outlets");
		for (int i = 0; i < outlets.length(); i++) {
			JSONObject o = outlets.getJSONObject(i);
			if (type.length() > 0 && !type.equals("0") && !o.getString("type").equals(type)) {
				continue;
			}
			String[] xy = o.getString("point_xy").split(",");
			double d = distance(lat, lng, Double.parseDouble(xy[0]), Double.parseDouble(xy[1]));
			list.add(new JSONObject(o.toString()).put("distance", String.format("%.1f", d)).put("km", d));
		}
		java.util.Collections.sort(list, new java.util.Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				return Double.compare(a.optDouble("km"), b.optDouble("km"));
			}
		});
		JSONArray ret = new JSONArray();
		for (JSONObject o : list) {
			o.remove("km");
			ret.put(o);
		}
		return ret;
	}

	private static JSONObject waterQuery(Map<String, String> p) throws JSONException {
		JSONObject account = find("waterAccounts", "clientNo", param(p, "clientNo"));
		if (account == null) {
			return result(0, "水表编号不存在，请核对后再查询");
		}
		if (!account.getString("clientName").equals(param(p, "clientName").trim())) {
			return result(0, "水表编号与用户姓名不符");
		}
		JSONArray bills = account.getJSONArray("bills");
		long owed = 0;
		int months = 0;
		for (int i = 0; i < bills.length(); i++) {
			if (!bills.getJSONObject(i).getBoolean("paid")) {
				owed += bills.getJSONObject(i).getLong("fee");
				months++;
			}
		}
		if (owed == 0) {
			return result(0, "该水表暂无欠费");
		}
		return result(1, "您有" + months + "个月的水费未缴纳").put("clientNo", account.getString("clientNo"))
				.put("clientName", account.getString("clientName")).put("totalFee", yuan(owed));
	}

	// 按未缴账单生成缴费订单；cardNo 非空为市民卡缴纳，空为线上缴纳
	private static JSONObject waterCreateBill(Map<String, String> p) throws JSONException {
		JSONObject account = find("waterAccounts", "clientNo", param(p, "clientNo"));
		if (account == null) {
			return result(0, "水表编号不存在");
		}
		String cardNo = param(p, "cardNo");
		if (cardNo.length() > 0) {
			JSONObject card = card(cardNo);
			if (card == null) {
				return result(0, "市民卡卡号不存在");
			}
			if (card.getString("status").equals("挂失")) {
				return result(0, "该卡片已挂失，暂不能使用。");
			}
		}
		JSONArray bills = account.getJSONArray("bills");
		JSONArray months = new JSONArray();
		long total = 0;
		for (int i = 0; i < bills.length(); i++) {
			if (!bills.getJSONObject(i).getBoolean("paid")) {
				total += bills.getJSONObject(i).getLong("fee");
				months.put(bills.getJSONObject(i).getString("month"));
			}
		}
		if (total == 0) {
			return result(0, "该水表暂无欠费");
		}
		JSONArray orders = state.getJSONArray("waterOrders");
		String seqNo = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + String.format("%04d", orders.length() + 1);
		JSONObject order = new JSONObject().put("seqNo", seqNo).put("clientNo", account.getString("clientNo"))
				.put("clientName", account.getString("clientName")).put("totalCost", total).put("cardNo", cardNo)
				.put("payWay", cardNo.length() > 0 ? "card" : "online").put("months", months).put("status", "unpaid").put("createtime", now());
		orders.put(order);
		return result(1, "订单创建成功").put("entity", new JSONObject().put("seqNo", seqNo).put("clientNo", order.getString("clientNo"))
				.put("clientName", order.getString("clientName")).put("totalCost", total));
	}

	private static JSONObject coupons(Map<String, String> p) throws JSONException {
		JSONObject user = user(p.get("userId"));
		if (user == null) {
			return result(0, "请先登录");
		}
		return result(1, "查询成功").put("data", user.getJSONArray("coupons"));
	}

	// 推荐人为该用户的注册用户
	private static JSONObject recommends(Map<String, String> p) throws JSONException {
		JSONObject user = user(p.get("userId"));
		if (user == null) {
			return result(0, "请先登录");
		}
		JSONArray data = new JSONArray();
		JSONArray users = state.getJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			JSONObject u = users.getJSONObject(i);
			if (u.optInt("recommender") == user.getInt("userId")) {
				data.put(new JSONObject().put("userName", u.getString("userName")).put("mobile", u.getString("mobile"))
						.put("createtime", u.getString("createtime")));
			}
		}
		return result(1, "查询成功").put("data", data);
	}

	private static JSONObject feedback(Map<String, String> p) throws JSONException {
		String userId = param(p, "userId");
		if (!userId.equals("0") && user(userId) == null) {
			return result(0, "用户不存在，请重新登录");
		}
		if (param(p, "content").trim().length() == 0) {
			return result(0, "请输入反馈内容");
		}
		state.getJSONArray("feedbacks").put(new JSONObject().put("userId", userId).put("content", param(p, "content")).put("createtime", now()));
		return result(1, "感谢您的反馈，我们会尽快处理");
	}

	private static JSONObject cardList(Map<String, String> p) throws JSONException {
		JSONObject user = user(p.get("userId"));
		if (user == null) {
			return result(0, "用户不存在，请重新登录").put("data", new JSONArray());
		}
		JSONArray cards = user.getJSONArray("cards");
		if (cards.length() == 0) {
			return result(0, "您还没有绑定市民卡").put("data", new JSONArray());
		}
		JSONArray data = new JSONArray();
		for (int i = 0; i < cards.length(); i++) {
			data.put(new JSONObject().put("cardno", cards.getString(i)));
		}
		return result(1, "查询成功").put("data", data);
	}

	// 绑定的卡排在最前
	private static JSONObject addCard(Map<String, String> p) throws JSONException {
		JSONObject user = user(p.get("userId"));
		if (user == null) {
			return result(0, "用户不存在，请重新登录");
		}
		JSONObject card = card(p.get("cardNo"));
		if (card == null) {
			return result(0, "市民卡卡号不存在，请核对后再绑定");
		}
		JSONArray cards = user.getJSONArray("cards");
		JSONArray next = new JSONArray().put(card.getString("cardNo"));
		for (int i = 0; i < cards.length(); i++) {
			if (cards.getString(i).equals(card.getString("cardNo"))) {
				return result(0, "您已绑定该市民卡");
			}
			next.put(cards.getString(i));
		}
		user.put("cards", next);
		return result(1, "绑定成功");
	}

	private static JSONObject applyQuery(Map<String, String> p) throws JSONException {
		String idCardNo = param(p, "idCardNo");
		JSONArray list = new JSONArray();
		JSONArray apps = state.getJSONArray("applications");
		for (int i = 0; i < apps.length(); i++) {
			JSONObject a = apps.getJSONObject(i);
			if (a.getString("idCardNo").equalsIgnoreCase(idCardNo)) {
				list.put(new JSONObject().put("cardNumber", a.getString("cardNumber")).put("status", a.getString("status"))
						.put("takeCardSpot", a.getString("takeCardSpot")));
			}
		}
		if (list.length() == 0) {
			return result(0, "没有查询到该身份证号码的申领记录");
		}
		return result(1, "查询到" + list.length() + "条申领记录").put("data", new JSONObject().put("cardList", list));
	}

	private static JSONObject cardBalance(Map<String, String> p) throws JSONException {
		JSONObject card = card(p.get("cardNo"));
		if (card == null) {
			return result(0, "卡号不存在");
		}
		return result(1, "查询成功").put("data", new JSONObject().put("balance", yuan(card.getLong("balance"))));
	}

	// beginDate..endDate（yyyy-MM-dd，含两端）内的交易
	private static JSONObject tradeDetail(Map<String, String> p) throws JSONException {
		JSONObject card = card(p.get("cardNo"));
		String begin = param(p, "beginDate"), end = param(p, "endDate");
		JSONArray list = new JSONArray();
		if (card == null) {
			return result(0, "卡号不存在").put("data", new JSONObject().put("cardDataList", list));
		}
		if (!begin.matches("\\d{4}-\\d{2}-\\d{2}") || !end.matches("\\d{4}-\\d{2}-\\d{2}") || begin.compareTo(end) > 0) {
			return result(0, "查询日期不正确").put("data", new JSONObject().put("cardDataList", list));
		}
		JSONArray trades = card.getJSONArray("trades");
		for (int i = 0; i < trades.length(); i++) {
			String day = trades.getJSONObject(i).getString("tradetime").substring(0, 10);
			if (day.compareTo(begin) >= 0 && day.compareTo(end) <= 0) {
				list.put(trades.getJSONObject(i));
			}
		}
		return result(1, "查询成功").put("data", new JSONObject().put("cardDataList", list));
	}

	// 遗失补办（含学生卡）、新卡（含学生卡）、老人卡与旅游套餐的申请；答 {error, msg, data}
	private static String businessPost(Map<String, String> p, Map<String, byte[]> files, boolean travel) throws JSONException {
		int enumId = (int) number(param(p, "enumId"));
		String category = param(p, "category"), idCardNo = param(p, "idCardNo"), cardNo = param(p, "cardNo");
		JSONObject card = card(cardNo);
		// 遗失补办（0）或学生卡补办（2，带遗失的卡号）；2 不带卡号是新办学生卡
		boolean reapply = !travel && (enumId == 0 || enumId == 2 && cardNo.length() > 0);
		int packageId = 0;
		String error = null;
		if (param(p, "idCardName").trim().length() == 0) {
			error = "请输入办理人的姓名";
		} else if (!param(p, "mobile").matches("1\\d{10}")) {
			error = "请输入正确的手机号码";
		} else if (!travel && !reapply && (enumId == 2 || enumId == 3 || enumId == 5)) {
			error = validIdCard(idCardNo) ? applyError(p, files) : "请输入正确的身份证号码";
		} else if (!travel) {
			if (!reapply) {
				error = "业务类型不正确";
			} else if (!validIdCard(idCardNo)) {
				error = "请输入正确的身份证号码";
			} else if (card == null || !card.getString("idCardNo").equalsIgnoreCase(idCardNo)) {
				error = "市民卡卡号与身份证号码不符";
			} else if (!card.getString("status").equals("挂失")) {
				error = "该卡未挂失，请先办理挂失";
			} else if (param(p, "linkMan").length() == 0 || param(p, "mailAddress").length() == 0) {
				error = "请输入收件人姓名和地址";
			}
		} else {
			packageId = (int) number(param(p, "packageId"));
			if (enumId != 1 || find("travelPackages", "packageId", String.valueOf(packageId)) == null) {
				error = "请选择加载旅游套餐的线路";
			} else if (category.equals("0")) {
				if (card == null) {
					error = "市民卡卡号不存在";
				} else if (!card.getBoolean("realName")) {
					error = "您的市民卡不是实名制卡，无法购买旅游套餐。";
				} else if (card.getString("status").equals("挂失")) {
					error = "该卡已挂失，无法加载旅游套餐";
				}
			} else if (category.equals("1")) {
				error = validIdCard(idCardNo) ? applyError(p, files) : "请输入正确的身份证号码";
			} else {
				error = "办理类别不正确";
			}
		}
		if (error != null) {
			return new JSONObject().put("error", 1).put("msg", error).toString();
		}
		JSONArray businesses = state.getJSONArray("businesses");
		JSONObject business = new JSONObject().put("businessId", nextId(businesses, "businessId")).put("enumId", enumId)
				.put("category", (int) number(category)).put("idCardNo", idCardNo).put("idCardName", param(p, "idCardName"))
				.put("cardNo", travel && category.equals("1") ? "" : cardNo).put("mobile", param(p, "mobile")).put("grade", param(p, "grade"))
				.put("mailAddress", param(p, "mailAddress")).put("linkMan", param(p, "linkMan")).put("packageId", packageId)
				.put("status", "待审核").put("createtime", now());
		businesses.put(business);
		return new JSONObject().put("error", 0).put("msg", "提交成功，请等待工作人员审核").put("data", business).toString();
	}

	// 新办卡片的收件人与两张照片
	private static String applyError(Map<String, String> p, Map<String, byte[]> files) {
		if (param(p, "linkMan").length() == 0 || param(p, "mailAddress").length() == 0) {
			return "请输入收件人姓名和地址";
		} else if (!files.containsKey("photoFile") || files.get("photoFile").length == 0) {
			return "请上传办理人的证件照";
		} else if (!files.containsKey("imageFile") || files.get("imageFile").length == 0) {
			return "请上传办理人的身份证明";
		}
		return null;
	}

	// 按用户的手机号列出业务
	private static JSONObject businessList(Map<String, String> p) throws JSONException {
		JSONObject user = user(p.get("userId"));
		if (user == null) {
			return result(0, "请先登录");
		}
		JSONArray data = new JSONArray();
		JSONArray businesses = state.getJSONArray("businesses");
		for (int i = businesses.length() - 1; i >= 0; i--) {
			JSONObject b = businesses.getJSONObject(i);
			if (b.getString("mobile").equals(user.getString("mobile"))) {
				data.put(new JSONObject().put("enumId", b.getInt("enumId")).put("category", b.getInt("category"))
						.put("idCardName", b.getString("idCardName")).put("cardNo", b.getString("cardNo"))
						.put("mobile", b.getString("mobile")).put("createtime", b.getString("createtime")).put("status", b.getString("status")));
			}
		}
		return result(1, "查询成功").put("data", data);
	}

	private static JSONObject checkCardStatus(Map<String, String> p) throws JSONException {
		JSONObject card = card(p.get("cardNo"));
		if (card == null) {
			return new JSONObject().put("code", "0").put("message", "市民卡卡号不存在");
		}
		return new JSONObject().put("code", "1").put("message", "查询成功")
				.put("status", card.getString("status").equals("挂失") ? "0" : "1").put("username", card.getString("idname"));
	}

	// 未付的水费订单答签过名的支付宝订单串，其余答 error
	private static String alipayOrderInfo(Map<String, String> p) throws Exception {
		JSONObject order = find("waterOrders", "seqNo", param(p, "out_trade_no"));
		if (order == null || !order.getString("status").equals("unpaid")) {
			return "error";
		}
		String content = "partner=\"2088000000000000\"&seller_id=\"water@waterpay.example\"&out_trade_no=\"" + order.getString("seqNo")
				+ "\"&subject=\"水费\"&body=\"水表" + order.getString("clientNo") + "水费\"&total_fee=\"" + yuan(order.getLong("totalCost"))
				+ "\"&notify_url=\"http://www.waterpay.example/alipay_notify\"&service=\"mobile.securitypay.pay\"&payment_type=\"1\"&_input_charset=\"utf-8\"";
		return content + "&sign=\"" + md5(content + "YOUR_ALIPAY_KEY") + "\"&sign_type=\"MD5\"";
	}

	private static String specialDetail(Map<String, String> p) throws JSONException {
		JSONObject special = find("specials", "specialId", param(p, "id"));
		if (special == null) {
			return null;
		}
		return "<html><head><meta charset=\"UTF-8\"/><title>" + special.getString("specialtitle") + "</title></head><body><h3>"
				+ special.getString("specialtitle") + "</h3><p>" + special.getString("specialinfo") + "</p><p>有效期至"
				+ special.getString("begintime").substring(0, 10) + "</p></body></html>";
	}

	// 充值下单：核对商户号、金额和签名（MD5(merid+date+total_fee+posid+cardno+cityno+bankno+密钥)），答 20 位订单号
	private static String rechargeOrder(Map<String, String> p) throws Exception {
		JSONObject merchant = find("merchants", "merid", param(p, "merid"));
		String fee = param(p, "total_fee");
		String error = null;
		if (merchant == null) {
			error = "商户不存在";
		} else if (!fee.matches("\\d{1,12}") || Long.parseLong(fee) <= 0) {
			error = "交易金额不正确";
		} else if (!param(p, "bankno").equals("7778")) {
			error = "银行编号不正确";
		} else if (!md5(param(p, "merid") + param(p, "date") + fee + param(p, "posid") + param(p, "cardno") + param(p, "cityno")
				+ param(p, "bankno") + merchant.getString("signKey")).equalsIgnoreCase(param(p, "sign"))) {
			error = "签名错误";
		}
		if (error != null) {
			return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><cupMobile type=\"OrderResponse\"><transaction type=\"Purchase.MARsp\">"
					+ "<respCode>01</respCode><respMsg>" + error + "</respMsg></transaction></cupMobile>";
		}
		JSONArray orders = state.getJSONArray("rechargeOrders");
		String submitTime = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		String orderId = submitTime + String.format("%06d", orders.length() + 1);
		orders.put(new JSONObject().put("orderId", orderId).put("merid", param(p, "merid")).put("date", param(p, "date"))
				.put("totalFee", Long.parseLong(fee)).put("posid", param(p, "posid")).put("cardno", param(p, "cardno"))
				.put("cityno", param(p, "cityno")).put("createtime", now()));
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><cupMobile type=\"OrderResponse\"><transaction type=\"Purchase.MARsp\">"
				+ "<submitTime>" + submitTime + "</submitTime><order id=\"" + orderId + "\">市民卡充值</order><transAmount>" + fee
				+ "</transAmount><terminal id=\"00000001\"/><merchant name=\"" + merchant.getString("name") + "\" id=\""
				+ merchant.getString("merid") + "\"/><senderSignature>" + md5(orderId + fee + merchant.getString("merid")
				+ merchant.getString("signKey")).toUpperCase() + "</senderSignature></transaction></cupMobile>";
	}

	// ---------------------------------------------------------------- 小工具

	private static JSONObject result(int code, String message) throws JSONException {
		return new JSONObject().put("code", code).put("message", message);
	}

	private static String param(Map<String, String> p, String key) {
		return p.containsKey(key) ? p.get(key) : "";
	}

	private static JSONObject user(String userId) throws JSONException {
		return find("users", "userId", userId);
	}

	private static JSONObject card(String cardNo) throws JSONException {
		return find("cards", "cardNo", cardNo);
	}

	// state 的数组 list 中 key 的值（按文字比较）等于 value 的第一项
	private static JSONObject find(String list, String key, String value) throws JSONException {
		JSONArray array = state.getJSONArray(list);
		for (int i = 0; value != null && i < array.length(); i++) {
			if (value.equals(String.valueOf(array.getJSONObject(i).opt(key)))) {
				return array.getJSONObject(i);
			}
		}
		return null;
	}

	private static int nextId(JSONArray array, String key) throws JSONException {
		int max = 0;
		for (int i = 0; i < array.length(); i++) {
			max = Math.max(max, array.getJSONObject(i).getInt(key));
		}
		return max + 1;
	}

	private static double number(String s) {
		try {
			return Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static String yuan(long fen) {
		return String.format("%.2f", fen / 100.0);
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private static double distance(double lat1, double lng1, double lat2, double lng2) {
		double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2))
				* Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
		return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private static String md5(String text) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	// 18 位身份证号：前 17 位数字，出生日期合理，末位校验码（ISO 7064 MOD 11-2）
	private static boolean validIdCard(String id) {
		if (id == null || !id.matches("\\d{17}[0-9Xx]") || !id.substring(6, 14).matches("(19|20)\\d{2}(0[1-9]|1[0-2])(0[1-9]|[12]\\d|3[01])")) {
			return false;
		}
		int[] w = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };
		int sum = 0;
		for (int i = 0; i < 17; i++) {
			sum += (id.charAt(i) - '0') * w[i];
		}
		return "10X98765432".charAt(sum % 11) == Character.toUpperCase(id.charAt(17));
	}

	// 64x64 的素色 PNG（灰色）
	private static synchronized byte[] png() throws IOException {
		if (png == null) {
			int w = 64, h = 64;
			byte[] raw = new byte[h * (1 + w * 3)];
			for (int i = 0; i < raw.length; i++) {
				raw[i] = (byte) (i % (1 + w * 3) == 0 ? 0 : 0xCC);
			}
			Deflater deflater = new Deflater();
			deflater.setInput(raw);
			deflater.finish();
			ByteArrayOutputStream idat = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			while (!deflater.finished()) {
				idat.write(buf, 0, deflater.deflate(buf));
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
			chunk(out, "IHDR", new byte[] { 0, 0, 0, (byte) w, 0, 0, 0, (byte) h, 8, 2, 0, 0, 0 });
			chunk(out, "IDAT", idat.toByteArray());
			chunk(out, "IEND", new byte[0]);
			png = out.toByteArray();
		}
		return png;
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
		out.write(new byte[] { (byte) (data.length >>> 24), (byte) (data.length >>> 16), (byte) (data.length >>> 8), (byte) data.length });
		out.write(t);
		out.write(data);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		long c = crc.getValue();
		out.write(new byte[] { (byte) (c >>> 24), (byte) (c >>> 16), (byte) (c >>> 8), (byte) c });
	}

	// 一个小 zip，不是签过名的安装包：应用自己的签名检查不会接受它
	private static synchronized byte[] apk() throws IOException {
		if (apk == null) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ZipOutputStream zip = new ZipOutputStream(out);
			zip.putNextEntry(new ZipEntry("readme.txt"));
			zip.write("这不是清远市民卡APP的安装包。".getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
			zip.close();
			apk = out.toByteArray();
		}
		return apk;
	}
}
