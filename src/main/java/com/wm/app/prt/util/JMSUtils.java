package com.wm.app.prt.util;

import com.wm.app.b2b.server.jms.consumer.JMSTriggerFacade;
import com.wm.app.prt.PRTProperties;
import com.wm.app.prt.resources.logging.JL;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.FwException;

/**
 * The package's use of JMS. Restart commands travel over JMS (to the JMS trigger
 * wm.prt.status:RestartTrigger) when messaging is enabled; the handlers of documents delivered
 * by triggers unwrap them with getPipe, whether a JMS or a plain trigger delivered them.
 */
public final class JMSUtils {

	/** The JMS trigger that receives restart commands. */
	public static final String RESTART_TRIGGER = "wm.prt.status:RestartTrigger";

	/**
	 * True when restart commands are sent over JMS: the restart trigger exists and
	 * watt.prt.enableRestartTrigger is not "false". Set by init.
	 */
	public static boolean isMessagingEnabled = false;

	private JMSUtils() {
	}

	/**
	 * Decides whether messaging is enabled (see isMessagingEnabled). With the restart trigger
	 * turned off by the setting, the trigger is disabled so that it takes no restart commands.
	 */
	public static void init() {
		boolean enabled = false;
		try {
			JMSTriggerFacade trigger = new JMSTriggerFacade(RESTART_TRIGGER);
			if (PRTProperties.isEnableRestartTrigger()) {
				enabled = true;
			}
			else {
				trigger.disableTrigger();
			}
		}
		catch (Exception e) {
			// no restart trigger on this server: restarts are published locally
			JL.logGeneral(5, 3, new Object[] { "JMS restart trigger not available: " + FwException.stack(e) });
		}
		isMessagingEnabled = enabled;
	}

	/**
	 * The pipeline a trigger service works with: the document under its document type name. A
	 * plain trigger delivers it that way, and the pipeline is returned as it is. A JMS message
	 * (the pipeline holds JMSMessage) carries the document in its body's "data"; when that does
	 * not already hold the document under its type, the type is taken from the message's
	 * properties ($Event$Type) or its header (JMSType) and a pipeline holding the document under
	 * it is returned.
	 */
	public static IData getPipe(IData pipe) {
		if (pipe == null) {
			return IDataFactory.create();
		}
		IDataCursor cur = pipe.getCursor();
		IData message = IDataUtil.getIData(cur, "JMSMessage");
		cur.destroy();
		if (message == null) {
			return pipe;
		}
		IDataCursor msgCur = message.getCursor();
		IData body = IDataUtil.getIData(msgCur, "body");
		IData properties = IDataUtil.getIData(msgCur, "properties");
		IData header = IDataUtil.getIData(msgCur, "header");
		msgCur.destroy();
		IData data = null;
		if (body != null) {
			IDataCursor bodyCur = body.getCursor();
			data = IDataUtil.getIData(bodyCur, "data");
			bodyCur.destroy();
		}
		if (data == null) {
			return pipe;
		}
		String type = null;
		if (properties != null) {
			IDataCursor propCur = properties.getCursor();
			type = IDataUtil.getString(propCur, "$Event$Type");
			propCur.destroy();
		}
		if (type == null && header != null) {
			IDataCursor headerCur = header.getCursor();
			type = IDataUtil.getString(headerCur, "JMSType");
			headerCur.destroy();
		}
		if (type == null) {
			return data;
		}
		IDataCursor dataCur = data.getCursor();
		boolean wrapped = dataCur.first(type);
		dataCur.destroy();
		if (wrapped) {
			return data;
		}
		return IDataFactory.create(new Object[][] {{type, data}});
	}
}
