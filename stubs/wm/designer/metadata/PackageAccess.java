// Stand-in for the host's metadata upload service: records each process model fragment of a
// package (config/wmprt/*.xml) in the audit database, WMPROCESSDEFINITION and WMSTEPDEFINITION,
// which is how a deployed model becomes known to the engine's enablement, tracking and QoS. The
// newest version of a model is the enabled one; the model's process file, written by
// wm.prt.model:addModel as config/model/<project>/<process>/<process>.process, goes in PROCESSFILE.
package wm.designer.metadata;

import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataCodable;
import com.wm.util.coder.IDataXMLCoder;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public final class PackageAccess {
    private static final String POOL = "ProcessAudit";

    /** Input package; output modelsUploaded and modelsWithErrors, lists of "model/version". */
    public static void scanAndUpload(IData pipeline) throws ServiceException {
        IDataCursor cursor = pipeline.getCursor();
        String pkg = IDataUtil.getString(cursor, "package");
        List<String> uploaded = new ArrayList<>();
        List<String> failed = new ArrayList<>();
        File config = Server.getResources().getPackageConfigDir(pkg);
        File[] files = new File(config, "wmprt").listFiles((d, n) -> n.endsWith(".xml"));
        for (File file : files == null ? new File[0] : files) {
            try (InputStream in = new FileInputStream(file)) {
                IData frag = fragment(new IDataXMLCoder().decode(in));
                if (frag != null) {
                    String model = upload(frag, config);
                    if (model != null) {
                        uploaded.add(model);
                    }
                }
            } catch (Exception e) {
                failed.add(file.getName() + ": " + e.getMessage());
            }
        }
        IDataUtil.put(cursor, "modelsUploaded", uploaded);
        IDataUtil.put(cursor, "modelsWithErrors", failed);
        cursor.destroy();
    }

    private static IData fragment(IData file) {
        IDataCursor c = file.getCursor();
        Object frag = IDataUtil.get(c, "fragment");
        c.destroy();
        return frag instanceof IDataCodable ? ((IDataCodable) frag).getIData() : frag instanceof IData ? (IData) frag : null;
    }

    private static Object get(IData doc, String key) {
        IDataCursor c = doc.getCursor();
        Object value = IDataUtil.get(c, key);
        c.destroy();
        return value;
    }

    private static int flag(IData doc, String key, int defaultValue) {
        Object value = get(doc, key);
        if (value == null) {
            return defaultValue;
        }
        String s = value.toString();
        return s.equalsIgnoreCase("true") ? 1 : s.equalsIgnoreCase("false") ? 0 : Integer.parseInt(s);
    }

    /** Records the fragment's model version unless it is known; returns "model/version" when it was new. */
    private static String upload(IData frag, File config) throws Exception {
        String model = (String) get(frag, "modelId");
        String version = (String) get(frag, "modelVersion");
        Connection conn = JDBCConnectionManager.getConnection(POOL);
        try {
            if (exists(conn, "select count(*) from WMPROCESSDEFINITION where PROCESSKEY = ? and MODELVERSION = ?", model, version)) {
                insertSteps(conn, frag, model, version);
                recordProcessFile(conn, config, model, version);
                return null;
            }
            boolean newest = !newerRecorded(conn, model, version);
            try (PreparedStatement stmt = conn.prepareStatement("insert into WMPROCESSDEFINITION (PROCESSKEY, MODELVERSION, "
                    + "DEPLOYMENTVERSION, ENABLED, TRACKINGENABLED, INSTANCELOGGING, LOGTRANSITIONS, LOGGINGLEVEL, EVENTLOGGINGLEVEL, "
                    + "VOLATILETRACKING, VOLATILETRANSITIONS, OPTIMIZELOCALLY, ENABLERESUBMISSION, TOOLVERSION) "
                    + "values (?, ?, 1, ?, 1, 0, ?, ?, ?, ?, ?, ?, ?, 4)")) {
                stmt.setString(1, model);
                stmt.setString(2, version);
                stmt.setInt(3, newest ? 1 : 0);
                stmt.setInt(4, flag(frag, "logTransitions", 1));
                stmt.setInt(5, flag(frag, "loggingLevel", 5));
                stmt.setInt(6, flag(frag, "eventLoggingLevel", 0));
                stmt.setInt(7, flag(frag, "volatileTracking", 0));
                stmt.setInt(8, flag(frag, "volatileTransitions", 0));
                stmt.setInt(9, flag(frag, "optimizeLocally", 0));
                Object resubmission = get(frag, "enableResubmission");
                stmt.setString(10, resubmission == null ? "" : resubmission.toString());
                stmt.executeUpdate();
            }
            if (newest) {
                update(conn, "update WMPROCESSDEFINITION set ENABLED = 0 where PROCESSKEY = ? and MODELVERSION <> ?", model, version);
            }
            insertSteps(conn, frag, model, version);
            recordProcessFile(conn, config, model, version);
            return model + "/" + version;
        } finally {
            JDBCConnectionManager.releaseConnection(POOL, conn);
        }
    }

    private static void insertSteps(Connection conn, IData frag, String model, String version) throws Exception {
        Object steps = get(frag, "steps");
        for (Object step : steps instanceof Object[] ? (Object[]) steps : new Object[0]) {
            IData doc = step instanceof IDataCodable ? ((IDataCodable) step).getIData() : (IData) step;
            String sid = (String) get(doc, "stepId");
            if (sid == null || exists(conn, "select count(*) from WMSTEPDEFINITION where PROCESSKEY = ? and MODELVERSION = ? and STEPID = ?", model, version, sid)) {
                continue;
            }
            try (PreparedStatement stmt = conn.prepareStatement(
                    "insert into WMSTEPDEFINITION (PROCESSKEY, MODELVERSION, DEPLOYMENTVERSION, STEPID) values (?, ?, 1, ?)")) {
                stmt.setString(1, model);
                stmt.setString(2, version);
                stmt.setString(3, sid);
                stmt.executeUpdate();
            }
        }
    }

    /** Whether a newer version of the model is recorded; versions that are numbers compare as numbers. */
    private static boolean newerRecorded(Connection conn, String model, String version) throws Exception {
        try (PreparedStatement stmt = conn.prepareStatement("select MODELVERSION from WMPROCESSDEFINITION where PROCESSKEY = ?")) {
            stmt.setString(1, model);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    String other = rs.getString(1);
                    try {
                        if (Double.parseDouble(other) > Double.parseDouble(version)) {
                            return true;
                        }
                    } catch (NumberFormatException e) {
                        if (other.compareTo(version) > 0) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /** The process file of model "project/process" is config/model/project/process/process.process. */
    private static void recordProcessFile(Connection conn, File config, String model, String version) throws Exception {
        File file = new File(config, "model/" + model + "/" + model.substring(model.indexOf('/') + 1) + ".process");
        if (file.isFile()) {
            update(conn, "update WMPROCESSDEFINITION set PROCESSFILE = ? where PROCESSKEY = ? and MODELVERSION = ?",
                Files.readAllBytes(file.toPath()), model, version);
        }
    }

    private static void update(Connection conn, String sql, Object... values) throws Exception {
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                stmt.setObject(i + 1, values[i]);
            }
            stmt.executeUpdate();
        }
    }

    private static boolean exists(Connection conn, String sql, String... values) throws Exception {
        try (PreparedStatement stmt = conn.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                stmt.setString(i + 1, values[i]);
            }
            try (ResultSet rs = stmt.executeQuery()) {
                return rs.next() && rs.getInt(1) > 0;
            }
        }
    }
}
