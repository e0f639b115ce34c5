/*
 * STAND-IN for the conversion and licence server that the "proxyserver" setting names.
 * The real server (a document-to-SWF renderer with a licence service) cannot be had here;
 * this one does the plain work the servlets ask of it, on this machine only:
 *   /convert2swf?pages=N&source=S&target=T        writes page N of S to T
 *   /convert2swf?enterprise=K&source=S&target=T   writes every page N of S to T with _N before .swf
 *   /convert2swf?singlefile=1&source=S&fastpgcnt  (or &totalpages) answers the page count of S
 *   /License/ClientViewer?...                     always refuses: 503 with a one-line reason
 * A document's pages are its text split on form-feed characters; an "SWF" is the signature FWS
 * followed by that page's text. Run: java stubs/ConversionServer.java [port]  (default 8081)
 */
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ConversionServer {

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/convert2swf", ConversionServer::convert);
		server.createContext("/License/ClientViewer", exchange -> answer(exchange, 503, "licence refused: this is a stand-in licence server, it grants no licence"));
		server.start();
		System.out.println("conversion server stand-in listening on " + server.getAddress());
	}

	private static void convert(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : (raw == null ? "" : raw).split("&")) {
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			query.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		File source = new File(query.getOrDefault("source", ""));
		if (!source.isFile()) {
			answer(exchange, 404, "source not found: " + source);
			return;
		}
		String[] pages = new String(Files.readAllBytes(source.toPath()), StandardCharsets.UTF_8).split("\f");
		String target = query.get("target");
		if (query.containsKey("singlefile") && (query.containsKey("fastpgcnt") || query.containsKey("totalpages"))) {
			answer(exchange, 200, String.valueOf(pages.length));
		} else if (query.containsKey("pages") && target != null) {
			int page;
			try {
				page = Integer.parseInt(query.get("pages"));
			} catch (NumberFormatException e) {
				page = 0;
			}
			if (page < 1 || page > pages.length) {
				answer(exchange, 404, "no page " + query.get("pages") + " in " + source + " (" + pages.length + " pages)");
				return;
			}
			writeSwf(target, pages[page - 1]);
			answer(exchange, 200, "converted page " + page + " of " + source + " to " + target);
		} else if (query.containsKey("enterprise") && target != null) {
			String stem = target.endsWith(".swf") ? target.substring(0, target.length() - 4) : target;
			for (int i = 0; i < pages.length; i++) {
				writeSwf(stem + "_" + (i + 1) + ".swf", pages[i]);
			}
			answer(exchange, 200, "converted " + pages.length + " pages of " + source + " to " + stem + "_N.swf");
		} else {
			answer(exchange, 400, "unknown conversion request: " + raw);
		}
	}

	private static void writeSwf(String target, String text) throws IOException {
		Files.write(new File(target).toPath(), ("FWS" + text).getBytes(StandardCharsets.UTF_8));
	}

	private static void answer(HttpExchange exchange, int status, String line) throws IOException {
		System.out.println(exchange.getRequestURI() + " -> " + status + " " + line);
		byte[] body = (line + "\n").getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
