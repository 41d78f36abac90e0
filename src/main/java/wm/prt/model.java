package wm.prt;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.prt.EventPublish;
import com.wm.app.prt.ModelIndexer;
import com.wm.app.prt.ModelManager;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.QualityOfService;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.storage.StorageJDBC;
import com.wm.app.prt.util.JMSUtils;
import com.wm.app.prt.util.ServiceUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.ArrayList;

import wm.econtent.econtent;

/**
 * Services for maintaining Process Models
 */

public class model
{

	// Used to support thread-safe processing of enable/disable events
	private static Object lock = new Object();

	// IFC = interface name
	private static final String IFC			= "wm.prt.model";

	/**
	 * Add a new model.
	 * <br>The service parameters are not listed. The caller is expected to know these.
	 *
	 * @param pipe
	 * @throws ServiceException
	 */
	public static final void addModel(IData pipe) throws ServiceException, ISRuntimeException
	{
		String	pkg					= ServiceUtils.getRequiredParam(pipe, "Package");
		String	processName			= ServiceUtils.getRequiredParam(pipe, "ProcessName");
		String	processProject		= ServiceUtils.getRequiredParam(pipe, "ProcessProject");
		byte[]	processModel		= (byte[])ServiceUtils.getRequiredObject(pipe, "ProcessModel");
		byte[]	processConfig		= (byte[])ServiceUtils.getRequiredObject(pipe, "ProcessConfig");
		byte[]	processImageJPEG 	= (byte[])ServiceUtils.getOptionalObject(pipe, "ProcessImageJPEG");
		byte[]	processImageSVG 	= (byte[])ServiceUtils.getOptionalObject(pipe, "ProcessImageSVG");

		try
		{
			ModelManager.addModel(pkg, processName, processProject, processModel, processConfig, processImageJPEG, processImageSVG);
		}
		catch (ISRuntimeException isre)
		{
			// This clause must stay before the Exception clause; it passes ISRuntimeException
			// through unchanged instead of letting rethrow handle it.
			throw isre;
		}
		catch (Exception e) {
			ServiceUtils.rethrow(e, IFC, "addModel");
		}
	}


	/**
	 * Removes a model.
	 */
	public static final void removeModel(IData pipe) throws ServiceException, ISRuntimeException
	{
		String	pkg					= ServiceUtils.getRequiredParam(pipe, "Package");
		String	processName			= ServiceUtils.getRequiredParam(pipe, "ProcessName");
		String	processProject		= ServiceUtils.getRequiredParam(pipe, "ProcessProject");

		try
		{
			ModelManager.removeModel(pkg, processName, processProject);
		}
		catch (ISRuntimeException isre)
		{
			throw isre;
		}
		catch (Exception e) {
			ServiceUtils.rethrow(e, IFC, "removeModel");
		}
	}

	/**
	 * Service to add a Process Model fragment.
	 *
	 * <br><b>Input</b>
	 * <br>
	 * <br><i>Note: the parameters are not listed here: the caller is expected to 
	 * know the available parameters.</i>
	 * <br>
	 * @param pipe
	 * @throws ServiceException
	 */
	public static final void addFragment(IData pipe) throws ServiceException, ISRuntimeException
	{
		String	pkg		= ServiceUtils.getRequiredParam(pipe, "Package");
		String	filename	= ServiceUtils.getRequiredParam(pipe, "Filename");
		Object	frag	= ServiceUtils.getRequiredObject(pipe, "Fragment");

		try
		{
			// The cast is inside the try, so a fragment of the wrong type also goes through
			// rethrow.
			ModelManager.addFragment(pkg, filename, (PRTFragmentDef)frag);
		}
		catch (ISRuntimeException isre)
		{
			throw isre;
		}
		catch (Exception e) {
			ServiceUtils.rethrow(e, IFC, "addFragment");
		}
	}

