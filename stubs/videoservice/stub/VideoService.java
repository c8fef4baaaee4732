/*
 * Starts an HTTP server on a free loopback port, loads the catalog's app, channel and video lines
 * into maps, and answers each request by the last segment of its path. Under /file/, a listed name
 * gets repeatable generated bytes, with Range answered 206, or 416 past the end. A .png or .jpg
 * name gets a one-colour 16x16 PNG derived from the name's hash. Any other name is built into an
 * XML fragment wrapped in a feed element, or answered 404 when unmatched. Per-path hit counts and
 * the set of sources already asked about are shared across requests under locks, and reset clears
 * both so that the next transcode query for a known source again reports itself incomplete.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Stand-in for the video service, which can't be reached here: one local HTTP server that answers
 * every request the app makes, whatever host it names (the app reaches it as its HTTP proxy).
 * Each answer is built from the request and from catalog.txt beside this folder.
 */
public class VideoService {
	static final String SITE = "http://iapp.videoservice.example/";
	static final String IMAGES = "http://img.videoservice.example/";
	static final String SOURCES = "http://source.videoservice.example/";
	static final int PAGE = 4;

	final HttpServer server;
	final String self;
	String appVersion, updateText;
	final Map<String, String[]> channels = new LinkedHashMap<String, String[]>();
	final Map<String, String[]> videos = new LinkedHashMap<String, String[]>();
	/** Source addresses the transcode service knows, each with the file it makes of it. */
	final Map<String, String> sources = new HashMap<String, String>();
	/** Sizes of the files served under /file/. */
	final Map<String, Integer> files = new HashMap<String, Integer>();
	final Set<String> transcodeAsked = new HashSet<String>();
	final Map<String, Integer> hits = new HashMap<String, Integer>();
	final AtomicInteger tokens = new AtomicInteger();

	public VideoService(String catalog) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		self = "http://127.0.0.1:" + port() + "/";
		for (String line : Files.readAllLines(Paths.get(catalog), StandardCharsets.UTF_8)) {
			int eq = line.indexOf('=');
			if (line.startsWith("#") || eq < 0) {
				continue;
			}
			String[] f = line.substring(eq + 1).split("\\|");
			String kind = line.substring(0, eq);
			if (kind.equals("app")) {
				appVersion = f[0];
				updateText = f[1];
			} else if (kind.equals("channel")) {
				channels.put(f[0], f);
			} else if (kind.equals("video")) {
				videos.put(f[0], f);
				int parts = Integer.parseInt(f[7]);
				for (int i = 1; i <= parts; i++) {
					String name = parts == 1 ? f[0] : f[0] + "_" + i;
					int size = Integer.parseInt(f[5]) / parts;
					files.put(name + ".mp4", size);
					if (f[6].equals("yes")) {
						sources.put(SOURCES + name + ".flv", self + "file/" + name + ".mp4");
					}
				}
			}
		}
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** Forgets the requests seen so far, as a freshly started service would. */
	public void reset() {
		synchronized (transcodeAsked) {
			transcodeAsked.clear();
		}
		synchronized (hits) {
			hits.clear();
		}
	}

	/** How often the path was asked for. */
	public int hits(String path) {
		synchronized (hits) {
			return hits.getOrDefault(path, 0);
		}
	}

