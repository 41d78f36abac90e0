/*
 * Round-trips a StepState through IDataBinCoder, the binary coding the store uses, and checks that
 * every field set here, the join map included, comes back equal.
 */
package com.wm.app.prt.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.wm.util.coder.IDataBinCoder;
import java.util.HashMap;
import java.util.Map;
import org.junit.jupiter.api.Test;

class StepStateTest {

    @Test
    void stepStateSurvivesTheBinaryCodingOfTheStore() throws Exception {
        StepState state = new StepState("P1", "S2");
        state.setTryCount(3);
        state.setLoopCounter(7);
        Map<String, Object> join = new HashMap<>();
        join.put("T1", Boolean.TRUE);
        state.setJoinState(join);

        IDataBinCoder coder = new IDataBinCoder();
        StepState read = new StepState();
        // The fresh StepState takes its values only from the decoded IData, so an assert below
        // fails for any field that getIData or setIData leaves out.
        read.setIData(coder.decodeFromBytes(coder.encodeToBytes(state.getIData())));

        assertEquals("P1", read.getInstanceId());
        assertEquals("S2", read.getStepId());
        assertEquals(3, read.getTryCount());
        assertEquals(7, read.getLoopCounter());
        assertEquals(join, read.getJoinState());
    }
}
