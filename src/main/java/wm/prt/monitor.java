/*
 * Runs monitoring services over process instances and model quality-of-service (QoS) settings,
 * each reading its inputs from an IData pipeline and writing results such as "message" and
 * "status" back into it. changeProcessStatus resolves an instance's process ID, iteration and
 * model, writes an audit entry, checks the request, and then builds a change event that is either
 * published as a restart or handled directly. changeProcessPriority updates the task priorities of
 * a running instance. getModelQoS, changeModelQoS and refreshModelQoS read, store and reload a
 * model's QoS. Calls to changeModelQoS are serialized through the shared static lock.
 * getProcessStatus runs a database inspection on a copy of the pipeline and returns the status it
 * finds.
 */
package wm.prt;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.Session;
import com.wm.app.prt.EventPublish;
import com.wm.app.prt.ModelIndexer;
import com.wm.app.prt.PRTConstants;
import com.wm.app.prt.PRTProperties;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.QualityOfService;
import com.wm.app.prt.StatusManager;
import com.wm.app.prt.audit.AuditLogging;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.resources.MessageUtil;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.storage.StorageJDBC;
import com.wm.app.prt.storage.cache.AuditStatus;
import com.wm.app.prt.task.TaskControl;
import com.wm.app.prt.util.JMSUtils;
import com.wm.app.prt.util.ServiceUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.ArrayUtils;
import com.wm.util.IsUtils;
import com.wm.util.StringUtils;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

public class monitor{

    /**
     * Static, so it is shared by every changeModelQoS call in this JVM; no other method takes it.
     */
    private static Object lock = new Object();
    /**
     * The locale of the calling session, in which messages are returned; null (the default
     * locale) when the thread runs in no session.
     */
    private static Locale locale() {
        Session session = InvokeState.getCurrentSession();
        return session == null ? null : session.getLocale();
    }

