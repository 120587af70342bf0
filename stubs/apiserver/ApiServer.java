/*
 * Stand-in for the game's API server, which is not rebuilt here. It listens on 127.0.0.1 and takes
 * PostUtil's form POST (session_id, INAPP_PURCHASE_DATA, PURCHASE_SIGNATURE): a purchase whose
 * orderId it has not seen is recorded and answered with error_info null, a recorded one gets
 * error_info.info.already_flag true, and an empty session_id an error_info without that flag.
 */
package apiserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {
	private final HttpServer server;
	private final Set<String> orderIds = new HashSet<String>();

	/** Starts at the given port, 0 for any free one. */
	public ApiServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			Map<String, String> form = readForm(exchange.getRequestBody());
			JSONObject reply = new JSONObject().put("error_info", JSONObject.NULL);
			String sessionId = form.get("session_id");
			if (sessionId == null || sessionId.isEmpty()) {
				reply.put("error_info", new JSONObject().put("info", new JSONObject()));
			} else if (!record(new JSONObject(form.get("INAPP_PURCHASE_DATA")).getString("orderId"))) {
				reply.put("error_info", new JSONObject().put("info", new JSONObject().put("already_flag", true)));
			}
			byte[] body = reply.toString().getBytes("UTF-8");
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		} catch (JSONException e) {
			exchange.sendResponseHeaders(400, -1);
		} finally {
			exchange.close();
		}
	}

	private synchronized boolean record(String orderId) {
		return orderIds.add(orderId);
	}

	private static Map<String, String> readForm(InputStream in) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; ) {
			bytes.write(buffer, 0, n);
		}
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : bytes.toString("UTF-8").split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}
}
