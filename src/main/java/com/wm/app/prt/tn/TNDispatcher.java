package com.wm.app.prt.tn;

import com.wm.app.prt.ModelIndexer;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.event.BizDocEvent;
import com.wm.app.prt.event.BizDocMetaData;
import com.wm.app.prt.model.BaseStep;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTBizDocInputDef;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.app.prt.storage.CrossRef;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.storage.StorageMemory;
import com.wm.app.tn.doc.BizDocEnvelope;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.List;

import wm.prt.dispatch;

/**
 * Dispatches trading-partner documents (business documents) to the process steps that take
 * their document type as input. The document's conversation ID correlates it with an instance:
 * a start step starts a new instance for an unknown conversation, and any step of a running
 * instance whose conversation it is receives it.
 */
public final class TNDispatcher {

	/**
	 * The step a business document matches, as the event the document would become there.
	 */
	public static final class MatchResult {
		private final BizDocEvent event;

		MatchResult(BizDocEvent event) {
			this.event = event;
		}

		public BizDocEvent toEvent() {
			return event;
		}
	}

	private TNDispatcher() {
	}

	/**
	 * The event of a business document for a step input that names it docName. Its content is
	 * the business document as a document. The trading-partner server keeps no partner profiles
	 * or attributes for its documents here, so the roles, fields and attributes add nothing to it.
	 */
	public static BizDocEvent bizDocToEvent(BizDocEnvelope env, String docName, String senderRole,
			String receiverRole, String[] senderFields, String[] receiverFields, String[] attribs) {
		BizDocEvent evt = new BizDocEvent(new BizDocMetaData(env.getDocType().getId(), docName), env.getIData());
		evt.setConversationId(env.getConversationId());
		return evt;
	}

	/**
	 * Gives the document to the steps that take its type: those of the given model when its ID is
	 * set, else of every model. cid is the conversation ID (the document's own when null). Output:
	 * ProcessInstanceID, the last instance the document reached.
	 */
	public static IData handleBizDoc(BizDocEnvelope env, String cid, ModelIdentifier modelIdentifier)
			throws ProcessException {
		if (cid == null) {
			cid = env.getConversationId();
		}
		if (cid == null) {
			throw new ProcessException(PRTExceptionConstants.EXC_TN_NOCID4DOC);
		}
		String typeId = env.getDocType().getId();
		boolean known = CrossRef.lookup(cid) != null || StorageMemory.getCorrelatedPid(cid) != null;
		String pid = null;
		boolean any = false;
		for (BaseStep step : steps(modelIdentifier, typeId)) {
			PRTFragmentDef frag = step.getFragment();
			if (!Storage.isModelEnabled(frag.getModelIdentifier()) || (step.getIsStart() && known)) {
				continue;
			}
			any = true;
			PRTBizDocInputDef input = step.getBizDocInputDef(typeId);
			BizDocEvent evt = bizDocToEvent(env, input.getDocName(), input.getSenderRole(), input.getReceiverRole(),
					input.getSenderFields(), input.getReceiverFields(), input.getAttribs());
			evt.setTrackCount(1);
			String reached = step.getIsStart()
					? dispatch.startInstance(frag, step, evt, input.getDocName(), typeId, cid)
					: dispatch.deliver(frag, step, evt, typeId, cid);
			if (reached != null) {
				pid = reached;
				known = true;
			}
		}
		if (!any && modelIdentifier.getModelId() != null) {
			throw new ProcessException(PRTExceptionConstants.EXC_TN_NOSTEP, modelIdentifier.getModelId(),
					env.getDocType().getName());
		}
		IData out = IDataFactory.create();
		if (pid != null) {
			IDataCursor cursor = out.getCursor();
			IDataUtil.put(cursor, "ProcessInstanceID", pid);
			cursor.destroy();
		}
		return out;
	}

	/**
	 * The first step of the model (any version) that takes the document's type, a start step when
	 * requireStart is set.
	 */
	public static MatchResult matchBizDoc(BizDocEnvelope env, ModelIdentifier modelIdentifier, Boolean requireStart)
			throws ProcessException {
		String typeId = env.getDocType().getId();
		for (BaseStep step : steps(new ModelIdentifier(modelIdentifier.getModelId(), null), typeId)) {
			if (Boolean.TRUE.equals(requireStart) && !step.getIsStart()) {
				continue;
			}
			PRTBizDocInputDef input = step.getBizDocInputDef(typeId);
			BizDocEvent evt = bizDocToEvent(env, input.getDocName(), input.getSenderRole(), input.getReceiverRole(),
					input.getSenderFields(), input.getReceiverFields(), input.getAttribs());
			ModelIdentifier found = step.getFragment().getModelIdentifier();
			evt.setModelId(found.getModelId());
			evt.setModelVersion(found.getModelVersion());
			evt.setTrackCount(1);
			return new MatchResult(evt);
		}
		if (Boolean.TRUE.equals(requireStart)) {
			throw new ProcessException(PRTExceptionConstants.EXC_TN_NOSTART);
		}
		throw new ProcessException(PRTExceptionConstants.EXC_TN_NOSTEP, modelIdentifier.getModelId(),
				env.getDocType().getName());
	}

	/**
	 * The steps that take documents of the type, in the indexed models whose ID (and version,
	 * when set) match, or in every model when no ID is given.
	 */
	private static List<BaseStep> steps(ModelIdentifier modelIdentifier, String typeId) {
		List<BaseStep> steps = new ArrayList<BaseStep>();
		for (ModelIdentifier mid : ModelIndexer.listAllModelIDs()) {
			if ((modelIdentifier.getModelId() != null && !modelIdentifier.getModelId().equals(mid.getModelId()))
					|| (modelIdentifier.getModelVersion() != null
						&& !modelIdentifier.getModelVersion().equals(mid.getModelVersion()))) {
				continue;
			}
			for (String fid : ModelIndexer.fragIdsForModel(mid)) {
				PRTFragmentDef frag = ModelIndexer.getFragment(mid, fid);
				for (BaseStep step : frag == null ? new BaseStep[0] : frag.getSteps()) {
					if (step.getBizDocInputDef(typeId) != null) {
						steps.add(step);
					}
				}
			}
		}
		return steps;
	}
}
