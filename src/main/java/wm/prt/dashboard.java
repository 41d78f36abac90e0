package wm.prt;

import com.wm.app.b2b.server.Server;
import com.wm.app.prt.ModelIndexer;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.ProcessStatus;
import com.wm.app.prt.QualityOfService;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.storage.StorageJDBC;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataCodable;
import com.wm.util.timer.TimerThread;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A text overview of the runtime: the known models with their enablement and tracking settings,
 * the stored instances counted by model and status, and the timers. It is written to the
 * package's pub folder as dashboard.txt, which the diagnostic archive takes in.
 */
public class dashboard
{

    private static final String FILE_NAME = "dashboard.txt";

    private static final String INSTANCE_COUNTS = "select MODELID, MODELVERSION, STATUS, count(*) from PRTPROCESS "
        + "group by MODELID, MODELVERSION, STATUS order by MODELID, MODELVERSION, STATUS";

    /**
     * "true" when the model's instances run with the express pipeline: volatile tracking,
     * volatile transitions and optimize locally all on, so a step's pipeline goes on to the next
     * step in memory, neither stored nor published; "false" otherwise.
     */
    public static String getExpressPipeline(ModelIdentifier modelId)
        throws ProcessException
    {
        QualityOfService qos = Storage.getModelQoS(modelId);
        boolean express = qos.isVolatileTracking() && qos.isVolatileTransitions() && qos.isOptimizeLocally();
        return Boolean.toString(express);
    }

    /**
     * Writes header as it is, then pipe as indented "key: value" lines in UTF-8: a document or
     * object that stores itself as one is written under its key one level deeper, each element of
     * a document list under "[index]", and the items of other arrays one per line below it.
     */
    public static void printToFile(FileOutputStream out, IData pipe, String header)
        throws IOException
    {
        StringBuilder text = new StringBuilder();
        if (header != null)
            text.append(header);
        print(text, pipe, "");
        out.write(text.toString().getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    /**
     * Service: writes the dashboard to pub/dashboard.txt of the package and returns the file
     * name as savedURL. A part that cannot be read shows its error in its place; a file that
     * cannot be written is logged and savedURL is not set.
     */
    public static void saveTextFile(IData pipeline)
    {
        IData board = IDataFactory.create();
        IDataCursor boardCursor = board.getCursor();
        IDataUtil.put(boardCursor, "Models", getModels());
        IDataUtil.put(boardCursor, "Instances", getInstanceCounts());
        IDataUtil.put(boardCursor, "Timers", getTimers());
        boardCursor.destroy();

        File dir = Server.getResources().getPackagePubDir("WmPRT");
        File file = new File(dir, FILE_NAME);
        FileOutputStream out = null;
        try
        {
            dir.mkdirs();
            out = new FileOutputStream(file);
            printToFile(out, board, "Process runtime dashboard, " + new Date() + "\n\n");
            IDataCursor pipeCursor = pipeline.getCursor();
            IDataUtil.put(pipeCursor, "savedURL", file.getName());
            pipeCursor.destroy();
        }
        catch (IOException e)
        {
            MessageLogger.exceptionGeneral(2, e);
        }
        finally
        {
            if (out != null)
            {
                try
                {
                    out.close();
                }
                catch (IOException e)
                {
                    MessageLogger.exceptionGeneral(2, e);
                }
            }
        }
    }

    /**
     * One entry per model in the index: enabled and tracking flags and the QoS flags that decide
     * where its instances live.
     */
    private static Object getModels()
    {
        try
        {
            ModelIdentifier[] mids = ModelIndexer.listAllModelIDs();
            IData[] models = new IData[mids.length];
            for (int i = 0; i < mids.length; i++)
            {
                QualityOfService qos = Storage.getModelQoS(mids[i]);
                models[i] = IDataFactory.create(new Object[][] {
                    {"ModelID", mids[i].getModelId()},
                    {"ModelVersion", mids[i].getModelVersion()},
                    {"Enabled", Boolean.toString(Storage.isModelEnabled(mids[i]))},
                    {"TrackingEnabled", Boolean.toString(Storage.isModelTrackingEnabled(mids[i]))},
                    {"VolatileTracking", Boolean.toString(qos.isVolatileTracking())},
                    {"VolatileTransitions", Boolean.toString(qos.isVolatileTransitions())},
                    {"OptimizeLocally", Boolean.toString(qos.isOptimizeLocally())},
                    {"ExpressPipeline", getExpressPipeline(mids[i])}});
            }
            return models;
        }
        catch (Exception e)
        {
            return "Error: " + e;
        }
    }

    /**
     * Instances stored in the database (PRTPROCESS), counted per model and status. Instances
     * tracked in memory only are not counted.
     */
    private static Object getInstanceCounts()
    {
        Connection conn = null;
        ResultSet rs = null;
        try
        {
            conn = StorageJDBC.connectToProcessEngine();
            PreparedStatement stmt = StorageJDBC.getStatementFromProcessEngine(conn, INSTANCE_COUNTS, "DASH_COUNTS");
            rs = StorageJDBC.executeQuery(stmt, "PRTProcess");
            List<IData> counts = new ArrayList<IData>();
            while (rs.next())
            {
                counts.add(IDataFactory.create(new Object[][] {
                    {"ModelID", rs.getString(1)},
                    {"ModelVersion", rs.getString(2)},
                    {"Status", new ProcessStatus(null, rs.getInt(3)).toString()},
                    {"Count", Integer.toString(rs.getInt(4))}}));
            }
            return counts.toArray(new IData[counts.size()]);
        }
        catch (Exception e)
        {
            return "Error: " + e;
        }
        finally
        {
            StorageJDBC.disposeProcessEngineConnection(conn, rs);
        }
    }

    /** The timer thread's report, one line per entry. */
    private static Object getTimers()
    {
        try
        {
            TimerThread timer = TimerThread.getInProcess();
            if (timer == null)
                return "The timer thread is not started.";
            return timer.getTimerStatus().split("<br>");
        }
        catch (Exception e)
        {
            return "Error: " + e;
        }
    }

    private static void print(StringBuilder text, IData data, String indent)
    {
        if (data == null)
            return;
        IDataCursor cursor = data.getCursor();
        while (cursor.next())
        {
            String key = cursor.getKey();
            Object value = cursor.getValue();
            if (value instanceof IDataCodable)
                value = ((IDataCodable) value).getIData();
            if (value instanceof IData)
            {
                text.append(indent).append(key).append(":\n");
                print(text, (IData) value, indent + "    ");
            }
            else if (value instanceof IData[])
            {
                IData[] list = (IData[]) value;
                text.append(indent).append(key).append(":\n");
                for (int i = 0; i < list.length; i++)
                {
                    text.append(indent).append("    [").append(i).append("]\n");
                    print(text, list[i], indent + "        ");
                }
            }
            else if (value instanceof Object[])
            {
                Object[] list = (Object[]) value;
                text.append(indent).append(key).append(":\n");
                for (int i = 0; i < list.length; i++)
                {
                    text.append(indent).append("    ").append(list[i]).append("\n");
                }
            }
            else
            {
                text.append(indent).append(key).append(": ").append(value == null ? "" : value).append("\n");
            }
        }
        cursor.destroy();
    }
}