    /**
     * Requires ProcessInstanceID and Action, reads several optional inputs, and writes "message"
     * and "status". Any ProcessException is passed to ServiceUtils.rethrow, tagged with this
     * interface and service name.
     */
    public static void changeProcessStatus(IData pipeline) throws ServiceException {
        String message = null;
        // Stays SUCCESS unless the missing-fragment branch below sets ERROR; the early returns
        // write ERROR themselves.
        String status = "SUCCESS";
        IDataCursor evtCursor = null;
        IDataCursor pipeCursor = pipeline.getCursor();
        try {
            String lpid = ServiceUtils.getRequiredParam(pipeline, "ProcessInstanceID");
            // getProcIter reads lpid again: an explicit ProcessIteration wins, otherwise a ':' in
            // lpid supplies the iteration.
            String pid = AuditLogging.getProcessID(lpid);
            Integer iteration = getProcIter(pipeCursor, lpid, pid);
            // The combined ID keys the storage lookup, the audit entry and the isValidPID check
            // below.
            String combinedId = AuditLogging.combineIds(pid, iteration);

            // get ModelIdentifier
            ModelIdentifier modelIdentifier = new ModelIdentifier(IDataUtil.getString(pipeCursor, "ProcessModelID"),
                    IDataUtil.getString(pipeCursor, "ProcessModelVersion"));
            // With no model ID or version in the pipeline, the model stored for this instance is
            // used. That lookup may return null, which is why the next check tests for null.
            if (modelIdentifier.isNull()) {
                modelIdentifier = Storage.getModelId(combinedId);
            }

            if (modelIdentifier == null || modelIdentifier.isNull()) {
                // Both message arguments are null because no model is known at this point.
                message = MessageUtil.getGeneralMsg(locale(), 908, ArrayUtils.ary(null, null));
                IDataUtil.put(pipeCursor, "message", message);
                IDataUtil.put(pipeCursor, "status", "ERROR");
                // The cursor is destroyed before each early return, since the closing lines are
                // skipped.
                pipeCursor.destroy();
                return;
            }

            String act = ServiceUtils.getRequiredParam(pipeline, "Action");
            int action = PRTConstants.instanceAction(act);
            combinedId = AuditLogging.combineIds(pid, iteration);

            // audit
            String userName = IDataUtil.getString(pipeCursor, "UserName");

            // use default username if pipeline value is not filled in
            if(userName == null && Service.getUser() != null) {
              userName = Service.getUser().getName();
            }

            QualityOfService qos = Storage.getModelQoS(modelIdentifier);
            String sid = null;
            Integer stepIter = null;

            // action 5 is restart
            if (5 == action) {
              // Here RestartParameters is optional, but publishRestartEvent later requires it.
              // When present, a missing TargetStepIteration also fails, because
              // Integer.valueOf(null) throws NumberFormatException. For example "abc" becomes
              // EXC_BAD_PARAM_VAL.
              IData restartParams = IDataUtil.getIData(pipeCursor, "RestartParameters");
              if (restartParams != null) {
                IDataCursor restartParamsCursor = restartParams.getCursor();
                sid = IDataUtil.getString(restartParamsCursor, "TargetStepID");
                String stepIterStr = IDataUtil.getString(restartParamsCursor, "TargetStepIteration");
                try {
                  stepIter = Integer.valueOf(stepIterStr);
                } catch (NumberFormatException e) {
                  // Destroyed here because the destroy after this block is skipped when the
                  // exception is thrown.
                  restartParamsCursor.destroy();
                  throw new ProcessException(e, PRTExceptionConstants.EXC_BAD_PARAM_VAL, "TargetStepIteration", stepIterStr);
                }
                restartParamsCursor.destroy();
              }
            }

            // The audit entry is written before the PID check below, so it is recorded even when
            // the request then ends with ERROR. Actions that map to 0 write no entry.
            int processAction = mapProcessActionToMonitor(action);
            if (processAction != 0) {
              AuditLogging.logProcessAction(qos, combinedId, sid, stepIter, processAction, userName);
            }

            // validate the process instance ID for process instances which already exist and
            // cannot be started.
            if (!isValidPID(action, combinedId)) {
              message = MessageUtil.getGeneralMsg(locale(), 911, ArrayUtils.ary(combinedId, null));
              IDataUtil.put(pipeCursor, "message", message);
              IDataUtil.put(pipeCursor, "status", "ERROR");
              pipeCursor.destroy();
              return;
            }

            // FALSE is turned into null, so the event carries either TRUE or null.
            Boolean localUpdatesOnly = IDataUtil.getBoolean(pipeCursor, "LocalUpdatesOnly");
            if (localUpdatesOnly.equals(Boolean.FALSE))
                localUpdatesOnly = null;

            // The property default is replaced only by a non-empty value. Boolean.valueOf is true
            // only for "true" in any case, so "yes" gives false.
            Boolean escalateFailure = PRTProperties.escalateFailureDefault();
            String escalateValue = IDataUtil.getString(pipeCursor, "EscalateFailure");
            if (StringUtils.neitherNullNorEmpty(escalateValue)) {
                escalateFailure = Boolean.valueOf(escalateValue);
            }

            if (5 == action) {
                // A restart needs some enabled version of the model. With none, EXC_NORESUBMIT is
                // thrown.
                String enabledVersion = Storage.whichModelVersionEnabled(modelIdentifier.getModelId());
                if (enabledVersion == null) {
                    throw new ProcessException(PRTExceptionConstants.EXC_NORESUBMIT, ArrayUtils.ary(modelIdentifier.getModelId()));
                }
            }


            // The event gets the process ID and iteration separately, not the combined ID.
            IData evt = StatusManager.createChangeEvent(pid, iteration, modelIdentifier, act, localUpdatesOnly, escalateFailure);


            // A null fragment means nothing is indexed for the model. A non-restart action then
            // reports ERROR with message 908 for that model ID and version instead of being
            // handled.
            PRTFragmentDef frag = ModelIndexer.getFirstFragforMid(modelIdentifier);
            evtCursor = evt.getCursor();
            // restart is published as an event
            if (5 == action) {
                // A restart skips the fragment check.
                publishRestartEvent(pid, evt, evtCursor, pipeCursor);
            }
            else if (frag != null) {
                StatusManager.handleChangeCommand(evt,null);
            } else {
                    message = MessageUtil.getGeneralMsg(locale(), 908, ArrayUtils.ary(modelIdentifier.getModelId(), modelIdentifier.getModelVersion()));
                    status = "ERROR";
            }

         } catch (ProcessException e) {
            ServiceUtils.rethrow(e, "wm.prt.monitor", "changeProcessStatus");
         } finally {
            // Runs on every path; evtCursor is still null when the failure comes before the event
            // exists.
            if (evtCursor != null)
                evtCursor.destroy();
        }
        IDataUtil.put(pipeCursor, "message", message);
        IDataUtil.put(pipeCursor, "status", status);
        pipeCursor.destroy();
        return;
    }


