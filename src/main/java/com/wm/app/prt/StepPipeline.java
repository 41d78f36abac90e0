package com.wm.app.prt;

import com.wm.app.prt.audit.AuditLogging;
import com.wm.app.prt.event.BizDocEvent;
import com.wm.app.prt.event.BizDocMetaData;
import com.wm.app.prt.event.Event;
import com.wm.app.prt.event.EventMetaData;
import com.wm.app.prt.event.PublishedDocEvent;
import com.wm.app.prt.event.PublishedDocMetaData;
import com.wm.app.prt.event.TransitionEvent;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.List;

/**
 * The pipeline a step runs with: the data of the events that let it run, plus the document
 * "ProcessData" that tells the step's services where they run. ProcessData holds:
 * <ul>
 * <li>ProcessInstanceID (the process id without iteration), ProcessIteration,
 * ProcessModelID, ProcessModelVersion, FragmentID, ProcessStepID, StepIteration and
 * LoopIteration (iterations as text);</li>
 * <li>LastEvents: the metadata of the events the step consumed, one entry per event keyed by
 * its event type, which a restart of the instance (wm.prt.status:Restart) enqueues again;</li>
 * <li>DeadPathVisited (String[]), in the pipeline of a dead path: the steps its wave has
 * passed;</li>
 * <li>CancelTrack and ProcessWideErrorTrack (Boolean) when the pipeline belongs to the path a
 * cancelled instance takes, or to the process-wide error track; the marks travel with the
 * pipeline to the steps that follow, which run although the instance is cancelling or failed
 * (not escalated).</li>
 * <li>Roles: the role information that the business documents of the instance brought (see
 * TNDispatcher.bizDocToEvent), which pub.prt.tn:getRoleInfo reads; it travels with the pipeline
 * as the marks do.</li>
 * </ul>
 * A pipeline passed on to the next step (outgoingCopy) keeps its ProcessData without LastEvents,
 * so that pipelines held by event metadata do not nest; the next step replaces it with its own
 * and keeps only the marks.
 */
public class StepPipeline {

	public static final String PROCESS_DATA = "ProcessData";
	public static final String LAST_EVENTS = "LastEvents";
	public static final String CANCEL_TRACK = "CancelTrack";
	public static final String ERROR_TRACK = "ProcessWideErrorTrack";
	public static final String DEAD_PATH_VISITED = "DeadPathVisited";
	public static final String ROLES = "Roles";

	private final IData pipe;

	/** An empty pipeline. */
	public StepPipeline() {
		this.pipe = IDataFactory.create();
	}

	/** Works on the given pipeline itself (a null one is replaced with an empty pipeline). */
	public StepPipeline(IData pipe) {
		this.pipe = (pipe == null) ? IDataFactory.create() : pipe;
	}

	public IData getPipe() {
		return pipe;
	}

	/**
	 * Sets ProcessData for step sid of instance pid (a combined id "process:iteration"). The
	 * marks already in the pipeline are kept. A negative step or loop iteration is left out, as is
	 * a null step.
	 */
	public void setProcessData(String pid, String sid, int stepIter, int loopIter, PRTFragmentDef frag) {
		boolean cancel = isCancelTrack(pipe);
		boolean errorTrack = isProcessWideErrorTrack(pipe);
		IData roles = roles(pipe);

		IData pd = IDataFactory.create();
		IDataCursor cur = pd.getCursor();
		IDataUtil.put(cur, "ProcessInstanceID", AuditLogging.getProcessID(pid));
		IDataUtil.put(cur, "ProcessIteration", String.valueOf(AuditLogging.getIteration(pid)));
		if (frag != null) {
			IDataUtil.put(cur, "ProcessModelID", frag.getModelIdentifier().getModelId());
			IDataUtil.put(cur, "ProcessModelVersion", frag.getModelIdentifier().getModelVersion());
			IDataUtil.put(cur, "FragmentID", frag.fragmentId);
		}
		if (sid != null) {
			IDataUtil.put(cur, "ProcessStepID", sid);
		}
		if (stepIter >= 0) {
			IDataUtil.put(cur, "StepIteration", String.valueOf(stepIter));
		}
		if (loopIter >= 0) {
			IDataUtil.put(cur, "LoopIteration", String.valueOf(loopIter));
		}
		if (cancel) {
			IDataUtil.put(cur, CANCEL_TRACK, Boolean.TRUE);
		}
		if (errorTrack) {
			IDataUtil.put(cur, ERROR_TRACK, Boolean.TRUE);
		}
		if (roles != null) {
			IDataUtil.put(cur, ROLES, roles);
		}
		cur.destroy();

		IDataCursor pipeCur = pipe.getCursor();
		IDataUtil.put(pipeCur, PROCESS_DATA, pd);
		pipeCur.destroy();
	}

	/**
	 * Records the metadata of the events the step consumed under ProcessData/LastEvents, keyed by
	 * event type (a later event of the same type gets its type with "#n" appended).
	 */
	public void setLastEvents(List<Event> events) {
		IData lastEvents = IDataFactory.create();
		IDataCursor leCur = lastEvents.getCursor();
		for (Event evt : events) {
			EventMetaData md = evt.getMetaData();
			String key = md.getTypeId();
			if (key == null) {
				key = "event";
			}
			String unique = key;
			for (int n = 2; leCur.first(unique); n++) {
				unique = key + "#" + n;
			}
			leCur.last();
			leCur.insertAfter(unique, md);
		}
		leCur.destroy();

		IData pd = processData(pipe, true);
		IDataCursor cur = pd.getCursor();
		IDataUtil.put(cur, LAST_EVENTS, lastEvents);
		cur.destroy();
	}

