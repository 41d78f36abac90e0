package com.wm.app.prt;

import static com.wm.app.prt.TestServer.await;
import static com.wm.app.prt.TestServer.publish;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.jupiter.api.Test;
import prttest.join;

/**
 * The rules a run rests on, through test.Join: S1 (no service) sends to A (when a is yes) and to B; both go
 * to J (join A &amp; B) and to K (join A ^ B); K calls the process test.Child (C2) and goes on to F.
 */
class ProcessRulesTest {

    static {
        TestServer.init();
    }

    static List<String> sorted(String run) {
        List<String> steps = new ArrayList<>(join.ran.getOrDefault(run, List.of()));
        Collections.sort(steps);
        return steps;
    }

    @Test
    void joinsWaitForTheirBranchesAndACalledProcessReturnsToItsCaller() throws Exception {
        publish("prttest:Split", new Object[][] {{"id", "both"}, {"a", "yes"}});
        publish("prttest:Split", new Object[][] {{"id", "one"}, {"a", "no"}});
        // the and-join runs once both branches arrived, a branch not taken counting as a dead path;
        // the xor-join runs once, for the first branch taken; the call returns before F
        assertTrue(await(() -> sorted("both").equals(List.of("A", "B", "C2", "F", "J", "K"))), "ran " + join.ran.get("both"));
        assertTrue(await(() -> sorted("one").equals(List.of("B", "C2", "F", "J", "K"))), "ran " + join.ran.get("one"));
        List<String> both = join.ran.get("both");
        assertTrue(both.indexOf("C2") < both.indexOf("F"));
        Thread.sleep(500);
        assertEquals(6, join.ran.get("both").size(), "no step ran twice");
    }
}