    /**
     * Requires ProcessInstanceID and Priority, and lower-cases the priority before updating, so
     * "High" is passed as "high". EscalatedTasks is written in finally, so it is null on the
     * not-running path and on failure.
     */
    public static void changeProcessPriority(IData pipeline) throws ServiceException {
      IDataCursor pipeCursor = pipeline.getCursor();
      String[] result = null;

      try {
          String pid = ServiceUtils.getRequiredParam(pipeline, "ProcessInstanceID");
          String priority = ServiceUtils.getRequiredParam(pipeline, "Priority");
          // The raw ProcessInstanceID is checked, without the ID/iteration split that
          // changeProcessStatus applies.
          if(!Storage.isRunning(pid)){
            String message = MessageUtil.getGeneralMsg(locale(), 911, ArrayUtils.ary(pid, null));
            IDataUtil.put(pipeCursor, "message", message);
          return;
          }
          IData tasks = TaskControl.searchTasks(pid);
          result = TaskControl.updateTasks(tasks, priority.toLowerCase());
      } catch (Exception e){
        // Put before rethrow so the pipeline carries the error text.
        IDataUtil.put(pipeCursor, "message", e.getMessage());
        ServiceUtils.rethrow(e, "wm.prt.monitor", "changeProcessPriority");
      } finally {
        // Runs after the early return too.
        IDataUtil.put(pipeCursor,"EscalatedTasks",result);
        pipeCursor.destroy();
      }
   }


    /**
     * Maps an instance action code to an audit status, where 0 means no audit entry. Action 4, and
     * any code not listed such as 6 or 7, yields 0.
     */
    private static int mapProcessActionToMonitor(int action) {
        switch (action) {
            case 1:
                return AuditStatus.SUSPENDED;
            case 2:
                return AuditStatus.RESUMED;
            case 3:
                return AuditStatus.CANCELLED;
            case 4:
                return 0;
            case 5:
                return AuditStatus.RESUBMITTED;
            case 8:
                return AuditStatus.VERSION_CHANGED;
            default:
                return 0;
        }
    }

    /**
     * Returns false only when the action is 1, 2, 3, 4, 7 or 8 and the QoS lookup succeeds but
     * holds no model identifier. Any other action, such as 5, passes unchecked, and a lookup
     * exception counts as valid.
     */
    private static boolean isValidPID(int action, String pid)
    {
      if (action != 3 && action != 7 && action != 4 &&
          action != 1 && action != 2 && action != 8)
        return true;

      try
      {
        QualityOfService qos = Storage.getModelQoS(pid);
        ModelIdentifier mid = qos.getModelIdentifier();
        if (mid != null)
        {
          return true;
        }
      }
      catch (Exception e)
      {
        //perhaps bad pid database connection failure
        return true;
      }

      return false;
    }

    /**
     * Picks the iteration in order: the parsed ProcessIteration input, then the iteration embedded
     * in lpid when it contains ':', then the last stored iteration for pid. For example
     * ProcessIteration "2" gives 2 no matter what lpid holds.
     */
    private static Integer getProcIter(IDataCursor pipeCursor, String lpid, String pid)
            throws ProcessException {
        Integer iteration = null;
        String iter = IDataUtil.getString(pipeCursor, "ProcessIteration");
        if (iter != null) {
            try {
                iteration = Integer.valueOf(iter);
            } catch (NumberFormatException e) {
                throw new ProcessException(e, PRTExceptionConstants.EXC_BAD_PARAM_VAL, "ProcessIteration", iter);
            }
        }
        else if (lpid.lastIndexOf(':') != -1) {
            iteration = AuditLogging.getIteration(lpid);
        }
        else {
            iteration = Storage.getLastIter(pid);
        }
        return iteration;

    }

    /**
     * Copies RestartParameters into the event, throwing EXC_SM_NOPARAMS when it is absent. With
     * JMS messaging enabled the event is sent as a control event named wm.prt.status:Restart;
     * otherwise it is published locally as wm.prt.status:ChangeCommand.
     */
    private static void publishRestartEvent(String pid, IData evt, IDataCursor evtCursor, IDataCursor pipeCursor)
      throws ProcessException {
        IData restartParams = IDataUtil.getIData(pipeCursor, "RestartParameters");
            if (restartParams == null) {
                throw new ProcessException(PRTExceptionConstants.EXC_SM_NOPARAMS, ArrayUtils.ary(pid));
            }
            IDataUtil.put(evtCursor, "RestartParameters", restartParams);
            if(JMSUtils.isMessagingEnabled)
                  EventPublish.sendControlEvent(evt, "wm.prt.status:Restart");
            else
                  EventPublish.publishLocalEvent(evt, "wm.prt.status:ChangeCommand");
            
    }

