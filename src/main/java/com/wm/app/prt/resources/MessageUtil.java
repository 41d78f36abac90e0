package com.wm.app.prt.resources;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Texts of the numbered messages, read from the bundle PRTMessageBundle (the properties file
 * com/wm/app/prt/resources/PRTMessageBundle.properties on the class path).
 * <p>
 * Key form: the key of message number n is the decimal text of n, without prefix or padding, so
 * message 518 has the key "518". General messages (server-wide events) and execution messages
 * (events of one process instance) share this one number space; a number that is used both ways
 * means the same thing (911: the instance does not exist or is not running). The bundle also holds
 * the non-numbered acs.* texts of the settings page, which are read by key directly.
 * <p>
 * Each text is a MessageFormat pattern whose {0}, {1}... are the arguments in the order the
 * callers pass them. A number without an entry gives "Message n" followed by the arguments, so a
 * log line is never lost.
 */
public final class MessageUtil {

    /** Base name of the bundle, as ResourceBundle.getBundle takes it. */
    private static final String BUNDLE_NAME = "com.wm.app.prt.resources.PRTMessageBundle";

    private MessageUtil() {
    }

    /** The bundle key of message number msgNum, e.g. "518" for 518. */
    public static String key(int msgNum) {
        return Integer.toString(msgNum);
    }

    /** General message msgNum in the default locale. */
    public static String getGeneralMsg(int msgNum, Object... args) {
        return getGeneralMsg(null, msgNum, args);
    }

    /** General message msgNum in the given locale; a null locale means the default locale. */
    public static String getGeneralMsg(Locale locale, int msgNum, Object... args) {
        return format(locale, msgNum, args);
    }

    /** Execution message msgNum in the default locale, as written to the logs. */
    public static String getExecutionMsg(int msgNum, Object[] args) {
        return format(null, msgNum, args);
    }

    private static String format(Locale locale, int msgNum, Object[] args) {
        Locale loc = locale == null ? Locale.getDefault() : locale;
        Object[] values = args == null ? new Object[0] : args;
        String pattern;
        try {
            pattern = ResourceBundle.getBundle(BUNDLE_NAME, loc).getString(key(msgNum));
        } catch (MissingResourceException e) {
            return values.length == 0 ? "Message " + msgNum
                : "Message " + msgNum + " " + Arrays.toString(values);
        }
        try {
            return new MessageFormat(pattern, loc).format(values);
        } catch (IllegalArgumentException e) {
            // An argument that does not fit its format element: show the pattern and the values.
            return pattern + " " + Arrays.toString(values);
        }
    }
}