	/**
	 * Service to remove a Process Model fragment.
	 * 
	 * <br><b>Input</b>
	 * <br>
	 * <br><i>Note: the parameters are not listed here: the caller is expected to 
	 * know the available parameters.</i>
	 * <br>
	 * @param pipe
	 * @throws ServiceException
	 */
	public static final void removeFragment(IData pipe) throws ServiceException, ISRuntimeException
	{
		ModelIdentifier	modelIdentifier	= new ModelIdentifier(ServiceUtils.getRequiredParam(pipe, "ProcessModelID"),
															  ServiceUtils.getRequiredParam(pipe, "ProcessModelVersion"));
		String			fid				= ServiceUtils.getRequiredParam(pipe, "FragmentID");

		try
		{
			ModelManager.removeFragment(modelIdentifier, fid);
		}
		catch (ISRuntimeException isre)
		{
			throw isre;
		}
		catch (Exception e) {
			ServiceUtils.rethrow(e, IFC, "removeFragment");
		}
	}

	/**
	 * Service to retrieve a Process Model fragment.
	 * <br><b>Input</b>
	 * <br>
	 * <br>ProcessModelID, ProcessModelVersion, FragmentID
	 * <br>
	 * <br><b>Output</b>
	 * <br>
	 * <br>Fragment (only if found)
	 * <br>
	 * @param pipe
	 * @throws ServiceException
	 */
	public static final void getFragment(IData pipe) throws ServiceException, ISRuntimeException
	{
		ModelIdentifier modelIdentifier	= new ModelIdentifier(ServiceUtils.getRequiredParam(pipe, "ProcessModelID"), 
															  ServiceUtils.getRequiredParam(pipe, "ProcessModelVersion"));
		String			fid				= ServiceUtils.getRequiredParam(pipe, "FragmentID");

		try
		{
			PRTFragmentDef frag = ModelIndexer.getFragment(modelIdentifier, fid);
			// When no fragment is found, "Fragment" is left as it was in the pipeline, neither set
			// nor removed.
			if(frag != null)
			{
				IDataCursor pipeCursor = pipe.getCursor();
				IDataUtil.put(pipeCursor, "Fragment", frag);
				pipeCursor.destroy();
			}
		}
		catch (ISRuntimeException isre)
		{
			throw isre;
		}
		catch (Exception e) {
			ServiceUtils.rethrow(e, IFC, "getFragment");
		}
	}
	
	/**
	 * Service designed to be acted upon end-point server by JMS subscription,
	 * but can also be called explicitly.
	 * 
	 * @param pipe
	 * @throws ServiceException
	 * @throws ISRuntimeException
	 */
	public static final void handleEnablementChange(IData pipe) 
			throws ServiceException, ISRuntimeException
	{
		// All later reads use the pipeline returned here, not the one passed in.
		pipe = JMSUtils.getPipe(pipe);
		// The key matches the event name that completeEnablementChange broadcasts, so published
		// events land here.
		IData	evt		= (IData)ServiceUtils.getRequiredObject(pipe, IFC + ":EnableRequest");
		
		IDataCursor evtCursor = evt.getCursor();
		String serverId = IDataUtil.getString(evtCursor, "SERVERID");
		evtCursor.destroy();
		
		// Events this server broadcast come back to it too; completeEnablementChange stamps them
		// with this server's ID, so a match means the change was already applied here. An event
		// without SERVERID never matches and is processed.
		if (StorageJDBC.getServerId().equals(serverId))
			return; // No need to recursively react to our own update

		try
		{
			ModelManager.handleModelControl(evt);
		}
		catch (ISRuntimeException isre)
		{
			throw isre;
		}
		catch (Exception e) {
			ServiceUtils.rethrow(e, IFC, "handleEnablementChange");
		}
	}

