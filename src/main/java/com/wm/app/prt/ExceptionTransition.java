package com.wm.app.prt;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.Date;

/**
 * Describes, in the pipeline an exceptional transition carries, why it was taken. The pipeline
 * gets the document "ExceptionInfo":
 * <ul>
 * <li>ExceptionType: what happened, e.g. "StepError" (the step's service failed),
 * "StepTimeout", "JoinTimeout", "ProcessTimeout", "SubprocessError" or "Cancel";</li>
 * <li>StepID and StepIteration: the step it happened at, when there is one;</li>
 * <li>Error: the error document (error, errorType, errorDump, ...), when there is one;</li>
 * <li>Time: when the transition was taken.</li>
 * </ul>
 * The conditions of the transitions that follow can test it, e.g.
 * "%ExceptionInfo/ExceptionType% == 'JoinTimeout'".
 */
public final class ExceptionTransition {

	public static final String EXCEPTION_INFO = "ExceptionInfo";

	private ExceptionTransition() {
	}

	/**
	 * Puts ExceptionInfo into the pipeline and returns it; a null pipeline is replaced with a new
	 * one. An error given as a Throwable is described with IntegrationServer.getErrorInfo, one
	 * given as a document is taken as it is. A step iteration of 0 or less is left out.
	 */
	public static IData addExceptionInfoToPipe(IData pipe, String exceptionType, String sid, int stepIter, Object error) {
		IData result = (pipe == null) ? IDataFactory.create() : pipe;

		IData info = IDataFactory.create();
		IDataCursor infoCur = info.getCursor();
		IDataUtil.put(infoCur, "ExceptionType", exceptionType);
		if (sid != null) {
			IDataUtil.put(infoCur, "StepID", sid);
		}
		if (stepIter > 0) {
			IDataUtil.put(infoCur, "StepIteration", String.valueOf(stepIter));
		}
		if (error instanceof Throwable) {
			IDataUtil.put(infoCur, "Error", IntegrationServer.getErrorInfo((Throwable) error));
		}
		else if (error instanceof IData) {
			IDataUtil.put(infoCur, "Error", error);
		}
		else if (error != null) {
			IDataUtil.put(infoCur, "Error", IDataFactory.create(new Object[][] {{"error", error.toString()}}));
		}
		IDataUtil.put(infoCur, "Time", new Date());
		infoCur.destroy();

		IDataCursor cur = result.getCursor();
		IDataUtil.put(cur, EXCEPTION_INFO, info);
		cur.destroy();
		return result;
	}

	/**
	 * The overload taking the iteration boxed, as timers keep it; null is left out.
	 */
	public static IData addExceptionInfoToPipe(IData pipe, String exceptionType, String sid, Integer stepIter, Object error) {
		return addExceptionInfoToPipe(pipe, exceptionType, sid, stepIter == null ? 0 : stepIter.intValue(), error);
	}
}