    /**
     * Requires ModelID and ModelVersion. When the stored QoS holds only default values, message
     * 908 is set and an empty QoSChange document is returned. Otherwise the levels and flag are
     * written as strings, along with an EnableResubmission array.
     */
    public static void getModelQoS(IData pipeline) throws ServiceException {
        // parse modelId and version
        String mid = ServiceUtils.getRequiredParam(pipeline, "ModelID");
        String version = ServiceUtils.getRequiredParam(pipeline, "ModelVersion");
        ModelIdentifier modelIdentifier = new ModelIdentifier(mid, version);
        String message = null;

        IData evt = IDataFactory.create();
        try {
            QualityOfService qos = Storage.getModelQoS(modelIdentifier);
            if (qos.isDefaultValues()) {
                message = MessageUtil.getGeneralMsg(locale(), 908, ArrayUtils.ary(modelIdentifier.getModelId(), modelIdentifier.getModelVersion()));
            } else {
                String loggingLevel = Integer.toString(qos.getLoggingLevel());
                String eventLoggingLevel = Integer.toString(qos.getEventLoggingLevel());
                String logTransitions = Boolean.toString(qos.isLogTransitions());
                // Each element is a step ID string. Every step gets one entry holding its own
                // resubmission flag, so a model with three steps yields a three-element array.
                Iterator stepIter = StorageJDBC.getModelSteps(modelIdentifier).iterator();
                LinkedList stepList = new LinkedList();
                while (stepIter.hasNext()) {
                    IData stepEvt = IDataFactory.create();
                    String stepId = (String) stepIter.next();
                    String enable = Boolean.toString(qos.getEnableResubmissionValue(stepId));
                    IDataCursor stepEvtCursor = stepEvt.getCursor();
                    IDataUtil.put(stepEvtCursor, "StepID", stepId);
                    IDataUtil.put(stepEvtCursor, "EnableResubmissionValue", enable);
                    stepEvtCursor.destroy();
                    stepList.add(stepEvt);
                }

                // put steps into array
                IData[] steps = new IData[stepList.size()];
                steps = (IData[]) stepList.toArray(steps);

                IDataCursor evtCursor = evt.getCursor();
                IDataUtil.put(evtCursor, "LoggingLevel", loggingLevel);
                IDataUtil.put(evtCursor, "EventLoggingLevel", eventLoggingLevel);
                IDataUtil.put(evtCursor, "LogTransitions", logTransitions);
                IDataUtil.put(evtCursor, "EnableResubmission", steps);
                evtCursor.destroy();

            }
        } catch (ProcessException e) {
            ServiceUtils.rethrow(e, "wm.prt.monitor", "getModelQoS");
        }

        // set QoS
        IDataCursor pipeCursor = pipeline.getCursor();
        IDataUtil.put(pipeCursor, "wm.prt.model:QoSChange", evt);
        IDataUtil.put(pipeCursor, "message", message);
        pipeCursor.destroy();
    }