	/**
	 * Service designed to be acted upon end-point server by JMS subscription,
	 * but can also be called explicitly.
	 * @param pipe
	 * @throws ServiceException
	 */
	public static final void handleQoSChange(IData pipe) 
			throws ServiceException
	{
		pipe = JMSUtils.getPipe(pipe);
		// The QoS data is read from the pipeline returned by JMSUtils.getPipe.
		IData	qosData		= (IData)ServiceUtils.getRequiredObject(pipe, IFC + ":QoSChange");
		
		IDataCursor qosDataCursor = qosData.getCursor();
		String serverId = IDataUtil.getString(qosDataCursor, "SERVERID");
		qosDataCursor.destroy();
		if (StorageJDBC.getServerId().equals(serverId))
			return; // No need to recursively react to our own update

		try
		{
			// There is no separate ISRuntimeException clause here, so every failure, including
			// that one, goes through rethrow.
			QualityOfService qos = new QualityOfService(qosData);
			// The document carries the logging settings only; the tracking settings stay the model's.
			qos.setTrackingSettings(Storage.getModelQoS(qos.getModelIdentifier()));
			Storage.refreshQoSCache(qos);
		}
		catch (Exception e) {
			ServiceUtils.rethrow(e, IFC, "handleQoSChange");
		}
	}
	
	/* Section for enableProcessForExecution */
	/**
	 * This service enables the process in the input pipeline for execution. 
	 * 
	 * <br><b>Input</b>
	 * <br>
	 * <br>ModelIdentifier
	 * <br>
	 */
	public static void enableProcessForExecution(IData pipe)
	{
		// All six enable/disable services share this one lock, so their storage updates and
		// broadcasts run one at a time within this JVM. It does not order them across servers.
		synchronized(lock)
		{
			String message		= null;
			String status		= "SUCCESS";
			// The timestamp stays 0 when the change fails, so callers get "0" with status ERROR.
			long	timestamp	= 0;
			
			// Get the Incoming ModelId
			ModelIdentifier modelIdentifier = getModelIdentifierFromPipe(pipe); 
			IDataCursor pipeCursor = pipe.getCursor();
			Boolean updateRunningInstances = IDataUtil.getBoolean(pipeCursor, "UpdateRunningInstances");
			pipeCursor.destroy();
			// Only TRUE or null goes into the update request, so an explicit false is sent exactly
			// like an absent flag.
			if(Boolean.FALSE.equals(updateRunningInstances)){
				updateRunningInstances = null;
			}
			
			try
			{
				// Perform the enablement
				StorageJDBC.enableProcessForExecution(modelIdentifier);
				// The eForm listener is enabled only after the storage update succeeds; a
				// ProcessException from the storage call skips it.
				econtent.enableEFormListener(modelIdentifier);
				
				// The timestamp is taken after the storage update; the same value goes into the
				// broadcast and the pipeline output.
				timestamp	= System.currentTimeMillis();
				
				IData updateRequest = IDataFactory.create(new Object[][] {{"EnableModelID", 		modelIdentifier.getModelId()},
																		  {"EnableModelVersion", 	modelIdentifier.getModelVersion()},
																		  {"EnableModelUpdateRunningInstances",updateRunningInstances},
																		  {"Timestamp",				String.valueOf(timestamp)}
				});

				completeEnablementChange(modelIdentifier, updateRequest);
			}
			catch (ProcessException e)
			{
				message = e.getLocalizedMessage();
				status	= "ERROR";
			}

			// Results are written on success and on ProcessException alike, so callers must check
			// status. Any other exception skips this and leaves the lock.
			putResultsToPipe(pipe, timestamp, message, status);
		}
	}
	
