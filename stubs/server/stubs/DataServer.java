/*
 * Stand-in for the data servers the app downloads from, which can't be reached here: an HTTP file
 * server on 127.0.0.1 that answers http(s)://HOST/PATH?QUERY with the file stubs/data/HOST/PATH?QUERY
 * (a folder answers with its index.* file), and the routing of the app's http and https URLs to it.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;

public class DataServer {
	private static final String PORT = "stubs.dataserver.port";
	public static final File DATA = new File("stubs/data");

	/** Starts the server and routes the app's URLs to it, once per JVM. */
	public static void install() throws IOException {
		synchronized (System.class) {
			if (System.getProperty(PORT) != null) {
				return;
			}
			HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", DataServer::serve);
			server.start();
			final URL direct = new URL("http://127.0.0.1/");
			URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("http") && !protocol.equals("https") ? null : new URLStreamHandler() {
				@Override
				protected URLConnection openConnection(URL u) throws IOException {
					return new URL(direct, "http://127.0.0.1:" + System.getProperty(PORT) + "/" + u.getHost() + u.getFile()).openConnection();
				}
			});
			System.setProperty(PORT, String.valueOf(server.getAddress().getPort()));
		}
	}

	private static void serve(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		File file = new File(DATA, exchange.getRequestURI().getPath() + (query == null ? "" : "?" + query));
		File[] index = file.isDirectory() ? file.listFiles((dir, name) -> name.startsWith("index.")) : null;
		if (index != null && index.length > 0) {
			file = index[0];
		}
		if (!file.isFile()) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] body = Files.readAllBytes(file.toPath());
		exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static String contentType(String name) {
		String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
		switch (ext) {
			case "json": return "application/json";
			case "kml": return "application/vnd.google-earth.kml+xml";
			case "png": return "image/png";
			case "gif": return "image/gif";
			default: return name.contains("rss") || ext.equals("xml") ? "application/rss+xml" : "application/octet-stream";
		}
	}
}
