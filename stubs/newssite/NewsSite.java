/*
 * Stand-in for the app's news sites, which can't be had here: RSS feeds and images on
 * www.newsfeed.example / english.newsfeed.example, story pages (mobile_fetch.php?p=<id>) on
 * news-portal.example / english.news-portal.example. It listens on port 80 of this machine;
 * stubs/hosts, given to the JVM as -Djdk.net.hosts.file, points those names at 127.0.0.1.
 * Stories come from the data file named by -Dnewssite.stories (default stubs/stories.tsv), one a row:
 * id, language (KIN or ENG), category slugs (comma-separated), date (yyyy-MM-dd HH:mm), title, text.
 * A page such as /about-us/ is the file about-us.html beside that data file.
 */
package newssite;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class NewsSite {
	static final int PAGE_SIZE = 10;
	static final Pattern FEED = Pattern.compile("(?:/(?:amakuru|category)/([^/]+))?/feed/?");
	static final Pattern IMAGE = Pattern.compile("/wp-content/uploads/(\\d+)(-150x150)?\\.png");
	static final Pattern STORY = Pattern.compile("(?:^|&)p=(\\d+)");
	static final DateTimeFormatter DATA_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
	static final DateTimeFormatter PUB_DATE = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss '+0000'", Locale.US);
	static HttpServer server;

	public static void main(String[] args) throws IOException {
		start();
	}

	public static synchronized void start() throws IOException {
		if (server != null)
			return;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
		server.createContext("/", NewsSite::handle);
		server.start();
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	static void handle(HttpExchange exchange) throws IOException {
		String host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
		String lang = host.startsWith("english.") ? "ENG" : "KIN";
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getQuery() == null ? "" : exchange.getRequestURI().getQuery();
		Path data = Paths.get(System.getProperty("newssite.stories", "stubs/stories.tsv"));
		Matcher m;
		if ((m = FEED.matcher(path)).matches()) {
			feed(exchange, host, lang, m.group(1), query, stories(data, lang));
		} else if ((m = IMAGE.matcher(path)).matches()) {
			int size = m.group(2) == null ? 480 : 150;
			BufferedImage image = new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB);
			var g = image.createGraphics();
			g.setColor(new Color(Integer.parseInt(m.group(1)) * 0x9E3779B1 & 0xFFFFFF));
			g.fillRect(0, 0, size, size);
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			send(exchange, 200, "image/png", png.toByteArray());
		} else if ((m = STORY.matcher(query)).find() && (path.equals("/") || path.equals("/mobile_fetch.php"))) {
			for (String[] s : stories(data, lang))
				if (s[0].equals(m.group(1))) {
					send(exchange, 200, "text/html; charset=utf-8", ("<html><head><title>" + escape(s[4]) + "</title></head><body><h1>"
							+ escape(s[4]) + "</h1><p>" + s[3] + "</p><p>" + escape(s[5]) + "</p></body></html>").getBytes(StandardCharsets.UTF_8));
					return;
				}
			send(exchange, 404, "text/plain", new byte[0]);
		} else if (path.matches("/[\\w-]+/") && Files.exists(data.resolveSibling(path.replace("/", "") + ".html"))) {
			send(exchange, 200, "text/html; charset=utf-8", Files.readAllBytes(data.resolveSibling(path.replace("/", "") + ".html")));
		} else {
			send(exchange, 404, "text/plain", new byte[0]);
		}
	}

	// The language's stories, newest first
	static List<String[]> stories(Path data, String lang) throws IOException {
		List<String[]> stories = new ArrayList<>();
		for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
			String[] s = line.split("\t");
			if (s.length == 6 && s[1].equals(lang))
				stories.add(s);
		}
		stories.sort(Comparator.comparing((String[] s) -> LocalDateTime.parse(s[3], DATA_DATE)).reversed());
		return stories;
	}

	static void feed(HttpExchange exchange, String host, String lang, String slug, String query, List<String[]> all) throws IOException {
		List<String[]> stories = new ArrayList<>();
		for (String[] s : all)
			if (slug == null || Arrays.asList(s[2].split(",")).contains(slug))
				stories.add(s);
		Matcher paged = Pattern.compile("(?:^|&)paged=(\\d+)").matcher(query);
		int from = (paged.find() ? Integer.parseInt(paged.group(1)) - 1 : 0) * PAGE_SIZE;
		if (from > 0 && from >= stories.size()) {
			send(exchange, 404, "text/plain", new byte[0]);
			return;
		}
		String portal = lang.equals("ENG") ? "english.news-portal.example" : "news-portal.example";
		StringBuilder rss = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\">\n<channel>\n<title>" + host + "</title>\n");
		for (String[] s : stories.subList(from, Math.min(from + PAGE_SIZE, stories.size()))) {
			String uploads = "http://" + host + "/wp-content/uploads/" + s[0];
			rss.append("<item><title>").append(escape(s[4])).append("</title><link>http://").append(portal).append("/?p=").append(s[0])
					.append("</link><pubDate>").append(LocalDateTime.parse(s[3], DATA_DATE).format(PUB_DATE))
					.append("</pubDate><guid>http://").append(host).append("/?p=").append(s[0])
					.append("</guid><description><![CDATA[<img width=\"150\" height=\"150\" src=\"").append(uploads)
					.append("-150x150.png\" /><img src=\"").append(uploads).append(".png\" />").append(s[5])
					.append("]]></description></item>\n");
		}
		send(exchange, 200, "application/rss+xml; charset=utf-8", rss.append("</channel>\n</rss>\n").toString().getBytes(StandardCharsets.UTF_8));
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}
}
