/*
 * Describes a model step that runs a ruleset. It holds the names of the input and output mapping
 * services, the project and ruleset names, and arrays of input and output rule parameters.
 * getIData adds these values to the IData built by the Task superclass, and setIData reads them
 * back after the superclass has read its own values. While reading, the untyped parameter arrays
 * are copied into BusinessRuleParameter arrays.
 */
package com.wm.app.prt.model;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;

/** 
 * Represents a business rule task that executes a rule set during 
 * process execution.
 * @see Model
 */
 public class BusinessRuleTask extends Task implements ISplitStep {
    private String inputMappingService = null;
	private String outputMappingService = null;

    private String projectName = null;
    private String rulesetName = null;
	/**
	 * The parameter arrays are kept by reference; the setters and getters neither copy nor check
	 * them.
	 */
	private BusinessRuleParameter[] ruleInputs = null; 
	private BusinessRuleParameter[] ruleOutputs = null; 

	@Override
	public String getStepType() { return "Business Rule Task"; }
	@Override
	public String getInputMappingService() { return this.inputMappingService; }
	@Override
	public String getOutputMappingService() { return this.outputMappingService; }

	public BusinessRuleTask() {
    }

	/**
	 * Stores every argument as given, including null values and the caller's array references.
	 */
	public BusinessRuleTask(String inputMappingService, String outputMappingService, String projectName, 
            String rulesetName, BusinessRuleParameter[] ruleInputs, BusinessRuleParameter[] ruleOutputs) {
        this.inputMappingService = inputMappingService;
        this.outputMappingService = outputMappingService;
        this.projectName = projectName;
        this.rulesetName = rulesetName;
        this.ruleInputs = ruleInputs;
        this.ruleOutputs = ruleOutputs;
    }

	/** Set Input Mapping Service (Methods).
	 * @param inputMappingService Input Mapper Service
	 */
	@Override
	public void setInputMappingService(String inputMappingService) {
		this.inputMappingService = inputMappingService;
    }    

	/** Set Output Mapping Service (Methods).
	 * @param outputMappingService Output Mapper Service
	 */
	@Override
	public void setOutputMappingService(String outputMappingService) {
		this.outputMappingService = outputMappingService;
    }    

    public String getProjectName() { return projectName; }
    public String getRulesetName() { return rulesetName; }
    
    public BusinessRuleParameter[] getRuleInputs() { return ruleInputs; }
    public BusinessRuleParameter[] getRuleOutputs() { return ruleOutputs; }
    
    public void setProjectName(String projectName) {
        this.projectName = projectName;
    }
    
    public void setRulesetName(String rulesetName) {
        this.rulesetName = rulesetName;
    }
    
    public void setRuleInputs(BusinessRuleParameter[] ruleInputs) {
        this.ruleInputs = ruleInputs;
    }
    
    public void setRuleOutputs(BusinessRuleParameter[] ruleOutputs) {
        this.ruleOutputs = ruleOutputs;
    }

    /** 
     * See com.wm.util.coder.IDataCodable.getIData() 
     */
    @Override
    public IData getIData() 
    {
        // The superclass writes first, so the keys added below sit in the same IData as the
        // inherited Task values.
        IData data  = super.getIData();
        IDataCursor dataCur = data.getCursor();
 
        IDataUtil.put(dataCur, "inputMappingService", inputMappingService);
        IDataUtil.put(dataCur, "outputMappingService", outputMappingService);
        IDataUtil.put(dataCur, "projectName", projectName);
        IDataUtil.put(dataCur, "rulesetName", rulesetName);
        // Each array is put as it is; each BusinessRuleParameter encodes itself through its own
        // getIData.
        IDataUtil.put(dataCur, "ruleInputs", ruleInputs);
        IDataUtil.put(dataCur, "ruleOutputs", ruleOutputs);

        dataCur.destroy();
        return data;
    }

    /** Populates this BusinessRuleTask object from the given 
     * IData object.
     */
    @Override
    public void setIData(IData data)
    {
        super.setIData(data);
        IDataCursor dataCur = data.getCursor();

        // A missing key leaves the field unchanged, so a partial IData updates only the keys it
        // contains.
        if(dataCur.first("inputMappingService"))
            inputMappingService = (String)dataCur.getValue();

        if(dataCur.first("outputMappingService"))
            outputMappingService = (String)dataCur.getValue();

        if(dataCur.first("projectName"))
            projectName = (String)dataCur.getValue();

        if(dataCur.first("rulesetName"))
            rulesetName = (String)dataCur.getValue();

        // -- Received Input Parms
		if(dataCur.first("ruleInputs")) {
            // A decoded value may come back as a plain Object array, so it is cast to Object[] and
            // copied into a typed array. arraycopy throws ArrayStoreException if an element is not
            // a BusinessRuleParameter.
            Object [] inputs = (Object []) dataCur.getValue();

            // If the key is present with a null value, the previous ruleInputs array is kept.
            if (inputs != null) {
				ruleInputs  = new BusinessRuleParameter[inputs.length];
				System.arraycopy(inputs, 0, ruleInputs, 0, inputs.length);
			}
        }
		
        // -- Received Output Parms
		if(dataCur.first("ruleOutputs")) {
            Object [] outputs = (Object [])dataCur.getValue();
			// Same rule as for inputs: a null value keeps the earlier ruleOutputs.
			if(outputs != null) {
				ruleOutputs  = new BusinessRuleParameter[outputs.length];
				System.arraycopy(outputs, 0, ruleOutputs, 0, outputs.length);
			}
        }

        dataCur.destroy();
    }
}