	/* Section for disableProcessForExecution */
	/** 
	 * Disables a process for execution.<p>
	 * 
	 * <br><b>Input</b>
	 * <br>
	 * <br>ModelIdentifier
	 * <br>
	 */
	public static void disableProcessForExecution(IData pipe)
	{
		synchronized(lock)
		{
			String message				= null;
			String status				= "SUCCESS";
			long	timestamp			= 0;
	
			// Get the Incoming ModelId
			ModelIdentifier modelIdentifier = getModelIdentifierFromPipe(pipe); 
			
			try
			{
				// Perform the disablement
				StorageJDBC.disableProcessForExecution(modelIdentifier);
				// The listener is disabled only after the storage update succeeds.
				econtent.disableEFormListener(modelIdentifier);
				
				timestamp			= System.currentTimeMillis();
				IData updateRequest = IDataFactory.create(new Object[][] {{"DisableModelID", 		modelIdentifier.getModelId()},
																		  {"DisableModelVersion", 	modelIdentifier.getModelVersion()},
																		  {"Timestamp",				String.valueOf(timestamp)}
				});

				completeEnablementChange(modelIdentifier, updateRequest);
			}
			catch (ProcessException e)
			{
				message = e.getLocalizedMessage();
				status	= "ERROR";
			}

			putResultsToPipe(pipe, timestamp, message, status);
		}
	}

	/* Section for enableProcessForTracking */
	/**
	 * Enables a process for tracking.
	 * 
	 * <br><b>Input</b>
	 * <br>
	 * <br>ModelIdentifier
	 * <br>
	 */
	public static void enableProcessForTracking(IData pipe)
	{
		synchronized(lock)
		{
			String message		= null;
			String status		= "SUCCESS";
			long	timestamp	= 0;
			
			// Get the Incoming ModelId
			ModelIdentifier modelIdentifier = getModelIdentifierFromPipe(pipe); 
			try
			{
				// Perform the enablement
				StorageJDBC.enableProcessForTracking(modelIdentifier);
				
				timestamp	= System.currentTimeMillis();
				IData updateRequest = IDataFactory.create(new Object[][] {{"EnableTrackingModelID", 		modelIdentifier.getModelId()},
																		  {"EnableTrackingModelVersion", 	modelIdentifier.getModelVersion()},
																		  {"Timestamp",						String.valueOf(timestamp)}
				});

				completeEnablementChange(modelIdentifier, updateRequest);
			}
			catch (ProcessException e)
			{
				message = e.getLocalizedMessage();
				status	= "ERROR";
			}

			putResultsToPipe(pipe, timestamp, message, status);
		}
	}
	
	/* Section for disableProcessForTracking */
	/** 
	 * Disables a process for tracking
	 * 
	 * <br><b>Input</b>
	 * <br>
	 * <br>ModelIdentifier
	 * <br>
	 */
	public static void disableProcessForTracking(IData pipe)
	{
		synchronized(lock)
		{
			String message		= null;
			String status		= "SUCCESS";
			long	timestamp	= 0;
			
			// Get the Incoming ModelId
			ModelIdentifier modelIdentifier = getModelIdentifierFromPipe(pipe); 
			
			
			try
			{
				// Perform the disablement
				StorageJDBC.disableProcessForTracking(modelIdentifier);
				
				timestamp = System.currentTimeMillis();
				IData updateRequest = IDataFactory.create(new Object[][] {{"DisableTrackingModelID", 		modelIdentifier.getModelId()},
																		  {"DisableTrackingModelVersion", 	modelIdentifier.getModelVersion()},
																		  {"Timestamp",						String.valueOf(timestamp)}
				});

				completeEnablementChange(modelIdentifier, updateRequest);
			}
			catch (ProcessException e)
			{
				message = e.getLocalizedMessage();
				status	= "ERROR";
			}

			putResultsToPipe(pipe, timestamp, message, status);
		}
	}
	
	/* Section for enableProcessForInstanceLogging */
	/** 
	 * This service enables the process in the input pipeline for instance logging. 
	 * 
	 * <br><b>Input</b>
	 * <br>
	 * <br>ModelIdentifier
	 * <br>
	 */
	public static void enableProcessForInstanceLogging(IData pipe)
	{
		synchronized(lock)
		{
			String message		= null;
			String status		= "SUCCESS";
			long	timestamp	= 0;
		
			// Get the Incoming ModelId
			ModelIdentifier modelIdentifier = getModelIdentifierFromPipe(pipe); 
			try
			{
				// Perform the enablement
				StorageJDBC.enableProcessForInstanceLogging(modelIdentifier.getModelId());
				timestamp		= System.currentTimeMillis();
				
				IData updateRequest = IDataFactory.create(new Object[][] {{"EnableLoggingModelID", 	modelIdentifier.getModelId()},
																		  {"Timestamp",					String.valueOf(timestamp)}
				});

				completeEnablementChange(modelIdentifier, updateRequest);
			}
			catch (ProcessException e)
			{
				message = e.getLocalizedMessage();
				status	= "ERROR";
			}
			
			putResultsToPipe(pipe, timestamp, message, status);
		}
	}
	
