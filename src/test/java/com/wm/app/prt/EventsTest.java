/*
 * These tests check control events, their handlers' server-ID rule, throwError, and events in the
 * step queue. Instances of test.Events start from an EventsJob document, and their first step
 * waits until `open` releases the job. Combined ids of the form id:iteration are split with
 * AuditLogging before they go to services. The handler tests send the same command stamped with
 * this server's id and with another id, and check that only the other one takes effect. The queue
 * test writes each kind of event to the step queue in both tracking modes and compares it field by
 * field with what is read back.
 */
package com.wm.app.prt;

import static com.wm.app.prt.TestServer.await;
import static com.wm.app.prt.TestServer.get;
import static com.wm.app.prt.TestServer.invoke;
import static com.wm.app.prt.TestServer.publish;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.prt.audit.AuditLogging;
import com.wm.app.prt.event.BizDocEvent;
import com.wm.app.prt.event.BizDocMetaData;
import com.wm.app.prt.event.DynamicCallActivityTransitionEvent;
import com.wm.app.prt.event.DynamicSubprocessTransitionEvent;
import com.wm.app.prt.event.Event;
import com.wm.app.prt.event.EventIdentifier;
import com.wm.app.prt.event.EventMetaData;
import com.wm.app.prt.event.PublishedDocEvent;
import com.wm.app.prt.event.PublishedDocMetaData;
import com.wm.app.prt.event.SubprocessTransitionMetaData;
import com.wm.app.prt.event.TransitionEvent;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.storage.StorageJDBC;
import com.wm.app.prt.util.IDataCodingUtil;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.junit.jupiter.api.Test;
import prttest.events;

/**
 * Control events published to the package's own triggers, the server-ID rule of their handlers,
 * throwError, and events in the step queue.
 */
class EventsTest {

    static {
        TestServer.init();
    }

    /** Starts an instance of test.Events whose first step waits on the job's gate; its combined id. */
    static String start(String job) throws Exception {
        publish("prttest:EventsJob", new Object[][] {{"id", job}});
        assertTrue(await(() -> events.pids.containsKey(job)), "no instance for " + job);
        return events.pids.get(job);
    }

    static String status(String pid) {
        try {
            // The combined id is split into instance id and iteration, the two inputs the status
            // service takes.
            return (String) get(invoke("wm.prt.monitor:getProcessStatus", new Object[][] {
                {"InstanceId", AuditLogging.getProcessID(pid)},
                {"InstanceIteration", String.valueOf(AuditLogging.getIteration(pid))}}), "status");
        } catch (Exception e) {
            // Null on failure lets the callers that poll simply try again.
            return null;
        }
    }

    static IData command(String pid, String action, String serverId) {
        // SERVERID stamps the command with its sender, and a null value leaves it unstamped.
        return IDataFactory.create(new Object[][] {
            {"ProcessInstanceID", AuditLogging.getProcessID(pid)},
            {"ProcessIteration", String.valueOf(AuditLogging.getIteration(pid))},
            {"ProcessModelID", "test.Events"}, {"ProcessModelVersion", "1"},
            {"Action", action}, {"SERVERID", serverId}});
    }

    static void open(String job) {
        // Releases the instance's first step so that it can run to its end.
        events.open(IDataFactory.create(new Object[][] {{"id", job}}));
    }

    @Test
    void aChangeCommandPublishedLocallyChangesTheInstanceStatus() throws Exception {
        String pid = start("published");
        // The command goes out through publish and reaches the handler through the package's
        // trigger, not through a direct call.
        invoke("pub.publish:publish", new Object[][] {{"documentTypeName", "wm.prt.status:ChangeCommand"},
            {"document", command(pid, "suspend", null)}});
        // Status "4" follows the suspend command.
        assertTrue(await(() -> "4".equals(status(pid))), "status " + status(pid));
        open("published");
    }

    @Test
    void handlersIgnoreCommandsStampedWithThisServersId() throws Exception {
        String own = StorageJDBC.getServerId();
        String pid = start("stamped");
        assertTrue(await(() -> "1".equals(status(pid))), "status " + status(pid));
        // Stamped with this server's id, the command is ignored and the status stays "1".
        invoke("wm.prt.status:handleChangeCommand", new Object[][] {{"wm.prt.status:ChangeCommand", command(pid, "suspend", own)}});
        assertEquals("1", status(pid));
        // Stamped with another server's id, the same command suspends the instance.
        invoke("wm.prt.status:handleChangeCommand", new Object[][] {{"wm.prt.status:ChangeCommand", command(pid, "suspend", "other:5555")}});
        assertEquals("4", status(pid));
        open("stamped");

        IData bad = IDataFactory.create(new Object[][] {{"ProcessInstanceID", "x"}, {"ProcessIteration", "x"}});
        // Stamped with this server's id, a bulk command with unusable fields is skipped without an
        // error. Unstamped, it is processed and throws.
        invoke("wm.prt.status:handleBulkChangeCommand", new Object[][] {{"wm.prt.status:ChangeCommandBulk",
            IDataFactory.create(new Object[][] {{"Commands", new IData[] {bad}}, {"SERVERID", own}})}});
        assertThrows(ServiceException.class, () -> invoke("wm.prt.status:handleBulkChangeCommand", new Object[][] {
            {"wm.prt.status:ChangeCommandBulk", IDataFactory.create(new Object[][] {{"Commands", new IData[] {bad}}})}}));

        ModelIdentifier model = new ModelIdentifier("test.Events", "1");
        int level = Storage.getModelQoS(model).getLoggingLevel();
        // Picks a logging level that differs from the current one: 2 if it is 3, otherwise 3.
        String other = String.valueOf(level == 3 ? 2 : 3);
        invoke("wm.prt.model:handleQoSChange", new Object[][] {{"wm.prt.model:QoSChange", IDataFactory.create(new Object[][] {
            {"ModelID", "test.Events"}, {"ModelVersion", "1"}, {"LoggingLevel", other}, {"SERVERID", own}})}});
        // The change stamped with this server's id leaves the level as it was.
        assertEquals(level, Storage.getModelQoS(model).getLoggingLevel());
        // The same change stamped with another id is published, so the test waits for the trigger
        // to apply it.
        publish("wm.prt.model:QoSChange", new Object[][] {
            {"ModelID", "test.Events"}, {"ModelVersion", "1"}, {"LoggingLevel", other}, {"SERVERID", "other:5555"}});
        assertTrue(await(() -> {
            try {
                return String.valueOf(Storage.getModelQoS(model).getLoggingLevel()).equals(other);
            } catch (ProcessException e) {
                return false;
            }
        }));
    }

