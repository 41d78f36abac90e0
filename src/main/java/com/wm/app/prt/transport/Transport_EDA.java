package com.wm.app.prt.transport;

import com.wm.app.prt.PRTProperties;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.util.EDAUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

public class Transport_EDA
	extends Transport
{
	// the EDA Router send service
	private static final NSName SEND_SVC = NSName.create("pub.event.routing:send");

	private static final String KEY_EVENT = "event";
	private static final String KEY_OPTIONS = "createOptions";

	public String getName() { return "EDA"; }

	/**
	 * Does nothing; this transport only sends.
	 */
	public void reply(IData pipe, String domain, IData msg)
	{
		// not supported
	}

	public void send(String domain, String type, IData msg)
		throws ProcessException
	{
		// pull out eventName, we won't be sending it so remove it
		IDataCursor msgCur = msg.getCursor();
		String eventName = IDataUtil.getString(msgCur, "eventTypeName");
		// Removed from msg itself, so the caller's document loses eventTypeName and it does not
		// travel in the event body.
		IDataUtil.remove(msgCur, "eventTypeName");
		msgCur.destroy();
		
		// package message data as EDA message
		IData event = EDAUtils.constructEvent(msg, eventName);
		
		// invoke the send service
		IData pipe = IDataFactory.create();
		IDataCursor pipeCur = pipe.getCursor();
		IDataUtil.put(pipeCur, "documentTypeName", type);
		IDataUtil.put(pipeCur, KEY_EVENT, event);
		// createOptions is passed only when the routing-filter property is set.
		if(PRTProperties.isSendEventRoutingFilters())
			IDataUtil.put(pipeCur, KEY_OPTIONS, new String[] { "EXTRACT_FILTERABLE_PROPS" });
		pipeCur.destroy();
		TransportManager.invoke(SEND_SVC, pipe);
	}

}
