/*
 * Serves form posts on a random loopback port. The "/" context answers every path, not only the
 * /gcm that url() names. Valid posts are stored under their token, with api_user and api_pass
 * removed, and every reply has an empty body.
 */
package pushserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the game's push-registration server (AndroidConfig.API_GCM): an HTTP server on
 * loopback that takes the form posts of GCMServerUtilities. A post with this server's api_user
 * and api_pass is answered 200 and keeps the device (token, udid, lang, device) under its token,
 * or forgets it when its status is 0; any other post is refused with 403.
 */
public final class PushServer implements AutoCloseable {
	public final Map<String, Map<String, String>> devices = new ConcurrentHashMap<String, Map<String, String>>();
	private final HttpServer server;
	private final String user;
	private final String pass;

	public PushServer(String user, String pass) throws IOException {
		this.user = user;
		this.pass = pass;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/gcm";
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		int status = 403;
		if (user.equals(form.remove("api_user")) && pass.equals(form.remove("api_pass")) && form.get("token") != null) {
			status = 200;
			if ("0".equals(form.get("status"))) {
				devices.remove(form.get("token"));
			} else {
				devices.put(form.get("token"), form);
			}
		}
		exchange.sendResponseHeaders(status, -1);
		exchange.close();
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
