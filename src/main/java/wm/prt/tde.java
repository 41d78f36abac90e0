package wm.prt;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.prt.EventPublish;
import com.wm.app.prt.ModelIndexer;
import com.wm.app.prt.PRTConstants;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.ProcessStatus;
import com.wm.app.prt.QualityOfService;
import com.wm.app.prt.StatusManager;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.resources.logging.JL;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.storage.StorageJDBC;
import com.wm.app.prt.util.IDataCodingUtil;
import com.wm.app.prt.util.JMSUtils;
import com.wm.app.prt.util.MiscUtils;
import com.wm.app.prt.util.ServiceUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.FwException;

/**
 * Holds the completion callback that turns a finished task into a RESTART of the matching step in
 * its process instance.
 */
public final class tde
{
    /**
     * The callback that is invoked when a task in the process completes.  The
     * private pipeline saved in the callback data is decoded and merged back into
     * the incoming pipe.
     *
     * This callback finds the process and publishes a RESTART event for the step
     * that follows the completed task: if the current step id starts with PRETDE_,
     * this is replaced with POSTTDE_; otherwise the step id is used unchanged.
     *
     * pipeline IN
     *    TaskCompletionInfo IData  Completion info of the task (taskID)
     *    ProcessData        IData  Process source data
     *    CallbackData       IData  Private callback data
     */
    public static void tdeCallback(IData pipe) throws ServiceException
    {
        JL.logGeneral(5, 3, new Object [] { "tdeCallback pipe: " + MiscUtils.formatIData(pipe) });

        IData taskCompInfo = (IData)ServiceUtils.getRequiredObject(pipe, "TaskCompletionInfo");
        IDataCursor taskCompInfoCur = taskCompInfo.getCursor();
        String taskId = IDataUtil.getString(taskCompInfoCur, "taskID");
        taskCompInfoCur.destroy();

        // 0) restore callback data
        IData callbackData = (IData)ServiceUtils.getRequiredObject(pipe, "CallbackData");
        byte [] privateBytes = (byte [])ServiceUtils.getRequiredObject(callbackData, "_PRT_PRIVATE_PIPELINE_");
        String spid = null;
        try
        {
            // If decoding fails, the handler below only logs it: the pipe is not merged or
            // cleaned, and spid stays null, so the instance id falls back to the plain callback
            // data.
            IData privateData = IDataCodingUtil.binDecode(privateBytes);

            // use the incoming pipe's process data if the private data has none
            IData processData = null;
            try
            {
                processData = (IData)ServiceUtils.getRequiredObject(privateData, "ProcessData");
            }
            catch(Exception e)
            {
                processData = (IData)ServiceUtils.getRequiredObject(pipe, "ProcessData");
            }

            IDataCursor privateCursor = privateData.getCursor();
            spid = IDataUtil.getString(privateCursor, "ProcessInstanceID");
            // Removed so that the merge cannot carry it into the pipe; the one ProcessData entry
            // is set explicitly after the merge.
            IDataUtil.remove(privateCursor, "ProcessData");
            privateCursor.destroy();

            IDataUtil.merge(privateData, pipe);

            IDataCursor pipeCursor = pipe.getCursor();
            // These keys are dropped because the pipe is encoded whole into the RESTART event
            // further down, and the restarted step would otherwise receive them.
            IDataUtil.remove(pipeCursor, "CallbackData");
            IDataUtil.remove(pipeCursor, "_PRT_TDE_LOG_STEP_DATA_");
            IDataUtil.remove(pipeCursor, "ProcessData");
            // After this, the pipe holds one ProcessData: the private copy if there was one, else
            // the incoming one.
            pipeCursor.insertAfter("ProcessData", processData);
            pipeCursor.destroy();
        }
        catch (ProcessException e)
        {
            JL.logGeneral(8, 3, new Object [] { FwException.stack(e) });
        }

        // 1) get process information
        // prefer pid from serialized callback data
        String pid = spid != null ? spid : (String)ServiceUtils.getRequiredObject(callbackData, "ProcessInstanceID");
        String mid = (String)ServiceUtils.getRequiredObject(callbackData, "ProcessModelID");
        String sid = (String)ServiceUtils.getRequiredObject(callbackData, "ProcessStepID");
        // Must be a decimal integer string, because Integer.valueOf is applied to it later and a
        // NumberFormatException is not caught by the ProcessException handler.
        String iter = (String)ServiceUtils.getRequiredObject(callbackData, "ProcessIteration");
        String vers = (String)ServiceUtils.getRequiredObject(callbackData, "ProcessModelVersion");
        ModelIdentifier modelIdentifier = new ModelIdentifier(mid, vers);

        // 2) create RESTART command...
        // pre tde task id is of the type PRETDE_ABC; the step to restart is POSTTDE_ABC
        String targetSid = sid;
        if (sid.startsWith("PRETDE_"))
        {
            // 7 is the length of "PRETDE_", so "PRETDE_ABC" becomes "POSTTDE_ABC"; keep the two in
            // step if the prefix changes.
            targetSid = "POSTTDE_" + sid.substring(7);
        }

        try
        {
            // check for previous delivery or attempt
            QualityOfService qos = Storage.getModelQoS(modelIdentifier);
            // The cross-reference exists only with non-volatile tracking, so a repeated callback
            // is detected only in that mode.
            if (!qos.isVolatileTracking())
            {
                String[] res = StorageJDBC.getPidUUIDXRef(taskId, modelIdentifier);
                if (res != null)
                {
                    // A recorded entry for this taskId means the restart was already issued; log
                    // it and publish nothing again.
                    MessageLogger.logExecution(modelIdentifier, pid, 2, 2002, pid, targetSid, taskId);
                    return;
                }
            }

            // The status key is "pid:iter", e.g. "P1" and "3" give "P1:3"; the same key is stored
            // in the cross-reference below.
            ProcessStatus status = Storage.getStatus(pid+":"+iter, false, qos.isVolatileTracking());
            PRTFragmentDef frag = ModelIndexer.getFirstFragforMid(modelIdentifier);

            // Anything other than a running instance or status 2 is logged with 911 and ends the
            // callback without an event.
            if (status.isRunning(frag.isFailedNotEscalatedConsideredRunning()) || status.getStatus() == 2)
            {
                if (!qos.isVolatileTracking())
                {
                    // Recorded before publishing, so a redelivered callback for the same taskId
                    // stops at the check above.
                    StorageJDBC.putPidUUIDXRef(taskId, modelIdentifier, pid + ":" + iter, targetSid, Integer.valueOf(iter), false, "S");
                }
            }
            else
            {
                JL.logExecution(2, 911, new Object [] { pid+":"+iter });
                return;
            }

            IData evt = StatusManager.createChangeEvent(pid, Integer.valueOf(iter), modelIdentifier, PRTConstants.instanceAction(12), Boolean.valueOf(false), null, IDataCodingUtil.binEncode(pipe), targetSid, Boolean.valueOf(false));
            // with messaging enabled, send as control event; otherwise publish locally
            if (JMSUtils.isMessagingEnabled)
            {
                EventPublish.sendControlEvent(evt, "wm.prt.status:Restart");
                JL.logGeneral(5, 3, new Object [] { "tdeCallback: Restart event: pid = " + pid + ", sid = " + targetSid });
            }
            else
            {
                EventPublish.publishLocalEvent(evt, "wm.prt.status:ChangeCommand");
                JL.logGeneral(5, 3, new Object [] { "tdeCallback: Restart command: pid = " + pid + ", sid = " + targetSid });
            }
        }
        catch (ProcessException pex)
        {
            ServiceUtils.rethrow(pex, "wm.prt.tde", "tdeCallback");
        }
    }
}
