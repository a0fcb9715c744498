// Stand-in for the game's payment server behind PayUrlHead: a small HTTP server on loopback that makes
// its own orders. Each new order gets a new number; its QR image is a plain PNG served here; check_pay
// answers "waiting" until a test's own call sets "confirmed" or "fail".
package gameserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

public class PayServer {
	public static final int QR_SIZE = 99;
	public static final String WECHAT_APP_ID = "YOUR_WECHAT_APP_ID";

	private final HttpServer server;
	private final AtomicInteger lastNumber = new AtomicInteger(10000);
	private final Map<String, String> lastOrder = new ConcurrentHashMap<String, String>(); // path -> order
	private final Map<String, String> urlParams = new ConcurrentHashMap<String, String>(); // order -> UrlParam
	private final Map<String, String> states = new ConcurrentHashMap<String, String>(); // order -> state
	private final Set<String> polled = ConcurrentHashMap.newKeySet();

	public PayServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** The newest order made at a path such as /button/new_qr_alipay. */
	public String lastOrder(String path) {
		return lastOrder.get(path);
	}

	public String urlParam(String order) {
		return urlParams.get(order);
	}

	public boolean polled(String order) {
		return polled.contains(order);
	}

	public void setState(String order, String state) {
		states.put(order, state);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		String body = null;
		byte[] bytes = null;
		if (path.endsWith("/check_pay") && query != null && query.startsWith("orderNum=")) {
			String order = query.substring("orderNum=".length());
			if (urlParams.containsKey(order)) {
				polled.add(order);
				body = states.getOrDefault(order, "waiting");
			}
		} else if (path.startsWith("/qr/") && urlParams.containsKey(path.substring(4).replace(".png", ""))) {
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			// A new binary image is all index 0, so this PNG is a black 99-pixel square that holds
			// no scannable QR code.
			ImageIO.write(new BufferedImage(QR_SIZE, QR_SIZE, BufferedImage.TYPE_BYTE_BINARY), "png", png);
			bytes = png.toByteArray();
		} else if (path.matches("/(button|weixin)/new_\\w+")) {
			String order = String.valueOf(lastNumber.incrementAndGet());
			if (path.equals("/button/new_alipay")) {
				body = "out_trade_no=\"" + order + "\"&" + query;
			} else if (path.equals("/weixin/new_pay")) {
				String nonce = UUID.randomUUID().toString().replace("-", "");
				String time = String.valueOf(System.currentTimeMillis() / 1000);
				// The sign here is the hex String.hashCode of order, nonce and time, whereas
				// WeChat Pay defines sign as an MD5 or HMAC-SHA256 digest over the sorted request
				// fields and a key.
				body = "{\"appid\":\"" + WECHAT_APP_ID + "\",\"partnerid\":\"1900000109\",\"prepayid\":\"" + order
						+ "\",\"noncestr\":\"" + nonce + "\",\"timestamp\":\"" + time + "\",\"package\":\"Sign=WXPay\""
						+ ",\"sign\":\"" + Integer.toHexString((order + nonce + time).hashCode()) + "\"}";
			} else {
				body = url() + "/qr/" + order + ".png";
			}
			urlParams.put(order, String.valueOf(query));
			lastOrder.put(path, order);
		}
		if (body != null) {
			bytes = body.getBytes("UTF-8");
		}
		exchange.sendResponseHeaders(bytes == null ? 404 : 200, bytes == null ? -1 : bytes.length);
		if (bytes != null) {
			exchange.getResponseBody().write(bytes);
		}
		exchange.close();
	}
}
