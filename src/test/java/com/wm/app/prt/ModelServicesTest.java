/*
 * Exercises the model services of package PrtTestModel: model files under the package config
 * folder, fragment files and the model index built from them, enablement for execution, tracking
 * and instance logging, and QoS settings. Fragments are built in memory and saved through
 * addFragment, then checked through the index, the files and rescans. column and sql reach
 * WMPROCESSDEFINITION directly over JDBC, so stored values can be compared with what Storage
 * caches and the services report. All tests share the package folder and the tm/Flow and tm/Qos
 * rows.
 */
package com.wm.app.prt;

import static com.wm.app.prt.TestServer.get;
import static com.wm.app.prt.TestServer.invoke;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.prt.model.BaseStep;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.model.Task;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.storage.StorageJDBC;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;

/**
 * Model files, fragments and the model index, enablement, QoS. The package
 * PrtTestModel ships tm/Flow versions 1 and 2 and tm/Qos 1, which the start uploads to
 * WMPROCESSDEFINITION.
 */
class ModelServicesTest {

    static {
        // Runs once when the class loads, before any service is invoked.
        TestServer.init();
    }

    static final String PKG = "PrtTestModel";
    /**
     * The package config folder: model files go under model, and fragment files under wmprt.
     */
    static final File CONFIG = new File(TestServer.ROOT, "packages/" + PKG + "/config");
    static final ModelIdentifier FLOW1 = new ModelIdentifier("tm/Flow", "1");
    static final ModelIdentifier FLOW2 = new ModelIdentifier("tm/Flow", "2");

    /**
     * Builds one Task per step id, all in model version 1. Only the first task is a start step,
     * and only when startDoc is given. For example, ("tm/Index", "F2", "tm:Go", "S2") gives a
     * start fragment whose S2 is the start step, while a null startDoc leaves processStartDoc null
     * and no start step.
     */
    static PRTFragmentDef fragment(String model, String fid, String startDoc, String... steps) {
        List<BaseStep> list = new ArrayList<>();
        for (String sid : steps) {
            Task task = new Task();
            task.setIData(IDataFactory.create(new Object[][] {{"stepId", sid}, {"isStart", list.isEmpty() && startDoc != null}}));
            list.add(task);
        }
        PRTFragmentDef frag = new PRTFragmentDef();
        frag.setIData(IDataFactory.create(new Object[][] {{"modelId", model}, {"modelVersion", "1"}, {"fragmentId", fid},
            {"processStartDoc", startDoc == null ? null : new String[] {startDoc}}, {"steps", list.toArray(new BaseStep[0])}}));
        return frag;
    }

    static IData addFragment(String file, PRTFragmentDef frag) throws Exception {
        // Filename is relative to the package's wmprt folder; "frag_a.xml" lands in
        // config/wmprt/frag_a.xml.
        return invoke("wm.prt.model:addFragment", new Object[][] {{"Package", PKG}, {"Filename", file}, {"Fragment", frag}});
    }

    static IData call(String service, ModelIdentifier mid) throws Exception {
        return invoke(service, new Object[][] {{"ProcessModelID", mid.getModelId()}, {"ProcessModelVersion", mid.getModelVersion()}});
    }

    /** The fragments of the model in the index (FirstFragmentID, then fragment:steps), or null. */
    static String index(String model) throws Exception {
        // Flattens a model's index entry into the first fragment id followed by each fragment with
        // its steps, for example "F2 F1[S1] F2[S2]". Arrays.toString supplies the brackets and ",
        // " separators.
        for (IData m : (IData[]) get((IData) get(invoke("wm.prt.debug:getModelIndex", new Object[0][]), "index"), "models")) {
            if (model.equals(get(m, "ProcessModelID"))) {
                StringBuilder sb = new StringBuilder((String) get(m, "FirstFragmentID"));
                for (IData f : (IData[]) get(m, "fragments")) {
                    sb.append(' ').append(get(f, "FragmentID")).append(Arrays.toString((String[]) get(f, "StepIDs")));
                }
                return sb.toString();
            }
        }
        // No entry for the model in the index gives null, which is how the tests check that a
        // model has left the index.
        return null;
    }

