package com.wm.app.prt.task;

import com.wm.app.b2b.server.Service;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.audit.AuditLogging;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.util.ProcessData;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.IsUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class for controlling Tasks in a process that is being suspended,
 * resumed, canceled, restarted etc.
 */
public final class TaskControl {

	private TaskControl() {
	}
	
	/**
	 * Complete a task.
	 */
	public static void completeTasks(PRTFragmentDef frag, String pid) throws ProcessException {
		controlTasks(frag, pid, "complete");		
	}

	/**
	 * Cancel a task.
	 */
	public static void cancelTasks(PRTFragmentDef frag, String pid) throws ProcessException {
		controlTasks(frag, pid, "cancel");		
	}
	
	/**
	 * Fail a task.
	 */
	public static void failTasks(PRTFragmentDef frag, String pid) throws ProcessException {
		controlTasks(frag, pid, "fail");		
	}

	/**
	 * Stop a task.
	 */
	public static void stopTasks(PRTFragmentDef frag, String pid) throws ProcessException {
		controlTasks(frag, pid, "suspend");		
	}

	/**
	 * Restart a task.
	 */
	public static void restartTasks(PRTFragmentDef frag, String pid) throws ProcessException {
		controlTasks(frag, pid, "resume");		
	}
	
	/**
	 * Does nothing when the parent step type is 3 or the fragment has no user task steps.
	 * Otherwise the process's own tasks are controlled first, then those of each subprocess, with
	 * the same control value.
	 */
	private static void controlTasks(PRTFragmentDef frag, String pid, String control) throws ProcessException {
		ProcessData stack = Storage.getProcessStack(pid, frag.volatileTracking);

		// Returns before any logging or service call, so none of the five public wrappers has any
		// effect in this case.
		if(stack.getParentStepType() == ProcessData.STEP_TYPE_INLINE_SUBPROCESS) {
			return;
		}

		if (frag.hasUserTaskSteps()) {
			MessageLogger.logExecution(frag.getModelIdentifier(), pid, 5, 2000, pid, control);

			IData input = IDataFactory.create();
			IDataCursor inputCur = input.getCursor();
			IDataUtil.put(inputCur, "ProcessInstanceID", AuditLogging.getProcessID(pid));
			IDataUtil.put(inputCur, "Control", control);
			inputCur.destroy();
			
			// invoke the control service
			try {
				Service.doInvoke("wm.task.taskclient", "controlTasks", input);
			}
			catch (Exception exc) {
				// Any failure of the task service becomes a ProcessException, and subprocesses are
				// then not controlled.
				throw new ProcessException(exc, PRTExceptionConstants.EXC_SVCERR, "wm.task.taskclient:controltasks");
			}
			
			// Get all sub processes of current process and control their tasks too
			List<String> subprocesses = getSubprocesses(pid);
			// The first subprocess that fails stops the loop. Subprocesses earlier in the list
			// keep their new state and later ones are not touched.
			for (String subpid : subprocesses) {
				try {
					input = createControlInput(subpid, control);
					// invoke the control service
					Service.doInvoke("wm.task.taskclient", "controlTasks", input);				
				}
				catch (Exception exc) {
					throw new ProcessException(exc, PRTExceptionConstants.EXC_SVCERR, "wm.task.taskclient:controltasks");
				}
			}
		}
	}

	private static IData createControlInput(String pid, String control) {
		IData input = IDataFactory.create();
		IDataCursor inputCur = input.getCursor();
		IDataUtil.put(inputCur, "ProcessInstanceID", AuditLogging.getProcessID(pid));
		IDataUtil.put(inputCur, "Control", control);
		inputCur.destroy();
		return input;
	}

	/**
	 * A storage failure is treated as having no subprocesses, so callers go on with the top-level
	 * process alone.
	 */
	private static List<String> getSubprocesses(String pid) {
		List<String> subprocesses = null;
		try {
			subprocesses = Storage.getAllSubprocesses(pid);
		} catch (ProcessException e) {
			subprocesses = new ArrayList<>();
		}
		return subprocesses;
	}
	
