package com.wm.app.prt.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

/**
 * Miscellaneous methods for handling EDA documents and messages
 *
 */
public final class EDAUtils
{
	/** EDA Event Start Tag */
	private static final String EDA_EVENT = "<eda:Event";
	
	// bit masks for filtering out the type of EDA message  
	private static final int BITMASK_PROCESS_CHANGE_EVENT 		= 0x01;
	/**
	 * Each event kind owns one bit; a level of 0x03 publishes process and step change events, 0xFF
	 * publishes all eight.
	 */
	private static final int BITMASK_STEP_CHANGE_EVENT 			= 0x02;
	private static final int BITMASK_STEP_LOOP_CHANGE_EVENT 	= 0x04;
	private static final int BITMASK_STEP_TRANSITION_EVENT 		= 0x08;
	private static final int BITMASK_LOG_CUSTOM_ID_EVENT 		= 0x10;
	private static final int BITMASK_LOG_MESSAGE_EVENT 			= 0x20;
	private static final int BITMASK_ERROR_EVENT 				= 0x40;
	private static final int BITMASK_STEP_ERROR_EVENT 			= 0x80;

	/**
	 * Returns the $Event$Type property of the pipe's JMSMessage, or null when the message, its
	 * properties or the property is absent.
	 */
	public static String getEventType(IData pipe)
	{
		String eventType = null;
		
		// retrieve JMS Message
		IDataCursor pipeCursor = pipe.getCursor();
		IData message = IDataUtil.getIData(pipeCursor, "JMSMessage");
		pipeCursor.destroy();
		if (message != null)
		{
			// retrieve properties from JMS message
			IDataCursor messageCursor = message.getCursor();
			IData properties = IDataUtil.getIData(messageCursor, "properties");
			messageCursor.destroy();
			if (properties != null)
			{
				// retrieve event type
				IDataCursor propertiesCursor = properties.getCursor();
				eventType = IDataUtil.getString(propertiesCursor, "$Event$Type");
				propertiesCursor.destroy();
			}
		}
		return eventType;
	}
	
	/**
	 * Returns the string held in the body of the pipe's JMSMessage, or null when there is no
	 * JMSMessage.
	 */
	public static String getEventMessage(IData pipe)
	{
		String edaEventMsg = null;
		
		// retrieve JMS Message
		IDataCursor pipeCursor = pipe.getCursor();
		IData message = IDataUtil.getIData(pipeCursor, "JMSMessage");
		pipeCursor.destroy();
		if (message != null)
		{
			// retrieve body from JMS message
			IDataCursor cursor = message.getCursor();
			IData body = IDataUtil.getIData(cursor, "body");
			cursor.destroy();
			cursor = body.getCursor();
			//retrieve string from body
			edaEventMsg = IDataUtil.getString(cursor, "string");
			cursor.destroy();
		}
		return edaEventMsg;
	}

	public static boolean checkIfEDA(String eventMsg)
	{
		// Substring match, so the event tag may appear anywhere in eventMsg; eventMsg must not be
		// null.
		if (eventMsg.contains(EDA_EVENT))
		{
				return true;
		} 
		
		return false;
	}
	
	/***                        ***
	    Converting EventType to DocType 
	    -------------------------------
	    This parses Event type to generate docType based on following characteristics-
		-> the EDA namespace prefix is replaced by EventTypes
		-> '.' are replaced by '_'
		-> '/' are replaced by '.'
		-> '}' is replaced by ':' and '{' is removed
		-> Wherever a number comes as first character in a section, the section is prefixed with '_'
		->  http is hard coded because the event id is of only one domain

	    For eg.
		EventId is http://namespaces.softwareag.com/EDA/com.softwareag.sd.server/events/process/MapperEXITlistofstrings/1.0/ProcessChangeEvent
		docType is EventTypes.com_softwareag_sd_server.events.process.MapperEXITlistofstrings._1_0.ProcessChangeEvent
		 
	 **/
	
	public static String getDocTypeFromEventType(String eventTypeId)
	{
		if (eventTypeId == null)
		{
			return null;
		}
		String docType = eventTypeId.replace("http://namespaces.softwareag.com/EDA", "EventTypes");
		// Dots are swapped before slashes so that dots inside a segment stay within one section;
		// e.g. version 1.0 becomes 1_0.
		docType = docType.replace(".","_");
		docType = docType.replace("/", ".");
		docType = docType.replace("}", ":");
		docType = docType.replace("{", "");
		StringBuilder docTypeOutput=new StringBuilder();
		// An empty section, e.g. from a leading or doubled '/', makes charAt(0) throw
		// StringIndexOutOfBoundsException; split drops trailing empty sections.
		for(String docTypeSection: docType.split("\\."))
		{
			// A section such as 1_0 starts with a digit, so it is written as _1_0.
			if(Character.isDigit(docTypeSection.charAt(0)))
			{
				docTypeOutput.append('_');
			}
			docTypeOutput.append(docTypeSection);
			docTypeOutput.append('.');
		}
		// Drops the '.' appended after the last section.
		docTypeOutput.deleteCharAt(docTypeOutput.length()-1);
		return docTypeOutput.toString();
	}
	