    static String column(String column, ModelIdentifier mid) throws Exception {
        // Reads one column of the model's definition row; null when no row matches. Flags come
        // back as "0" or "1".
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + TestServer.DATABASE, "postgres", "");
             Statement s = c.createStatement();
             ResultSet rs = s.executeQuery("select " + column + " from WMPROCESSDEFINITION where PROCESSKEY = '"
                 + mid.getModelId() + "' and MODELVERSION = '" + mid.getModelVersion() + "'")) {
            // Only the first row is read; a model id and version select a single definition row in
            // these tests.
            return rs.next() ? rs.getString(1) : null;
        }
    }

    static void sql(String update) throws Exception {
        // Runs a raw update with no service in between, so the server caches do not see it.
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/" + TestServer.DATABASE, "postgres", "");
             Statement s = c.createStatement()) {
            s.executeUpdate(update);
        }
    }

    @Test
    void modelFilesAreWrittenAndRemovedAndPathsThatLeaveTheFolderAreRefused() throws Exception {
        Object[][] model = {{"Package", PKG}, {"ProcessProject", "proj"}, {"ProcessName", "P1"},
            {"ProcessModel", "model".getBytes()}, {"ProcessConfig", "config".getBytes()}, {"ProcessImageSVG", "svg".getBytes()}};
        invoke("wm.prt.model:addModel", model);
        File dir = new File(CONFIG, "model/proj/P1");
        assertEquals("model", Files.readString(new File(dir, "P1.process").toPath()));
        assertEquals("config", Files.readString(new File(dir, "P1.config").toPath()));
        assertEquals("svg", Files.readString(new File(dir, "P1.svg").toPath()));
        assertFalse(new File(dir, "P1.jpg").exists());

        invoke("wm.prt.model:removeModel", new Object[][] {{"Package", PKG}, {"ProcessProject", "proj"}, {"ProcessName", "P1"}});
        assertFalse(dir.exists());

        // The same input array is edited in place: a project of "../.." and then a name of ".."
        // must both be refused, with nothing written outside the folder.
        model[1][1] = "../..";
        assertThrows(ServiceException.class, () -> invoke("wm.prt.model:addModel", model));
        assertFalse(new File(CONFIG, "../P1").exists());
        model[1][1] = "proj";
        model[2][1] = "..";
        assertThrows(ServiceException.class, () -> invoke("wm.prt.model:addModel", model));
        // Project ".." with name "wmprt" would point at the fragment folder itself; the refusal
        // keeps flow_v1.xml in place.
        assertThrows(ServiceException.class, () -> invoke("wm.prt.model:removeModel",
            new Object[][] {{"Package", PKG}, {"ProcessProject", ".."}, {"ProcessName", "wmprt"}}));
        assertTrue(new File(CONFIG, "wmprt/flow_v1.xml").exists());
    }

    @Test
    void aFragmentIsSavedIndexedReturnedRescannedAndRemoved() throws Exception {
        File wmprt = new File(CONFIG, "wmprt");
        File file = new File(wmprt, "frag_a.xml");
        addFragment("frag_a.xml", fragment("tm/Frag", "FA", null, "A1"));
        assertTrue(file.exists());
        assertEquals("FA FA[A1]", index("tm/Frag"));
        IData out = invoke("wm.prt.model:getFragment", new Object[][] {{"ProcessModelID", "tm/Frag"}, {"ProcessModelVersion", "1"}, {"FragmentID", "FA"}});
        assertEquals("FA", ((PRTFragmentDef) get(out, "Fragment")).fragmentId);
        // A file name that climbs out of the wmprt folder is refused, and nothing is written one
        // level up.
        assertThrows(ServiceException.class, () -> addFragment("../frag_x.xml", fragment("tm/Frag", "FX", null, "X1")));
        assertFalse(new File(CONFIG, "frag_x.xml").exists());

        // a file the scan has not seen is new, a changed one is read again, a deleted one is missing
        Files.writeString(new File(wmprt, "frag_b.xml").toPath(), Files.readString(file.toPath()).replace(">FA<", ">FB<").replace(">A1<", ">B1<"));
        // broken.xml is well-formed but has no fragment fields, so it does not add to the index.
        Files.writeString(new File(wmprt, "broken.xml").toPath(), "<IDataXMLCoder version=\"1.0\"><record/></IDataXMLCoder>");
        out = invoke("pub.prt.admin:scanPackage", new Object[][] {{"Package", PKG}});
        // Both unseen files are reported as new, while files found before, such as frag_a.xml and
        // flow_v1.xml, are reported as existing.
        assertEquals(List.of("broken.xml", "frag_b.xml"), sorted(get(out, "NewFragments")));
        assertTrue(sorted(get(out, "ExistingFragments")).containsAll(List.of("frag_a.xml", "flow_v1.xml")));
        assertEquals("FA FA[A1] FB[B1]", index("tm/Frag"));

        Files.writeString(file.toPath(), Files.readString(file.toPath()).replace(">A1<", ">A2<"));
        // The modification time is set 5 seconds ahead, later than the time the previous scan saw,
        // so frag_a is reported as modified and its new step A2 replaces A1 in the index.
        file.setLastModified(System.currentTimeMillis() + 5000);
        new File(wmprt, "frag_b.xml").delete();
        out = invoke("pub.prt.admin:scanPackage", new Object[][] {{"Package", PKG}});
        assertEquals(List.of("frag_a.xml"), sorted(get(out, "ModifiedFragments")));
        assertEquals(List.of("frag_b.xml"), sorted(get(out, "MissingFragments")));
        // broken.xml is reported as new again, and the deleted frag_b is missing, with FB gone
        // from the index.
        assertEquals(List.of("broken.xml"), sorted(get(out, "NewFragments")));
        assertEquals("FA FA[A2]", index("tm/Frag"));
        new File(wmprt, "broken.xml").delete();

        // a renamed file is new under its new name and missing under the old; its fragment stays
        File renamed = new File(wmprt, "frag_c.xml");
        // Renamed outside the services: the scan treats frag_c.xml as new and frag_a.xml as
        // missing, yet FA stays in the index with its steps.
        Files.move(file.toPath(), renamed.toPath());
        out = invoke("pub.prt.admin:scanPackage", new Object[][] {{"Package", PKG}});
        assertEquals(List.of("frag_c.xml"), sorted(get(out, "NewFragments")));
        assertEquals(List.of("frag_a.xml"), sorted(get(out, "MissingFragments")));
        assertTrue(renamed.exists());
        assertEquals("FA FA[A2]", index("tm/Frag"));

        // Removal deletes the fragment's file under its current name, frag_c.xml, drops the model
        // from the index, and getFragment then returns no fragment.
        invoke("wm.prt.model:removeFragment", new Object[][] {{"ProcessModelID", "tm/Frag"}, {"ProcessModelVersion", "1"}, {"FragmentID", "FA"}});
        assertFalse(renamed.exists());
        assertNull(index("tm/Frag"));
        out = invoke("wm.prt.model:getFragment", new Object[][] {{"ProcessModelID", "tm/Frag"}, {"ProcessModelVersion", "1"}, {"FragmentID", "FA"}});
        assertNull(get(out, "Fragment"));
    }

    static List<String> sorted(Object names) {
        // Copies the service's String[] and sorts it in natural order, so the order the scan
        // reports files in does not matter.
        List<String> list = new ArrayList<>(Arrays.asList((String[]) names));
        list.sort(null);
        return list;
    }

    @Test
    void theIndexKeepsTheStartFragmentFirstAndFollowsReplacedAndRemovedFragments() throws Exception {
        // F2 carries the start document, so it is the first fragment even though F1 is added
        // later; the fragments themselves are listed F1 before F2.
        addFragment("idx_2.xml", fragment("tm/Index", "F2", "tm:Go", "S2"));
        addFragment("idx_1.xml", fragment("tm/Index", "F1", null, "S1"));
        assertEquals("F2 F1[S1] F2[S2]", index("tm/Index"));
        // Saving F1 again to the same file replaces its steps, so S1 no longer maps to any
        // fragment while S1c maps to F1.
        addFragment("idx_1.xml", fragment("tm/Index", "F1", null, "S1b", "S1c"));
        assertEquals("F2 F1[S1b, S1c] F2[S2]", index("tm/Index"));
        ModelIdentifier mid = new ModelIdentifier("tm/Index", "1");
        assertNull(ModelIndexer.getFragmentForStep(mid, "S1"));
        assertEquals("F1", ModelIndexer.getFragmentIDForStep(mid, "S1c"));

        // With F2 removed, F1 becomes the first fragment. Removing F1 too drops the model from the
        // index and deletes idx_1.xml.
        invoke("wm.prt.model:removeFragment", new Object[][] {{"ProcessModelID", "tm/Index"}, {"ProcessModelVersion", "1"}, {"FragmentID", "F2"}});
        assertEquals("F1 F1[S1b, S1c]", index("tm/Index"));
        invoke("wm.prt.model:removeFragment", new Object[][] {{"ProcessModelID", "tm/Index"}, {"ProcessModelVersion", "1"}, {"FragmentID", "F1"}});
        assertNull(index("tm/Index"));
        assertFalse(new File(CONFIG, "wmprt/idx_1.xml").exists());
    }

    static String startDocument() throws Exception {
        // Returns the first start document of tm/Flow's enabled version, or null when no version
        // is enabled.
        String[] docs = (String[]) get(invoke("wm.prt.model:getStartDocument", new Object[][] {{"ProjectName", "tm"}, {"ModelName", "Flow"}}), "StartDocument");
        return docs == null ? null : docs[0];
    }

    static boolean listed() throws Exception {
        // True when getAllModels lists project tm with model Flow.
        for (Object m : (Object[]) get(invoke("wm.prt.model:getAllModels", new Object[0][]), "Models")) {
            if ("tm".equals(get((IData) m, "ProjectName")) && "Flow".equals(get((IData) m, "ModelName"))) {
                return true;
            }
        }
        return false;
    }

    @Test
    void enablingOneVersionDisablesTheOthersInTheDatabaseTheCachesAndTheLists() throws Exception {
        assertEquals("SUCCESS", get(call("wm.prt.model:enableProcessForExecution", FLOW1), "status"));
        assertTrue(Storage.isModelEnabled(FLOW1));
        // Enabling version 2 disables version 1 in the ENABLED column and in the Storage cache,
        // and the start document follows version 2.
        assertEquals("SUCCESS", get(call("wm.prt.model:enableProcessForExecution", FLOW2), "status"));
        assertEquals("0", column("ENABLED", FLOW1));
        assertEquals("1", column("ENABLED", FLOW2));
        assertFalse(Storage.isModelEnabled(FLOW1));
        assertTrue(Storage.isModelEnabled(FLOW2));
        assertEquals("tm:Start2", startDocument());
        assertTrue(listed());

        // With no version enabled, there is no start document and the model drops out of
        // getAllModels.
        call("wm.prt.model:disableProcessForExecution", FLOW2);
        assertEquals("0", column("ENABLED", FLOW2));
        assertNull(startDocument());
        assertFalse(listed());
        // An unknown version is refused with status ERROR and Timestamp "0".
        IData out = call("wm.prt.model:enableProcessForExecution", new ModelIdentifier("tm/Flow", "9"));
        assertEquals("ERROR", get(out, "status"));
        assertEquals("0", get(out, "Timestamp"));

        // tracking is switched per version, instance logging for every version of the model
        call("wm.prt.model:disableProcessForTracking", FLOW1);
        assertEquals("0", column("TRACKINGENABLED", FLOW1));
        assertEquals("1", column("TRACKINGENABLED", FLOW2));
        assertFalse(Storage.isModelTrackingEnabled(FLOW1));
        call("wm.prt.model:enableProcessForTracking", FLOW1);
        assertTrue(Storage.isModelTrackingEnabled(FLOW1));
        call("wm.prt.model:enableProcessForInstanceLogging", FLOW1);
        assertEquals("1", column("INSTANCELOGGING", FLOW2));
        assertTrue(Storage.isModelInstanceLoggingEnabled("tm/Flow"));
        call("wm.prt.model:disableProcessForInstanceLogging", FLOW2);
        assertEquals("0", column("INSTANCELOGGING", FLOW1));
        assertFalse(Storage.isModelInstanceLoggingEnabled("tm/Flow"));
    }

    @Test
    void anEnableRequestFromAnotherServerChangesTheCachesAndOneOfOurOwnIsSkipped() throws Exception {
        call("wm.prt.model:enableProcessForExecution", FLOW2);
        // Enables version 1 and disables tracking of version 2, tagged with this server's own id;
        // the first call must leave the caches unchanged.
        Object[][] request = {{"EnableModelID", "tm/Flow"}, {"EnableModelVersion", "1"},
            {"DisableTrackingModelID", "tm/Flow"}, {"DisableTrackingModelVersion", "2"}, {"SERVERID", StorageJDBC.getServerId()}};
        invoke("wm.prt.model:handleEnablementChange", new Object[][] {{"wm.prt.model:EnableRequest", IDataFactory.create(request)}});
        assertEquals("tm:Start2", startDocument());
        assertTrue(Storage.isModelTrackingEnabled(FLOW2));

        // Index 4 is the SERVERID entry. With another server's id, the request changes the caches
        // (Start1, version 2 disabled and untracked), while the ENABLED column of version 2 stays
        // "1".
        request[4][1] = "other:5555";
        invoke("wm.prt.model:handleEnablementChange", new Object[][] {{"wm.prt.model:EnableRequest", IDataFactory.create(request)}});
        assertEquals("tm:Start1", startDocument());
        assertFalse(Storage.isModelEnabled(FLOW2));
        assertFalse(Storage.isModelTrackingEnabled(FLOW2));
        assertEquals("1", column("ENABLED", FLOW2));
        // Re-enabling through the services puts version 2 back, with tracking, for the following
        // tests.
        call("wm.prt.model:enableProcessForExecution", FLOW2);
        call("wm.prt.model:enableProcessForTracking", FLOW2);
        assertEquals("tm:Start2", startDocument());
    }

    static String qos(String key) throws Exception {
        // Reads the cached QoS of tm/Qos version 1 through the monitor service.
        IData out = invoke("wm.prt.monitor:getModelQoS", new Object[][] {{"ModelID", "tm/Qos"}, {"ModelVersion", "1"}});
        IData doc = (IData) get(out, "wm.prt.model:QoSChange");
        if (!key.equals("EnableResubmission")) {
            return (String) get(doc, key);
        }
        StringBuilder sb = new StringBuilder();
        // EnableResubmission is a per-step array, flattened to "StepID=value" pairs such as
        // "A=false B=true". Every other key is returned as its string.
        for (IData step : (IData[]) get(doc, key)) {
            sb.append(get(step, "StepID")).append('=').append(get(step, "EnableResubmissionValue")).append(' ');
        }
        return sb.toString().trim();
    }

    static IData qosChange(String level, String version, String serverId) {
        // A QoS change for tm/Qos at the given version and server id (null means none): event
        // level 6, transitions not logged, and resubmission turned on for step B alone.
        return IDataFactory.create(new Object[][] {{"ModelID", "tm/Qos"}, {"ModelVersion", version}, {"SERVERID", serverId},
            {"LoggingLevel", level}, {"EventLoggingLevel", "6"}, {"LogTransitions", "false"},
            {"EnableResubmission", new IData[] {IDataFactory.create(new Object[][] {{"StepID", "B"}, {"EnableResubmissionValue", "true"}})}}});
    }

    @Test
    void qosChangesAreStoredCachedAndRefreshed() throws Exception {
        ModelIdentifier mid = new ModelIdentifier("tm/Qos", "1");
        IData out = invoke("wm.prt.monitor:changeModelQoS", new Object[][] {{"wm.prt.model:QoSChange", qosChange("3", "1", null)}});
        assertEquals("SUCCESS", get(out, "status"), (String) get(out, "message"));
        // Stored form: LOGTRANSITIONS false is kept as "0", and ENABLERESUBMISSION holds the ids
        // of the steps turned on, here "B".
        assertEquals("3 6 0 B", column("LOGGINGLEVEL", mid) + " " + column("EVENTLOGGINGLEVEL", mid) + " "
            + column("LOGTRANSITIONS", mid) + " " + column("ENABLERESUBMISSION", mid));
        // Read back, step A appears with resubmission false next to B's true.
        assertEquals("3 6 false A=false B=true", qos("LoggingLevel") + " " + qos("EventLoggingLevel") + " "
            + qos("LogTransitions") + " " + qos("EnableResubmission"));

        // another server changed the row: the cache holds until it is refreshed
        sql("update WMPROCESSDEFINITION set LOGGINGLEVEL = 4, VOLATILETRANSITIONS = 1, OPTIMIZELOCALLY = 1 where PROCESSKEY = 'tm/Qos'");
        assertEquals("3", qos("LoggingLevel"));
        assertEquals("SUCCESS", get(invoke("wm.prt.monitor:refreshModelQoS", new Object[][] {{"ModelID", "tm/Qos"}, {"ModelVersion", "1"}}), "status"));
        assertEquals("4", qos("LoggingLevel"));

        // a broadcast change reaches the cache, unless this server sent it
        invoke("wm.prt.model:handleQoSChange", new Object[][] {{"wm.prt.model:QoSChange", qosChange("1", "1", StorageJDBC.getServerId())}});
        assertEquals("4", qos("LoggingLevel"));
        invoke("wm.prt.model:handleQoSChange", new Object[][] {{"wm.prt.model:QoSChange", qosChange("2", "1", null)}});
        assertEquals("2", qos("LoggingLevel"));
        // The cache still has the volatile-transition and local-optimization flags from the
        // refresh, since the broadcast does not carry them.
        QualityOfService cached = Storage.getModelQoS(mid);
        assertTrue(cached.isVolatileTransitions() && cached.isOptimizeLocally());

        // Level 9 is refused, and the stored level stays at 4; an unknown version 7 is refused
        // with the model id in the message.
        out = invoke("wm.prt.monitor:changeModelQoS", new Object[][] {{"wm.prt.model:QoSChange", qosChange("9", "1", null)}});
        assertEquals("ERROR", get(out, "status"));
        assertEquals("4", column("LOGGINGLEVEL", mid));
        out = invoke("wm.prt.monitor:changeModelQoS", new Object[][] {{"wm.prt.model:QoSChange", qosChange("3", "7", null)}});
        assertEquals("ERROR", get(out, "status"));
        assertTrue(((String) get(out, "message")).contains("tm/Qos"), (String) get(out, "message"));
    }
}
