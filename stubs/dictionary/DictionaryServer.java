// Stand-in for the dictionary web service: an HTTPS server on loopback that answers
// GET /?data=json&find=WORD&page=N from stubs/dictionary/words.txt, read from the project's root
// (word, type and Sinhala term a line, tab-separated). Its key is the JVM's own (javax.net.ssl.keyStore).
package dictionary;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class DictionaryServer {
	/** Suggestions on a page, and the largest edit distance a suggestion may be from the word. */
	static final int limit = 5, distance = 2;
	private final List<String[]> words = new ArrayList<>();
	private final HttpsServer server;

	/** Starts the server on port, or on a free one where port is 0. */
	public DictionaryServer(int port) throws Exception {
		for (String line : Files.readAllLines(Paths.get("stubs/dictionary/words.txt"), StandardCharsets.UTF_8)) {
			words.add(line.split("\t"));
		}
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		server.createContext("/", this::answer);
		server.start();
	}

	/** The address for the app's dictionary.url setting. */
	public String url() {
		return "https://localhost:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		int status = 200;
		String body;
		try {
			Map<String, String> query = new HashMap<>();
			String raw = exchange.getRequestURI().getRawQuery();
			for (String pair : raw == null ? new String[0] : raw.split("&")) {
				String[] nameandvalue = pair.split("=", 2);
				query.put(nameandvalue[0], URLDecoder.decode(nameandvalue.length > 1 ? nameandvalue[1] : "", StandardCharsets.UTF_8));
			}
			String find = query.getOrDefault("find", "");
			int page = Integer.parseInt(query.getOrDefault("page", "1"));
			JSONArray definition = new JSONArray();
			List<String> near = new ArrayList<>();
			for (String[] word : words) {
				if (word[0].equalsIgnoreCase(find)) {
					definition.put(new JSONObject().put("type", word[1]).put("term", word[2]));
				} else if (!near.contains(word[0]) && distance(word[0], find) <= distance) {
					near.add(word[0]);
				}
			}
			JSONArray suggestion = new JSONArray();
			if (definition.length() == 0) {
				near.sort(Comparator.comparingInt(word -> distance(word, find)));
				for (String word : near.subList(Math.min((page - 1) * limit, near.size()), Math.min(page * limit, near.size()))) {
					suggestion.put(word);
				}
			}
			body = new JSONObject().put("definition", definition).put("suggestion", suggestion)
				.put("find", find).put("page", page).put("limit", limit).toString();
		} catch (Exception e) {
			status = 400;
			body = "bad request: " + e;
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** Levenshtein distance, case aside. */
	static int distance(String a, String b) {
		a = a.toLowerCase();
		b = b.toLowerCase();
		int[] row = new int[b.length() + 1];
		for (int j = 0; j <= b.length(); j++) row[j] = j;
		for (int i = 1; i <= a.length(); i++) {
			int diagonal = row[0];
			row[0] = i;
			for (int j = 1; j <= b.length(); j++) {
				int above = row[j];
				row[j] = Math.min(Math.min(row[j] + 1, row[j - 1] + 1), diagonal + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1));
				diagonal = above;
			}
		}
		return row[b.length()];
	}
}
