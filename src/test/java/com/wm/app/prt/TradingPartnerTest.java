/*
 * Drives the trading-network services pub.prt.tn:* by passing built BizDocEnvelopes to
 * handleBizDoc and checking the instance IDs returned, the mapping from conversation IDs to
 * instances, and what the prttest.tasktn services recorded. bizdoc sets Content.number to the
 * document's own ID, so received can show which document reached a step. tasktn.ran is keyed by
 * process ID and tasktn.pipes by process ID plus "/" and step ID. status mirrors the monitor query
 * of ProcessExecutionTest.
 */
package com.wm.app.prt;

import static com.wm.app.prt.TestServer.await;
import static com.wm.app.prt.TestServer.get;
import static com.wm.app.prt.TestServer.invoke;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wm.app.prt.audit.AuditLogging;
import com.wm.app.tn.db.BizDocStore;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import java.util.List;
import org.junit.jupiter.api.Test;
import prttest.tasktn;

/**
 * Business documents of the types POType (taken by the start step S1 of test.TnOrder) and
 * AckType (taken by S2, which waits for S1 and the document), and the conversation IDs that tie
 * them to instances.
 */
class TradingPartnerTest {

    static {
        TestServer.init();
    }

    /**
     * Every envelope has sender acme, a Sender with name and phone, and the attributes Priority
     * and Region; the tests below show which of these reach the steps.
     */
    static BizDocEnvelope bizdoc(String id, String cid, String type) {
        BizDocEnvelope doc = new BizDocEnvelope();
        doc.setIData(IDataFactory.create(new Object[][] {{"InternalID", id}, {"ConversationID", cid},
            {"DocType", IDataFactory.create(new Object[][] {{"TypeID", type}, {"TypeName", type + " name"}})},
            {"SenderID", "acme"}, {"Sender", IDataFactory.create(new Object[][] {{"name", "ACME"}, {"phone", "555"}})},
            {"Attributes", IDataFactory.create(new Object[][] {{"Priority", "high"}, {"Region", "north"}})},
            {"Content", IDataFactory.create(new Object[][] {{"number", id}})}}));
        return doc;
    }

    /** The instance the document reached, or null. */
    static String handle(String id, String cid, String type) throws Exception {
        return handle(bizdoc(id, cid, type));
    }

    static String handle(BizDocEnvelope doc) throws Exception {
        // The service returns a null ProcessInstanceID when no instance takes the document, as the
        // second POType and the ack after deletion show.
        return (String) get(invoke("pub.prt.tn:handleBizDoc", new Object[][] {{"bizdoc", doc}}), "ProcessInstanceID");
    }

    static String pidFor(String cid) throws Exception {
        // Null when the conversation maps to no instance.
        return (String) get(invoke("pub.prt.tn:getPIDforCID", new Object[][] {{"ConversationID", cid}}), "ProcessInstanceID");
    }

    static String status(String pid) {
        try {
            return (String) get(invoke("wm.prt.monitor:getProcessStatus", new Object[][] {
                {"InstanceId", AuditLogging.getProcessID(pid)}, {"InstanceIteration", String.valueOf(AuditLogging.getIteration(pid))}}), "status");
        } catch (Exception e) {
            // Null on any failure, so await keeps polling.
            return null;
        }
    }

    static String received(String pid, String step, String docName) {
        // The step must already have run; otherwise pipe is null and the nested get calls fail.
        IData pipe = tasktn.pipes.get(AuditLogging.getProcessID(pid) + "/" + step);
        return (String) get((IData) get((IData) get(pipe, docName), "Content"), "number");
    }

    @Test
    void documentsStartAndReachInstancesThroughTheirConversation() throws Exception {
        String pid = handle("po1", "conv1", "POType");
        assertEquals(pid, pidFor("conv1"));
        assertNull(pidFor("unknown"));
        // A second start document on an already mapped conversation starts nothing and reaches
        // nothing.
        assertNull(handle("po1again", "conv1", "POType"));
        // Still status 1, not 2, because S2 waits for the Ack.
        assertEquals("1", status(pid));
        assertEquals(pid, handle("ack1", "conv1", "AckType"));
        assertTrue(await(() -> "2".equals(status(pid))), "status " + status(pid));
        assertEquals(List.of("S1", "S2"), tasktn.ran.get(AuditLogging.getProcessID(pid)));
        assertEquals("po1", received(pid, "S1", "PO"));
        assertEquals("ack1", received(pid, "S2", "Ack"));

        String other = handle("po2", "conv2", "POType");
        // conv3 now also points at the instance started through conv2.
        invoke("pub.prt.tn:mapCIDtoPID", new Object[][] {{"ConversationID", "conv3"}, {"ProcessInstanceID", other}});
        assertEquals(other, pidFor("conv3"));
        // Deleting through conv3 removes the instance, so conv2 no longer maps and ack2 finds no
        // instance.
        IData out = invoke("pub.prt.tn:deleteByCID", new Object[][] {{"ConversationID", "conv3"}});
        assertEquals("true", get(out, "success"));
        assertNull(pidFor("conv2"));
        assertNull(handle("ack2", "conv2", "AckType"));
    }

    static Object roleInfo(String pid, String step, String role) throws Exception {
        IData pipe = tasktn.pipes.get(AuditLogging.getProcessID(pid) + "/" + step);
        // getRoleInfo reads the role from the ProcessData in the step's logged pipeline.
        return get(invoke("pub.prt.tn:getRoleInfo", new Object[][] {{"roleName", role}, {"ProcessData", get(pipe, "ProcessData")}}),
            "roleInfo");
    }

