package app.utils;

import app.core.logging.Logger;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * Plain HTTP requests.
 */
public class HttpUtils {

	/**
	 * One client for all requests; connecting may take 10 seconds, the whole request 30.
	 */
	private static final HttpClient client = HttpClient.newBuilder()
			.connectTimeout(Duration.ofSeconds(10))
			.followRedirects(HttpClient.Redirect.NORMAL)
			.build();

	/**
	 * @return the body of the answer to a GET request, read as UTF-8, or null when the request fails
	 */
	public static String doGetRequestUtf8(String url) {
		try {
			HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(30)).GET().build();
			// The body is returned whatever the status code, so an error page comes back as text
			// too.
			return client.send(request, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).body();
		} catch (IOException | IllegalArgumentException e) {
			Logger.get().logError("HTTP", "GET " + url + " failed: " + e.getMessage());
		} catch (InterruptedException e) {
			// Restores the interrupt flag and returns null without logging.
			Thread.currentThread().interrupt();
		}
		return null;
	}
}
