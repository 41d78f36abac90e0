/*
 * Most tests run twice: with vol true, correlation lookups go to StorageMemory, and with vol
 * false, to CrossRef. The lock and suspension tests run only against the database, and sql lets
 * them age lock rows or install a refusing trigger directly. newInstance gives each test its own
 * instance id, so the tests share only the static lock settings and the cluster flag, both
 * restored in finally blocks. A lock acquire or status read is always paired with its release, or
 * with a releaseAll of the same kind.
 */
package com.wm.app.prt.storage;

import static com.wm.app.prt.TestServer.get;
import static org.junit.jupiter.api.Assertions.*;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.ProcessStatus;
import com.wm.app.prt.TestServer;
import com.wm.app.prt.audit.AuditLogging;
import com.wm.app.prt.event.*;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.timer.TimerEntry;
import com.wm.app.prt.util.ProcessData;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.*;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Storage rules for both tracking modes (memory, PostgreSQL), locks and cross-references; the cleaner: BackgroundWorkTest. */
public class StorageRulesTest {

    /**
     * Every instance here is created under this one model, and getModelId must return it. STEP is
     * passed as the last argument of each timer call; a timer entry is found only under the same
     * value.
     */
    static final ModelIdentifier MID = new ModelIdentifier("test.Debug", "1");
    static final int STEP = 2;

    static {
        TestServer.init();
    }

    /**
     * The id is a fresh unique id plus ":1". The ProcessData external id "ext" is read back later
     * from the process stack.
     */
    static String newInstance(boolean vol) throws ProcessException {
        String pid = AuditLogging.newUniqueId() + ":1";
        Storage.createProcessInstance(pid, MID, new ProcessData(0, "ext"), vol);
        return pid;
    }

