package pub.prt;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.prt.audit.AuditLogging;
import com.wm.app.prt.storage.CrossRef;
import com.wm.app.prt.storage.StorageMemory;
import com.wm.app.prt.util.ServiceUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

/**
 * Services that map external correlation IDs, such as the conversation IDs of trading-partner
 * documents, to process instance IDs. The mappings are the cross-references of CrossRef.
 */
public final class correlate {

	private static final String IFC = "pub.prt.correlate";

	/**
	 * ProcessCorrelationID, MappingType, CreateIfMissing => ProcessInstanceID, Created
	 *
	 * The ID is looked up in WMPRTXREF, then among the mappings of instances with volatile
	 * tracking. An unknown ID gives no ProcessInstanceID, unless CreateIfMissing is "true": then a new
	 * instance ID is mapped to it and Created is "true".
	 */
	public static void lookupCorrelation(IData pipe) throws ServiceException {
		IDataCursor pipeCursor = pipe.getCursor();
		try {
			String cid = ServiceUtils.getRequiredParam(pipe, CrossRef.CORRELATION_FIELD);
			String pid = CrossRef.lookup(cid);
			if (pid == null) {
				// an instance with volatile tracking keeps its mapping in memory
				pid = StorageMemory.getCorrelatedPid(cid);
			}
			boolean created = false;
			if (pid == null && IDataUtil.getBoolean(pipeCursor, "CreateIfMissing")) {
				pid = AuditLogging.combineIds(AuditLogging.newUniqueId(), 1);
				map(pid, cid);
				created = true;
			}
			if (pid != null) {
				IDataUtil.put(pipeCursor, "ProcessInstanceID", pid);
			}
			IDataUtil.put(pipeCursor, "Created", String.valueOf(created));
		} catch (Exception e) {
			ServiceUtils.rethrow(e, IFC, "lookupCorrelation");
		} finally {
			pipeCursor.destroy();
		}
	}

	/**
	 * ProcessCorrelationID, MappingType, ProcessInstanceID =>
	 *
	 * Maps the ID to the instance; an ID mapped to another process fails.
	 */
	public static void establishCorrelation(IData pipe) throws ServiceException {
		try {
			map(ServiceUtils.getRequiredParam(pipe, "ProcessInstanceID"),
				ServiceUtils.getRequiredParam(pipe, CrossRef.CORRELATION_FIELD));
		} catch (Exception e) {
			ServiceUtils.rethrow(e, IFC, "establishCorrelation");
		}
	}

	private static void map(String pid, String cid) throws Exception {
		IData doc = IDataFactory.create(new Object[][] {{CrossRef.CORRELATION_FIELD, cid}});
		CrossRef.correlate(pid, null, null, null, doc, true, false);
	}
}
