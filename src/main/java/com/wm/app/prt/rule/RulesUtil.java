package com.wm.app.prt.rule;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.prt.resources.logging.JL;
import com.wm.lang.ns.NSName;

/**
 * Support for business rule tasks (model.BusinessRuleTask), whose rule set (project and rule set
 * name, with its input and output parameters) is run by a rules engine outside the package; the
 * result comes back like a task's, through InstanceManager.restartStep with TaskData.
 */
public final class RulesUtil {

	/**
	 * The service of the rules engine that runs a rule set. The engine is another product
	 * installed on the server, not part of this package.
	 */
	private static final String RULES_INVOKE_SERVICE = "pub.businessrules:invokeRuleSet";

	private RulesUtil() {
	}

	/**
	 * Looks the rules engine up at package start and logs whether business rule tasks can run on
	 * this server, so that a model with such a task shows why its rule steps never complete. It
	 * never stops the package start.
	 */
	public static void init() {
		boolean available = Namespace.current().nodeExists(NSName.create(RULES_INVOKE_SERVICE));
		if (available) {
			JL.logGeneral(5, 3, new Object[] { "Business rule tasks run through " + RULES_INVOKE_SERVICE + "." });
		}
		else {
			JL.logGeneral(3, 3, new Object[] { "Business rule tasks cannot run: the rules engine service "
					+ RULES_INVOKE_SERVICE + " is not on this server." });
		}
	}
}
