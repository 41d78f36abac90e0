/*
 * Provides diagnostic and test services that each take a pipeline IData, read their inputs through
 * a cursor and write results back under fixed keys. Two static fields hold test-harness state
 * shared by all callers: enableTestHarness sets both, disableTestHarness clears only the flag, and
 * the static getters expose them to other code. The step-latch services open a latch directly, or
 * poll for up to a bounded number of seconds before closing one. getDiagnosticData builds zip
 * archives of process and generic assets in the package's pub directory, one call at a time under
 * a shared lock. Most services hand exceptions to ServiceUtils.rethrow with the interface name and
 * a service name.
 */
package wm.prt;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.prt.ModelIndexer;
import com.wm.app.prt.audit.AuditLogging;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.storage.StorageJDBC;
import com.wm.app.prt.storage.cache.StepLatchCache;
import com.wm.app.prt.util.DiagnosticData;
import com.wm.app.prt.util.InspectDB;
import com.wm.app.prt.util.ServiceUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.StringUtils;
import com.wm.util.timer.TimerThread;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipOutputStream;

public class debug
{

    /**
     * Interface name given to ServiceUtils.rethrow by every service here that rethrows.
     */
    private static final String IFC = "wm.prt.debug";

    /**
     * Set to true by enableTestHarness and back to false by disableTestHarness; sleepBeforePublish
     * keeps its last value after a disable.
     */
    private static boolean testHarnessEnabled = false;
    private static int sleepBeforePublish = 0;

    /**
     * Shared monitor that lets only one getDiagnosticData call build archives at a time.
     */
    private static Object lock = new Object();

    public static boolean isTestHarnessEnabled()
    {
        return testHarnessEnabled;
    }

    public static int getSleepBeforePublish()
    {
        return sleepBeforePublish;
    }

    /**
     * Both paths are made canonical, so ".." and links are resolved before the check. Appending
     * the separator means the name must land strictly inside dir: "../x.zip" or a sibling such as
     * "pubX/a.zip" fails, and so does a name that resolves to dir itself.
     */
    private static File resolveInDir(File dir, String name)
        throws IOException
    {
        File base = dir.getCanonicalFile();
        File resolved = new File(base, name).getCanonicalFile();
        if (!resolved.getPath().startsWith(base.getPath() + File.separator))
            throw new IOException("Invalid file name: " + name);
        return resolved;
    }

    public static final void getModelIndex(IData pipe)
        throws ServiceException
    {
        IDataCursor pipeCursor = pipe.getCursor();
        try {
            IDataUtil.put(pipeCursor, "index", ModelIndexer.getModelIndex());
            IDataUtil.put(pipeCursor, "enableInfo", Storage.getModelInfo());
            IDataUtil.put(pipeCursor, "trackingEnableInfo", Storage.getModelTrackingInfo());
        } catch (Exception e) {
            // The cursor is still destroyed by the finally block when this rethrows.
            ServiceUtils.rethrow(e, IFC, "getModelIndex");
        } finally {
            pipeCursor.destroy();
        }
    }

    public static final void inspectDB(IData pipe)
        throws ServiceException
    {
        IDataCursor pipeCursor = pipe.getCursor();
        String instanceId = IDataUtil.getString(pipeCursor, "InstanceId");
        // InstanceIteration defaults to 1 when absent. The cursor is released before the lookup
        // because the result is merged straight into the pipeline.
        int instanceIter = IDataUtil.getInt(pipeCursor, "InstanceIteration", 1);
        pipeCursor.destroy();

        try {
            // Copies every entry of the inspection result into the caller's pipeline.
            IDataUtil.merge(InspectDB.inspectDB(instanceId, instanceIter), pipe);
        } catch (Exception e) {
            ServiceUtils.rethrow(e, IFC, "inspectDB");
        }
    }

    public static void getTimerStatus(IData pipe)
        throws ServiceException
    {
        IDataCursor pipeCursor = pipe.getCursor();
        try {
            // Reports the status string of the in-process timer thread.
            String status = TimerThread.getInProcess().getTimerStatus();
            IDataUtil.put(pipeCursor, "Status", status);
        } catch (Exception e) {
            ServiceUtils.rethrow(e, IFC, "printTimerStatus");
        } finally {
            pipeCursor.destroy();
        }
    }

    public static void restartTimerThread(IData pipe)
        throws ServiceException
    {
        IDataCursor pipeCursor = pipe.getCursor();
        try {
            TimerThread.getInProcess().restart();
            IDataUtil.put(pipeCursor, "Message", "Timer Thread restarted.");
        } catch (Exception e) {
            ServiceUtils.rethrow(e, IFC, "restartTimerThread");
        } finally {
            pipeCursor.destroy();
        }
    }