	void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		synchronized (hits) {
			hits.merge(path, 1, Integer::sum);
		}
		String name = path.substring(path.lastIndexOf('/') + 1);
		if (path.startsWith("/file/") && files.containsKey(name)) {
			sendFile(ex, name, files.get(name));
		} else if (name.endsWith(".png") || name.endsWith(".jpg")) {
			send(ex, 200, "image/png", png(name.hashCode()));
		} else {
			String xml = feed(name, q);
			if (xml == null) {
				send(ex, 404, "text/plain", new byte[0]);
			} else {
				send(ex, 200, "text/xml; charset=utf-8", ("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<feed>"
						+ xml + "</feed>").getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	String feed(String name, Map<String, String> q) {
		String token = q.getOrDefault("token", "");
		int page = Integer.parseInt(q.getOrDefault("p", "1"));
		switch (name) {
		case "getToken.jsp":
			return el("token", "t" + tokens.incrementAndGet() + "-" + q.get("HardwareType").hashCode());
		case "update_info.xml":
			return "<app type=\"android_91_casee\" version=\"" + appVersion + "\" info=\"" + esc(updateText) + "\"/>";
		case "Recommend.do": {
			StringBuilder b = new StringBuilder(el("usestreaming", "true") + el("usedownload", "true"));
			b.append("<item type=\"image\">").append(el("imgurl", IMAGES + "banner/top.png")).append("</item>");
			for (String[] c : channels.values()) {
				b.append(channel(c));
			}
			List<String[]> list = new ArrayList<String[]>();
			for (String[] v : videos.values()) {
				if (v[8].equals("yes")) {
					list.add(v);
				}
			}
			return b.append(page(list, page, SITE + "Recommend.do?token=" + token)).toString();
		}
		case "channel.do": {
			StringBuilder b = new StringBuilder();
			for (String[] c : channels.values()) {
				b.append(channel(c));
			}
			return b.toString();
		}
		case "list.do": {
			List<String[]> list = new ArrayList<String[]>();
			for (String[] v : videos.values()) {
				if (v[1].equals(q.get("cid"))) {
					list.add(v);
				}
			}
			return page(list, page, SITE + "list.do?cid=" + q.get("cid"));
		}
		case "search.do": {
			List<String[]> list = new ArrayList<String[]>();
			for (String[] v : videos.values()) {
				if (v[2].toLowerCase().contains(q.getOrDefault("q", "").toLowerCase())) {
					list.add(v);
				}
			}
			// The app adds its own "more" row to search results.
			return page(list, page, null);
		}
		case "detail.do":
			return detail(videos.get(q.get("vid")));
		case "wapi3":
			return transcode(q.get("url"));
		default:
			return null;
		}
	}

	String channel(String[] c) {
		return "<item type=\"channel\">" + el("caption", c[1]) + el("description", c[2])
				+ el("icon", IMAGES + "channel/" + c[0] + ".png") + el("url", SITE + "list.do?cid=" + c[0] + "&p=1")
				+ "</item>";
	}

	/** Page p of the videos, with a nextpage item while more remain (none when next is null). */
	String page(List<String[]> list, int p, String next) {
		StringBuilder b = new StringBuilder();
		for (int i = (p - 1) * PAGE; i < Math.min(list.size(), p * PAGE); i++) {
			String[] v = list.get(i);
			b.append("<item type=\"video_list\">").append(el("id", v[0])).append(el("type", "1"))
					.append(el("caption", v[2])).append(el("duration", v[4])).append(el("description", v[3]))
					.append(el("icon", IMAGES + "video/" + v[0] + ".png"))
					.append(el("url", SITE + "detail.do?vid=" + v[0] + "&token=%s")).append("</item>");
		}
		if (next != null && list.size() > p * PAGE) {
			b.append("<item type=\"nextpage\">").append(el("url", next + "&p=" + (p + 1))).append("</item>");
		}
		return b.toString();
	}

	String detail(String[] v) {
		if (v == null) {
			return "";
		}
		boolean done = v[6].equals("done");
		int parts = Integer.parseInt(v[7]);
		StringBuilder path = new StringBuilder();
		for (int i = 1; i <= parts; i++) {
			String name = parts == 1 ? v[0] : v[0] + "_" + i;
			path.append(i > 1 ? "," : "").append(done ? self + "file/" + name + ".mp4" : SOURCES + name + ".flv");
		}
		return "<item type=\"video_detail\">" + el("vid", v[0]) + el("srctype", done ? "1000" : "1")
				+ el("title", v[2]) + el("videosize", v[5]) + el("desc", v[3]) + el("videopath", path.toString())
				+ el("coverurl", IMAGES + "cover/" + v[0] + ".png")
				+ el("streamingpath", done ? self + "file/" + v[0] + ".mp4" : "") + "</item>";
	}

	/** Not complete the first time a known source is asked about, complete from then on. */
	String transcode(String source) {
		String file = sources.get(source);
		if (file == null) {
			return "<result>" + el("error", "Unknown source: " + source) + "</result>";
		}
		boolean first;
		synchronized (transcodeAsked) {
			first = transcodeAsked.add(source);
		}
		if (first) {
			return "<result>" + el("complete", "false") + el("percentagedone", "40") + "</result>";
		}
		return "<result>" + el("complete", "true") + el("downloadurl", file) + el("highresurl", file + "?stream=1")
				+ el("icon2", IMAGES + "cover/" + file.hashCode() + ".png") + "</result>";
	}

	/** Bytes of the given size, the same on every request; a Range is answered 206, or 416 past the end. */
	void sendFile(HttpExchange ex, String name, int size) throws IOException {
		byte[] all = fileBytes(name, size);
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range == null) {
			send(ex, 200, "video/mp4", all);
			return;
		}
		int from = Integer.parseInt(range.replaceAll("bytes=(\\d+)-.*", "$1"));
		if (from >= size) {
			ex.getResponseHeaders().set("Content-Range", "bytes */" + size);
			send(ex, 416, "text/plain", new byte[0]);
			return;
		}
		ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (size - 1) + "/" + size);
		byte[] rest = new byte[size - from];
		System.arraycopy(all, from, rest, 0, rest.length);
		send(ex, 206, "video/mp4", rest);
	}

	/** The bytes of a served file. */
	public static byte[] fileBytes(String name, int size) {
		byte[] all = new byte[size];
		for (int i = 0; i < size; i++) {
			all[i] = (byte) (i * 31 + name.hashCode());
		}
		return all;
	}

	void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return q;
	}

	static String el(String name, String text) {
		return "<" + name + ">" + esc(text) + "</" + name + ">";
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	/** A 16x16 PNG of one colour. */
	static byte[] png(int colour) {
		byte[] raw = new byte[16 * (1 + 16 * 3)];
		for (int i = 0; i < raw.length; i++) {
			int x = i % 49;
			raw[i] = x == 0 ? 0 : (byte) (colour >> (8 * ((x - 1) % 3)));
		}
		Deflater d = new Deflater();
		d.setInput(raw);
		d.finish();
		byte[] z = new byte[raw.length + 64];
		z = java.util.Arrays.copyOf(z, d.deflate(z));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
		chunk(out, "IHDR", new byte[] {0, 0, 0, 16, 0, 0, 0, 16, 8, 2, 0, 0, 0});
		chunk(out, "IDAT", z);
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		out.writeBytes(java.nio.ByteBuffer.allocate(4).putInt(data.length).array());
		out.writeBytes(t);
		out.writeBytes(data);
		out.writeBytes(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}
}
