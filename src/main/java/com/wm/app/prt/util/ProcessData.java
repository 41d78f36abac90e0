/*
 * Holds a process instance's lineage: its root instance, the stacks of parent instances, steps and
 * iteration counters for each subprocess level, plus retry, debug and instance-type settings. It
 * converts to and from IData through getIData and setIData, using short keys such as "rpid",
 * "ppid" and "wrapper". setIData reads only the keys that are present, so a missing key leaves the
 * field as it was. customID, externalId and notifyCase are not written by getIData, so a round
 * trip leaves them at the receiving object's values.
 */
package com.wm.app.prt.util;

import com.wm.app.prt.model.ModelIdentifier;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataCodable;

import java.util.Date;

/**
 * Objects made with the no-argument constructor keep the field defaults until setIData or the
 * setters fill them.
 */
public class ProcessData implements IDataCodable{

	// Step type constants
	public static final int STEP_TYPE_CALL_ACTIVITY			= 1;
	/**
	 * These constants, with 0 for no parent step, are the values stepTypeToString names and
	 * parentStepType holds.
	 */
	public static final int STEP_TYPE_REFERENCE_SUBPROCESS	= 2;
	public static final int STEP_TYPE_INLINE_SUBPROCESS		= 3;
	
	// Instance type constants
	public static final int INSTANCE_TYPE_NATIVE = 0;
	public static final int INSTANCE_TYPE_AGILE = 1;

	/**
	 * Written and read under the key "rpid".
	 */
	private String rootInstance;
	
	// These are stacks for each level of subprocess. At the top
	// level there are no stacks, so they're null. First level
	// subprocess instances will have a stack depth of 1, and
	// so on. The first entry is the innermost parent.
	private String[] parentInstanceStack;
	/**
	 * setIData replaces this on every call, even when "pmid" and "pmver" are absent, so after
	 * decoding it is never null.
	 */
	private ModelIdentifier parentModelId;
	private String[] parentStepStack;
	/**
	 * Stored under "reqDocs" and read back with a direct cast, so it must arrive as a String[],
	 * not a single String.
	 */
	private String[] requiredDocs;
	private int parentStepType;
	/**
	 * Kept as an int here but encoded as a String, so -1 travels as "-1" and is parsed back with
	 * Integer.parseInt.
	 */
	private int subprocessIndex = -1;
	/**
	 * No setter exists; only the 12- and 13-argument constructors or setIData change it.
	 */
	private boolean needsReply = true;
	private Integer[] subprocessStepIterStack;
	private Integer[] subprocessLoopIterStack;
	
	private int retryCount = 1;
	/**
	 * Set when the object is built, but the 12- and 13-argument constructors overwrite it with
	 * cTime, which may be null.
	 */
	private Date createTime = new Date();
	private boolean isDebug = false;
	private String customID = null;
	
	private int instanceType = INSTANCE_TYPE_NATIVE;
	private String externalId = null;
	private boolean notifyCase = true;
	
	public ProcessData(){}

	public ProcessData(String rootInstance, String[] parentInstanceStack, 
		ModelIdentifier parentModelId,	String[] parentStepStack, 
		int parentStepType, String[] requiredDocs, int subprocessIndex, 
		boolean needsReply, Integer[] subprocessStepStack, 
		Integer[] subprocessLoopStack, int retryCount, Date cTime)
	{
		// Delegates with isDebug false; every other argument is stored as given.
		this(rootInstance, parentInstanceStack, parentModelId, parentStepStack,
			parentStepType, requiredDocs, subprocessIndex, needsReply, 
			subprocessStepStack, subprocessLoopStack, retryCount, cTime, false);
	}	

	public ProcessData(String rootInstance, String[] parentInstanceStack, 
		ModelIdentifier parentModelId, String[] parentStepStack, 
		int parentStepType, String[] requiredDocs, int subprocessIndex, 
		boolean needsReply, Integer[] subprocessStepStack, 
		Integer[] subprocessLoopStack, int retryCount, Date cTime, 
		boolean isDebug)
	{
		this.rootInstance = rootInstance;
		this.parentInstanceStack = parentInstanceStack;
		this.parentModelId = parentModelId;
		this.requiredDocs = requiredDocs;
		this.parentStepStack = parentStepStack;
		this.parentStepType = parentStepType;
		this.createTime = cTime;
		this.subprocessIndex = subprocessIndex;
		this.needsReply = needsReply;
		this.subprocessStepIterStack = subprocessStepStack;
		this.subprocessLoopIterStack = subprocessLoopStack;
		this.retryCount = retryCount;
		this.isDebug = isDebug;
	}
	
	/**
	 * Leaves every lineage field at its default, so the stack getters return null, -1 or 0.
	 */
	public ProcessData(int instanceType, String externalId){
		this.instanceType = instanceType;
		this.externalId = externalId;
	}

	public String getRootInstance(){
		return this.rootInstance;
	}
	
	public void setRootInstance(String rootInstance){
		this.rootInstance = rootInstance;
	}
	
