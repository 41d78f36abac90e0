package com.wm.app.prt.timer;

import com.wm.app.prt.ProcessException;
import com.wm.app.prt.QualityOfService;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.model.BaseStep;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTTransitionOutputDef;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.app.prt.util.PRTExpressionEval;
import com.wm.data.IData;

import java.time.Duration;
import java.time.format.DateTimeParseException;
import java.util.Date;

/**
 * Helpers of the timers: when a timeout given in a fragment expires, and the log record of a
 * transition a timeout takes.
 * <p>
 * A timeout is written as a duration: ISO-8601 ("PT30S", "PT2H", "P1D"), or a whole number of
 * milliseconds. It may instead be "%path%", naming a pipeline value that holds such a duration, a
 * number of milliseconds, or a java.util.Date at which the timeout expires.
 */
public final class TimeoutUtils {

	/** Message: a transition taken because of a timeout or an error. */
	private static final int MSG_LOG_TRANSITION = 302;

	private TimeoutUtils() {
	}

	/**
	 * When the join of the step times out: the step's joinTimeout counted from now (the join
	 * timer is created when the step's first event arrives). Null when the step has no join
	 * timeout or its value cannot be read, in which case no timer is set.
	 */
	public static Date computeJoinExpiration(IData pipe, BaseStep stepDef) {
		try {
			return computeExpiration(stepDef.getJoinTimeout(), pipe, new Date());
		}
		catch (ProcessException e) {
			MessageLogger.exceptionGeneral(2, e);
			return null;
		}
	}

	/**
	 * When a timeout given as spec (see the class comment) expires, counted from start. Null for
	 * a null or blank spec, or a pipeline value that is absent.
	 *
	 * @throws ProcessException when the value is not a duration
	 */
	public static Date computeExpiration(String spec, IData pipe, Date start) throws ProcessException {
		if (spec == null || spec.trim().length() == 0) {
			return null;
		}
		String text = spec.trim();
		Object value = text;
		if (text.length() > 1 && text.startsWith("%") && text.endsWith("%")) {
			value = PRTExpressionEval.getFieldUsingPath(pipe, text);
			if (value == null) {
				return null;
			}
		}
		if (value instanceof Date) {
			return (Date) value;
		}
		if (value instanceof Number) {
			return new Date(start.getTime() + ((Number) value).longValue());
		}
		return new Date(start.getTime() + parseDuration(value.toString()));
	}

	/**
	 * The milliseconds of a duration: ISO-8601 or a whole number of milliseconds.
	 *
	 * @throws ProcessException when the text is neither
	 */
	public static long parseDuration(String text) throws ProcessException {
		String t = text.trim();
		try {
			if (t.matches("-?\\d+")) {
				return Long.parseLong(t);
			}
			return Duration.parse(t).toMillis();
		}
		catch (NumberFormatException | DateTimeParseException | ArithmeticException e) {
			throw new ProcessException(e, PRTExceptionConstants.EXC_BAD_PARAM_VAL, "timeout", t);
		}
	}

	/**
	 * Logs a transition a timeout (or error) takes from step logsid, iteration tryCount, when the
	 * model logs its transitions. A null transition is not logged.
	 */
	public static void handleLogTransition(ModelIdentifier modelIdentifier, String pid, QualityOfService qos,
			Integer tryCount, String logsid, PRTTransitionOutputDef trans) {
		if (trans == null || qos == null || !qos.isLogTransitions()) {
			return;
		}
		MessageLogger.logExecution(modelIdentifier, pid, 5, MSG_LOG_TRANSITION, pid, logsid,
				(tryCount == null ? "" : tryCount.toString()), trans.targetStepId);
	}
}