	/**
	 * Adds the data an event brings to the step: a transition's pipeline is merged in (its values
	 * replace those of the same name), a document is put under its document name (a document
	 * without a name, as a StartNoneEvent receives it, is merged in). The marks of a transition's
	 * pipeline are kept, and the roles of a business document or a transition's pipeline are added
	 * to those the pipeline holds.
	 */
	public void addEventData(Event evt) {
		IData data = Event.getEventData(evt);
		if (data == null) {
			return;
		}
		String docName = null;
		if (evt instanceof PublishedDocEvent) {
			docName = ((PublishedDocMetaData) evt.getMetaData()).getDocName();
		}
		else if (evt instanceof BizDocEvent && evt.getMetaData() instanceof BizDocMetaData) {
			docName = ((BizDocMetaData) evt.getMetaData()).getDocName();
		}
		if (docName != null && !(evt instanceof TransitionEvent)) {
			IDataCursor cur = pipe.getCursor();
			IDataUtil.put(cur, docName, data);
			cur.destroy();
			if (evt instanceof BizDocEvent) {
				addRoles(((BizDocEvent) evt).getRoles());
			}
			return;
		}
		boolean cancel = isCancelTrack(pipe) || isCancelTrack(data);
		boolean errorTrack = isProcessWideErrorTrack(pipe) || isProcessWideErrorTrack(data);
		IData roles = roles(pipe);
		IDataUtil.merge(data, pipe);
		addRoles(roles);
		if (cancel) {
			addCancelTrack();
		}
		if (errorTrack) {
			markProcessWideErrorTrack();
		}
	}

	/** Marks the pipeline as the path a cancelled instance takes. */
	public void addCancelTrack() {
		mark(CANCEL_TRACK);
	}

	/** Marks the pipeline as the process-wide error track. */
	public void markProcessWideErrorTrack() {
		mark(ERROR_TRACK);
	}

	public static boolean isCancelTrack(IData pipe) {
		return isMarked(pipe, CANCEL_TRACK);
	}

	public static boolean isProcessWideErrorTrack(IData pipe) {
		return isMarked(pipe, ERROR_TRACK);
	}

	/**
	 * A copy of the pipeline to send on with a transition: ProcessData keeps everything but
	 * LastEvents.
	 */
	public static IData outgoingCopy(IData pipe) {
		IData copy = (pipe == null) ? IDataFactory.create() : IDataUtil.deepClone(pipe);
		IData pd = processData(copy, false);
		if (pd != null) {
			IDataCursor cur = pd.getCursor();
			IDataUtil.remove(cur, LAST_EVENTS);
			cur.destroy();
		}
		return copy;
	}

	/**
	 * A copy of the pipeline for the services of another instance (a called process or
	 * subprocess): everything but ProcessData.
	 */
	public static IData copyWithoutProcessData(IData pipe) {
		IData copy = (pipe == null) ? IDataFactory.create() : IDataUtil.deepClone(pipe);
		IDataCursor cur = copy.getCursor();
		IDataUtil.remove(cur, PROCESS_DATA);
		cur.destroy();
		return copy;
	}

	/** Records in a dead path's pipeline the steps its wave has passed. */
	public static void setDeadPathVisited(IData pipe, String[] visited) {
		IData pd = processData(pipe, true);
		IDataCursor cur = pd.getCursor();
		IDataUtil.put(cur, DEAD_PATH_VISITED, visited);
		cur.destroy();
	}

	/** The steps a dead path's wave has passed; empty for any other pipeline. */
	public static String[] getDeadPathVisited(IData pipe) {
		IData pd = processData(pipe, false);
		if (pd == null) {
			return new String[0];
		}
		IDataCursor cur = pd.getCursor();
		String[] visited = IDataUtil.getStringArray(cur, DEAD_PATH_VISITED);
		cur.destroy();
		return visited == null ? new String[0] : visited;
	}

	/** Adds the roles to those of the pipeline's ProcessData; a role already there is replaced. */
	private void addRoles(IData roles) {
		if (roles == null) {
			return;
		}
		IData pd = processData(pipe, true);
		IDataCursor cur = pd.getCursor();
		IData all = IDataUtil.getIData(cur, ROLES);
		all = (all == null) ? IDataFactory.create() : IDataUtil.deepClone(all);
		IDataUtil.merge(roles, all);
		IDataUtil.put(cur, ROLES, all);
		cur.destroy();
	}

	private static IData roles(IData pipe) {
		IData pd = processData(pipe, false);
		if (pd == null) {
			return null;
		}
		IDataCursor cur = pd.getCursor();
		IData roles = IDataUtil.getIData(cur, ROLES);
		cur.destroy();
		return roles;
	}

	private void mark(String key) {
		IData pd = processData(pipe, true);
		IDataCursor cur = pd.getCursor();
		IDataUtil.put(cur, key, Boolean.TRUE);
		cur.destroy();
	}

	private static boolean isMarked(IData pipe, String key) {
		IData pd = processData(pipe, false);
		if (pd == null) {
			return false;
		}
		IDataCursor cur = pd.getCursor();
		boolean marked = IDataUtil.getBoolean(cur, key);
		cur.destroy();
		return marked;
	}

	private static IData processData(IData pipe, boolean create) {
		if (pipe == null) {
			return null;
		}
		IDataCursor cur = pipe.getCursor();
		IData pd = IDataUtil.getIData(cur, PROCESS_DATA);
		if (pd == null && create) {
			pd = IDataFactory.create();
			IDataUtil.put(cur, PROCESS_DATA, pd);
		}
		cur.destroy();
		return pd;
	}
}
