package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

/**
 * STAND-IN for the servers the app talks to (hub server, image scaler, library host), for tests
 * and the README start. One HTTP server on 127.0.0.1:80 answers every host name that
 * src/test/hosts maps there:
 * <ul>
 * <li>{@code /imagescaler.php?src=URL?w=N}: the image at URL scaled to width N (png);</li>
 * <li>a file under stubs/files: that file, with byte ranges ("Range: bytes=N-");</li>
 * <li>the hub API, computed from stubs/hubs/CODE.json, which holds each category with all its
 * articles: {@code /CODE}, {@code /CODE/category/CAT/articles/LASTID/COUNT},
 * {@code /CODE/category/CAT/article/ID} and {@code /CODE/article/ID};</li>
 * <li>404 for anything else.</li>
 * </ul>
 */
public class HubServer {

	private static final int PAGE = 6;
	private static HttpServer server;

	private final File root;

	private HubServer(File root) {
		this.root = root;
	}

	/**
	 * Starts the server once, serving the stubs folder under the given project folder. A server
	 * that another class loader of this JVM started already serves the same files.
	 */
	public static synchronized void start(File projectDir) throws IOException {
		if (server != null) {
			return;
		}
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		} catch (BindException e) {
			return;
		}
		final HubServer handler = new HubServer(new File(projectDir, "stubs"));
		server.createContext("/", exchange -> handler.handle(exchange));
		server.setExecutor(Executors.newCachedThreadPool(runnable -> {
			Thread thread = new Thread(runnable, "hub-stand-in");
			thread.setDaemon(true);
			return thread;
		}));
		server.start();
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			File file = new File(root, "files" + path);
			if (path.equals("/imagescaler.php")) {
				scaleImage(exchange);
			} else if (file.isFile() && !path.contains("..")) {
				sendFile(exchange, file);
			} else {
				JSONObject answer = hubAnswer(path.substring(1).split("/"));
				if (answer == null) {
					send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				} else {
					send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
				}
			}
		} catch (Exception e) {
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private JSONObject hubAnswer(String[] parts) throws Exception {
		File data = new File(root, "hubs/" + parts[0] + ".json");
		if (parts[0].isEmpty() || !data.isFile()) {
			return null;
		}
		JSONObject hub = new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
		JSONArray categories = hub.getJSONArray("categories");
		if (parts.length == 1) {
			// the hub: each category with its first page of articles
			JSONArray listed = new JSONArray();
			for (int i = 0; i < categories.length(); i++) {
				JSONObject category = new JSONObject(categories.getJSONObject(i).toString());
				JSONArray articles = (JSONArray) category.remove("articles");
				category.put("article_count", articles.length());
				category.put("rows", rows(articles, 0, PAGE));
				listed.put(category);
			}
			return new JSONObject().put("categories", listed).put("layout", hub.getJSONObject("layout"));
		}
		if (parts.length == 3 && parts[1].equals("article")) {
			for (int i = 0; i < categories.length(); i++) {
				JSONObject item = find(categories.getJSONObject(i), parts[2]);
				if (item != null) {
					return new JSONObject().put("article",
							new JSONArray().put(new JSONObject().put("bodyz", item.opt("bodyZ"))));
				}
			}
			return null;
		}
		JSONObject category = null;
		for (int i = 0; i < categories.length() && parts.length > 2 && parts[1].equals("category"); i++) {
			if (categories.getJSONObject(i).getString("id").equals(parts[2])) {
				category = categories.getJSONObject(i);
			}
		}
		if (category == null) {
			return null;
		}
		if (parts.length == 6 && parts[3].equals("articles")) {
			JSONObject last = find(category, parts[4]);
			if (last == null) {
				return null;
			}
			JSONArray articles = category.getJSONArray("articles");
			int from = indexOf(articles, last) + 1;
			return new JSONObject().put("rows", rows(articles, from, Integer.parseInt(parts[5])));
		}
		if (parts.length == 5 && parts[3].equals("article")) {
			String id = parts[4];
			if (category.getString("type").equals("slideshare") && id.endsWith("s")) {
				id = id.substring(0, id.length() - 1);
			}
			JSONObject item = find(category, id);
			return (item == null) ? null : new JSONObject().put("item", item);
		}
		return null;
	}

	private static JSONArray rows(JSONArray articles, int from, int count) throws Exception {
		JSONArray items = new JSONArray();
		for (int i = from; i < articles.length() && i < from + count; i++) {
			items.put(articles.get(i));
		}
		return new JSONArray().put(new JSONObject().put("items", items));
	}

	/** The article with the id among the category's articles and its featured main_article. */
	private static JSONObject find(JSONObject category, String id) throws Exception {
		JSONObject main = category.optJSONObject("main_article");
		if (main != null && id.equals(main.optString("article_id"))) {
			return main;
		}
		JSONArray articles = category.getJSONArray("articles");
		String field = idField(category.getString("type"));
		for (int i = 0; i < articles.length(); i++) {
			if (id.equals(articles.getJSONObject(i).optString(field))) {
				return articles.getJSONObject(i);
			}
		}
		return null;
	}

	private static int indexOf(JSONArray articles, JSONObject item) throws Exception {
		for (int i = 0; i < articles.length(); i++) {
			if (articles.get(i) == item) {
				return i;
			}
		}
		return -1;
	}

	/** The field that holds an article's id, by category type, as the app reads it. */
	private static String idField(String type) {
		switch (type) {
		case "articles":
		case "email":
		case "google-alerts":
			return "article_id";
		case "trending":
			return "rownum";
		case "twitter":
			return "tweet_id";
		case "slideshare":
			return "slide_id";
		case "google":
			return "g_id";
		default:
			return "id";
		}
	}

	private static void scaleImage(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		int widthAt = (query == null) ? -1 : query.lastIndexOf("?w=");
		if (!query.startsWith("src=") || widthAt < 0) {
			send(exchange, 400, "text/plain", "src=URL?w=N expected".getBytes(StandardCharsets.UTF_8));
			return;
		}
		BufferedImage source;
		try (InputStream in = new URL(query.substring(4, widthAt)).openStream()) {
			source = ImageIO.read(in);
		} catch (IOException e) {
			source = null;
		}
		if (source == null) {
			send(exchange, 404, "text/plain", "no image".getBytes(StandardCharsets.UTF_8));
			return;
		}
		int width = Integer.parseInt(query.substring(widthAt + 3));
		int height = Math.max(1, source.getHeight() * width / source.getWidth());
		BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = scaled.createGraphics();
		graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		graphics.drawImage(source, 0, 0, width, height, null);
		graphics.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(scaled, "png", png);
		send(exchange, 200, "image/png", png.toByteArray());
	}

	private static void sendFile(HttpExchange exchange, File file) throws IOException {
		byte[] bytes = Files.readAllBytes(file.toPath());
		String name = file.getName();
		String type = name.endsWith(".png") ? "image/png" : name.endsWith(".xml") ? "text/xml"
				: name.endsWith(".html") ? "text/html" : "application/octet-stream";
		String range = exchange.getRequestHeaders().getFirst("Range");
		if (range != null && range.matches("bytes=\\d+-")) {
			int from = Integer.parseInt(range.substring(6, range.length() - 1));
			exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
			send(exchange, 206, type, Arrays.copyOfRange(bytes, Math.min(from, bytes.length), bytes.length));
		} else {
			send(exchange, 200, type, bytes);
		}
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
