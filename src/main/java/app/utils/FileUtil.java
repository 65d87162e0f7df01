package app.utils;

import app.core.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

/**
 * Reads files as text or as Base64.
 */
public class FileUtil {

	/**
	 * @return the bytes of the file as Base64 text, or "" when the file cannot be read
	 */
	public static String fileToBase64String(File file) {
		try {
			return Base64.getEncoder().encodeToString(Files.readAllBytes(file.toPath()));
		} catch (IOException e) {
			Logger.get().logError("File", "Could not read " + file.getAbsolutePath() + ": " + e.getMessage());
			// An unreadable file and an empty file both give "".
			return "";
		}
	}

	/**
	 * Unlike fileToBase64String, failures reach the caller as IOException.
	 */
	public static String readFile(String path, Charset encoding) throws IOException {
		return new String(Files.readAllBytes(Paths.get(path)), encoding);
	}
}
