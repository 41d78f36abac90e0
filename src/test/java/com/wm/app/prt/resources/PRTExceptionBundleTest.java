/*
 * Checks that an exception constant is a plain message-id string and that a ServiceException built
 * from the bundle class, a constant and arguments renders the formatted message text.
 */
package com.wm.app.prt.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.wm.app.b2b.server.ServiceException;
import org.junit.jupiter.api.Test;

class PRTExceptionBundleTest {

    @Test
    void messageIdsAreTheBaseNumberPlusTheirOffsetAndFormatTheirArguments() {
        assertEquals("9123", PRTExceptionConstants.EXC_MISSING_PARAM);
        ServiceException e = new ServiceException(PRTExceptionBundle.class,
            PRTExceptionConstants.EXC_PROC_NOT_FOUND, "PRT", new Object[] {"P1"});
        assertEquals("Process instance P1 could not be found", e.getMessage());
    }
}
