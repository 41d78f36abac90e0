// Stand-in for the host API: the host's base exception and its stack-trace helper.
package com.wm.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class FwException extends Exception {
    public FwException(String message) {
        super(message);
    }

    public static String stack(Throwable t) {
        StringWriter out = new StringWriter();
        t.printStackTrace(new PrintWriter(out));
        return out.toString();
    }
}
