/*
 * Stand-in for the server-info web service that CheckServerInfo reads (R.string.SERVER_URL and
 * SERVER_BIZURL): a small HTTP server on 127.0.0.1 (port 18080 unless told otherwise) answering
 * GET /serverinfo with the "key=value" lines CheckServerInfo parses, taken from a settings file
 * (stubs/servers/serverinfo.properties) or from Properties a test gives. With ?biz=1 it answers
 * the business address (server_biz_ip) as server_ip.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public final class ServerInfoServer {
	public static final int DEFAULT_PORT = 18080;
	public static final File SETTINGS = new File("stubs/servers/serverinfo.properties");
	static final String[] KEYS = { "server_ip", "server_biz_ip", "server_port", "version_code", "force_update_below" };

	private static HttpServer server;
	private static volatile Properties values;

	private ServerInfoServer() {
	}

	/** Starts on the default port serving the settings file. */
	public static void start() throws IOException {
		start(DEFAULT_PORT, load(SETTINGS));
	}

	/** Starts (or restarts) on port serving settings. */
	public static synchronized void start(int port, Properties settings) throws IOException {
		stop();
		values = settings;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/serverinfo", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange);
			}
		});
		server.start();
		System.out.println("[ServerInfoServer] listening on 127.0.0.1:" + port);
	}

	/** Serves other values from now on, e.g. a newer version_code in a test. */
	public static void serve(Properties settings) {
		values = settings;
	}

	/** The settings file's values, to serve or to change and serve. */
	public static Properties load(File file) throws IOException {
		Properties settings = new Properties();
		InputStream in = new FileInputStream(file);
		try {
			settings.load(in);
		} finally {
			in.close();
		}
		return settings;
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	private static void answer(HttpExchange exchange) throws IOException {
		Properties settings = values;
		String query = exchange.getRequestURI().getQuery();
		boolean biz = query != null && query.contains("biz=1");
		StringBuilder body = new StringBuilder();
		for (String key : KEYS) {
			String value = settings.getProperty(key);
			if ("server_ip".equals(key) && biz)
				value = settings.getProperty("server_biz_ip");
			if (value != null)
				body.append(key).append('=').append(value.trim()).append('\n');
		}
		System.out.println("[ServerInfoServer] " + exchange.getRequestURI() + " -> " + body.toString().replace('\n', ' '));
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
