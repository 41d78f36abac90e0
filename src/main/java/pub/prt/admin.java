/*
 * Administrative services for the process runtime. They delete process instances and their
 * cross-references, pass status changes to the monitor service, rescan a package's fragments, and
 * suspend or resume processes for one model or for all of them. For all models, the caller does
 * three things per model ID: it opens a synchronization latch keyed by the ID's hash code, starts
 * the same service on a worker thread, and then polls until each worker's finally block closes its
 * latch. For a single model, a change event is applied locally when the model has fragments and
 * broadcast when publishResumeOrSuspendAllEvent decides to. Results go back into the caller's
 * pipeline.
 */
package pub.prt;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.prt.EventPublish;
import com.wm.app.prt.ModelIndexer;
import com.wm.app.prt.ModelManager;
import com.wm.app.prt.PRTConstants;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.StatusManager;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.resources.MessageUtil;
import com.wm.app.prt.storage.CrossRef;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.storage.StorageJDBC;
import com.wm.app.prt.util.ServiceUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public final class admin {

	/**
	 * Interface name given to ServiceUtils.rethrow so failures name this service class.
	 */
	private static final String IFC = "pub.prt.admin";
	/**
	 * The locale of the calling session, for message 908; null (the default locale) when the
	 * thread runs in no session.
	 */
	private static java.util.Locale locale() {
		com.wm.app.b2b.server.Session session = com.wm.app.b2b.server.InvokeState.getCurrentSession();
		return session == null ? null : session.getLocale();
	}

	public static void deleteProcess(IData pipe) throws ServiceException {
		String pid = ServiceUtils.getRequiredParam(pipe, "ProcessInstanceID");
		String piter = ServiceUtils.getRequiredParam(pipe, "ProcessIteration");
		// Storage and cross-reference entries are keyed by instance and iteration joined with a
		// colon, e.g. "abc" and "2" give "abc:2".
		String combinedId = pid + ":" + piter;
		Boolean result = false;
		try {
			result = Storage.deleteProcess(combinedId);
			// The model is looked up after the delete; its QoS chooses the volatile or persistent
			// cross-reference store to unmap from.
			ModelIdentifier modelIdentifier = Storage.getModelId(combinedId);
			if (modelIdentifier != null) {
				boolean volatileTracking = Storage.getModelQoS(modelIdentifier)
						.isVolatileTracking();
				CrossRef.unmap(combinedId, volatileTracking);
			} else {
				// ProcessModel entry is no longer existing. So, deleteRef for
				// both volatile as well as persistent tracking types
				CrossRef.unmap(combinedId, true);
				CrossRef.unmap(combinedId, false);
			}
			IDataCursor pipeCursor = pipe.getCursor();
			// Written only when no exception occurred, as the string form of deleteProcess's
			// result.
			IDataUtil.put(pipeCursor, "success", result.toString());
			pipeCursor.destroy();
		} catch (Exception e) {
			ServiceUtils.rethrow(e, IFC, "deleteProcess");
		}
	}

	public static void changeProcessStatus(IData pipe)
			throws ServiceException {
		String message = null;
		IDataCursor pipeCursor = pipe.getCursor();
		try {
			String act = ServiceUtils.getRequiredParam(pipe, "Action");
			// Only the action codes 0 to 4 are forwarded, with the whole pipeline, to the monitor
			// service; any other action leaves message 554 and status ERROR in the pipeline.
			int action = PRTConstants.instanceAction(act);
			if ((action == 3)
					|| (action == 4)
					|| (action == 1)
					|| (action == 2)
					|| (action == 0)) {
				Service.doInvoke("wm.prt.monitor", "changeProcessStatus", pipe);
			} else {
				message = MessageUtil.getGeneralMsg(554, act);

				IDataUtil.put(pipeCursor, "message", message);
				IDataUtil.put(pipeCursor, "status", "ERROR");
			}
		} catch (Exception e) {
			ServiceUtils.rethrow(e, IFC, "changeProcessStatus");
		} finally {
			// Destroying the cursor in finally covers the forwarding branch, the error branch and
			// the exception path.
			pipeCursor.destroy();
		}
	}

	public static void scanPackage(IData pipe) throws ServiceException {
		String pkg = ServiceUtils.getRequiredParam(pipe, "Package");
		try {
			// A null result leaves the pipeline unchanged; otherwise the four fragment groups are
			// copied out by name.
			Map pkgInfo = ModelManager.rereadPackage(pkg);
			if (pkgInfo != null) {
				IDataCursor pipeCursor = pipe.getCursor();
				IDataUtil.put(pipeCursor, "ExistingFragments",
						pkgInfo.get("ExistingFragments"));
				IDataUtil.put(pipeCursor, "ModifiedFragments",
						pkgInfo.get("ModifiedFragments"));
				IDataUtil.put(pipeCursor, "MissingFragments",
						pkgInfo.get("MissingFragments"));
				IDataUtil.put(pipeCursor, "NewFragments",
						pkgInfo.get("NewFragments"));
				pipeCursor.destroy();
			}
		} catch (Exception e) {
			ServiceUtils.rethrow(e, IFC, "scanPackage");
		}
	}

	public static void suspendProcesses(IData pipe)
			throws ServiceException {
		String success = "true";
		String message = "";
		IDataCursor pipeCursor = pipe.getCursor();
		// A suspend-all caller normally has no ProcessModelID, so its finally closes no latch;
		// each worker gets one and closes the latch opened for its model.
		String processKey = IDataUtil.getString(pipeCursor, "ProcessModelID");
		Boolean suspendAll = IDataUtil.getBoolean(pipeCursor, "SuspendAll");
		try {
			java.util.Set frags;
			if (suspendAll) {
				// Get the list of all the ProcessModelIDs
				String[] modelIds = ModelIndexer.listModelTypes()
						.toArray(new String[0]);

				// For each of these models, invoke the suspendProcess in a
				// worker thread.
				for (String modelId : modelIds) {
					// The latch is opened before the worker starts, so the worker's close cannot
					// come first and leave a latch open forever.
					openLatchForModelId(modelId);
					invokeSuspendProcess(modelId);
				}
				// Blocks until every worker has closed its latch, so the service returns only
				// after all models are handled.
				waitForClosedLatches(modelIds);
			} else {
				// A null result means no enabled model for this ID; message 908 is built from the
				// ID and "N/A" and success becomes "false".
				ModelIdentifier modelIdentifier = StorageJDBC
						.whichModelEnabled(processKey);

				if (modelIdentifier == null) {
					message = MessageUtil
							.getGeneralMsg(
									locale(),
									908,
									com.wm.util.ArrayUtils.ary(processKey,
											"N/A"));
					success = "false";
				} else {
					IData evt = StatusManager.createChangeEvent("pid",
							Integer.valueOf(1), modelIdentifier,
							PRTConstants.instanceAction(10), null, null);

					// The change command is applied locally only when the model has fragments;
					// broadcasting is decided separately.
					frags = ModelIndexer.fragIdsForMid(processKey);
					if (!frags.isEmpty())
						StatusManager.handleChangeCommand(evt, null);
					publishResumeOrSuspendAllEvent(frags, evt);
				}
			}
		} catch (Exception e) {
			ServiceUtils.rethrow(e, IFC, "suspendProcesses");
			success = "false";
			message = e.getLocalizedMessage();
		} finally {
			if (processKey != null) {
				// Release the latch a suspend-all caller opened for this model
				closeLatchForModelId(processKey);
			}
			// Runs on every path, so the pipeline always gets success and message.
			IDataUtil.put(pipeCursor, "success", success);
			IDataUtil.put(pipeCursor, "message", message);
			pipeCursor.destroy();
		}
	}

	/**
	 * The new pipeline carries only ProcessModelID, so the worker takes the single-model branch;
	 * doThreadInvoke returns without waiting for it.
	 */
	private static void invokeSuspendProcess(String modelId)
			throws Exception {
		IData inPipe = IDataFactory.create();
		IDataCursor pipeCur = inPipe.getCursor();
		IDataUtil.put(pipeCur, "ProcessModelID", modelId);
		pipeCur.destroy();
		com.wm.lang.ns.NSName nsn = com.wm.lang.ns.NSName
				.create("pub.prt.admin:suspendProcesses");

		Service.doThreadInvoke(nsn, inPipe);
	}

	private static void invokeResumeProcess(String modelId)
			throws Exception {
		IData inPipe = IDataFactory.create();
		IDataCursor pipeCur = inPipe.getCursor();
		IDataUtil.put(pipeCur, "ProcessModelID", modelId);
		pipeCur.destroy();
		com.wm.lang.ns.NSName nsn = com.wm.lang.ns.NSName
				.create("pub.prt.admin:resumeProcesses");

		Service.doThreadInvoke(nsn, inPipe);
	}

	/**
	 * A latch is identified by appId "WmPRT" plus the model ID's hashCode as both canonicalKey and
	 * objectId; openLatchForModelId and waitForClosedLatches build the same key, so the three must
	 * stay in step. Close failures are swallowed so a finally block cannot fail the service.
	 */
	private static void closeLatchForModelId(String modelId) {
		IData inPipe = IDataFactory.create();
		IDataCursor pipeCur = inPipe.getCursor();
		IDataUtil.put(pipeCur, "appId", "WmPRT");
		String hashCode = String.valueOf(modelId.hashCode());
		IDataUtil.put(pipeCur, "canonicalKey", hashCode);
		IDataUtil.put(pipeCur, "objectId", hashCode);
		pipeCur.destroy();
		com.wm.lang.ns.NSName nsn = com.wm.lang.ns.NSName
				.create("pub.synchronization.latch:closeLatch");
		try {
			Service.doInvoke(nsn, inPipe);
		} catch (Exception e) {
			// Failures to close the latch are deliberately ignored
		}
	}

	/**
	 * Unlike closing, failures here propagate and stop the all-models loop before the remaining
	 * workers start.
	 */
	private static void openLatchForModelId(String modelId)
			throws Exception {
		IData inPipe = IDataFactory.create();
		IDataCursor pipeCur = inPipe.getCursor();
		IDataUtil.put(pipeCur, "appId", "WmPRT");
		String hashCode = String.valueOf(modelId.hashCode());
		IDataUtil.put(pipeCur, "canonicalKey", hashCode);
		IDataUtil.put(pipeCur, "objectId", hashCode);
		pipeCur.destroy();
		com.wm.lang.ns.NSName nsn = com.wm.lang.ns.NSName
				.create("pub.synchronization.latch:openLatch");
		Service.doInvoke(nsn, inPipe);
	}

	private static void waitForClosedLatches(String[] modelIds)
			throws Exception {
		// Copied into a LinkedList because the list from Arrays.asList is fixed-size and cannot
		// drop entries through the iterator.
		java.util.List<String> openModelIds = new java.util.LinkedList<String>(
				java.util.Arrays.asList(modelIds));
		// One input pipeline is reused; each check overwrites the same three keys.
		IData inPipe = IDataFactory.create();
		com.wm.lang.ns.NSName nsn = com.wm.lang.ns.NSName
				.create("pub.synchronization.latch:isLatchClosed");
		IDataCursor pipeCur;
		// Each pass asks about every still-open latch and drops the closed ones; there is no
		// timeout, so a latch that never closes keeps the caller here.
		while (openModelIds.size() > 0) {
			String modelId;
			java.util.Iterator<String> iter = openModelIds.iterator();
			while (iter.hasNext()) {
				modelId = iter.next();
				pipeCur = inPipe.getCursor();
				IDataUtil.put(pipeCur, "appId", "WmPRT");
				String hashCode = String.valueOf(modelId.hashCode());
				IDataUtil.put(pipeCur, "canonicalKey", hashCode);
				IDataUtil.put(pipeCur, "objectId", hashCode);
				pipeCur.destroy();
				IData outPipe = Service.doInvoke(nsn, inPipe);
				pipeCur = outPipe.getCursor();
				boolean isLatchClosed = IDataUtil.getBoolean(pipeCur,
						"isLatchClosed");
				pipeCur.destroy();
				if (isLatchClosed) {
					iter.remove();
				}
			}
			if (openModelIds.size() > 0) {
				// Waits 100 ms between passes only while some latch is still open.
				Thread.sleep(100L);
			}
		}
	}

	/**
	 * Mirrors suspendProcesses, using the resume action, ResumeAll and the resume worker, and
	 * writing success "Error" rather than "false" in the catch block.
	 */
	public static void resumeProcesses(IData pipe)
			throws ServiceException {
		String success = "true";
		String message = "";
		IDataCursor pipeCursor = pipe.getCursor();
		String processKey = IDataUtil.getString(pipeCursor, "ProcessModelID");
		Boolean resumeAll = IDataUtil.getBoolean(pipeCursor, "ResumeAll");
		try {
			java.util.Set frags;
			if (resumeAll) {
				// Get the list of all the ProcessModelIDs
				String[] modelIds = ModelIndexer.listModelTypes()
						.toArray(new String[0]);
				// For each of these models, invoke the resumeProcess in a
				// worker thread.
				for (String modelId : modelIds) {
					openLatchForModelId(modelId);
					invokeResumeProcess(modelId);
				}
				waitForClosedLatches(modelIds);
			} else {
				ModelIdentifier modelIdentifier = StorageJDBC
						.whichModelEnabled(processKey);
				if (modelIdentifier == null) {
					message = MessageUtil
							.getGeneralMsg(
									locale(),
									908,
									com.wm.util.ArrayUtils.ary(processKey,
											"N/A"));
					success = "false";
				}
				if (modelIdentifier != null) {
					IData evt = StatusManager.createChangeEvent("pid",
							Integer.valueOf(1), modelIdentifier,
							PRTConstants.instanceAction(11), null, null);

					frags = ModelIndexer.fragIdsForMid(processKey);

					if (!frags.isEmpty()) {
						StatusManager.handleChangeCommand(evt, null);
					}
					publishResumeOrSuspendAllEvent(frags, evt);
				}
			}
		} catch (Exception e) {
			ServiceUtils.rethrow(e, IFC, "resumeProcesses");
			success = "Error";
			message = e.getLocalizedMessage();
		} finally {
			// Closes the latch that a resume-all caller opened for this model.
			if (processKey != null) {
				// Release the latch a resume-all caller opened for this model
				closeLatchForModelId(processKey);
			}
			IDataUtil.put(pipeCursor, "success", success);
			IDataUtil.put(pipeCursor, "message", message);
			pipeCursor.destroy();
		}
	}

	/*
	 * Broadcasts the change command unless every fragment can be handled
	 * locally.
	 */
	private static void publishResumeOrSuspendAllEvent(Set fragsforMid,
			IData evt) throws ProcessException {
		// Decides whether the change command goes to other servers as well as being handled here.
		boolean broadcast = false;
		boolean localUpdatesOnly = false;
		IDataCursor evtCursor = evt.getCursor();
		Iterator iter = fragsforMid.iterator();
		while (iter.hasNext()) {

			Map frags = (Map) iter.next();
			for (Iterator fragIter = frags.values().iterator(); fragIter.hasNext();) {
				PRTFragmentDef frag = (PRTFragmentDef) fragIter.next();
				// A fragment is handled locally when it is null, has a cancel set, or is
				// single-server while this server is outside a cluster; the first fragment that is
				// none of these forces a broadcast. Example: one model whose only fragment is
				// single-server on a non-clustered server gives no broadcast.
				if ((frag != null && frag.singleServer && !Storage.isInCluster)
						|| (frag != null && frag.getCancel() != null)
						|| frag == null) {
				} else {
					broadcast = true;
					break;
				}
			}
			if (broadcast)
				break;
		}

		// With no fragments nothing was applied locally, so the event is always broadcast.
		if (fragsforMid.isEmpty()) {
			broadcast = true;
			localUpdatesOnly = false;
		}
		if (broadcast) {
			// The event carries LocalUpdatesOnly as false and this server's ID so receivers can
			// tell where it came from.
			IDataUtil.put(evtCursor, "LocalUpdatesOnly", localUpdatesOnly);
			IDataUtil.put(evtCursor, "SERVERID", StorageJDBC.getServerId());
			EventPublish.broadcastControlEvent(evt,
					"wm.prt.status:ChangeCommand");
		}
		evtCursor.destroy();
	}
}