	/**
	 * Returns the value under evt:Event, or null if that key is absent; the value must be an IData
	 * or the cast fails.
	 */
	public static IData getData(IData edaDoc) {
		IDataCursor pipeCursor = edaDoc.getCursor();
		IData event = null;
		if (pipeCursor.first ("evt:Event")) {
			event = (IData) pipeCursor.getValue();
		}
		pipeCursor.destroy();
		return event;
	}

	public static String getEDAEventNS(String edaEventName) {
		// For "a/b/C" this gives "a/b"; a name without '/' makes substring(0, -1) throw.
		String eventNS = edaEventName.substring(0, edaEventName.lastIndexOf('/'));
		return eventNS;
	}
	
	public static String getEDAEventLocalName(String edaEventName) {
		// For "a/b/C" this gives "C"; without '/' the whole name is returned.
		String eventLocalName = edaEventName.substring(edaEventName.lastIndexOf('/') + 1);
		return eventLocalName;
	}

	/**
	 * This packages message in the expect format of EDA.
	 * @param dataDocument Data to be packed
	 * @param eventTypeName name of the eventType
	 * @return Packaged Data
	 */
	public static IData constructEvent(IData dataDocument, String eventTypeName)
	{
		//build event object
		IData message = IDataFactory.create();
		// Builds evt:Header holding evt:Type, and evt:Body holding dataDocument as given.
		IDataCursor messageCur = message.getCursor();
		
		//header part
		IData header = IDataFactory.create();
		IDataCursor headerCur = header.getCursor();
		IDataUtil.put(headerCur, "evt:Type", eventTypeName);
		headerCur.destroy();
		IDataUtil.put(messageCur, "evt:Header",header);
		
		//body Part
		IDataUtil.put(messageCur, "evt:Body", dataDocument);
		
		messageCur.destroy();
		return message;
	}
	
	/**
	 * This determines whether we should publish the "process change" event.
	 * @param eventLoggingLevel Configured event logging level
	 * @return <code>true</code> if we should publish the "process change" event.
	 */
	public static boolean isPublishProcessChangeEvents(int eventLoggingLevel)
	{
		// All masks fit in the low byte, so the AND is never negative and "> 0" means the bit is
		// set.
		return ((eventLoggingLevel & BITMASK_PROCESS_CHANGE_EVENT) > 0);
	}

	/** 
	 * This determines whether we should publish the "step change" event.
	 * @param eventLoggingLevel Configured event logging level
	 * @return <code>true</code> if we should publish the "step change" event.
	 */
	public static boolean isPublishStepChangeEvents(int eventLoggingLevel)
	{
		return ((eventLoggingLevel & BITMASK_STEP_CHANGE_EVENT) > 0);
	}
	
	/** 
	 * This determines whether we should publish the "step loop change" event.
	 * @param eventLoggingLevel Configured event logging level
	 * @return <code>true</code> if we should publish the "step loop change" event.
	 */
	public static boolean isPublishStepLoopChangeEvents(int eventLoggingLevel)
	{
		return ((eventLoggingLevel & BITMASK_STEP_LOOP_CHANGE_EVENT) > 0);
	}
	
	/** 
	 * This determines whether we should publish the "step transition" event.
	 * @param eventLoggingLevel Configured event logging level
	 * @return <code>true</code> if we should publish the "step transition" event.
	 */
	public static boolean isPublishStepTransitionEvents(int eventLoggingLevel)
	{
		return ((eventLoggingLevel & BITMASK_STEP_TRANSITION_EVENT) > 0);
	}

	/** 
	 * This determines whether we should publish the "log custom id" event.
	 * @param eventLoggingLevel Configured event logging level
	 * @return <code>true</code> if we should publish the "log custom id" event.
	 */
	public static boolean isPublishLogCustomIdEvents(int eventLoggingLevel)
	{
		return ((eventLoggingLevel & BITMASK_LOG_CUSTOM_ID_EVENT) > 0);
	}

	/** 
	 * This determines whether we should publish the "log message" event.
	 * @param eventLoggingLevel Configured event logging level
	 * @return <code>true</code> if we should publish the "log message" event.
	 */
	public static boolean isPublishLogMessageEvents(int eventLoggingLevel)
	{
		return ((eventLoggingLevel & BITMASK_LOG_MESSAGE_EVENT) > 0);
	}

	/** 
	 * This determines whether we should publish the "error" event.
	 * @param eventLoggingLevel Configured event logging level
	 * @return <code>true</code> if we should publish the "error" event.
	 */
	public static boolean isPublishErrorEvents(int eventLoggingLevel)
	{
		return ((eventLoggingLevel & BITMASK_ERROR_EVENT) > 0);
	}

	/** 
	 * This determines whether we should publish the "step error" event.
	 * @param eventLoggingLevel Configured event logging level
	 * @return <code>true</code> if we should publish the "step error" event.
	 */
	public static boolean isPublishStepErrorEvents(int eventLoggingLevel)
	{
		return ((eventLoggingLevel & BITMASK_STEP_ERROR_EVENT) > 0);
	}

}