    @Test
    void throwErrorThrowsTheGivenMessage() {
        ServiceException e = assertThrows(ServiceException.class,
            () -> invoke("wm.prt.status:throwError", new Object[][] {{"ErrorMessage", "the given message"}}));
        assertEquals("the given message", e.getMessage());
    }

    /** The metadata of a return from a subprocess in iteration 3 of its parent step. */
    static SubprocessTransitionMetaData returned(String typeId, IData pipe) throws ProcessException {
        // Step iteration 3 marks an event as a subprocess return, which the queue test later
        // recognises.
        SubprocessTransitionMetaData md = new SubprocessTransitionMetaData();
        md.setTypeId(typeId);
        md.setSubprocessStepIter(3);
        md.setPipe(pipe);
        return md;
    }

    /** Every field of the two events (or metadata) is equal; documents are compared by their encoding. */
    static void assertFieldsEqual(Object expected, Object actual) throws IllegalAccessException {
        // The classes are compared first, so that walking the expected class's fields also fits
        // the actual object.
        assertEquals(expected.getClass(), actual.getClass());
        // The walk climbs to Object so that inherited fields are compared too.
        for (Class<?> c = expected.getClass(); c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                f.setAccessible(true);
                Object x = f.get(expected);
                Object y = f.get(actual);
                if (x instanceof EventMetaData) {
                    assertFieldsEqual(x, y);
                } else if (x instanceof IData) {
                    // Documents are compared through their XML encoding rather than with equals.
                    assertEquals(IDataCodingUtil.wrappedXmlEncode(x), IDataCodingUtil.wrappedXmlEncode(y), f.getName());
                } else if (!Modifier.isStatic(f.getModifiers())) {
                    assertEquals(x, y, c.getSimpleName() + "." + f.getName());
                }
            }
        }
    }

    @Test
    void everyKindOfEventReadsBackEqualFromTheStepQueue() throws Exception {
        IData pipe = IDataFactory.create(new Object[][] {{"order", IDataFactory.create(new Object[][] {{"id", "7"}})}});
        // Each event is stored and read in both tracking modes.
        for (boolean volatileTracking : new boolean[] {false, true}) {
            // A random id with iteration 1 keeps the rows of each run apart from any other.
            String pid = UUID.randomUUID() + ":1";
            TransitionEvent transition = new TransitionEvent(pid, null, "S1", "S2", pipe, true, false);
            transition.setSourceServerId("test.Events_F1");
            DynamicSubprocessTransitionEvent subprocess = new DynamicSubprocessTransitionEvent(returned("child.Model", pipe), 2, "child.Model");
            DynamicCallActivityTransitionEvent call = new DynamicCallActivityTransitionEvent(returned("called.Model", pipe), 1, "called.Model");
            PublishedDocEvent doc = new PublishedDocEvent(new PublishedDocMetaData("prttest:EventsJob", "Job"));
            doc.setContent(pipe);
            doc.setTrackCount(1);
            BizDocEvent bizDoc = new BizDocEvent(new BizDocMetaData("tn-type-1", "Doc"), pipe);
            bizDoc.setConversationId("conv-1");
            bizDoc.setTrackCount(1);
            Event[] all = {transition, subprocess, call, doc, bizDoc};
            for (int i = 0; i < all.length; i++) {
                Event evt = all[i];
                evt.setInstanceId(pid);
                evt.setModelId("test.Events");
                evt.setModelVersion("1");
                // Each event gets its own step id, Q0 to Q4, so each read returns just that event.
                String sid = "Q" + i;
                evt.getMetaData().setStepId(sid);
                Storage.enqueueStepEvent(evt, volatileTracking);
                List<Event> back = Storage.getStepEventData(pid, sid, null, null, volatileTracking);
                assertEquals(1, back.size());
                assertFieldsEqual(evt, back.get(0));
                Map<EventIdentifier, EventMetaData> types = Storage.getStepEventTypes(pid, sid, null, volatileTracking);
                EventIdentifier id = EventIdentifier.createEventIdentifier(evt);
                // Exactly one event type is reported for the step: the identifier of the event
                // just queued.
                assertEquals(List.of(id), List.copyOf(types.keySet()));
                // Only the two events built with `returned` have step iteration 3. Only they
                // report their metadata among the types, and the others map to null.
                boolean returned = evt.getSubprocessStepIter() == 3;
                if (returned) {
                    assertFieldsEqual(evt.getMetaData(), types.get(id));
                } else {
                    assertEquals(null, types.get(id));
                }
                // Filtering by step iteration 3 finds one event for the returned ones and none for
                // the rest.
                assertEquals(returned ? 1 : 0, Storage.getStepEventData(pid, sid, 3, null, volatileTracking).size());
                // The step is emptied so that later reads start from a clean queue.
                Storage.dequeueAllStepEvents(pid, sid, volatileTracking);
            }
        }
    }
}
