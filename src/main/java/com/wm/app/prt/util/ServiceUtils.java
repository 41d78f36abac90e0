package com.wm.app.prt.util;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.resources.PRTExceptionBundle;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.ArrayUtils;

import java.util.Date;

public final class ServiceUtils {

	// All methods are static
	private ServiceUtils() {}

	/**
	 * Any non-null value is accepted and turned into text by toString.
	 */
	public static String getRequiredParam(IData pipe, String key)throws ServiceException{
		return getRequiredObject(pipe, key).toString();
	}

	/**
	 * A null pipeline and a missing or null value both raise the missing-parameter error naming
	 * the key.
	 */
	public static Object getRequiredObject(IData pipe, String key)throws ServiceException{
		if ( pipe != null ) {
			IDataCursor pipeCursor = pipe.getCursor();
			Object value = IDataUtil.get(pipeCursor,key);
			pipeCursor.destroy();
			if ( value != null) return value;
		}
		throw new ServiceException(PRTExceptionBundle.class, PRTExceptionConstants.EXC_MISSING_PARAM, "PRT", new Object[]{key});
	}

	/**
	 * Only a Long, or a String that parses as a long, is accepted. An Integer or "1.5" raises the
	 * bad-value error carrying key and value.
	 */
	public static long getRequiredLong(IData pipe, String key)throws ServiceException{
		Object value = getRequiredObject(pipe, key);

		if (value instanceof Long)
			return ((Long)value).longValue();

		if (value instanceof String){
			try {
				return Long.parseLong(value.toString());
			}catch(Exception ignored){}
		}
		throw new ServiceException(PRTExceptionBundle.class, PRTExceptionConstants.EXC_BAD_PARAM_VAL, "PRT", new Object[]{key,value});
	}

	/**
	 * Only an actual Date is accepted; a date string is rejected.
	 */
	public static Date getRequiredDate(IData pipe, String key)throws ServiceException{
		Object value = getRequiredObject(pipe, key);
		if (value instanceof Date)
			return ((Date)value);

		throw new ServiceException(PRTExceptionBundle.class, PRTExceptionConstants.EXC_BAD_PARAM_VAL, "PRT", new Object[]{key,value});
	}

	public static Object getOptionalObject(IData pipe, String key){
		if (pipe != null ) {
			IDataCursor pipeCursor = pipe.getCursor();
			Object value = IDataUtil.get(pipeCursor,key);
			pipeCursor.destroy();
			return value;
		}
		return null;
	}

	/**
	 * The pipeline must not be null. When no IData is stored under the key, an empty one is put
	 * there, so writes to the result land in the pipeline.
	 */
	public static IData ensure(IData pipe, String key) {
		IDataCursor pipeCursor = pipe.getCursor();
		IData data = IDataUtil.getIData(pipeCursor, key);
		if ( data == null) {
			data = IDataFactory.create();
			IDataUtil.put(pipeCursor,key, data);
		}
		pipeCursor.destroy();
		return data;
	}

	/**
	 * Helper function to rethrow exceptions caught in catch(Exception e){ } blocks
	 * as ServiceExceptions.
	 */
	public static void rethrow(Exception exc, String ifc, String svc) 
		throws ServiceException{
		// Rethrown unchanged so its own message and trace are kept.
		if (exc instanceof ServiceException)
			 throw (ServiceException) exc;

		// use the exception's own message when it has one
		String err = exc.getLocalizedMessage();
		ServiceException svcExc = null;
		if (err != null) {
			svcExc = new ServiceException(err);
		} else {
			svcExc = new ServiceException(ProcessException.BUNDLE, PRTExceptionConstants.EXC_SVCERR, "PRT", 
				exc, new Object[]{ifc + ":" + svc});
		}
		// Keeps the trace pointing at where the original exception was raised.
		svcExc.setStackTrace(exc.getStackTrace());
		throw svcExc;
	}

	/* 
	   Return the number value of a given pipeline variable. If the variable does not exist or is not
	   a valid number a ProcessException will be thrown.

	   @param pipe				The pipeline to read from.
	   @param pipelineVariable	The name of pipeline variable we want to get the number from. 
	   @return					The value as a long.
	 */
	public static long getNumberFromPipeline(IData pipe, String pipelineVariable) 
		throws ProcessException {
		long retVal = 0;
	
		if (pipe == null) {		
			throw new ProcessException(PRTExceptionConstants.EXC_PT_NO_EXIST, 
				ArrayUtils.ary(pipelineVariable));
		}
	
		Object pipeObj = PRTExpressionEval.getFieldUsingPath(pipe,pipelineVariable);
	
		if (pipeObj == null) {
			throw new ProcessException(PRTExceptionConstants.EXC_PT_NO_EXIST, 
				ArrayUtils.ary(pipelineVariable));
		}
	
		// Any Number is truncated by longValue, e.g. 2.9 becomes 2, while a String must hold a
		// whole number, so "2.9" fails.
		if (pipeObj instanceof Number) {
			retVal = ((Number)pipeObj).longValue();
		} else if (pipeObj instanceof String) {
			try {
				retVal = Long.parseLong((String)pipeObj);
			} catch (RuntimeException rexc) {
				// String does not contain a valid number
				throw new ProcessException(PRTExceptionConstants.EXC_PT_UNKNOWN_TYPE, 
					ArrayUtils.ary(pipelineVariable));
			}
		} else {
			// Unknown type
			throw new ProcessException(PRTExceptionConstants.EXC_PT_UNKNOWN_TYPE, 
				ArrayUtils.ary(pipelineVariable));
		}			
		return retVal;
	} 
}
