package pub.prt;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Session;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Reads the message bundles of the pub.prt services in the locale of the calling session.
 */
public class BundleUtil {

	private BundleUtil() {
	}

	/**
	 * The bundle of the given base name (for example "pub.prt.DebuggerMessages", the properties
	 * file pub/prt/DebuggerMessages.properties) in the locale of the current session, or in the
	 * default locale when the thread runs in no session.
	 */
	public static ResourceBundle getBundle(String name) {
		Session session = InvokeState.getCurrentSession();
		Locale locale = (session == null || session.getLocale() == null) ? Locale.getDefault() : session.getLocale();
		return ResourceBundle.getBundle(name, locale);
	}

	/**
	 * The text of key in bundle. A key the bundle lacks gives the key itself, so a message is
	 * never lost.
	 */
	public static String getString(ResourceBundle bundle, String key) {
		try {
			return bundle.getString(key);
		}
		catch (MissingResourceException e) {
			return key;
		}
	}
}