	/**
	 * Returns the innermost parent, entry 0; a non-null stack must have at least one entry or the
	 * index fails.
	 */
	public String getParentInstance(){
		if (this.parentInstanceStack == null)
			return null;
		else
			return this.parentInstanceStack[0];
	}

	public String[] getParentInstanceStack(){
		return this.parentInstanceStack;
	}

	public void setParentInstanceStack(String[] parentInstanceStack){
		this.parentInstanceStack = parentInstanceStack;
	}
	
	public String getParentStep(){
		if (this.parentStepStack == null)
			return null;
		else
			return this.parentStepStack[0];
	}

	public String[] getParentStepStack(){
		return this.parentStepStack;
	}

	public void setParentStepStack(String[] parentStepStack){
		this.parentStepStack = parentStepStack;
	}
	
	public int getParentStepType(){
		return this.parentStepType;
	}

	public void setParentStepType(int parentStepType){
		this.parentStepType = parentStepType;
	}
	
	public ModelIdentifier getParentModelId(){
		return this.parentModelId;
	}

	public void setParentModelId(ModelIdentifier parentModelId){
		this.parentModelId = parentModelId;
	}

	public String[] getRequiredDocs(){
		return this.requiredDocs;
	}

	public void setRequiredDocs(String[] requiredDocs){
		this.requiredDocs = requiredDocs;
	}

	public int getSubprocessIndex(){
		return this.subprocessIndex;
	}
	
	public void setSubprocessIndex(int subprocessIndex){
		this.subprocessIndex = subprocessIndex;
	}
	
	public boolean isNeedsReply(){		
		return this.needsReply;
	}
	
	/**
	 * A null stack, as at the top level, gives -1; a non-null stack must hold a non-null entry 0,
	 * since it is unboxed.
	 */
	public int getParentSubprocessStepIter(){
		if (subprocessStepIterStack == null)
			return -1;
		else
			return subprocessStepIterStack[0];
	}
	
	public Integer[] getSubprocessStepIterStack(){
		return this.subprocessStepIterStack;
	}

	public void setSubprocessStepIterStack(Integer[] subprocessStepIterStack){
		this.subprocessStepIterStack = subprocessStepIterStack;
	}
	
	/**
	 * Unlike the step counter, a null stack here gives 0, not -1.
	 */
	public int getParentSubprocessLoopIter(){
		if (subprocessLoopIterStack == null)
			return 0;
		else
			return subprocessLoopIterStack[0];
	}
	
	public Integer[] getSubprocessLoopIterStack(){
		return this.subprocessLoopIterStack;
	}

	public void setSubprocessLoopIterStack(Integer[] subprocessLoopIterStack){
		this.subprocessLoopIterStack = subprocessLoopIterStack;
	}
	
	public int getRetryCount(){
		return this.retryCount;
	}
	
	/**
	 * Gives the same text getIData stores under "retryCount", for example "1" for the default.
	 */
	public String getRetryCountAsString(){
		return Integer.toString(retryCount);
	}
	
	public void setRetryCount(int retryCount){
		this.retryCount = retryCount;
	}
	
	public Date getCreateTime(){
		return this.createTime;
	}
	
	public void setCreateTime(Date cTime){
		this.createTime = cTime;
	}
	
	public boolean isDebug(){
		return this.isDebug;
	}
	
	public void setIsDebug(boolean isDebug){
		this.isDebug = isDebug;
	}
	
	public String getCustomID() {
		return customID;
	}

	public void setCustomID(String customID) {
		this.customID = customID;
	}
	
	public int getInstanceType(){
		return this.instanceType;
	}
	
	public void setInstanceType(int instanceType){
		this.instanceType = instanceType;
	}
	
	public String getExternalId(){
		return this.externalId;
	}
	
	public void setExternalId(String externalId){
		this.externalId = externalId;
	}
	
	/**
	 * Any instanceType other than 1, including unknown values, counts as not agile.
	 */
	public boolean isAgileProcess(){
		return (this.instanceType == INSTANCE_TYPE_AGILE);
	}
	
	public boolean isNotifyCase() {
		return notifyCase;
	}

	public void setNotifyCase(boolean notifyCase) {
		this.notifyCase = notifyCase;
	}

	/**
	 * 0 maps to "None" even though no constant names it; any other unlisted value gives null.
	 */
	public static String stepTypeToString(int stepType){
		switch(stepType){
			case 0:
				return "None";
			case ProcessData.STEP_TYPE_CALL_ACTIVITY:
				return "Call Activity";
			case ProcessData.STEP_TYPE_REFERENCE_SUBPROCESS:
				return "Reference Subprocess";
			case ProcessData.STEP_TYPE_INLINE_SUBPROCESS:
				return "Subprocess";
			default:
				return null;
		}
	}

