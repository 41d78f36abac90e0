package pub.prt;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.audit.AuditLogging;
import com.wm.app.prt.event.BizDocEvent;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.tn.TNDispatcher;
import com.wm.app.prt.util.ServiceUtils;
import com.wm.app.tn.db.BizDocStore;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.app.tn.route.PreRoutingFlags;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;

/**
 * Trading Networks services. Each service adds temporary pipeline keys for the correlation or
 * admin service it calls and removes them afterwards.
 */
public class tn {

	private static final String IFC = "pub.prt.tn";

	/**
	 * deleteByCID
	 * 
	 * Looks up the process instance associated with a conversation ID and
	 * deletes it.
	 * 
	 * Signature:  ConversationID
	 * 
	 */
	public final static void deleteByCID(IData pipe) throws ServiceException {

		// Leaves ProcessInstanceID in the pipeline, which the next step requires.
		getPIDforCID(pipe);

		IDataCursor pipeCursor = pipe.getCursor();
		try {
			//	update the contents of the pipeline to get ready to delete
			String cpid = ServiceUtils.getRequiredParam(pipe, "ProcessInstanceID");
			String pid = AuditLogging.getProcessID(cpid);
			int iter = AuditLogging.getIteration(cpid);
			IDataUtil.put(pipeCursor, "ProcessInstanceID", pid);
			IDataUtil.put(pipeCursor, "ProcessIteration", String.valueOf(iter));

			//	and invoke the service to delete
			Service.doInvoke("pub.prt.admin", "deleteProcess", pipe);

			// Only the temporary inputs are removed; the "success" output of deleteProcess stays
			// in the pipeline.
			IDataUtil.remove(pipeCursor, "ProcessInstanceID");
			IDataUtil.remove(pipeCursor, "ProcessIteration");
		} catch (Exception e) {
			ServiceUtils.rethrow(e, IFC, "deleteByCID");
		} finally {
			pipeCursor.destroy();
		}

	}

	/**
	 * getPIDforCID 
	 * 
	 * Take a conversation ID as input.  Return the associated ProcessInstanceID 
	 * as output.
	 * 
	 * Signature:  ConversationID => ProcessInstanceID
	 * 
	 */
	public final static void getPIDforCID(IData pipe) throws ServiceException {

		IDataCursor pipeCursor = pipe.getCursor();
		try {
			//	update the contents of the pipeline to get ready to lookup
			String cid = ServiceUtils.getRequiredParam(pipe, "ConversationID");
			// CreateIfMissing is "false", so an unknown conversation ID does not create a new
			// correlation.
			IDataUtil.put(pipeCursor, "ProcessCorrelationID", cid);
			IDataUtil.put(pipeCursor, "MappingType", "TN");
			IDataUtil.put(pipeCursor, "CreateIfMissing", "false");

			//	and invoke the detailed lookup service
			Service.doInvoke("pub.prt.correlate", "lookupCorrelation", pipe);

			// The lookup inputs and its "Created" output are removed, leaving ProcessInstanceID as
			// the result.
			IDataUtil.remove(pipeCursor, "ProcessCorrelationID");
			IDataUtil.remove(pipeCursor, "MappingType");
			IDataUtil.remove(pipeCursor, "CreateIfMissing");
			IDataUtil.remove(pipeCursor, "Created");
		} catch (Exception e) {
			ServiceUtils.rethrow(e, IFC, "getPIDforCID");
		} finally {
			pipeCursor.destroy();
		}

	}

	/**
	 * mapCIDtoPID 
	 * 
	 * Given a conversation ID of a new document in a conversation, 
	 * map the CID to the associated process instance ID.
	 * 
	 * Signature:  ProcessInstanceID, ConversationID
	 * 
	 */
	public final static void mapCIDtoPID(IData pipe) throws ServiceException {

		String cid = ServiceUtils.getRequiredParam(pipe, "ConversationID");

		IDataCursor pipeCursor = pipe.getCursor();
		try {
			// establishCorrelation also reads the ProcessInstanceID already in the pipeline. The
			// two keys added here are removed afterwards.
			IDataUtil.put(pipeCursor, "ProcessCorrelationID", cid);
			IDataUtil.put(pipeCursor, "MappingType", "TN");
			Service.doInvoke("pub.prt.correlate", "establishCorrelation", pipe);
			IDataUtil.remove(pipeCursor, "ProcessCorrelationID");
			IDataUtil.remove(pipeCursor, "MappingType");
		} catch (Exception e) {
			ServiceUtils.rethrow(e, IFC, "mapCIDtoPID");
		} finally {
			pipeCursor.destroy();
		}

	}

