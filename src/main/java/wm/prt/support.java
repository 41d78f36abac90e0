/*
 * Provides two services that suspend or resume the restart trigger through ModelManager, putting
 * Success TRUE into the pipeline when the call returns normally; any exception is passed to
 * ServiceUtils.rethrow under this interface name.
 */
package wm.prt;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.prt.ModelManager;
import com.wm.app.prt.util.ServiceUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/**
 * This class contains built-in services that implement support functionality of the
 * PRT.
 *
 */
public class support
{

	/**
	 * The interface name given to ServiceUtils.rethrow for both services.
	 */
	private static final String IFC = "wm.prt.support";

    public static void suspendRestartTrigger(IData pipeline)
    throws ServiceException
    {
        IDataCursor cursor = pipeline.getCursor();

        try {
			// true suspends; resumeRestartTrigger passes false. Success is put only if this call
			// returns normally.
			ModelManager.supendOrResumeRestartTrigger(true);
			IDataUtil.put(cursor, "Success", Boolean.TRUE);
        } catch (Exception e) {
            ServiceUtils.rethrow(e, IFC, "suspendRestartTrigger");
        }finally {
			// The cursor is destroyed on both the success and the failure path.
			cursor.destroy();
		}
    }

    public static void resumeRestartTrigger(IData pipeline)
    throws ServiceException
    {
        IDataCursor cursor = pipeline.getCursor();

        try {
			// false resumes the trigger.
			ModelManager.supendOrResumeRestartTrigger(false);
			IDataUtil.put(cursor, "Success", Boolean.TRUE);
        } catch (Exception e) {
            ServiceUtils.rethrow(e, IFC, "resumeRestartTrigger");
        }finally {
			cursor.destroy();
		}
    }
}
