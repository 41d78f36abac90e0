package com.wm.app.prt;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;

import java.util.ArrayList;
import java.util.List;

/**
 * Names shared across the package: the instance control actions and the document types the
 * package publishes to itself.
 */
public final class PRTConstants {

	/**
	 * The document types the package publishes internally (control events between servers and
	 * subprocess returns). They are pushed to the messaging provider at startup.
	 */
	public static final String[] INTERNAL_DOC_TYPES = {
		"wm.prt.status:ChangeCommand",
		"wm.prt.status:ChangeCommandBulk",
		"wm.prt.status:Restart",
		"wm.prt.status:CancelProcessTimer",
		"wm.prt.model:QoSChange",
		"wm.prt.model:EnableRequest",
		"wm.prt.dispatch:SubprocessDone",
		"wm.prt.dispatch:Transition",
		"wm.prt.dispatch:nullDoc"
	};

	/**
	 * Instance control action names, indexed by action code:
	 * 0 run (a failed instance runs again), 1 suspend, 2 resume, 3 cancel, 4 fail, 5 restart,
	 * 6 complete, 7 done (another server completed the instance), 8 changeVersion,
	 * 9 restartParent, 10 suspendAll and 11 resumeAll (every instance of a model),
	 * 12 restartStep.
	 */
	private static final String[] ACTIONS = {
		"run", "suspend", "resume", "cancel", "fail", "restart", "complete", "done",
		"changeVersion", "restartParent", "suspendAll", "resumeAll", "restartStep"
	};

	/** Code returned for an action name that is not known. */
	private static final int UNKNOWN_ACTION = -1;

	private PRTConstants() {
	}

	/**
	 * The name of an action code, for example "suspend" for 1. A code without a name gives its
	 * number as text, which instanceAction(String) does not accept.
	 */
	public static String instanceAction(int action) {
		if (action >= 0 && action < ACTIONS.length) {
			return ACTIONS[action];
		}
		return String.valueOf(action);
	}

	/**
	 * The code of an action, given by its name in any case ("stop" is taken as "cancel") or by
	 * its code as text. Null and unknown names give -1, which matches no action.
	 */
	public static int instanceAction(String action) {
		if (action == null) {
			return UNKNOWN_ACTION;
		}
		String name = action.trim();
		if (name.equalsIgnoreCase("stop")) {
			return 3;
		}
		for (int i = 0; i < ACTIONS.length; i++) {
			if (ACTIONS[i].equalsIgnoreCase(name) || String.valueOf(i).equals(name)) {
				return i;
			}
		}
		return UNKNOWN_ACTION;
	}

	/**
	 * The namespace records of the internal document types that exist on this server, in the
	 * order of INTERNAL_DOC_TYPES; types without a record are left out.
	 */
	public static NSRecord[] prtNSRecords() {
		List<NSRecord> records = new ArrayList<NSRecord>();
		for (String docType : INTERNAL_DOC_TYPES) {
			Object node = Namespace.current().getNode(NSName.create(docType));
			if (node instanceof NSRecord) {
				records.add((NSRecord) node);
			}
		}
		return records.toArray(new NSRecord[records.size()]);
	}
}
