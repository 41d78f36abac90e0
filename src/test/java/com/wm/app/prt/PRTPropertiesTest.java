/*
 * Checks how PRTProperties.init reads its flags and the correlation retry count from a Properties
 * object. Each test reuses one Properties and calls init again after every change, so later
 * asserts see the keys set earlier. A flag leaves its default only for the word opposite to it, in
 * any case; a bad number keeps the last count.
 */
package com.wm.app.prt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;
import org.junit.jupiter.api.Test;

class PRTPropertiesTest {

    @Test
    void flagsFollowTheirDefaultsUnlessTheOppositeWordIsGiven() {
        Properties props = new Properties();
        // With no keys set, every flag takes its default.
        PRTProperties.init(props);
        assertFalse(PRTProperties.isUploadMetadata());
        assertTrue(PRTProperties.isEnableRestartTrigger());
        assertTrue(PRTProperties.useNewEscalationPolicy());

        props.setProperty("watt.prt.uploadMetadata", "TRUE");
        // "no" is not the opposite word "false", so the restart trigger stays on.
        props.setProperty("watt.prt.enableRestartTrigger", "no");
        props.setProperty("watt.prt.useDeprecatedExceptionPolicy", "true");
        PRTProperties.init(props);
        assertTrue(PRTProperties.isUploadMetadata());
        assertTrue(PRTProperties.isEnableRestartTrigger());
        assertFalse(PRTProperties.useNewEscalationPolicy());

        // "False" matches regardless of case and turns the flag off.
        props.setProperty("watt.prt.enableRestartTrigger", "False");
        PRTProperties.init(props);
        assertFalse(PRTProperties.isEnableRestartTrigger());
    }

    @Test
    void correlationRetryCountIsAtLeastTwoAndKeptOnBadInput() {
        Properties props = new Properties();
        props.setProperty("watt.prt.maxCorrelationRetry", "5");
        PRTProperties.init(props);
        assertEquals(5, PRTProperties.getCorrelationRetryCount());

        // "many" does not parse, so the 5 from the previous init stays.
        props.setProperty("watt.prt.maxCorrelationRetry", "many");
        PRTProperties.init(props);
        assertEquals(5, PRTProperties.getCorrelationRetryCount());

        // 0 is raised to the floor of 2.
        props.setProperty("watt.prt.maxCorrelationRetry", "0");
        PRTProperties.init(props);
        assertEquals(2, PRTProperties.getCorrelationRetryCount());
    }
}