    public static void enableTestHarness(IData pipe)
        throws ServiceException
    {
        IDataCursor pipeCursor = pipe.getCursor();
        try {
            // A missing sleepBeforePublish key stores 0, replacing any earlier value.
            sleepBeforePublish = IDataUtil.getInt(pipeCursor, "sleepBeforePublish", 0);
            testHarnessEnabled = true;

            String message = "Test Harness enabled; sleepBeforePublish: "+sleepBeforePublish;
            IDataUtil.put(pipeCursor, "Message", message);
        } catch (Exception e) {
            ServiceUtils.rethrow(e, IFC, "enableTestHarness");
        } finally {
            pipeCursor.destroy();
        }
    }

    public static void disableTestHarness(IData pipe)
        throws ServiceException
    {
        IDataCursor pipeCursor = pipe.getCursor();
        try {
            testHarnessEnabled = false;

            IDataUtil.put(pipeCursor, "Message", "Test Harness disabled.");
        } catch (Exception e) {
            ServiceUtils.rethrow(e, IFC, "disableTestHarness");
        } finally {
            pipeCursor.destroy();
        }
    }

    /**
     * Pipeline form of the static getter; the message includes the sleep value only while the
     * harness is on.
     */
    public static void isTestHarnessEnabled(IData pipe)
        throws ServiceException
    {
        IDataCursor pipeCursor = pipe.getCursor();
        try {
            String message = "Test Harness disabled";
            if (isTestHarnessEnabled())
                message = "Test Harness enabled; sleepBeforePublish: "+sleepBeforePublish;

            IDataUtil.put(pipeCursor, "Message", message);
        } catch (Exception e) {
            ServiceUtils.rethrow(e, IFC, "isTestHarnessEnabled");
        } finally {
            pipeCursor.destroy();
        }
    }

    /**
     * No throws clause and no catch, so only unchecked exceptions from the cache can escape, after
     * the cursor is destroyed.
     */
    public static void openStepLatch(IData pipe)
    {
        IDataCursor pipeCursor = pipe.getCursor();
        try {
            String pid = IDataUtil.getString(pipeCursor, "ProcessInstanceID");
            String sid = IDataUtil.getString(pipeCursor, "ProcessStepID");

            StepLatchCache.openStepLatch(pid, sid);
        } finally {
            pipeCursor.destroy();
        }
    }

    public static void closeStepLatch(IData pipe)
        throws ServiceException
    {
        IDataCursor pipeCursor = pipe.getCursor();
        try {
            String pid = IDataUtil.getString(pipeCursor, "ProcessInstanceID");
            String sid = IDataUtil.getString(pipeCursor, "ProcessStepID");
            // MaxWaitSeconds is the number of once-a-second checks; absent or 0 becomes 20.
            int maxWait = IDataUtil.getInt(pipeCursor, "MaxWaitSeconds", 0);

            if (maxWait == 0)
                maxWait = 20;

            // Poll once a second until the step is latched or the wait runs out
            int count = 0;
            // With maxWait 3, count runs 0, 1, 2, giving three checks and three one-second sleeps.
            // If no latch appears, the method returns with nothing closed and nothing written to
            // the pipeline. A negative value skips the loop entirely.
            while (count++ < maxWait)
            {
                if (StepLatchCache.isStepLatched(pid, sid))
                {
                    StepLatchCache.closeStepLatch(pid, sid);
                    return;
                }

                Thread.sleep(1000);
            }

        } catch (InterruptedException e) {
            // Only an interrupt during the sleep reaches this handler.
            ServiceUtils.rethrow(e, IFC, "closeStepLatch");
        } finally {
            pipeCursor.destroy();
        }
    }