	/* Section for disableProcessForInstanceLogging */
	/** 
	 * This service disables the process in the input pipeline for instance logging. 
	 * 
	 * <br><b>Input</b>
	 * <br>
	 * <br>ModelIdentifier
	 * 
	 */
	public static void disableProcessForInstanceLogging(IData pipe)
	{
		synchronized(lock)
		{

			String message				= null;
			String status				= "SUCCESS";
			long	timestamp			= 0;
			
			// Get the Incoming ModelId
			ModelIdentifier modelIdentifier = getModelIdentifierFromPipe(pipe); 
			try
			{
				// As with enablement, only the model ID is passed, and the update request carries
				// no version.
				StorageJDBC.disableProcessForInstanceLogging(modelIdentifier.getModelId());
				timestamp			= System.currentTimeMillis();
				
				IData updateRequest = IDataFactory.create(new Object[][] {{"DisableLoggingModelID", 	modelIdentifier.getModelId()},
																		  {"Timestamp",					String.valueOf(timestamp)}
				});

				completeEnablementChange(modelIdentifier, updateRequest);
			}
			catch (ProcessException e)
			{
				message = e.getLocalizedMessage();
				status	= "ERROR";
			}

			putResultsToPipe(pipe, timestamp, message, status);
		}
	}

	/**
	 * @internal This service gets all Models
	 * @param pipe
	 * @throws ServiceException
	 */
	public static void getAllModels(IData pipe) throws ServiceException
	{
		IDataCursor cursor = pipe.getCursor();
		
		ArrayList<IData>	enabledModels 	= new ArrayList<IData>();
		
		try
		{
			ModelIdentifier[] modelIds = ModelIndexer.listAllModelIDs();
			
			for (ModelIdentifier mid : modelIds)
			{
				// Models that are not enabled are skipped without any fragment lookup.
				if (Storage.isModelEnabled(mid))
				{
					PRTFragmentDef frag = ModelIndexer.getFirstFragforMid(mid);
					
					// Only models that declare a start document are listed
					if (frag != null && frag.getProcessStartDoc() != null)
					{
						String modelId 		= mid.getModelId();
						// The ID is split at the first slash, so "Proj/a/b" gives project "Proj"
						// and model "a/b". Every listed ID is expected to contain a slash.
						int    index    	= modelId.indexOf("/");
						String projectName 	= modelId.substring(0, index);
						String modelName	= modelId.substring(index + 1);
						
						enabledModels.add(IDataFactory.create(new Object[][] {	{"ProjectName", projectName},
																				{"ModelName", 	modelName}
						}));
					}
				}
			}
		}
		catch (ProcessException e)
		{
			ServiceUtils.rethrow(e, IFC, "getAllModels");
		}
		finally
		{
			// Runs even when the loop fails, so whatever models were collected before the failure
			// are still put into the pipeline.
			IDataUtil.put(cursor, "Models", enabledModels.toArray());
			cursor.destroy();
		}
		
	}

