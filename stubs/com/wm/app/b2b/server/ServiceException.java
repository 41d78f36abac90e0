// Stand-in for the host API: the checked error of a service.
package com.wm.app.b2b.server;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class ServiceException extends Exception {
    public ServiceException(String message) {
        super(message);
    }

    public ServiceException(Throwable cause) {
        super(cause.getMessage(), cause);
    }

    /** The message is the bundle's pattern for the key, formatted with the arguments. */
    public ServiceException(Class bundleClass, String key, String prodGroup, Object[] args) {
        super(format(bundleClass, key, args));
    }

    public ServiceException(Class bundleClass, String key, String prodGroup, Throwable cause, Object[] args) {
        super(format(bundleClass, key, args), cause);
    }

    static String format(Class bundleClass, String key, Object[] args) {
        try {
            ResourceBundle bundle = ResourceBundle.getBundle(bundleClass.getName());
            return MessageFormat.format(bundle.getString(key), args == null ? new Object[0] : args);
        } catch (MissingResourceException e) {
            return key;
        }
    }
}