    public static void getDiagnosticData(IData pipe)
        throws ServiceException
    {
        synchronized(lock)
        {
            IDataCursor pipeCursor = pipe.getCursor();
            // InstanceIteration is optional. A non-numeric value makes Integer.valueOf throw
            // NumberFormatException before any try block is entered.
            String instanceId = ServiceUtils.getRequiredParam(pipe, "InstanceId");
            String iter = IDataUtil.getString(pipeCursor, "InstanceIteration");
            Integer instanceIter = StringUtils.neitherNullNorEmpty(iter)? Integer.valueOf(iter) : null;
            ZipOutputStream zipOut = null;
            FileOutputStream dest = null;
            // All archives, final and per-iteration, are written in the WmPRT package's pub
            // directory.
            File pub = Server.getResources().getPackagePubDir("WmPRT");
            File file = null;

            // A given iteration yields one archive named with that iteration. Without one, every
            // iteration from 1 to the stored maximum goes into a combined archive.
            if (instanceIter != null)
            {
                String pid = AuditLogging.combineIds(instanceId, instanceIter);

                ModelIdentifier modelId = DiagnosticData.getModelId(pid);
                // An unknown model sets status to ERROR and returns before any file is created.
                if (modelId == null)
                {
                    IDataUtil.put(pipeCursor, "status", "ERROR");
                    pipeCursor.destroy();
                    return;
                }

                try
                {
                    // Keeps the text after the last '/', e.g. "ns/folder/Proc" gives "Proc". With no
                    // '/', lastIndexOf returns -1, so the whole id is kept.
                    String processName = modelId.getModelId().substring(modelId.getModelId().lastIndexOf('/') + 1);
                    // For model id "ns/folder/Proc", instance "abc" and iteration 2, this gives
                    // "Proc_abc_2.zip". Any name that resolves outside pub is rejected with an
                    // IOException.
                    file = resolveInDir(pub, processName + "_" + instanceId + "_" + instanceIter + ".zip");
                    dest = new FileOutputStream(file);
                    zipOut = new ZipOutputStream(new BufferedOutputStream(dest));

                    // Process assets go in first, then the generic assets. savedURL gets only the
                    // file name, not its path.
                    DiagnosticData.saveProcessAssets(pid, modelId, zipOut);
                    DiagnosticData.saveGenericAssets(zipOut);
        			IDataUtil.put(pipeCursor, "savedURL", file.getName());
                }
                catch (Exception e)
                {
                    ServiceUtils.rethrow(e, IFC, "getDiagnosticData");
                }
                finally
                {
                    // Closes the archive and its stream whether the writes succeeded or not.
                    DiagnosticData.closeFileHandles(dest, zipOut);
                    pipeCursor.destroy();
                }
            }
            else
            {
                // The highest stored iteration becomes the loop bound below.
                instanceIter = StorageJDBC.getMaxInstanceIteration(instanceId);
                // Here the model is looked up by the bare instance id, not a combined id. Its last
                // path segment names the combined archive.
                ModelIdentifier modelId = DiagnosticData.getModelId(instanceId);
                if (modelId == null)
                {
                    IDataUtil.put(pipeCursor, "status", "ERROR");
                    pipeCursor.destroy();
                    return;
                }
                String processName = modelId.getModelId().substring(modelId.getModelId().lastIndexOf('/') + 1);

                try
                {
                    // The combined archive name has no iteration, e.g. "Proc_abc.zip".
                    file = resolveInDir(pub, processName + "_" + instanceId + ".zip");
                    dest = new FileOutputStream(file);
                    zipOut = new ZipOutputStream(new BufferedOutputStream(dest));
                    
                    // Each iteration gets its own archive, which is then added to the combined one
                    for (int i = 1; i <= instanceIter; i++)
                    {
                        String pid = AuditLogging.combineIds(instanceId, i);

                        ZipOutputStream partZipOut = null;
                        FileOutputStream partDest = null;
                        File partFile = null;
                        try
                        {
	                        // Each iteration looks up its own model, reassigning modelId.
	                        modelId = DiagnosticData.getModelId(pid);
	
					        // Part archives are named by instance and iteration only, e.g.
					        // "abc_1.zip", in the same directory.
					        partFile = resolveInDir(pub, instanceId + "_" + i + ".zip");

						    partDest = new FileOutputStream(partFile);
					        partZipOut = new ZipOutputStream(new BufferedOutputStream(partDest));
	
	                        DiagnosticData.saveProcessAssets(pid, modelId, partZipOut);
	                        
	                        // The part must be closed, and so fully written, before writeToZip
	                        // reads it back.
	                        DiagnosticData.closeFileHandles(partDest, partZipOut);
	                        
	                        // Adds the finished part file into the combined archive.
	                        DiagnosticData.writeToZip(zipOut, partFile, true);
                        }
                        catch ( Exception e )
                        {
                            // the part archive is closed and removed, so no handle or partial file stays
                            DiagnosticData.closeFileHandles(partDest, partZipOut);
                            // A failed iteration is dropped without a rethrow, and the loop goes
                            // on to the next one.
                            if (partFile != null)
                                partFile.delete();
                        }
                    }

                    // Generic assets are written once, after all iterations.
                    DiagnosticData.saveGenericAssets(zipOut);
        			IDataUtil.put(pipeCursor, "savedURL", file.getName());
                }
                catch (Exception e)
                {
                    ServiceUtils.rethrow(e, IFC, "getDiagnosticData");
                }
                finally
                {
                    // The combined archive is closed here on success and on failure alike.
                    DiagnosticData.closeFileHandles(dest, zipOut);
                    pipeCursor.destroy();
                }
            }
        }
    }

}