    /** S1's input names the sender's role Buyer with its field name, and the attribute Priority. */
    @Test
    void theStepsOfADocumentsInstanceGetTheSendersRoleAndTheNamedAttributes() throws Exception {
        String pid = handle("po5", "conv6", "POType");
        handle("ack5", "conv6", "AckType");
        assertTrue(await(() -> "2".equals(status(pid))));
        // The role carries the sender's ID and name but not the phone, and Attributes only the
        // named Priority, not Region.
        assertEquals("{ID=acme, name=ACME}", String.valueOf(roleInfo(pid, "S1", "Buyer")));
        assertEquals("{Priority=high}", String.valueOf(roleInfo(pid, "S1", "Attributes")));
        assertEquals("{ID=acme, name=ACME}", String.valueOf(roleInfo(pid, "S2", "Buyer")));
    }

    /** A restart of S1 with its logged pipeline views the stored document and runs S1 again; a new Ack completes it. */
    @Test
    void aRestartedDocumentStepRunsAgainWithItsDocument() throws Exception {
        // The document is stored first, so the restart can view it again from the store.
        BizDocStore.insertDocument(bizdoc("po6", "conv7", "POType"), false);
        String pid = handle(BizDocStore.getDocument("po6"));
        handle("ack6", "conv7", "AckType");
        assertTrue(await(() -> "2".equals(status(pid))));
        // The restart pipeline is the one S1 started with, built by
        // InstanceControlTest.startPipeline.
        IData out = invoke("wm.prt.monitor:changeProcessStatus", new Object[][] {{"ProcessInstanceID", pid},
            {"Action", "restart"}, {"RestartParameters", IDataFactory.create(new Object[][] {{"TargetStepID", "S1"},
                {"TargetStepIteration", "1"}, {"Pipeline", InstanceControlTest.startPipeline(pid, "S1")}})}});
        assertEquals("SUCCESS", get(out, "status"));
        String id = AuditLogging.getProcessID(pid);
        // S1 runs a second time after S2 and again receives po6.
        assertTrue(await(() -> List.of("S1", "S2", "S1").equals(tasktn.ran.get(id))), "ran " + tasktn.ran.get(id));
        assertEquals("po6", received(pid, "S1", "PO"));
        // The restart made iteration 2, and the new Ack on the same conversation reaches that
        // iteration.
        assertEquals(AuditLogging.combineIds(id, 2), handle("ack7", "conv7", "AckType"));
        assertTrue(await(() -> "2".equals(status(AuditLogging.combineIds(id, 2)))));
    }

    /** test.TnVol, test.TnOrder with volatile tracking (types VPO and VAck), keeps its conversations in memory. */
    @Test
    void aVolatileInstanceIsFoundThroughItsConversation() throws Exception {
        // VPO and VAck map to the volatile model test.TnVol, whose conversation mapping is kept in
        // memory but is still found by pidFor.
        String pid = handle("vpo", "vconv", "VPO");
        assertEquals(pid, pidFor("vconv"));
        assertEquals(pid, handle("vack", "vconv", "VAck"));
        assertTrue(await(() -> List.of("S1", "S2").equals(tasktn.ran.get(AuditLogging.getProcessID(pid)))));
    }

    /** An ID mapped to another iteration of a running instance deletes that iteration, not the running one. */
    @Test
    void deleteByCIDDeletesTheIterationTheIDMapsTo() throws Exception {
        String pid = handle("po3", "conv4", "POType");
        // conv5 maps to iteration 2 of an instance that is running iteration 1.
        invoke("pub.prt.tn:mapCIDtoPID", new Object[][] {{"ConversationID", "conv5"},
            {"ProcessInstanceID", AuditLogging.getProcessID(pid) + ":2"}});
        // The delete reports false, and conv4 still leads ack3 to the running iteration.
        assertEquals("false", get(invoke("pub.prt.tn:deleteByCID", new Object[][] {{"ConversationID", "conv5"}}), "success"));
        assertEquals(pid, handle("ack3", "conv4", "AckType"));
    }

    static IData match(String type, String model, String requireStart) throws Exception {
        // useThisMid names the model to search, and requireStart asks for a start step.
        return invoke("pub.prt.tn:matchBizDoc", new Object[][] {{"bizdoc", bizdoc("m", "m", type)},
            {"useThisMid", model}, {"requireStart", requireStart}});
    }

    /** matchBizDoc finds the step of the model that takes the type, a start step if required. */
    @Test
    void aDocumentMatchesTheStepThatTakesItsType() throws Exception {
        IData out = match("POType", "test.TnOrder", "true");
        assertEquals("test.TnOrder", get(out, "modelId"));
        // trackCount is 1 for the one document POType step in test.TnOrder.
        assertEquals(Integer.valueOf(1), get(out, "trackCount"));
        assertEquals("test.TnOrder", get(match("AckType", "test.TnOrder", "false"), "modelId"));
        // AckType is taken only by S2, so a start step is not found.
        assertTrue(((String) get(match("AckType", "test.TnOrder", "true"), "errorMessage")).endsWith("a non-start step."));
        // The message quotes the TypeName, "POType name", from bizdoc, not the type ID.
        assertEquals("Model test.Order was specified, but there is no step in this model for a bizdoc of type POType name",
            get(match("POType", "test.Order", "false"), "errorMessage"));
    }
}
