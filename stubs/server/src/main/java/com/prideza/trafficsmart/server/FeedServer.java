// Stands in for the app's outside servers: camera feed, Dallas feed, log upload, free trial, messages and the like page.
package com.prideza.trafficsmart.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Serves the feeds from the files in stubs/server/data (read again on every request) and keeps what
 * the app sends under target/server. Run alone: java stubs/server/src/main/java/com/prideza/trafficsmart/server/FeedServer.java
 * ("raw DIR" instead writes the app's bundled raw data into DIR).
 */
public class FeedServer {
	public static final int PORT = 18080;
	static final File DATA = new File("stubs/server/data");
	static final File WORK = new File("target/server");
	static final String UTF8 = "UTF-8";

	/** Every logstr posted to /applog, oldest first. Also appended to target/server/applog.txt. */
	public static final List<String> logs = Collections.synchronizedList(new ArrayList<String>());

	static HttpServer server;
	static ExecutorService executor;
	static String base;

	public static synchronized void start(int port) throws IOException {
		System.setProperty("java.awt.headless", "true");
		WORK.mkdirs();
		base = "http://localhost:" + port;
		// Binds only the loopback address, so unlike the public feed servers, only clients on the
		// same machine can reach these feeds.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", FeedServer::handle);
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		server.start();
	}

	public static synchronized void stop() {
		server.stop(0);
		executor.shutdownNow();
		server = null;
	}

	public static void main(String[] args) throws Exception {
		if (args.length == 2 && "raw".equals(args[0])) {
			writeRaw(new File(args[1]), "http://localhost:" + PORT);
			return;
		}
		start(PORT);
		System.out.println("serving " + DATA + " on " + base);
	}

	static void handle(HttpExchange x) throws IOException {
		try {
			String path = x.getRequestURI().getPath();
			Map<String, String> query = parseForm(x.getRequestURI().getRawQuery());
			String[] camera;
			if (path.equals("/cities")) {
				send(x, "text/xml; charset=UTF-8", cityXML().getBytes(UTF8));
			}
			else if (path.equals("/cameras")) {
				send(x, "text/xml; charset=UTF-8", cameraXML(query.get("city"), base).getBytes(UTF8));
			}
			else if (path.startsWith("/image/") && (camera = findCamera(path.substring(7))) != null) {
				boolean full = path.endsWith("-full.jpg");
				send(x, "image/jpeg", image(camera[0], camera[2], full ? 320 : 160, full ? 240 : 120));
			}
			else if (path.equals("/dallas.txt")) {
				send(x, "text/plain; charset=UTF-8", dallasFeed(base).getBytes(UTF8));
			}
			else if (path.startsWith("/dallas/") && (camera = findDallasCamera(path.substring(8))) != null) {
				send(x, "image/jpeg", image(camera[0], camera[1] + " - " + camera[2], 320, 240));
			}
			else if (path.equals("/applog") && "POST".equals(x.getRequestMethod())) {
				String log = parseForm(new String(x.getRequestBody().readAllBytes(), UTF8)).get("logstr");
				keepLog(log);
				send(x, "text/plain", "OK".getBytes(UTF8));
			}
			else if (path.equals("/trial") && query.get("id") != null) {
				send(x, "text/plain", ("start=" + trialStart(query.get("id")) + "\n").getBytes(UTF8));
			}
			else if (path.matches("/(sysmsg|expiredmsg)_[^/]+\\.txt|/like\\.html") && new File(DATA, path.substring(1)).isFile()) {
				send(x, path.endsWith(".html") ? "text/html; charset=UTF-8" : "text/plain; charset=UTF-8",
						Files.readAllBytes(new File(DATA, path.substring(1)).toPath()));
			}
			else {
				x.sendResponseHeaders(404, -1);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			x.sendResponseHeaders(500, -1);
		}
		finally {
			x.close();
		}
	}

	/** Gzips the body when the request accepts gzip. */
	static void send(HttpExchange x, String type, byte[] body) throws IOException {
		String accept = x.getRequestHeaders().getFirst("Accept-Encoding");
		if (accept != null && accept.contains("gzip")) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			GZIPOutputStream gz = new GZIPOutputStream(bos);
			gz.write(body);
			gz.close();
			body = bos.toByteArray();
			x.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(200, body.length);
		x.getResponseBody().write(body);
	}

	static Map<String, String> parseForm(String s) throws IOException {
		Map<String, String> m = new HashMap<String, String>();
		if (s != null) {
			for (String p : s.split("&")) {
				int i = p.indexOf('=');
				if (i > 0) {
					m.put(URLDecoder.decode(p.substring(0, i), UTF8), URLDecoder.decode(p.substring(i + 1), UTF8));
				}
			}
		}
		return m;
	}

	/** Tab-separated lines of a data file. */
	static List<String[]> read(String name) throws IOException {
		List<String[]> list = new ArrayList<String[]>();
		for (String s : Files.readAllLines(new File(DATA, name).toPath())) {
			list.add(s.split("\t"));
		}
		return list;
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** cities.txt: code, name (ending in a state code), latitude, longitude[, alert]. */
	static String cityXML() throws IOException {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<cities>\n");
		for (String[] c : read("cities.txt")) {
			sb.append("<city code=\"").append(esc(c[0])).append("\" fullCityName=\"").append(esc(c[1])).append('"');
			if (c.length > 4) {
				sb.append(" alert=\"").append(esc(c[4])).append('"');
			}
			sb.append("><location latitude=\"").append(c[2]).append("\" longitude=\"").append(c[3]).append("\"/></city>\n");
		}
		return sb.append("</cities>\n").toString();
	}

	/** cameras.txt: webid, city code, name, orientation, tempdis, refresh rate (ms), provider, latitude, longitude. */
	static String cameraXML(String city, String base) throws IOException {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<cameras>\n");
		for (String[] c : read("cameras.txt")) {
			if (city == null || city.equals(c[1])) {
				sb.append("<camera webid=\"").append(esc(c[0])).append("\" cityCode=\"").append(esc(c[1]))
						.append("\" name=\"").append(esc(c[2])).append("\" orientation=\"").append(esc(c[3]))
						.append("\" tempdis=\"").append(c[4]).append("\" refreshRate=\"").append(c[5])
						.append("\" provider=\"").append(esc(c[6])).append("\"><location latitude=\"").append(c[7])
						.append("\" longitude=\"").append(c[8]).append("\"/><halfimage>").append(esc(imageURL(base, c[0], "half")))
						.append("</halfimage><fullimage>").append(esc(imageURL(base, c[0], "full"))).append("</fullimage></camera>\n");
			}
		}
		return sb.append("</cameras>\n").toString();
	}

	static String imageURL(String base, String webid, String size) {
		return base + "/image/" + webid + "-" + size + ".jpg";
	}

	/** name is "WEBID-half.jpg" or "WEBID-full.jpg". */
	static String[] findCamera(String name) throws IOException {
		for (String[] c : read("cameras.txt")) {
			if (name.equals(c[0] + "-half.jpg") || name.equals(c[0] + "-full.jpg")) {
				return c;
			}
		}
		return null;
	}

	/** dallas.txt: provider, refresh rate (ms), city code, then camera lines id, desc1, desc2, latitude, longitude. */
	static String dallasFeed(String base) throws IOException {
		StringBuilder sb = new StringBuilder(base).append("/dallas/\n");
		for (String s : Files.readAllLines(new File(DATA, "dallas.txt").toPath())) {
			sb.append(s).append('\n');
		}
		return sb.append("<end>\n").toString();
	}

	/** name is "ID_SingleFrame.jpg". */
	static String[] findDallasCamera(String name) throws IOException {
		List<String[]> lines = read("dallas.txt");
		for (String[] c : lines.subList(3, lines.size())) {
			if (name.equals(c[0] + "_SingleFrame.jpg")) {
				return c;
			}
		}
		return null;
	}

	/** A road scene whose cars move with the clock, with the camera's name and the time of the request. */
	static byte[] image(String id, String title, int w, int h) throws IOException {
		long now = System.currentTimeMillis();
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(new Color(0x9CC3E6));
		g.fillRect(0, 0, w, h / 3);
		g.setColor(new Color(0x5A6068));
		g.fillRect(0, h / 3, w, h - h / 3);
		int lane = (h - h / 3 - h / 6) / 3;
		g.setColor(Color.WHITE);
		for (int i = 1; i < 3; i++) {
			for (int x = (int) (now / 50 % 20) - 20; x < w; x += 20) {
				g.fillRect(x, h / 3 + i * lane, 10, 1 + h / 120);
			}
		}
		Random r = new Random(id.hashCode());
		for (int i = 0; i < 9; i++) {
			int speed = w / 8 + r.nextInt(w / 2);
			int x = (int) ((r.nextInt(w) + now * speed / 1000) % (w + w / 8)) - w / 8;
			g.setColor(new Color(r.nextInt(0x1000000)));
			g.fillRect(x, h / 3 + (i % 3) * lane + lane / 4, w / 8, lane / 2);
		}
		g.setColor(Color.BLACK);
		g.fillRect(0, h - h / 6, w, h / 6);
		g.setColor(Color.WHITE);
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, h / 14));
		g.drawString(title, 3, h - h / 12 - 1);
		g.drawString(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(now)), 3, h - 2);
		g.dispose();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", bos);
		return bos.toByteArray();
	}

	static synchronized void keepLog(String log) throws IOException {
		logs.add(log);
		Writer w = new OutputStreamWriter(new FileOutputStream(new File(WORK, "applog.txt"), true), UTF8);
		w.write(log);
		w.close();
	}

	/** The first time the id was asked for (kept in target/server/trial.properties), as yyyyMMddHHmmss in UTC-8. */
	static synchronized String trialStart(String id) throws IOException {
		File f = new File(WORK, "trial.properties");
		Properties p = new Properties();
		if (f.exists()) {
			FileInputStream in = new FileInputStream(f);
			p.load(in);
			in.close();
		}
		if (p.getProperty(id) == null) {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			sdf.setTimeZone(TimeZone.getTimeZone("Etc/GMT+8"));
			p.setProperty(id, sdf.format(new Date()));
			OutputStream out = new FileOutputStream(f);
			p.store(out, null);
			out.close();
		}
		return p.getProperty(id);
	}

	/** The app's bundled raw data, matching what the server hands out at base. */
	static void writeRaw(File dir, String base) throws IOException {
		dir.mkdirs();
		Files.copy(new File(DATA, "states.txt").toPath(), new File(dir, "states").toPath(), StandardCopyOption.REPLACE_EXISTING);
		StringBuilder gps = new StringBuilder();
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "trafficlandcamera")));
		List<String[]> cameras = read("cameras.txt");
		for (String[] city : read("cities.txt")) {
			gps.append(city[0]).append('\t').append(city[2]).append(',').append(city[3]).append('\n');
			StringBuilder sb = new StringBuilder();
			for (String[] c : cameras) {
				if (c[1].equals(city[0])) {
					sb.append(c[0]).append('\t').append(c[2]).append('\t').append(c[3]).append('\t').append(c[4]).append('\t')
							.append(c[5]).append('\t').append(c[6]).append('\t').append(c[7]).append('\t').append(c[8]).append('\t')
							.append(imageURL(base, c[0], "half")).append('\t').append(imageURL(base, c[0], "full")).append('\n');
				}
			}
			if (sb.length() > 0) {
				zip.putNextEntry(new ZipEntry(city[0]));
				zip.write(sb.toString().getBytes(UTF8));
				zip.closeEntry();
			}
		}
		zip.close();
		Files.write(new File(dir, "cities_gps").toPath(), gps.toString().getBytes(UTF8));
		Files.write(new File(dir, "tx_data").toPath(), dallasFeed(base).getBytes(UTF8));
	}
}