	public IData getIData(){
		IData returnData = IDataFactory.create();
		IDataCursor returnDataCursor = returnData.getCursor();

		IDataUtil.put(returnDataCursor, "rpid", this.getRootInstance());
		IDataUtil.put(returnDataCursor, "ppid", this.getParentInstanceStack());
		// A null parentModelId is written as null pmid and pmver, so setIData then builds a
		// ModelIdentifier of (null, "1") rather than restoring null.
		IDataUtil.put(returnDataCursor, "pmid", (this.parentModelId != null) ? this.parentModelId.getModelId() : null);
		IDataUtil.put(returnDataCursor, "pmver", (this.parentModelId != null) ? this.parentModelId.getModelVersion() : null);
		IDataUtil.put(returnDataCursor, "wrapper", this.getParentStepStack());
		// The int is stored boxed; setIData casts it back to Integer, so a String under this key
		// would fail the cast.
		IDataUtil.put(returnDataCursor, "parentStepType", this.getParentStepType());
		IDataUtil.put(returnDataCursor, "reqDocs", this.requiredDocs);
		// subprocessIndex and retryCount are written as Strings, and setIData parses them with
		// Integer.parseInt, so both sides must keep this form.
		IDataUtil.put(returnDataCursor, "subprocessIndex", Integer.toString(this.subprocessIndex));
		IDataUtil.put(returnDataCursor, "needsReply", this.needsReply);
		IDataUtil.put(returnDataCursor, "subprocessStepIter", this.getSubprocessStepIterStack());
		IDataUtil.put(returnDataCursor, "subprocessLoopIter", this.getSubprocessLoopIterStack());
		IDataUtil.put(returnDataCursor, "retryCount", Integer.toString(this.retryCount));
		IDataUtil.put(returnDataCursor, "createTime", this.createTime);
		IDataUtil.put(returnDataCursor, "isDebug", this.isDebug);
		IDataUtil.put(returnDataCursor, "instanceType", this.getInstanceType());

		// The cursor is released before returning; the IData itself stays usable.
		returnDataCursor.destroy();
		return returnData;
	}
	
	/**
	 * final, and expects each key's value in the type getIData writes, except the four stack keys,
	 * which also accept a single String.
	 */
	public final void setIData(IData data){
		IDataCursor dataCursor = data.getCursor();

		String pmidStr = null;
		String pmverStr = null;
		Object value = null;
		if (dataCursor.first("rpid"))
			this.rootInstance = (String)dataCursor.getValue();

		// A single String is wrapped as a one-element stack, so "P1" becomes {"P1"}.
		if (dataCursor.first("ppid")){
			value = dataCursor.getValue();

			if (value instanceof String)
				parentInstanceStack = new String[]{ (String)value };
			else
				parentInstanceStack = (String[])dataCursor.getValue();
		}
		if (dataCursor.first("pmid"))
			pmidStr = (String)dataCursor.getValue();

		if (dataCursor.first("pmver")){
			pmverStr = (String)dataCursor.getValue();
			
			// A present but null or empty version becomes "1"; an absent key leaves pmverStr null.
			if (pmverStr == null || "".equals(pmverStr))
				pmverStr = "1";
		} 
		// Built from whatever pmid and pmver were found, both possibly null.
		parentModelId = new ModelIdentifier(pmidStr, pmverStr);
		
		if (dataCursor.first("wrapper")){
			value = dataCursor.getValue();

			if (value instanceof String)
				this.parentStepStack = new String[]{ (String)value };
			else
				this.parentStepStack = (String[])dataCursor.getValue();
		}

		if (dataCursor.first("parentStepType"))
			this.parentStepType = ((Integer)dataCursor.getValue()).intValue();
		
		if (dataCursor.first("reqDocs"))
			this.requiredDocs = (String[])dataCursor.getValue();
		
		if (dataCursor.first("subprocessIndex"))
			this.subprocessIndex = Integer.parseInt((String)dataCursor.getValue());
		
		if (dataCursor.first("needsReply"))
			this.needsReply = ((Boolean)dataCursor.getValue()).booleanValue();

		// A single String is converted with Integer.valueOf, so "3" becomes {3}; a non-numeric
		// String throws NumberFormatException.
		if (dataCursor.first("subprocessStepIter")){
			value = dataCursor.getValue();

			if (value instanceof String)
				subprocessStepIterStack = new Integer[]{ Integer.valueOf((String)value) };
			else
				subprocessStepIterStack = (Integer[])dataCursor.getValue();
		}
		
		if (dataCursor.first("subprocessLoopIter")){
			value = dataCursor.getValue();

			if (value instanceof String)
				subprocessLoopIterStack = new Integer[]{ Integer.valueOf((String)value) };
			else
				subprocessLoopIterStack = (Integer[])dataCursor.getValue();
		}

		if (dataCursor.first("retryCount"))
			this.retryCount = Integer.parseInt((String)dataCursor.getValue());

		if (dataCursor.first("createTime"))
			this.createTime = (Date)dataCursor.getValue();

		if (dataCursor.first("isDebug"))
			this.isDebug = ((Boolean)dataCursor.getValue()).booleanValue();

		// Read as Integer, matching the boxed int getIData writes under "instanceType".
		if (dataCursor.first("instanceType"))
			this.instanceType = ((Integer)dataCursor.getValue()).intValue();

		// Reached only when every cast and parse above succeeds; an exception leaves the cursor
		// undestroyed.
		dataCursor.destroy();
	}

}