    /** The rows changed, or the first value selected. */
    public static int sql(String statement, String... params) throws Exception {
        // Parameters are bound as strings from index 1 in order.
        try (Connection conn = StorageJDBC.connectToProcessEngine(); PreparedStatement stmt = conn.prepareStatement(statement)) {
            for (int i = 0; i < params.length; i++) {
                stmt.setString(i + 1, params[i]);
            }
            // The check is case-sensitive: only statements starting with lowercase "select" are
            // queried; all others run as updates and return the row count.
            if (!statement.startsWith("select")) {
                return stmt.executeUpdate();
            }
            try (ResultSet rs = stmt.executeQuery()) {
                // Only the first column of the first row is returned; a query with no rows makes
                // getInt fail with SQLException.
                rs.next();
                return rs.getInt(1);
            }
        }
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void statusStackAndStepStateOfAnInstance(boolean vol) throws Exception {
        String pid = newInstance(vol);
        assertEquals(1, Storage.getStatus(pid, false, vol).getStatus());
        assertEquals(MID, Storage.getModelId(pid, vol));
        // The test expects a new instance to have thread count 1, which updateTrack raises by its
        // argument: 1 + 2 = 3, both as its result and as the stored count.
        assertEquals(3, Storage.updateTrack(pid, 2, vol));
        assertEquals(3, Storage.getProcessThreadCount(pid, vol));

        ProcessStatus held = Storage.getStatus(pid, true, vol);
        // A getStatus with true holds the status lock, so this second call on another thread must
        // still be waiting after 300 ms.
        FutureTask<ProcessStatus> second = new FutureTask<>(() -> Storage.getStatus(pid, true, vol));
        new Thread(second).start();
        assertThrows(TimeoutException.class, () -> second.get(300, TimeUnit.MILLISECONDS), "the status lock is held");
        held.setStatus(2);
        // Releasing with false discards the status 2, so the waiting thread reads the stored 1.
        // Releasing with true then saves 5.
        Storage.releaseStatus(held, false, vol);
        ProcessStatus next = second.get(10, TimeUnit.SECONDS);
        assertEquals(1, next.getStatus(), "released without saving");
        next.setStatus(5);
        Storage.releaseStatus(next, true, vol);
        assertEquals(5, Storage.getStatus(pid, false, vol).getStatus());

        // For vol false, the instance's memory cache entry is cleaned up first, so the stack read
        // below happens after that cleanup.
        if (!vol) {
            StorageMemory.cacheCleanup(pid);
        }
        assertEquals("ext", Storage.getProcessStack(pid, vol).getExternalId());

        StepState state = Storage.getStepState(pid, "S1", vol);
        state.setTryCount(3);
        state.setJoinState(new HashMap<>(Map.of("T1", Boolean.TRUE)));
        // Saving clears the dirty flag. The second save changes only the loop counter, yet the
        // reads below still see try count 3 and the join map, so a save keeps fields it did not
        // change.
        Storage.saveStepState(state, vol);
        assertFalse(state.isDirty());
        state.setLoopCounter(4);
        Storage.saveStepState(state, vol);
        StepState read = Storage.getStepState(pid, "S1", vol);
        assertEquals(3, Storage.getStepStateTryCount(pid, "S1", vol));
        assertEquals(4, read.getLoopCounter());
        assertEquals(Map.of("T1", Boolean.TRUE), read.getJoinState());
    }

    /**
     * The pipe value a tags each event, so heads can tell which event is at the front of a queue.
     */
    static Event transition(String pid, String from, int a) {
        return new TransitionEvent(pid, MID, from, "S2", IDataFactory.create(new Object[][] {{"a", a}}), false, true);
    }

    static List<Object> heads(String pid, Set<EventIdentifier> types, boolean vol) throws ProcessException {
        List<Object> values = new ArrayList<>();
        // Only queues of the given event types are read, one event per queue.
        for (Event evt : Storage.getStepEventData(pid, "S2", null, types, vol)) {
            values.add(get(((TransitionEvent) evt).getPipe(), "a"));
        }
        return values;
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void theStepQueueKeepsOneQueueAnEventType(boolean vol) throws Exception {
        String pid = newInstance(vol);
        for (Event evt : new Event[] {transition(pid, "S1", 1), transition(pid, "S1", 2), transition(pid, "S3", 3)}) {
            Storage.enqueueStepEvent(evt, vol);
        }
        // Events from the same source step share one type, so three events give two types: S1
        // (events 1 and 2) and S3 (event 3).
        EventIdentifier s1 = new EventIdentifier("S1", -1, -1, null);
        EventIdentifier s3 = new EventIdentifier("S3", -1, -1, null);
        Set<EventIdentifier> types = Storage.getStepEventTypes(pid, "S2", null, vol).keySet();
        assertEquals(Set.of(s1, s3), types);
        // The order of the queues is not fixed, so the heads are compared as a set.
        assertEquals(Set.of(1, 3), Set.copyOf(heads(pid, types, vol)));
        // the queues move up only once no event of the step is left at their heads
        Storage.dequeueStepEvents(pid, "S2", Set.of(s1), vol);
        // Trace: with head 1 of S1 removed, S1 shows nothing while 3 still heads S3. Only after 3
        // goes does event 2 surface.
        assertEquals(List.of(3), heads(pid, types, vol));
        Storage.dequeueStepEvents(pid, "S2", Set.of(s3), vol);
        assertEquals(List.of(2), heads(pid, types, vol));
        // Without a type set, the heads of every queue are removed, here the last event 2.
        Storage.dequeueStepEvents(pid, "S2", vol);
        assertTrue(Storage.getStepEventTypes(pid, "S2", null, vol).isEmpty());
        Storage.enqueueStepEvent(transition(pid, "S1", 4), vol);
        Storage.enqueueStepEvent(transition(pid, "S1", 5), vol);
        // Unlike the head-only calls, this empties whole queues, both 4 and 5 at once.
        Storage.dequeueAllStepEvents(pid, "S2", vol);
        assertTrue(Storage.getStepEventTypes(pid, "S2", null, vol).isEmpty());
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void timerEntriesAndTheNextExpiry(boolean vol) throws Exception {
        String pid = newInstance(vol);
        // The 1000L keeps the product in long arithmetic; the offset is 1000·3600·24·365·500 ≈
        // 1.58e13 ms, about 500 years.
        Date far = new Date(System.currentTimeMillis() + 1000L * 3600 * 24 * 365 * 500);
        TimerEntry entry = new TimerEntry(pid, "S1", 1, MID, far, STEP);
        entry.setPipe(IDataFactory.create(new Object[][] {{"a", "1"}}));
        Storage.setTimerEntry(entry, vol);
        // An entry is found only by the same instance, step, 1 and STEP; changing the 1 or STEP
        // finds nothing.
        assertTrue(Storage.hasTimerEntry(pid, "S1", 1, vol, STEP));
        assertFalse(Storage.hasTimerEntry(pid, "S1", 2, vol, STEP));
        assertFalse(Storage.hasTimerEntry(pid, "S1", 1, vol, 3));
        TimerEntry read = Storage.getTimerEntry(pid, "S1", 1, vol, STEP);
        assertEquals("1", get(read.getPipe(), "a"));
        // From just before far the next expiry is far, and from just after it is null, so the
        // search returns an expiry later than the given time.
        assertEquals(far, Storage.getNextExpiry(far.getTime() - 1));
        assertNull(Storage.getNextExpiry(far.getTime() + 1));
        Storage.removeTimerEntry(pid, "S1", 1, vol, STEP);
        assertFalse(Storage.hasTimerEntry(pid, "S1", 1, vol, STEP));
        // Once the entry is removed, no expiry after far − 1 is left.
        assertNull(Storage.getNextExpiry(far.getTime() - 1));
    }

    @Test
    void databaseLocksAreExclusiveAndReleasedByKind() throws Exception {
        // Two retries with no sleep make the second acquire fail fast. The init in finally puts
        // empty settings back for other tests.
        Properties retries = new Properties();
        retries.setProperty("watt.prt.maxdbretries", "2");
        retries.setProperty("watt.prt.sleepInterval", "0");
        StorageLock.init(retries);
        String pid = AuditLogging.newUniqueId() + ":1";
        try {
            new StorageProcLock(pid).acquire(null);
            assertTrue(StorageProcLock.isLocked(pid));
            // The lock is exclusive even for a new lock object on the same thread.
            assertThrows(ProcessException.class, () -> new StorageProcLock(pid).acquire(null));
            new StorageStepLock(pid, "S1").acquire();
            // A step lock's id is the instance id, "||", then the step id.
            assertTrue(StorageStepLock.isLocked(pid + "||S1"));
            // in a cluster, a step whose lock another holds is not entered
            StorageStepLock.acquire(pid + "||S2lock");
            // The cluster flag is static and shared, so it is reset in finally.
            Storage.isInCluster = true;
            try {
                assertThrows(ProcessException.class, () -> Storage.setStepLocked(pid, "S2"));
            } finally {
                Storage.isInCluster = false;
            }
            assertFalse(StorageProcLock.isLockExpired(pid));
            // The instance lock's row is pid||(nostep); moving its time back two hours must make
            // it count as expired.
            sql("update PRTPROCSTEPLOCK set LOCKTIME = LOCKTIME - interval '2 hours' where LOCKID = ?", pid + "||(nostep)");
            assertTrue(StorageProcLock.isLockExpired(pid));
            // Each releaseAll frees only its own kind: step locks go while the instance lock
            // stays.
            StorageStepLock.releaseAll();
            assertFalse(StorageStepLock.isLocked(pid + "||S1"));
            assertTrue(StorageProcLock.isLocked(pid));
            StorageProcLock.releaseAll();
            assertFalse(StorageProcLock.isLocked(pid));
        } finally {
            StorageLock.init(new Properties());
        }
    }

    @Test
    void aSuspensionWaitsOnlyWhileAnotherHoldsItsInstanceAndLetsItGoWhenItFails() throws Exception {
        String pid = newInstance(false);
        Object marker = new Object();
        FutureTask<Object> push = new FutureTask<>(() -> {
            Storage.pushSuspensionList(pid, pid, "S1");
            return null;
        });
        Thread thread = new Thread(push);
        synchronized (marker) {
            // a resume of the instance holds its marker and is done before the suspension waits
            StorageJDBC.syncvars.put(pid, marker);
            thread.start();
            assertTrue(TestServer.await(() -> thread.getState() == Thread.State.BLOCKED));
            marker.notifyAll();
            // The mapping is gone before the monitor is freed, and the push must then finish
            // within 10 seconds with no further notify.
            StorageJDBC.syncvars.remove(pid);
        }
        push.get(10, TimeUnit.SECONDS);
        // the database refuses the next insert
        sql("create function prt_refuse() returns trigger language plpgsql as $$ begin raise exception 'refused'; end $$");
        sql("create trigger prt_refuse before insert on PRTSTEPSUSPENSION for each row execute function prt_refuse()");
        try {
            assertThrows(ISRuntimeException.class, () -> Storage.pushSuspensionList(pid, pid, "S2"));
        } finally {
            // Dropping the function with cascade removes the trigger too.
            sql("drop function prt_refuse() cascade");
        }
        // After the failed insert, the same push must finish within 10 seconds, so the failure
        // left the instance free.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> Storage.pushSuspensionList(pid, pid, "S2"));
        Set<String> sids = new HashSet<>();
        Storage.getSuspensionList(pid).forEach(s -> sids.add(s.getSid()));
        // Both suspensions are stored, S1 from the first push and S2 from the retry.
        assertEquals(Set.of("S1", "S2"), sids);
    }

    static String mapped(String cid, boolean vol) throws ProcessException {
        // The memory lookup is used for vol true, and the CrossRef lookup for vol false.
        return vol ? StorageMemory.getCorrelatedPid(cid) : CrossRef.lookup(cid);
    }

    static void correlate(String pid, String cid, boolean required, boolean vol) throws ProcessException {
        // A null cid gives a document without the correlation field, to test the required flag.
        IData doc = IDataFactory.create(cid == null ? new Object[0][] : new Object[][] {{CrossRef.CORRELATION_FIELD, cid}});
        CrossRef.correlate(pid, null, "Doc", "t:Doc", doc, required, vol);
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void aCorrelationIdMapsToOneProcess(boolean vol) throws Exception {
        String cid = AuditLogging.newUniqueId();
        String pid = AuditLogging.newUniqueId();
        correlate(pid + ":1", cid, true, vol);
        assertEquals(pid + ":1", mapped(cid, vol));
        // The same base id with iteration 2 replaces the mapping, while a different instance with
        // the same id is refused.
        correlate(pid + ":2", cid, true, vol);
        assertEquals(pid + ":2", mapped(cid, vol), "a later iteration takes the id over");
        assertThrows(ProcessException.class, () -> correlate("other:1", cid, true, vol));
        // A missing id is accepted when not required and refused when required.
        correlate("other:1", null, false, vol);
        assertThrows(ProcessException.class, () -> correlate("other:1", null, true, vol));
        // Unmapping the current holder leaves the id unmapped in either mode.
        CrossRef.unmap(pid + ":2", vol);
        assertNull(mapped(cid, vol));
    }
}
