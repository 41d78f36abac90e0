package com.wm.app.prt;

import com.wm.app.prt.resources.PRTExceptionBundle;
import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A failure of the process engine. The message is the PRTExceptionBundle pattern of the message
 * id, formatted with the arguments; an empty pattern (NO_MSG) takes the cause's message.
 */
public class ProcessException extends Exception {

    public static final Class BUNDLE = PRTExceptionBundle.class;

    private final String msgId;
    private final Object[] args;

    public ProcessException(String msgId, Object... args) {
        this(null, msgId, args);
    }

    public ProcessException(Exception cause, String msgId, Object... args) {
        super(format(cause, msgId, args), cause);
        this.msgId = msgId;
        this.args = args;
    }

    public String getMsgId() {
        return msgId;
    }

    public Object[] getArgs() {
        return args;
    }

    private static String format(Exception cause, String msgId, Object[] args) {
        String text;
        try {
            text = MessageFormat.format(ResourceBundle.getBundle(BUNDLE.getName()).getString(msgId),
                args == null ? new Object[0] : args);
        } catch (MissingResourceException | IllegalArgumentException e) {
            text = msgId;
        }
        if ((text == null || text.isEmpty()) && cause != null) {
            return cause.getMessage();
        }
        return text;
    }
}
