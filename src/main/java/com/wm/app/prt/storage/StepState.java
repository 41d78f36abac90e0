package com.wm.app.prt.storage;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataCodable;

import java.util.HashMap;
import java.util.Map;

/**
 * StepState defines the structure used to manage
 * on-disk and in-memory state for an executing step.
 */
public class StepState implements IDataCodable
{
	private String instanceId;
	private String stepId;

	// RPC specific state regarding pending
	// requests, should the request fail for
	// a retryable condition.
	private int tryCount;

	// Loop specific state regarding current
	// loop.
	private int loopCounter;
	
	// Join Specific state regarding current
	// join arcs.
	private Map joinState;
	
	// Indicates whether this step state needs
	// to be flushed to disk.
	private boolean dirty;

	/**
	 * Initialize the try count.
	 */
	public StepState()
	{
		// A new state starts dirty, so it is flushed at least once, and it starts with a try count
		// of 1.
		joinState = new HashMap();
		tryCount = 1;
		loopCounter = 0;
		dirty = true;
	}

	/**
	 * Initialize the try count and the step identity.
	 */
	public StepState(String instanceId, String stepId)
	{
		this();
		this.instanceId = instanceId;
		this.stepId = stepId;
	}

	public String toString()
	{
		return getIData().toString();
	}

	/////////////////////////////////////////////////////////
	// Codable interface
	/////////////////////////////////////////////////////////
	/**
	 * Return an IData object that represents the step state.
	 * The object contains simple String representations of
	 * the state.
	 */
	public IData getIData()
	{
		// The counters are stored as strings, for example tryCount 3 becomes "3", and setIData
		// parses them back.
		return IDataFactory.create(
			new Object[][] {
				{ "instanceId", instanceId },
				{ "stepId", stepId },
				{ "tryCount", Integer.toString(tryCount) },
				{ "loopCounter", Integer.toString(loopCounter) },
				{ "joinState", joinState }
			}
		);
	}

	/**
	 * Initialize members based on the persistent record.
	 */
	public void setIData(IData data)
	{
		// Missing keys keep their current values. A non-numeric counter throws
		// NumberFormatException, and joinState must be a HashMap or the cast fails.
		IDataCursor dataCursor = data.getCursor();

		if (dataCursor.first("instanceId"))
			instanceId = (String) dataCursor.getValue();

		if (dataCursor.first("stepId"))
			stepId = (String) dataCursor.getValue();

		if (dataCursor.first("tryCount"))
			tryCount = Integer.parseInt((String) dataCursor.getValue());

		if (dataCursor.first("loopCounter"))
			loopCounter = Integer.parseInt((String) dataCursor.getValue());

		if (dataCursor.first("joinState"))
			joinState = (HashMap) dataCursor.getValue();

		dataCursor.destroy();
	}

	///////////////////////////////////////////////////////////////////
	// Property Management
	///////////////////////////////////////////////////////////////////
	public String getInstanceId()
	{
		return instanceId;
	}

	public String getStepId()
	{
		return stepId;
	}

	/**
	 * Unlike the other setters, this one does not mark the state dirty.
	 */
	public void setStepId(String stepId)
	{
		this.stepId = stepId;
	}

	public void setTryCount(int tryCount)
	{
		dirty = true;
		this.tryCount = tryCount;
	}

	public int getTryCount()
	{
		return tryCount;
	}

	public int getLoopCounter()
	{
		return loopCounter;
	}

	public void setLoopCounter(int loopCounter)
	{
		dirty = true;
		this.loopCounter = loopCounter;
	}

	public void resetLoopCounter()
	{
		dirty = true;
		this.loopCounter = 0;
	}

	public void setJoinState(Map joinState)
	{
		dirty = true;
		this.joinState = joinState;
	}

	/**
	 * The live map is returned. Changes made through it do not set the dirty flag.
	 */
	public Map getJoinState()
	{
		return joinState;
	}

	///////////////////////////////////////////////////////////
	// Dirty Accessor(s)
	///////////////////////////////////////////////////////////
	public boolean isDirty()
	{
		return dirty;
	}

	/**
	 * This is the only way the flag becomes false. Every setter except setStepId sets it back to
	 * true.
	 */
	public void setDirty(boolean dirty)
	{
		this.dirty = dirty;
	}
}
