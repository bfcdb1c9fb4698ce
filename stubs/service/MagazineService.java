/*
 * Stand-in for the magazine service that the app talks to, which can't be had here. It serves a
 * content folder ($MAGAZINE_CONTENT, else stubs/content) over HTTPS on 127.0.0.1:443 and plain
 * HTTP on 127.0.0.1:80, for the names magazine-service.example and www.magazine-service.example:
 *   /rest/apps/library?urlScheme=S  the URL of the library file held for app scheme S
 *                                   (library/S.xml, "://" left out), or null
 *   /rest/url/isValid?url=U         whether U is an issue folder held here (one with
 *                                   files/data/bookinfo.xml)
 *   any other path                  that file of the content folder (GET and HEAD), else 404
 * Run with the JDK alone: java stubs/service/MagazineService.java KEYSTORE PASSWORD
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class MagazineService {
	static final String HOST = "magazine-service.example";
	static final String XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
	static Path root;

	public static void main(String[] args) throws Exception {
		String content = System.getenv("MAGAZINE_CONTENT");
		// Normalized, so file() can compare resolved paths against it with startsWith.
		root = Paths.get(content == null ? "stubs/content" : content).toAbsolutePath().normalize();
		// The password opens both the PKCS12 store and its key.
		char[] password = args[1].toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(Paths.get(args[0]))) {
			keys.load(in, password);
		}
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		// Null trust managers and random source take the defaults, and the server only presents
		// its own key.
		ssl.init(factory.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		for (HttpServer server : new HttpServer[] { https, http }) {
			server.createContext("/", MagazineService::handle);
			// Each server gets its own growing pool, so a long download doesn't hold up other
			// requests.
			server.setExecutor(Executors.newCachedThreadPool());
			server.start();
		}
		System.out.println("Magazine service stand-in serving " + root);
	}

	static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		// Everything after the first '=' is taken, so only a single parameter is read. With no
		// query the value is empty.
		String value = query == null ? "" : query.substring(query.indexOf('=') + 1);
		if (path.equals("/rest/apps/library")) {
			Path library = file("/library/" + value.replace("://", "") + ".xml");
			// The literal text null when there is no such file.
			String url = library != null && Files.isRegularFile(library) ? "https://" + HOST + "/library/" + library.getFileName() : "null";
			send(exchange, 200, XML + "<customAppLibraryFileDTO><libraryFile>" + url + "</libraryFile></customAppLibraryFileDTO>");
		} else if (path.equals("/rest/url/isValid")) {
			// The query is decoded here, though the library value above is used raw.
			boolean valid = holds(URLDecoder.decode(value, StandardCharsets.UTF_8));
			send(exchange, 200, XML + "<urlValidDTO><isValid>" + valid + "</isValid><code>" + (valid ? 1 : 0) + "</code></urlValidDTO>");
		} else {
			Path file = file(path);
			if (file == null || !Files.isRegularFile(file)) {
				send(exchange, 404, "");
			} else if (exchange.getRequestMethod().equals("HEAD")) {
				// A length of -1 means that no body follows.
				exchange.sendResponseHeaders(200, -1);
				exchange.close();
			} else {
				// The length is known in advance, so the body is sent with a fixed length rather
				// than chunked.
				exchange.sendResponseHeaders(200, Files.size(file));
				try (OutputStream out = exchange.getResponseBody()) {
					Files.copy(file, out);
				}
			}
		}
	}

	/** The file of the content folder at a URL path, or null for a path that leaves the folder. */
	static Path file(String urlPath) {
		// Leading slashes are stripped, or resolve would treat the path as absolute and ignore
		// root.
		Path file = root.resolve(urlPath.replaceFirst("^/+", "")).normalize();
		// A path whose ../ climbs above the content folder gives null, so no file outside it is
		// served.
		return file.startsWith(root) ? file : null;
	}

	static boolean holds(String url) {
		try {
			URI uri = URI.create(url);
			Path issue = file(uri.getPath());
			return uri.getHost() != null && uri.getHost().endsWith(HOST) && issue != null
					&& Files.isRegularFile(issue.resolve("files/data/bookinfo.xml"));
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		// An empty body must be sent as -1, since HttpExchange takes 0 to mean chunked.
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