    /**
     * Takes its input from the wm.prt.model:QoSChange document, which must hold ModelID and
     * ModelVersion; missing values throw before the try block. Failures inside the try become an
     * ERROR message rather than an exception.
     */
    public static void changeModelQoS(IData pipeline) throws ServiceException {
        IDataCursor pipeCursor = null;

	 /*
	 * synchronized block to guarantee the execution of only one instance of changeModelQoS service at a time.
	 * The synchronized block will protect against the race condition where a subsequent call of the same service is controlled by a separate
	 * thread and wants to write to the database before the previous call is finished.
	 */

	synchronized(lock){

        String message = null;
        String status = "SUCCESS";

        pipeCursor = pipeline.getCursor();
        IData qosData = IDataUtil.getIData(pipeCursor, "wm.prt.model:QoSChange");
        // Destroyed right away; a fresh cursor is opened at the end to write the results.
        pipeCursor.destroy();

        // parse modelId and version
        String mid = ServiceUtils.getRequiredParam(qosData, "ModelID");
        String version = ServiceUtils.getRequiredParam(qosData, "ModelVersion");
        ModelIdentifier modelIdentifier = new ModelIdentifier(mid, version);

        try {
            // A tool version of 0 gives message 908, and 1 to 3 give message 909. For example 3 is
            // rejected and 4 proceeds.
            int toolVersion = StorageJDBC.getModelToolVersion(modelIdentifier);

            if (toolVersion == 0) {
                message = MessageUtil.getGeneralMsg(locale(), 908, ArrayUtils.ary(modelIdentifier.getModelId(), modelIdentifier.getModelVersion()));
                status = "ERROR";
            }
            else if (toolVersion < 4) {
                message = MessageUtil.getGeneralMsg(909, modelIdentifier.getModelId());
                status = "ERROR";
            } else {
                QualityOfService qos = new QualityOfService(qosData);
                //validate the data
                qos.validateInContext();
                // On this path the method returns without writing message or status.
                if (modelIdentifier.getModelId() == null || modelIdentifier.getModelVersion() == null) {
                    return;
                }
                PRTFragmentDef frag = ModelIndexer.getFirstFragforMid(modelIdentifier);
                // A false result is reported as message 908. Only a real change refreshes the
                // cache and may broadcast.
                boolean changed = StorageJDBC.setModelQoS(modelIdentifier, qos);
                if (changed) {
                    Storage.refreshQoSCache(modelIdentifier);
                    // The change is broadcast when no fragment is found, the fragment is not
                    // singleServer, or this server is in a cluster. The document is first stamped
                    // with this server's ID.
                    if (frag == null || !frag.singleServer || Storage.isInCluster) {
                        IDataCursor qosDataCursor = qosData.getCursor();
                        IDataUtil.put(qosDataCursor, "SERVERID", StorageJDBC.getServerId());
                        qosDataCursor.destroy();
                        EventPublish.broadcastControlEvent(qosData, "wm.prt.model:QoSChange");
                    }
                }else {
                    message = MessageUtil.getGeneralMsg(locale(), 908, ArrayUtils.ary(modelIdentifier.getModelId(), modelIdentifier.getModelVersion()));
                    status = "ERROR";}


            }
        } catch (Exception e) {
            // Covers validateInContext failures as well as storage errors.
            message = e.getLocalizedMessage();
            status = "ERROR";

        }
        pipeCursor = pipeline.getCursor();
        IDataUtil.put(pipeCursor, "message", message);
        IDataUtil.put(pipeCursor, "status", status);
        pipeCursor.destroy();
     return;
     } // end of synchronized block
   }

    /**
     * Reloads the cached QoS for the given model. A failure is reported as ERROR with its
     * localized message rather than thrown.
     */
    public static void refreshModelQoS(IData pipeline) throws ServiceException {

        String message = null;
        String status = "SUCCESS";

        // parse modelId and version
        String mid = ServiceUtils.getRequiredParam(pipeline, "ModelID");
        String version = ServiceUtils.getRequiredParam(pipeline, "ModelVersion");
        ModelIdentifier modelIdentifier = new ModelIdentifier(mid, version);

        try {
        	Storage.refreshQoSCache(modelIdentifier);
        } catch (Exception e) {
            message = e.getLocalizedMessage();
            status = "ERROR";
        }

        IDataCursor pipeCursor = pipeline.getCursor();
        IDataUtil.put(pipeCursor, "message", message);
        IDataUtil.put(pipeCursor, "status", status);
        pipeCursor.destroy();

    }

    /**
     * Reads the PRA_Process rows produced by debug.inspectDB and returns the status of the last
     * row, or null when there are none.
     */
    public static final void getProcessStatus(IData pipeline) throws ServiceException {
        IData inspectDBPipe = IDataFactory.create();

        /*
            Copies the pipeline values into a separate DB-query pipeline, which is
            modified by debug.inspectDB(inspectDBPipe) while the caller's pipeline
            stays unchanged.
        */
        IDataUtil.merge(pipeline, inspectDBPipe);
        try {
            String status = null;
            debug.inspectDB(inspectDBPipe);

            IData[] data = (IData[]) IsUtils.accessVariableInQName(inspectDBPipe, "PRA_Process");
            if (data != null && data.length > 0) {
                // With three rows this reads data[2].
                IData row = data[data.length - 1];
                status = IsUtils.accessStringVariableInQName(row, "status");
            }
            IDataCursor pipeCursor = pipeline.getCursor();
            IDataUtil.put(pipeCursor, "status", status);
            pipeCursor.destroy();

        } catch (Exception e) {
            ServiceUtils.rethrow(e, "wm.prt.monitor", "getProcessStatus");
        }
    }
}
