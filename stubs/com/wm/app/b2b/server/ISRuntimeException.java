// Stand-in for the host API: the unchecked error of the server runtime.
package com.wm.app.b2b.server;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class ISRuntimeException extends RuntimeException {
    public ISRuntimeException(String message) {
        super(message);
    }

    public ISRuntimeException(Throwable cause) {
        super(cause.getMessage(), cause);
    }

    /** The message is the bundle's text for the key, or the key itself when the bundle has none. */
    public ISRuntimeException(String key, String bundleName) {
        super(lookup(key, bundleName));
    }

    private static String lookup(String key, String bundleName) {
        try {
            return ResourceBundle.getBundle(bundleName).getString(key);
        } catch (MissingResourceException | NullPointerException e) {
            return key;
        }
    }
}