	/**
	 * Builds a query with one term, processInstanceID = pid, wrapped as TaskSearchQuery for the
	 * searchTasks service.
	 */
	private static IData createSearchInput(String pid) {
		IData term = IDataFactory.create();
		IDataCursor termCursor = term.getCursor();
		IDataUtil.put(termCursor, "Fields", new String[] {"processInstanceID"});
		IDataUtil.put(termCursor, "Operator", "=");
		IDataUtil.put(termCursor, "Value", new String[] {pid});
		termCursor.destroy();

		IData taskSearchQuery = IDataFactory.create();
		IDataCursor searchCursor = taskSearchQuery.getCursor();
		IDataUtil.put(searchCursor, "MaxResults", 0);
		IDataUtil.put(searchCursor, "Terms", new IData[] {term});
		searchCursor.destroy();

		IData input = IDataFactory.create();
		IDataCursor inputCursor = input.getCursor();
		IDataUtil.put(inputCursor, "TaskSearchQuery", taskSearchQuery);
		inputCursor.destroy();
		return input;
	}
	
	/**
	 * Search for tasks based on pid and its sub processes
	 *
	 * @param pid Process ID
	 * @return IData containing list of tasks for pid and subprocess
	 */
	public static IData searchTasks(String pid) {

		// Failed searches are skipped silently. The searchResult array holds one entry per
		// successful search, so it can be shorter than one plus the subprocess count, or empty.
		List<IData> result = new ArrayList<>();
		IData tasks = null;

		// search on pid, converted as the subprocess IDs are
		try { 
			tasks = Service.doInvoke("pub.task.taskclient", "searchTasks", createSearchInput(AuditLogging.getProcessID(pid)));
			result.add(tasks);  
		} catch (Exception e) {
			// nothing to do
		}

		// search on sub processes
		List<String> subprocess = getSubprocesses(pid);
		for (String subpid : subprocess) {
			// Subprocess IDs are converted through AuditLogging.getProcessID before searching.
			subpid = AuditLogging.getProcessID(subpid);
			try { 
				tasks = Service.doInvoke("pub.task.taskclient", "searchTasks", createSearchInput(subpid));
				result.add(tasks);  
			} catch (Exception e) {
				// nothing to do
			}
		}
		
		IData output = IDataFactory.create();	
		IDataCursor cursor = output.getCursor();
		IDataUtil.put(cursor, "searchResult", result.toArray(new IData[result.size()]));
		cursor.destroy();
		
		return output;
	}

	/**
	 * Escalate priority of a list of tasks by updating the priority of each active task.
	 *
	 * @param input IData containing list of tasks to be escalated
	 * @param priority New priority of user tasks in a list
	 * @return String [] containing the names and IDs of the tasks that were escalated.
	 */
	public static String[] updateTasks(IData input, String priority) {
		// A null input gives null, not an empty array.
		if(input == null) {
			return null;
		}

		ArrayList<String> escalatedTasks = new ArrayList<>();

		IDataCursor cursor = input.getCursor();
		// Expects the searchResult layout that searchTasks produces: one IData per process, each
		// holding a Tasks array.
		IData[] tasks = IDataUtil.getIDataArray(cursor, "searchResult");
		cursor.destroy();
		String taskID = null;
		String status = null;
		String taskName = null;
		
		for(IData task : tasks) {
			IData [] processTasks = (IData[]) IsUtils.accessVariableInQName(task, "Tasks");
			for(IData t : processTasks) {
				taskID = IsUtils.accessStringVariableInQName(t,"TaskID");
				status = IsUtils.accessStringVariableInQName(t,"TaskInfo:status");
				taskName = IsUtils.accessStringVariableInQName(t,"TaskInfo:name");

				// Only tasks whose status is "active", in any letter case, are updated.
				if (status.equalsIgnoreCase("active")) {
					IData taskInfo = IDataFactory.create();
					IDataCursor tCur = taskInfo.getCursor();
					IDataUtil.put(tCur,"priority", priority);
					tCur.destroy();

					IData pipe = IDataFactory.create();
					IDataCursor pipeCursor = pipe.getCursor();
					IDataUtil.put(pipeCursor, "taskID", taskID);
					IDataUtil.put(pipeCursor, "TaskInfo", taskInfo);
					pipeCursor.destroy();
					try {
						Service.doInvoke("pub.task.taskclient","updateTask",pipe);
						// Only successful updates are reported, as "name (id)". For example, task
						// "Approve" with ID 42 gives "Approve (42)". Failed updates are left out
						// with no error.
						escalatedTasks.add(taskName + " ("+taskID+")" );
					} catch (Exception e) {
						//nothing to do
					}
				}

			}
		}
		String[] result = new String[escalatedTasks.size()];
		return escalatedTasks.toArray(result);
	}
}
