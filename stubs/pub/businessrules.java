// Stand-in for the rules engine (another product): its service that runs a rule set, over the values it is given.
package pub;

import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

public class businessrules {

    /**
     * projectName, ruleSetName, inputs (values by parameter name), outputs (parameter names) =>
     * results: every rule set here passes its inputs on, the n-th output taking the value of the
     * n-th input (null when there are fewer inputs).
     */
    public static void invokeRuleSet(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        try {
            String ruleSet = IDataUtil.getString(c, "ruleSetName");
            IData inputs = IDataUtil.getIData(c, "inputs");
            String[] outputs = IDataUtil.getStringArray(c, "outputs");
            if (ruleSet == null || outputs == null) {
                throw new ServiceException("Missing input: ruleSetName and outputs are required");
            }
            IData results = IDataFactory.create();
            IDataCursor rc = results.getCursor();
            IDataCursor ic = (inputs == null) ? null : inputs.getCursor();
            for (String output : outputs) {
                IDataUtil.put(rc, output, (ic != null && ic.next()) ? ic.getValue() : null);
            }
            if (ic != null) {
                ic.destroy();
            }
            rc.destroy();
            IDataUtil.put(c, "results", results);
        } finally {
            c.destroy();
        }
    }
}
