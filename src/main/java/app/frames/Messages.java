package app.frames;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The texts the program shows, read from the messages bundle.
 */
public class Messages {

	private static final String BUNDLE_NAME = "app.frames.messages";

	private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);

	private Messages() {
	}

	/**
	 * @return the text with this key, or !key! when the bundle has none
	 */
	public static String getString(String key) {
		try {
			return RESOURCE_BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			// A missing key shows on screen as !key! instead of throwing, so the window still
			// opens.
			return '!' + key + '!';
		}
	}

	/**
	 * @return the text with this key, {0} and {1} filled with the two values
	 */
	public static String getString(String key, String arg1, String arg2) {
		// This is plain text replacement: a null argument prints as "null", and a {1} inside arg1
		// is itself replaced by arg2.
		return getString(key).replace("{0}", String.valueOf(arg1)).replace("{1}", String.valueOf(arg2));
	}
}
