// Stand-in for the host API: the document describing the error of a failed invocation.
package com.wm.app.b2b.server;

import com.wm.util.FwException;
import com.wm.util.Values;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ErrorInfo extends Values {
    public ErrorInfo(Throwable t, InvokeState state, Object pipeline) {
        put("error", t.getLocalizedMessage());
        put("errorType", t.getClass().getName());
        put("errorDump", FwException.stack(t));
        put("threadID", Thread.currentThread().getName());
        put("time", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SS").format(new Date()));
        if (state.getUser() != null) {
            put("user", state.getUser().getName());
        }
        if (state.getSession() != null) {
            put("ssnid", state.getSession().getSessionID());
        }
        put("pipeline", pipeline);
    }

    public void setPipeline(Object pipeline) {
        put("pipeline", pipeline);
    }
}
