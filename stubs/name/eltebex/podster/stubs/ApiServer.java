/*
 * Stands in for the Podster web API (api.podster.ru/v1) in tests: serves on 127.0.0.1 a small
 * catalogue of rubrics, programs and podcasts built below, with their covers (PNG) and audio.
 * Programs 1-2 are of author type 1 (user), 3-4 of type 2 (author), 5-6 of type 3 (partner);
 * program p is in rubric (p - 1) % 3 + 1; program 3 has 45 podcasts, the others 3 each.
 * Podcast ids run 1..60 in order of pubdate; "jazz" (and "джаз") is in podcasts 10, 20, .. 60.
 */
package name.eltebex.podster.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiServer {

	private static final int AUDIO_SIZE = 64 * 1024;
	private static final String[] TYPES = { "User", "Author", "Partner" };
	private static final String[] RUBRICS = { "Новости", "Музыка", "Наука" };

	private static String base;
	private static byte[] png;
	private static final List<JSONObject> rubrics = new ArrayList<JSONObject>();
	private static final List<JSONObject> programs = new ArrayList<JSONObject>();
	// Podcasts oldest first, with their program and searchable text.
	private static final List<JSONObject> podcasts = new ArrayList<JSONObject>();
	private static final List<Integer> programOf = new ArrayList<Integer>();
	private static final List<String> text = new ArrayList<String>();
	private static final Set<String> covers = new HashSet<String>();
	private static final List<String> paths = Collections.synchronizedList(new ArrayList<String>());

	/** Starts the server once and sets "podster.api" to its base, which it returns. */
	public static synchronized String start() {
		if (base != null)
			return base;
		try {
			final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			String host = "http://127.0.0.1:" + server.getAddress().getPort();
			build(host);
			server.createContext("/", new HttpHandler() {
				@Override
				public void handle(HttpExchange ex) throws IOException {
					serve(ex);
				}
			});
			server.setExecutor(Executors.newFixedThreadPool(4, new ThreadFactory() {
				@Override
				public Thread newThread(Runnable r) {
					Thread t = new Thread(r, "ApiServer");
					t.setDaemon(true);
					return t;
				}
			}));
			// The dispatcher thread inherits daemon status from the thread that starts it.
			Thread starter = new Thread() {
				@Override
				public void run() {
					server.start();
				}
			};
			starter.setDaemon(true);
			starter.start();
			starter.join();
			base = host + "/v1";
			System.setProperty("podster.api", base);
			return base;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** How many requests had a path starting with pathPrefix. */
	public static int hits(String pathPrefix) {
		int n = 0;
		synchronized (paths) {
			for (String p : paths)
				if (p.startsWith(pathPrefix))
					n++;
		}
		return n;
	}

	private static void build(String host) throws Exception {
		BufferedImage image = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < 16; i++)
			image.setRGB(i % 4, i / 4, 0x3366CC);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		png = out.toByteArray();

		for (int r = 1; r <= 3; r++)
			rubrics.add(new JSONObject().put("id", r).put("name", RUBRICS[r - 1]));
		SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		for (int p = 1; p <= 6; p++) {
			String name = TYPES[(p - 1) / 2] + " show " + p;
			int count = p == 3 ? 45 : 3;
			JSONObject author = new JSONObject().put("id", 100 + p).put("name", "Author " + p)
					.put("avatar_url", host + "/covers/author/" + (100 + p) + "/size/api300.png")
					.put("url", host + "/author/" + (100 + p));
			programs.add(new JSONObject().put("id", p)
					.put("authors", new JSONObject().put("author", new JSONArray().put(author)))
					.put("cover_url", host + "/covers/program/" + p + "/color/fff/size/api300.png")
					.put("podcasts_count", count).put("name", name).put("lead", "Lead of " + name)
					.put("period", "weekly").put("descr", "About " + name)
					.put("rubric", rubrics.get((p - 1) % 3)).put("url", host + "/program/" + p));
			covers.add("author/" + (100 + p));
			covers.add("program/" + p);
			for (int i = 0; i < count; i++) {
				int id = podcasts.size() + 1;
				JSONObject podcast = new JSONObject().put("id", id)
						.put("name", "Episode " + id + (id % 10 == 0 ? " Jazz" : "")).put("lead", name)
						.put("descr", id % 10 == 0 ? "Вечер джаза" : "Выпуск " + id)
						.put("pubdate", format.format(new Date(1356998400000L + id * 86400000L)))
						.put("url", host + "/podcast/" + id).put("download_url", host + "/audio/" + id + ".mp3")
						.put("cover_url", host + "/covers/podcast/" + id + "/size/api300.png")
						.put("duration", 600 + id).put("size", AUDIO_SIZE);
				podcasts.add(podcast);
				programOf.add(p);
				text.add((podcast.getString("name") + "\n" + name + "\n" + podcast.getString("descr")).toLowerCase(Locale.ROOT));
				covers.add("podcast/" + id);
			}
		}
	}

	private static void serve(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		paths.add(path);
		byte[] body = null;
		String type = "image/png";
		try {
			String[] seg = path.split("/");
			if (path.startsWith("/covers/") && seg.length > 3 && covers.contains(seg[2] + "/" + seg[3])) {
				body = png;
			} else if (path.startsWith("/audio/") && path.endsWith(".mp3")) {
				int id = Integer.parseInt(path.substring(7, path.length() - 4));
				if (id >= 1 && id <= podcasts.size()) {
					body = new byte[AUDIO_SIZE];
					for (int i = 0; i < body.length; i++)
						body[i] = (byte) (i * 31 + id);
					type = "audio/mpeg";
				}
			} else {
				JSONObject json = answer(path, ex.getRequestURI().getRawQuery());
				if (json != null) {
					body = json.toString().getBytes("UTF-8");
					type = "application/json; charset=utf-8";
				}
			}
		} catch (Exception e) {
			body = null;
		}
		if (body == null) {
			ex.sendResponseHeaders(404, -1);
		} else {
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
		}
		ex.close();
	}

	/** The JSON answer to an API call, or null (404) for an unknown call or id. */
	private static JSONObject answer(String path, String rawQuery) throws Exception {
		Map<String, String> q = new HashMap<String, String>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		String key = "podcast";
		List<JSONObject> list = new ArrayList<JSONObject>();
		boolean byId = true;
		if (path.equals("/v1/rubrics/list")) {
			key = "rubric";
			list.addAll(rubrics);
		} else if (path.equals("/v1/programs/list")) {
			key = "program";
			int t = Integer.parseInt(q.get("authortype"));
			for (int p = 1; p <= programs.size(); p++)
				if ((p + 1) / 2 == t)
					list.add(programs.get(p - 1));
		} else if (path.equals("/v1/podcasts/main") || path.equals("/v1/podcasts/search")) {
			byId = false;
			String query = path.endsWith("/search") && q.containsKey("query") ? q.get("query").toLowerCase(Locale.ROOT) : "";
			for (int i = podcasts.size() - 1; i >= 0; i--)
				if (text.get(i).contains(query))
					list.add(podcasts.get(i));
		} else if (path.equals("/v1/rubric/podcasts") || path.equals("/v1/program/podcasts")) {
			int id = Integer.parseInt(q.get("id"));
			boolean rubric = path.startsWith("/v1/rubric/");
			for (int i = podcasts.size() - 1; i >= 0; i--) {
				int p = programOf.get(i);
				if ((rubric ? (p - 1) % 3 + 1 : p) == id)
					list.add(podcasts.get(i));
			}
		} else {
			return null;
		}
		if (byId && list.isEmpty())
			return null;
		int offset = q.containsKey("offset") ? Integer.parseInt(q.get("offset")) : 0;
		int limit = q.containsKey("limit") ? Integer.parseInt(q.get("limit")) : list.size();
		int from = Math.min(Math.max(offset, 0), list.size());
		int to = Math.min(list.size(), from + Math.max(limit, 0));
		return new JSONObject().put(key, new JSONArray(list.subList(from, to)));
	}
}