	/**
	 * getRoleInfo 
	 * 
	 * Return the role information about the process, given a role name.
	 * 
	 * Signature:  -roleName, ProcessData => roleInfo
	 * 
	 */
	public final static void getRoleInfo(IData pipe) throws ServiceException {

		String rname = ServiceUtils.getRequiredParam(pipe, "roleName");
		IData pdata = (IData)ServiceUtils.getRequiredObject(pipe, "ProcessData");

		IDataCursor pdataCursor = pdata.getCursor();
		IData roles = IDataUtil.getIData(pdataCursor, "Roles");
		pdataCursor.destroy();

		// Without a Roles document the pipeline gets no roleInfo.
		if (roles != null) {
			IDataCursor rolesCursor = roles.getCursor();
			IDataCursor pipeCursor = pipe.getCursor();

			IDataUtil.put(pipeCursor, "roleInfo", IDataUtil.get(rolesCursor, rname));

			rolesCursor.destroy();
			pipeCursor.destroy();
		}

	}

	/**
	 * handleBizDoc 
	 * 
	 * This service persists the BizDoc if required and dispatches it to the
	 * process that should receive it.
	 * 
	 * Signature: bizdoc, ConversationID, ProcessModelID, ProcessModelVersion
	 * 
	 */
	public final static void handleBizDoc(IData pipe) throws ServiceException {

		IDataCursor pipeCursor = pipe.getCursor();
		Boolean ignoreDocument = IDataUtil.getBoolean(pipeCursor, "prtIgnoreDocument");
		// When prtIgnoreDocument is true, the document is neither persisted nor dispatched.
		if (ignoreDocument) {
			pipeCursor.destroy();
			return;
		}
		String cid = (String) IDataUtil.get(pipeCursor, "ConversationID");
		ModelIdentifier modelIdentifier = new ModelIdentifier(IDataUtil.getString(pipeCursor, "ProcessModelID"),
				IDataUtil.getString(pipeCursor, "ProcessModelVersion"));
		pipeCursor.destroy();
		BizDocEnvelope bizdoc = (BizDocEnvelope) ServiceUtils.getRequiredObject(pipe,"bizdoc");

		try {
		PreRoutingFlags flags = (PreRoutingFlags) ValuesEmulator.get(pipe, "flags");
		// Without routing flags the persist option is "no". A document is stored only when the
		// flags ask for it and it is not yet persisted.
		String persistOption = flags != null ? flags.getPersist() : "no";
		if (!bizdoc.isPersisted() && !"no".equals(persistOption))
			BizDocStore.insertDocument(bizdoc, false);
		IData outPipe = TNDispatcher.handleBizDoc(bizdoc, cid, modelIdentifier);
		// Dispatcher outputs are merged into the caller's pipeline, and a null result adds
		// nothing.
		if (outPipe != null)
			IDataUtil.merge(outPipe, pipe);
		} catch(Exception e) {
		ServiceUtils.rethrow(e, IFC, "handleBizDoc");
		}
	}

	/**
	 * matchBizDoc
	 * 
	 * Finds processes that would be able to handle a document if it was
	 * processed as input by process Mid.
	 * 
	 * Signature:  bizdoc, useThisMid, requireStart => modelId, trackCount
	 * 
	 * @param pipe
	 * @throws ServiceException
	 */
	public final static void matchBizDoc(IData pipe) throws ServiceException {

		IDataCursor pipeCursor = pipe.getCursor();
		BizDocEnvelope bizDoc = (BizDocEnvelope) ServiceUtils.getRequiredObject(pipe, "bizdoc");
		String useThisMid = (String) IDataUtil.get(pipeCursor, "useThisMid");
		Boolean requireStart = IDataUtil.getBoolean(pipeCursor, "requireStart");
		try {
		// Only version "1" of useThisMid is matched.
		TNDispatcher.MatchResult match = TNDispatcher.matchBizDoc(bizDoc, new ModelIdentifier(useThisMid, "1"), requireStart);
		BizDocEvent bizDocEvent = match.toEvent();
		IDataUtil.put(pipeCursor, "modelId", bizDocEvent.getModelId());
		IDataUtil.put(pipeCursor, "trackCount", bizDocEvent.getTrackCount());
		} catch(ProcessException e) {
		IDataUtil.put(pipeCursor, "errorMessage", e.getMessage());
		} finally {
		pipeCursor.destroy();
		}
	}

}
