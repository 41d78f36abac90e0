package wm.prt;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.prt.util.PipelineUtils;
import com.wm.app.prt.util.ServiceUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

import java.util.ArrayList;

/**
 * The ifc value is the interface name passed to rethrow by each service here.
 */
public class utility
{
    // constants
    public static final String ifc = "wm.prt.utility";

    /**
     * Write pipeline values into the process pipeline for the specified instance/steps, first in the process
     * steps and then in the step queue.
     *
     * @param pipeline
     *         <br><code>ProcessInstanceID</code> (type <code>String</code>) :  Instance where the pipeline variables are being set. (MANDATORY)
     *         <br><code>StepID</code> (type <code>String[]</code>) : The step ids to write to. (MANDATORY)
     *         <br><code>UpdateParameters</code> (type <code>IData[]</code>) : The values to write. (MANDATORY)
     *         <br><code>AuditNonSuccess</code> (type <code>String</code>) (MANDATORY)
     * @return
     *         <br><code>Success</code> (type <code>Boolean</code>) true if either update succeeds
     */
    public static void setPipelineValue(IData pipeline) throws ServiceException
    {
        // input
        final String instanceID = ServiceUtils.getRequiredParam(pipeline, "ProcessInstanceID");
        final String[] stepID = (String[])ServiceUtils.getRequiredObject(pipeline, "StepID");
        final IData[] updateParameters = (IData[])ServiceUtils.getRequiredObject(pipeline, "UpdateParameters");
        // Read through Boolean.valueOf, so only "true", in any case, enables it; any other text
        // means false.
        final String auditNonSuccess = ServiceUtils.getRequiredParam(pipeline, "AuditNonSuccess");

        boolean success = false;

        try
        {
            success = PipelineUtils.setPipelineValueInProcessStep(instanceID, stepID, updateParameters, Boolean.valueOf(auditNonSuccess));
            // The call comes before "|| success" so the queue update always runs, even when the
            // step update already succeeded.
            success = PipelineUtils.setPipelineValueInStepQueue(instanceID, stepID, updateParameters, Boolean.valueOf(auditNonSuccess)) || success;
        }
        catch(final Exception e)
        {
            success = false;        
            // The finally block still writes Success as false before the exception leaves the
            // service.
            ServiceUtils.rethrow(e, ifc, "setPipelineValue");            
        }
        finally
        {
            // output
            final IDataCursor pipelineCursor = pipeline.getCursor();

            IDataUtil.put(pipelineCursor, "Success", success);

            // cleanup
            pipelineCursor.destroy();
        }
    }

    /**
     * Write pipeline objects into the process pipeline for the specified instance, first in the process steps
     * and then, if <code>StepEvents</code> is supplied, in the step queue.
     *
     * @param pipeline
     *         <br><code>ProcessInstanceID</code> (type <code>String</code>)  Instance where the pipeline objects are being set. (MANDATORY)
     *         <br><code>StepPipes</code> (type <code>IData[]</code>) (MANDATORY)
     *         <br><code>StepEvents</code> (type <code>IData[]</code>) (OPTIONAL)
     * @return
     *         <br><code>Success</code> (type <code>Boolean</code>) true if either update succeeds
     */
    public static void setPipelineObject(IData pipeline) throws ServiceException
    {
        // input
        final String instanceID = ServiceUtils.getRequiredParam(pipeline, "ProcessInstanceID");

        final IData[] stepPipeParams = (IData[])ServiceUtils.getRequiredObject(pipeline, "StepPipes");
        final IData[] stepQueueParams = (IData[])ServiceUtils.getOptionalObject(pipeline, "StepEvents");
        
        boolean success = false;

        try
        {
            success = PipelineUtils.setPipelineObjectInProcessStep(instanceID, stepPipeParams);

            if (stepQueueParams == null)
            {
                // Returning here still runs the finally block, so Success then reflects only the
                // process step update.
                return;
            }

            // As above, the call comes first so a true result from the step update cannot
            // short-circuit it.
            success = PipelineUtils.setPipelineObjectInStepQueue(instanceID, stepQueueParams) || success;
        }
        catch(final Exception e)
        {
            success = false;        
            ServiceUtils.rethrow(e, ifc, "setPipelineObject");
        }
        finally
        {
            // output
            final IDataCursor pipelineCursor = pipeline.getCursor();

            IDataUtil.put(pipelineCursor, "Success", success);

            // cleanup
            pipelineCursor.destroy();
        }
    }

    /**
     * Gets the step pipe and step event objects of a step up until a certain track number.
     *
     * @param pipeline
     * <br><code>ProcessInstanceID</code> (type <code>String</code>) : Instance from which the pipeline objects are being returned. (MANDATORY)
     * <br><code>StepID</code> (type <code>String</code>) : The step id. (MANDATORY)
     * <br><code>PipelineKeys</code> (type <code>String[]</code>) : The pipeline key path of the objects. (MANDATORY)
     * <br><code>TrackId</code> (type <code>long</code>) : The latest track id for which the objects are to be retrieved. (MANDATORY)
     * <br><code>AuditSuccess</code> (type <code>String</code>) (MANDATORY)
     * @return
     * <br><code>StepPipes</code> (type <code>IData[]</code>) The step pipe objects found.
     * <br><code>StepEvents</code> (type <code>IData[]</code>) The step event objects found.
     * <br><code>Success</code> (type <code>Boolean</code>) true if and only if StepPipes or StepEvents contains at least one item.
     */
    public static void getPipelineObject(IData pipeline) throws ServiceException
    {
        // input
        final String instanceID = ServiceUtils.getRequiredParam(pipeline, "ProcessInstanceID");
        final String stepID = ServiceUtils.getRequiredParam(pipeline, "StepID");
        final String[] pipelineKeys = (String[])ServiceUtils.getRequiredObject(pipeline, "PipelineKeys");
        final long trackId = ServiceUtils.getRequiredLong(pipeline, "TrackId");
        // Read through Boolean.valueOf: only "true", in any case, counts as true.
        final String auditSuccess = ServiceUtils.getRequiredParam(pipeline, "AuditSuccess");

        ArrayList<IData> stepPipes = null;
        ArrayList<IData> stepEvents = null;
        boolean success = false;
        IDataCursor pipelineCursor = null;

        try
        {
            stepPipes = PipelineUtils.getStepPipes(instanceID, stepID, pipelineKeys, trackId, Boolean.valueOf(auditSuccess));
            stepEvents = PipelineUtils.getStepEvents(instanceID, stepID, pipelineKeys, trackId, Boolean.valueOf(auditSuccess));

            // The cursor is taken only after both lookups succeed; if either throws, nothing at
            // all is written to the pipeline, not even Success.
            pipelineCursor = pipeline.getCursor();

            // An empty result still yields an empty array rather than no entry.
            IDataUtil.put(pipelineCursor, "StepPipes", stepPipes.toArray(new IData [stepPipes.size()]));
            IDataUtil.put(pipelineCursor, "StepEvents", stepEvents.toArray(new IData [stepEvents.size()]));

            success = stepPipes.isEmpty() != true || stepEvents.isEmpty() != true;
        }
        catch(final Exception e)
        {
            // If the exception comes after the cursor exists, the finally block still writes
            // Success as false.
            ServiceUtils.rethrow(e, ifc, "getPipelineObject");
        }
        finally
        {
            // output
            if (pipelineCursor != null)
            {
                IDataUtil.put(pipelineCursor, "Success", success);

                // cleanup
                pipelineCursor.destroy();
            }
        }
    }
}
