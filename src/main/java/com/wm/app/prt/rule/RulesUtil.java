package com.wm.app.prt.rule;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.model.BusinessRuleParameter;
import com.wm.app.prt.model.BusinessRuleTask;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.app.prt.resources.logging.JL;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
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

	/**
	 * Runs the task's rule set in the rules engine with the pipeline's values of the task's rule
	 * inputs (projectName, ruleSetName, inputs by parameter name, and the names of the outputs
	 * wanted) and returns the values of its rule outputs by parameter name: the TaskData the step
	 * is resumed with.
	 */
	public static IData invokeRuleSet(BusinessRuleTask task, IData pipe) throws ProcessException {
		IData inputs = IDataFactory.create();
		IDataCursor in = inputs.getCursor();
		IDataCursor pc = pipe.getCursor();
		BusinessRuleParameter[] ruleInputs = task.getRuleInputs();
		for (int i = 0; ruleInputs != null && i < ruleInputs.length; i++) {
			String name = ruleInputs[i].getParameterName();
			IDataUtil.put(in, name, IDataUtil.get(pc, name));
		}
		pc.destroy();
		in.destroy();
		BusinessRuleParameter[] ruleOutputs = task.getRuleOutputs();
		String[] outputs = new String[ruleOutputs == null ? 0 : ruleOutputs.length];
		for (int i = 0; i < outputs.length; i++) {
			outputs[i] = ruleOutputs[i].getParameterName();
		}
		IData out;
		try {
			out = Service.doInvoke(NSName.create(RULES_INVOKE_SERVICE), IDataFactory.create(new Object[][] {
				{"projectName", task.getProjectName()},
				{"ruleSetName", task.getRulesetName()},
				{"inputs", inputs},
				{"outputs", outputs}}));
		}
		catch (Exception e) {
			throw new ProcessException(e, PRTExceptionConstants.EXC_SVCERR, RULES_INVOKE_SERVICE);
		}
		IDataCursor oc = out.getCursor();
		IData results = IDataUtil.getIData(oc, "results");
		oc.destroy();
		return (results != null) ? results : IDataFactory.create();
	}
}
