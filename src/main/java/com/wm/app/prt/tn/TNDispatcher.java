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
	 * the business document as a document. Its roles hold, under the sender's role (when
	 * senderRole is set), the sender's ID (ID) and the sender's profile fields that senderFields
	 * names; the same for the receiver under receiverRole; and under Attributes the document's
	 * attributes that attribs names.
	 */
	public static BizDocEvent bizDocToEvent(BizDocEnvelope env, String docName, String senderRole,
			String receiverRole, String[] senderFields, String[] receiverFields, String[] attribs) {
		BizDocEvent evt = new BizDocEvent(new BizDocMetaData(env.getDocType().getId(), docName), env.getIData());
		evt.setConversationId(env.getConversationId());
		IData roles = IDataFactory.create();
		IDataCursor cursor = roles.getCursor();
		if (senderRole != null) {
			IDataUtil.put(cursor, senderRole, roleInfo(env.getSenderId(), env.getSender(), senderFields));
		}
		if (receiverRole != null) {
			IDataUtil.put(cursor, receiverRole, roleInfo(env.getReceiverId(), env.getReceiver(), receiverFields));
		}
		if (attribs != null) {
			IDataUtil.put(cursor, "Attributes", named(env.getAttributes(), attribs, IDataFactory.create()));
		}
		cursor.destroy();
		evt.setRoles(roles);
		return evt;
	}

	/** A partner's role information: its ID and the named fields of its profile. */
	private static IData roleInfo(String id, IData profile, String[] fields) {
		return named(profile, fields, IDataFactory.create(new Object[][] {{"ID", id}}));
	}

	/** Adds to target the values source holds under the given names. */
	private static IData named(IData source, String[] names, IData target) {
		if (source == null || names == null) {
			return target;
		}
		IDataCursor from = source.getCursor();
		IDataCursor to = target.getCursor();
		for (String name : names) {
			if (from.first(name)) {
				IDataUtil.put(to, name, from.getValue());
			}
		}
		from.destroy();
		to.destroy();
		return target;
	}

	/**
	 * Gives the document to the steps that take its type and whose input's Filter holds for it
	 * (as wm.prt.dispatch applies it): those of the given model when its ID is set, else of every
	 * model. cid is the conversation ID (the document's own when null). Output:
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
			if (!dispatch.passesFilter(input, evt.getContent())) {
				continue;
			}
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
	 * The first step of an enabled model that takes the document's type, a start step when
	 * requireStart is set: of the given model and version when the model ID is set, else of any
	 * model.
	 */
	public static MatchResult matchBizDoc(BizDocEnvelope env, ModelIdentifier modelIdentifier, Boolean requireStart)
			throws ProcessException {
		String typeId = env.getDocType().getId();
		if (modelIdentifier.getModelId() == null) {
			modelIdentifier = new ModelIdentifier(null, null);
		}
		for (BaseStep step : steps(modelIdentifier, typeId)) {
			if ((Boolean.TRUE.equals(requireStart) && !step.getIsStart())
					|| !Storage.isModelEnabled(step.getFragment().getModelIdentifier())) {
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