	/**
	 * @internal This service gets the document type of the corresponding Model
	 * @param pipe
	 * @throws ServiceException
	 */
	public static void getStartDocument(IData pipe) throws ServiceException
	{
		IDataCursor cursor 		= pipe.getCursor();
		String[]	docTypes	= null;
		
		try
		{
			String projectName	= ServiceUtils.getRequiredParam(pipe, "ProjectName");
			String modelName   	= ServiceUtils.getRequiredParam(pipe, "ModelName");
			// Rebuilds the project/name form that getAllModels splits apart.
			String modelId 		= projectName + "/" + modelName;
			// Only the enabled version is looked up, so the start document returned belongs to
			// that version.
			String modelVersion = Storage.whichModelVersionEnabled(modelId);
			
			ModelIdentifier modelIdentifier = new ModelIdentifier(modelId, modelVersion);
			PRTFragmentDef frag = ModelIndexer.getFirstFragforMid(modelIdentifier);
			docTypes = (frag != null) ? frag.getProcessStartDoc() : null; 
		}
		catch (ProcessException e)
		{
			ServiceUtils.rethrow(e, IFC, "getStartDocument");
		}
		finally
		{
			// StartDocument is always set, to null when no fragment is found or the lookup fails.
			IDataUtil.put(cursor, "StartDocument", docTypes);

			cursor.destroy();
		}
		
	}
	
	
	// Local methods
 
	/**
	 * Private method to get modelIdentifier from the service pipeline (input).
	 * 
	 * <br><b>Input</b>
	 * <br>
	 * <br>ModelIdentifier
 	 * @return modelIdentifier
	 */
	private static ModelIdentifier getModelIdentifierFromPipe(IData pipe)
	{
		// Get the Incoming ModelId
		IDataCursor 	pipeCursor = pipe.getCursor();
		// These values are read without the required-parameter check used elsewhere, so absent
		// values reach ModelIdentifier as null.
		String mid 	 = IDataUtil.getString(pipeCursor, "ProcessModelID");
		String modelVersion = IDataUtil.getString( pipeCursor , "ProcessModelVersion" );
		ModelIdentifier modelIdentifier = new ModelIdentifier(mid, modelVersion);
	
		pipeCursor.destroy();
		
		return modelIdentifier;
	}
	
	/**
	 * Private method that puts the results to the pipeline
	 * 
	 * <br><b>Input</b>
	 * <br>
	 * <br>pipe
	 * <br>
	 * @param pipe
	 * @param timeStamp
	 * @param message
	 * @param status
	 */
	private static void putResultsToPipe(IData pipe, long timeStamp, String message, String status)
	{
		
		IDataCursor pipeCursor = pipe.getCursor();
		
		IDataUtil.put(pipeCursor, "Timestamp", 	String.valueOf(timeStamp));
		// The message is null on success and holds the localized exception message on error.
		IDataUtil.put(pipeCursor, "message", 	message);
		IDataUtil.put(pipeCursor, "status", 	status);
		
		pipeCursor.destroy();
	}
	
	/**
	 * Private method that handles the publishing of control events for broadcast.
	 * 
	 * <br><b>Input</b>
	 * <br>
	 * <br>modelIdentifier
	 * <br>updateRequest
	 * <br>
	 * @param modelIdentifier
	 * @param updateRequest
	 * @throws ProcessException
	 */
	private static void completeEnablementChange(ModelIdentifier modelIdentifier, IData updateRequest) throws ProcessException
	{
		// The change is applied locally before anything is broadcast, so a ProcessException here
		// leaves other servers untouched and the caller gets status ERROR.
		ModelManager.handleModelControl(updateRequest);
		
		PRTFragmentDef frag = ModelIndexer.getFirstFragforMid(modelIdentifier);
		
		// PRT managed service, if not single server, broadcast the control event.
		if (frag == null || !frag.singleServer || Storage.isInCluster)
		{
			// Some information to help us notice repeat occurrences of our own events
			IDataCursor updateRequestCursor = updateRequest.getCursor();
			// SERVERID is added only after local handling and only to broadcast copies; receivers
			// compare it with their own ID to skip their own events.
			IDataUtil.put(updateRequestCursor, "SERVERID", StorageJDBC.getServerId());
			updateRequestCursor.destroy();
			
			// Broadcast to the cluster
			EventPublish.broadcastControlEvent(updateRequest, "wm.prt.model:EnableRequest");
		}
	}
}
