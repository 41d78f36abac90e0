package com.wm.app.prt;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataCodable;

/**
 * The queue of one step in the old storage form (a PRTQUEUE row): one document per queue
 * position, position 0 first, whose keys are the IDs of the events at that position (their
 * contents are PRTQUEUECONTENT rows). Migrate moves such queues into PRTSTEPQUEUE at startup.
 */
public class StepQueue implements IDataCodable {

	private IData[] queues = new IData[0];

	public StepQueue() {
	}

	/** The positions of the queue, position 0 first; never null. */
	public IData[] getQueues() {
		return queues.clone();
	}

	@Override
	public IData getIData() {
		return IDataFactory.create(new Object[][] {{"queues", queues.clone()}});
	}

	/**
	 * A missing key keeps the current positions; a null value or null positions leave none or
	 * empty ones.
	 */
	@Override
	public void setIData(IData data) {
		IDataCursor cur = data.getCursor();
		if (cur.first("queues")) {
			Object[] values = (Object[]) cur.getValue();
			if (values == null) {
				queues = new IData[0];
			}
			else {
				queues = new IData[values.length];
				for (int i = 0; i < values.length; i++) {
					queues[i] = (values[i] instanceof IData) ? (IData) values[i] : IDataFactory.create();
				}
			}
		}
		cur.destroy();
	}
}
