/*
 * Stand-in for the update server that the desktop program asks for the newest version of its build track.
 * It serves GET /request_update_info.php?seed=...&currentversion=...&build=release|beta|alpha[&os=...] on
 * 127.0.0.1 and answers, in plain text and in one write, the newest release of the requested track found
 * in a releases file: line 1 the version, line 2 its what's-new URL (empty when it has none), then its
 * message lines. A track without a release gets 404. The file is read again on every request, so an edit
 * changes the next answer. Every request is printed.
 *
 * Releases file, one release a line (blank lines and lines starting with # are skipped):
 *   <track> <version> [<whats-new-url> or -] [| message line]...
 *   e.g.  alpha 3.1.8.2.1 http://127.0.0.1/whatsnew.html | Faster pages | New icons
 *
 * Run: java stubs/StandInUpdateServer.java --releases releases.txt [--port 8089]
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public class StandInUpdateServer {

	static Path releases;

	public static void main(String[] args) throws Exception {
		int port = 8089;
		for (int i = 0; i < args.length; i++) {
			switch (args[i]) {
				case "--port": port = Integer.parseInt(args[++i]); break;
				case "--releases": releases = Path.of(args[++i]); break;
				default: throw new IllegalArgumentException("Unknown option " + args[i]);
			}
		}
		if (releases == null) {
			throw new IllegalArgumentException("Usage: java stubs/StandInUpdateServer.java --releases FILE [--port N]");
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/request_update_info.php", StandInUpdateServer::answer);
		server.start();
		System.out.println("Update server on http://127.0.0.1:" + port + "/request_update_info.php, releases from " + releases);
	}

	static void answer(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		System.out.println("Request: " + exchange.getRequestURI());
		String track = "release";
		for (String pair : query == null ? new String[0] : query.split("&")) {
			if (pair.startsWith("build=")) {
				track = URLDecoder.decode(pair.substring(6), StandardCharsets.UTF_8);
			}
		}
		String reply = newest(track, Files.readAllLines(releases, StandardCharsets.UTF_8));
		byte[] body = reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(reply == null ? 404 : 200, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
		System.out.println("Answer: " + (reply == null ? "404, no release for track " + track : reply.replace("\n", " / ")));
	}

	/** @return the reply for the newest release of the track, or null when the file has none */
	static String newest(String track, List<String> lines) {
		String best = null;
		long[] bestVersion = null;
		for (String line : lines) {
			String trimmed = line.trim();
			if (trimmed.isEmpty() || trimmed.startsWith("#")) {
				continue;
			}
			String[] parts = trimmed.split("\\|");
			String[] head = parts[0].trim().split("\\s+");
			if (head.length < 2 || !head[0].equalsIgnoreCase(track)) {
				continue;
			}
			long[] version = parse(head[1]);
			if (bestVersion != null && compare(version, bestVersion) <= 0) {
				continue;
			}
			StringBuilder reply = new StringBuilder(head[1]).append('\n');
			reply.append(head.length > 2 && !head[2].equals("-") ? head[2] : "").append('\n');
			for (int i = 1; i < parts.length; i++) {
				reply.append(parts[i].trim()).append('\n');
			}
			best = reply.toString();
			bestVersion = version;
		}
		return best;
	}

	/** major.minor.bugFix.trackId.trackVersion; the track id is left out of the order */
	static long[] parse(String version) {
		String[] parts = version.split("\\.");
		long[] result = new long[4];
		int[] positions = { 0, 1, 2, 4 };
		for (int i = 0; i < positions.length; i++) {
			if (positions[i] < parts.length && !parts[positions[i]].isBlank()) {
				result[i] = Long.parseLong(parts[positions[i]].trim());
			}
		}
		return result;
	}

	static int compare(long[] a, long[] b) {
		for (int i = 0; i < a.length; i++) {
			if (a[i] != b[i]) {
				return Long.compare(a[i], b[i]);
			}
		}
		return 0;
	}
}
