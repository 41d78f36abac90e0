package wm.prt;

import com.webmethods.sc.mws.MWSLibrary;
import com.wm.app.b2b.broker.UMUtil;
import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerClassLoader;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.StateManager;
import com.wm.app.b2b.server.dispatcher.DispatchFacade;
import com.wm.app.b2b.server.dispatcher.wmmessaging.ConnectionAlias;
import com.wm.app.b2b.server.dispatcher.wmmessaging.RuntimeConfiguration;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.prt.HealthCheck;
import com.wm.app.prt.InstanceManager;
import com.wm.app.prt.ModelManager;
import com.wm.app.prt.PRTConstants;
import com.wm.app.prt.PRTProperties;
import com.wm.app.prt.audit.AuditAdmin;
import com.wm.app.prt.audit.OptimizeLogging;
import com.wm.app.prt.eforms.ListenerManager;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.resources.logging.JL;
import com.wm.app.prt.rule.RulesUtil;
import com.wm.app.prt.storage.Migrate;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.storage.StorageCleaner;
import com.wm.app.prt.storage.StorageJDBC;
import com.wm.app.prt.storage.StorageProcLock;
import com.wm.app.prt.storage.StorageStepLock;
import com.wm.app.prt.storage.cache.FailedProcessAuditCache;
import com.wm.app.prt.storage.cache.StepLatchCache;
import com.wm.app.prt.util.JMSUtils;
import com.wm.app.prt.util.ServiceUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.jdbc.IJDBCConnPoolConfig;
import com.wm.jdbc.IJDBCDriverConfig;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.util.ArrayUtils;
import com.wm.util.StringUtils;
import com.wm.util.Values;
import com.wm.util.coder.IDataXMLCoder;
import com.wm.util.timer.TimerThread;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 *  This class implements the init and shutdown services for the PRT
 *  package.
 */
public final class admin
{
	private static final String IFC = "wm.prt.admin";

	// string values for the "boolean" settings
	private static final String TRUE = Boolean.TRUE.toString();
	private static final String FALSE = Boolean.FALSE.toString();

    /**
     * Alias for central user management database.
     */
    private static final String MWS_JDBC_FNALIAS = "CentralUsers";
	/**
	 *  The server starts this service during server start up.
	 *  @param pipe      no inputs expected
	 */
	public static void startup(IData pipe) throws ServiceException
	{
		try {
		    // Need this line to initilalise the IDataXMLCoder to be aware of the PRT package
            IDataXMLCoder.setClassLoader(ServerClassLoader.getCurrent());
            
            // The datastore is migrated before initialize() so that Storage and the other
            // subsystems start against the current schema.
            Migrate.migrateDatabase();

		    // Initialise PRT.
		    initialize(pipe);

            // Upload metadata from PRT datastore if available
            ModelManager.uploadModelMetadata();

            // Execute the code which reads  all packages and checks out the deployment status
            ModelManager.readAllPackages();

			// Runs on its own thread so startup returns while delayedStartup blocks in
			// Server.waitForStartup(). Its failures are reported from that thread and never reach
			// this catch.
			Service.doThreadInvoke(IFC, "delayedStartup", pipe);
		}
		catch (Exception e) {
			ServiceUtils.rethrow(e, IFC, "startup");
		}
	}
	
	public static void delayedStartup(IData pipe) throws ServiceException
	{
		// Wait for the server to finish starting up
		try {
			// Everything after this needs a fully started server. The encoding is set before
			// messagingPush so the pushed document types already carry it.
			Server.waitForStartup();
			// Restart PRT timers.
		    restartTimers();
			
			// Set the ProtoBuf encoding for internal document types
		    setInternalDocTypeEncoding();
			
			// Push PRT document types to the messaging transport
	        messagingPush();
		}
		catch (Exception e) {
			ServiceUtils.rethrow(e, IFC, "delayedStartup");
        }
	}
    /**
     *  Initialises the PRT subsystems.
     *  @param pipe      no inputs expected
     */
    public static void initialize(IData pipe) throws ServiceException
    {
        try {
            // Load the PRT configuration file if present
            File cfg = Server.getResources().getPackageConfigDir("WmPRT");
            // When prt.cnf is absent, props stays empty and every subsystem below receives an
            // empty Properties.
            File cnf = new File(cfg, "prt.cnf");
            Properties props = new Properties();
            if (cnf.exists()) {
                FileInputStream file = new FileInputStream(cnf);
                props.load(file);
                file.close();
            }

            // Initialise logging
            JL.init();
            // Initialise audit subsystem
            AuditAdmin.init();
            // Initialise datastore storage.
            Storage.init(props);
            // Any exception stops the chain and is rethrown, so the subsystems after the failing
            // one stay uninitialised.
            InstanceManager.init(props);
            // Initialise timer notifiers.
            TimerThread.initialiseInProcess(props);
            // Initialise other properties
            PRTProperties.init(props);
            // Initialise optimize logging
            OptimizeLogging.init(props);
            ListenerManager.init();
            JMSUtils.init();
            RulesUtil.init();
            // The MWS library and folder hiding never throw from here. They only log and add
            // health-check messages.
            initializeMWSLibrary();
            hideFolders();
        }
        catch (Exception e) {
            ServiceUtils.rethrow(e, IFC, "initialize");
        }
    }

    /**
     *  The server starts this service during server shutdown.
     *  @param pipe      no inputs expected
     */
    public static void shutdown(IData pipe) throws ServiceException
    {
        try {
            // Shut down the cleaner thread.
            StorageCleaner.stop();
            // Destroy the instance manager
            InstanceManager.destroy();
            // Destroy the failed process audit cache.
            FailedProcessAuditCache.destroy();
            // Shutdown the timer thread notifier.
            TimerThread current = TimerThread.getInProcess();
            // getInProcess() is null when the in-process timer was never created, for example when
            // initialize failed early.
            if (current != null) {
                current.shutdown();
            }
            OptimizeLogging.shutdown();
            // Destroy the listener manager
            ListenerManager.destroy();
            // Release all PRT proc locks.
            StorageProcLock.releaseAll();
            // Release all PRT step locks.
            StorageStepLock.releaseAll();
        }
        catch (Exception e) {
            ServiceUtils.rethrow(e, IFC, "shutdown");
        }
    }


    /**
     * Mutates and returns the caller's Values object. "$result" is "ok" on success, otherwise a
     * not-found message.
     */
    public static Values disconnect(Values input)
    {
        // Removes the custom session context tied to the current session
        // and detaches the session from the current invoke state.
        Values output = input;
        Session session = Service.getSession();
        if (session != null)
        {
            // remove session context
            StateManager.deleteContext(session.getSessionID());
            Service.desistContext(session);
        
            // blow away the session
            InvokeState state = InvokeState.getCurrentState();
            // The session is detached only after its context has been deleted, so the context is
            // looked up under a still-valid session ID.
            state.setSession(null);

            output.put("$result", "ok");
        }
        else
        {
            output.put("$result", "Couldn't find session");
        }
        
        return output;
    }

 /****************************************************
 * configSettings
 *  the edit param is "true" to save the incoming settings,
 *  "false" to reset to default settings; otherwise the
 *  current settings are loaded into the pipeline
 ****************************************************/
	public static void configSettings(IData pipe) 
	throws ServiceException
	{
        String errorMessage = null;
        String message = null;
        Session session = InvokeState.getCurrentSession();
        Locale locale = session.getLocale();
        ResourceBundle resBundle = ResourceBundle.getBundle("com.wm.app.prt.resources.PRTMessageBundle", locale);
		// Get the properties out of the incoming document
		IDataCursor pipeCursor = pipe.getCursor();
		try {
			// Locate the PRT configuration file
	        File cfg = Server.getResources( ).getPackageConfigDir("WmPRT");
			File cnf = new File(cfg, "prt.cnf");
			Properties props = new Properties();
			// "edit" selects the mode: exactly "true" saves, exactly "false" resets, and anything
			// else (null, "TRUE", "yes") only loads. The comparison is case-sensitive.
			String edit = IDataUtil.getString(pipeCursor, "edit");
	        if (cnf.exists())
	        {
	        	if (edit != null && edit.equals(TRUE))
	        	{
	        		String dbRetries = IDataUtil.getString(pipeCursor, "dbRetries");
					String sleepTime = IDataUtil.getString(pipeCursor, "sleepTime");
					String cleanInterval = IDataUtil.getString(pipeCursor, "cleanInterval");
					String processExpire = IDataUtil.getString(pipeCursor, "processExpire");
					String failedProcessExpire = IDataUtil.getString(pipeCursor, "failedProcessExpire");
					String brokerURL = IDataUtil.getString(pipeCursor, "brokerURL");
					String checkDuplicates = IDataUtil.getString(pipeCursor, "checkDuplicates");
					// An absent boolean input is stored as "false", so a missing flag switches the
					// setting off rather than keeping its old value.
					if (checkDuplicates == null)
					{
						checkDuplicates = FALSE;
					}
					String externalCluster = IDataUtil.getString(pipeCursor, "externalCluster");
					if (externalCluster == null)
					{
						externalCluster = FALSE;
					}
					String cacheCleanupInterval = IDataUtil.getString(pipeCursor, "cacheCleanupInterval");
					String cacheBufferSize = IDataUtil.getString(pipeCursor, "cacheBufferSize");
					String useClusterCache = IDataUtil.getString(pipeCursor, "useClusterCache");
					if (useClusterCache == null)
					{
						useClusterCache = FALSE;
					}
                    String uploadModel = IDataUtil.getString(pipeCursor, "uploadModel");
                    if (uploadModel == null)
                    {
                        uploadModel = FALSE;
                    }
					// The existing file is loaded first so keys this form does not manage, such as
					// watt.prt.reap.invokeas, survive the store below.
					FileInputStream file = new FileInputStream(cnf);
					props.load(file);
					file.close();
					
					// overwrite properties with incoming document values if values exist	
					// otherwise set props to defaults
					setPRTProperty("watt.prt.maxdbretries", dbRetries, "360", props);
					setPRTProperty("watt.prt.sleepInterval", sleepTime, "1", props);
					setPRTProperty("watt.prt.cleanInterval", cleanInterval, "600", props);
					setPRTProperty("watt.prt.processExpire", processExpire, "60", props);
					setPRTProperty("watt.prt.failedProcessExpire", failedProcessExpire, "3600", props);
					setPRTProperty("watt.prt.optimizeBrokerURL", brokerURL, "", props);
					setPRTProperty("watt.prt.checkDuplicates", checkDuplicates, FALSE, props);
					setPRTProperty("watt.prt.externalcluster", externalCluster, FALSE, props);
					setPRTProperty("watt.prt.broadcastInterval", cacheCleanupInterval, "60", props);
					setPRTProperty("watt.prt.maxBroadcastEvents", cacheBufferSize, "1000", props);
					setPRTProperty("watt.prt.uploadMetadata", uploadModel, FALSE, props);
					// A null value always writes the default, so every save resets the default
					// transport.
					setPRTProperty("watt.prt.transport.default", null, "webMethods Messsaging", props);
					
					// store the new properties and print out results
					try (FileOutputStream out = new FileOutputStream(cnf)) { props.store(out,""); }
		        	// Saved values take effect only after PRT is reloaded, as the message says.
		        	message = resBundle.getString("acs.propsSaved")+" "+resBundle.getString("acs.reloadPRT");
		        	IDataUtil.put( pipeCursor, "message", message);
		        	
		        }
	        	// If user wishes to reset properties to defaults	          	
	        	else if (edit != null && edit.equals(FALSE))
	        	{ 	
	        		// Drop Values back into prt.cnf file
	        		FileInputStream file = new FileInputStream(cnf);
					props.load(file);
					file.close();
					
		        	// Set properties to default values
		        	setDefaultProperties(props);
		        	try (FileOutputStream out = new FileOutputStream(cnf)) { props.store(out,""); }
			        // Drop Values back into pipe
		        	message = resBundle.getString("acs.defaultSaved")+" "+resBundle.getString("acs.reloadPRT");
		        	// The reset writes the same defaults to the pipe and to the file. Pipe keys
		        	// differ from property keys, for example dbRetries maps to
		        	// watt.prt.maxdbretries.
		        	writeDefaultsToPipe(pipe);
		        	IDataUtil.put(pipeCursor, "message", message);
	        	}
	        	// else load in current settings
	        	else
	        	{
	        		FileInputStream file = new FileInputStream(cnf);
					props.load(file);
					file.close();
					
		            // Values missing from the file show the defaults but are not written back.
		            IDataUtil.put(pipeCursor,"dbRetries",props.getProperty("watt.prt.maxdbretries","360"));
		            IDataUtil.put(pipeCursor,"sleepTime",props.getProperty("watt.prt.sleepInterval","1"));
		            IDataUtil.put(pipeCursor,"cleanInterval",props.getProperty("watt.prt.cleanInterval","600"));
		            IDataUtil.put(pipeCursor,"processExpire",props.getProperty("watt.prt.processExpire","60"));
	        		IDataUtil.put(pipeCursor,"failedProcessExpire",props.getProperty("watt.prt.failedProcessExpire","3600"));
		            IDataUtil.put(pipeCursor,"brokerURL",props.getProperty("watt.prt.optimizeBrokerURL","nsp://localhost:9000"));
		            IDataUtil.put(pipeCursor,"checkDuplicates",props.getProperty("watt.prt.checkDuplicates",FALSE));
		            IDataUtil.put(pipeCursor,"externalCluster",props.getProperty("watt.prt.externalcluster",FALSE));
		            IDataUtil.put(pipeCursor,"cacheCleanupInterval",props.getProperty("watt.prt.broadcastInterval","60"));
		            IDataUtil.put(pipeCursor,"cacheBufferSize",props.getProperty("watt.prt.maxBroadcastEvents","1000"));
                    IDataUtil.put(pipeCursor,"uploadModel",props.getProperty("watt.prt.uploadMetadata",FALSE));
	        	}
	        }
	        else
	        {
 	        	// A missing file is reported as an error, then created with defaults, so the next
 	        	// call finds it.
 	        	errorMessage = resBundle.getString("acs.noPropsLoad");
 	        	IDataUtil.put( pipeCursor, "errorMessage", errorMessage);
 	        	
		        cnf.createNewFile();

                setDefaultProperties(props);

 	            try (FileOutputStream out = new FileOutputStream(cnf)) { props.store(out,""); }
 	            writeDefaultsToPipe(pipe);
	        }
		    
		}
		catch (IOException exc) 
		{
        	// The localized error is left in the pipeline before the exception is rethrown, so
        	// callers that inspect the pipe still see it.
        	errorMessage = resBundle.getString("acs.errorSave");
        	IDataUtil.put( pipeCursor, "errorMessage", errorMessage);
        	
	        ServiceUtils.rethrow(exc, IFC, "configSettings");
	    }
        finally
        {
            pipeCursor.destroy( );
        }	
	}
	
	
	/**
	*setPRTProperty (takes properties and sets them where appropriate)
	 *
	 * @param propertyName name of property to be added
	 * @param propertyValue value of property to be added
	 * @param defaultValue default value of property to be used if property not specified
     * @param props the Properties instance representing the prt.cnf file
	*/
	private static void setPRTProperty(String propertyName, String propertyValue, String defaultValue, Properties props)
	{ 
		// If a value for the incoming document property has been supplied
		if (propertyValue != null && !propertyValue.equals("")) 
		{ 
			// Null and "" both count as not supplied. For example, dbRetries "" stores "360".
			props.put(propertyName, propertyValue);
		} 
		// If no value has been supplied
		else 
		{ 
			props.put(propertyName, defaultValue); 
				
		}
	}
		

	
	
	/**
	* writeDefaultsToPipe
	 *
	 * @param pipe the IData input to the configSettings service
	 */
	private static void writeDefaultsToPipe(IData pipe)
	{ 
		IDataCursor pipeCursor = pipe.getCursor();
		// These values must stay in step with setDefaultProperties, or a reset would show one
		// value and save another.
		IDataUtil.put(pipeCursor,"dbRetries","360");
		IDataUtil.put(pipeCursor,"sleepTime","1");
		IDataUtil.put(pipeCursor,"cleanInterval","600");
		IDataUtil.put(pipeCursor,"processExpire","60");
		IDataUtil.put(pipeCursor,"failedProcessExpire","3600");
		IDataUtil.put(pipeCursor,"brokerURL","nsp://localhost:9000");
		IDataUtil.put(pipeCursor,"checkDuplicates",FALSE);
		IDataUtil.put(pipeCursor,"externalCluster",FALSE);
		IDataUtil.put(pipeCursor,"cacheCleanupInterval","60");
		IDataUtil.put(pipeCursor,"cacheBufferSize","1000");
		IDataUtil.put(pipeCursor,"useClusterCache",FALSE);
        IDataUtil.put(pipeCursor, "uploadModel",FALSE);

		pipeCursor.destroy();
	}
	
	/**
	 * setDefaultProperties
	 */
	private static void setDefaultProperties(Properties props)
	{
		props.put("watt.prt.maxdbretries","360");
		props.put("watt.prt.sleepInterval","1");
		props.put("watt.prt.cleanInterval","600");
		props.put("watt.prt.processExpire","60");
		props.put("watt.prt.failedProcessExpire","3600");
		props.put("watt.prt.optimizeBrokerURL","nsp://localhost:9000");
		props.put("watt.prt.checkDuplicates",FALSE);
		props.put("watt.prt.externalcluster",FALSE);
		props.put("watt.prt.broadcastInterval", "60");
		props.put("watt.prt.maxBroadcastEvents", "1000");
		props.put("watt.prt.auditLogProcessAtRest",FALSE);
		props.put("watt.prt.reap.invokeas","Administrator");	
		props.put("watt.prt.transport.default", "webMethods Messsaging");
        props.put("watt.prt.uploadMetadata",FALSE);
	}

	/****************************************************
	* monitorPRTDB
	*
	****************************************************/
	public static void monitorPRTDB(IData pipe) 
	throws ServiceException
	{
        // Check status of database availability and report back to Server
        String isAvailable = FALSE;
		
        try 
        {
        	// The && short-circuits, so the first unavailable store or cache skips the remaining
        	// checks.
        	if (StorageJDBC.checkProcessEngineDBStatus() &&
            StorageJDBC.checkProcessAuditDBStatus() &&
            StepLatchCache.checkCacheStatus() &&
            FailedProcessAuditCache.checkCacheStatus())
        	{
        	  isAvailable = TRUE;
        	}

        } 
        catch (Exception e) 
        {
            ServiceUtils.rethrow(e, IFC, "monitorPRTDB");
        } 
        finally 
        {
        	// Runs even when an exception is rethrown, so "isAvailable" is always set, and it
        	// stays "false" on failure.
        	IDataCursor pipeCursor = pipe.getCursor();
        	
        	// return status of PRTDB to server 
    		IDataUtil.put(pipeCursor, "isAvailable", isAvailable);
    		pipeCursor.destroy();
        }
	}

    /**
     * Initialize the MWS library for use in PRT.
     */
    private static void initializeMWSLibrary()
    {
        IJDBCConnPoolConfig poolConfig = null;
        IJDBCDriverConfig driverConfig = null;
        // Idempotent: an already initialised library is left untouched, and so are its system
        // properties.
        if (!MWSLibrary.isInitialized()) {
            try {
                poolConfig = StorageJDBC.getPoolConfig(MWS_JDBC_FNALIAS);
                driverConfig = StorageJDBC.getDriverConfig(poolConfig);
                // Make sure on-server connection pool is defined correctly and active.
                if (null == driverConfig) {
                    JL.logGeneral(
                        2,
                        1100, new Object[]{MWS_JDBC_FNALIAS});
                    HealthCheck.addStartupMessage(HealthCheck.MESSAGE_SOURCE_BUSINESS_CALENDARS, 1100, ArrayUtils.ary(MWS_JDBC_FNALIAS));
                    return;
                }
            } catch (SQLException e) {
                JL.logGeneral(
                    2,
                    1100,
                    new Object[]{MWS_JDBC_FNALIAS});
                HealthCheck.addStartupMessage(HealthCheck.MESSAGE_SOURCE_BUSINESS_CALENDARS, 1101, ArrayUtils.ary(e.getMessage()));
                MessageLogger.exceptionGeneral(1101, e);
                return;
            }
            // Initialize MWS with connection configuration
            System.setProperty("com.webmethods.sc.mws.db.driver", driverConfig.getDriverClass());
            System.setProperty("com.webmethods.sc.mws.db.url", poolConfig.getURL());
            System.setProperty("com.webmethods.sc.mws.db.user", poolConfig.getUserid());
            System.setProperty("com.webmethods.sc.mws.db.password", poolConfig.getPassword());
            try {
                // Init failures are logged and reported, never thrown, so initialize goes on to
                // hideFolders.
                MWSLibrary.init();
            } catch (Exception e) {
                JL.logGeneral(
                    2,
                    1102);
                HealthCheck.addStartupMessage(HealthCheck.MESSAGE_SOURCE_BUSINESS_CALENDARS, 1103, ArrayUtils.ary(e.getMessage()));
                MessageLogger.exceptionGeneral(1103, e);
                return;
            }
        }
    } 

    private static void messagingPush() 
	{
		try 
		{
            // On the delayedStartup thread there may be no session. The timer thread's user and
            // session are borrowed so the invoke below runs with a valid identity.
            if (Service.getSession() == null)
            {
                InvokeState invokeState = new InvokeState(); 
                invokeState.setUser(TimerThread.getUser());  // reusing the session provided by and reserved for the timer thread
                invokeState.setSession(TimerThread.getSession()); 
                InvokeState.setCurrentState(invokeState);
            }

			IData pipe = IDataFactory.create(
					new Object[][] {
							{ "nsNames", PRTConstants.INTERNAL_DOC_TYPES } });
					
			// Sync the PRT document types to UM if the default connection alias
			// is UM, otherwise invoke wm.server.ed:submitMany to push them
			RuntimeConfiguration rtConfig = DispatchFacade.getRuntimeConfiguration();
			ConnectionAlias connectionAlias = rtConfig.getDefaultConnectionAlias();

			JL.logGeneral(5, 156);

			// A null default alias, or any type other than UM, falls back to submitMany.
			if (connectionAlias != null && connectionAlias.getType().equals(ConnectionAlias.TYPE.UM)) 
			{
				
                UMUtil.syncPRTDocs(PRTConstants.prtNSRecords());
	        }
			else
			{ 
			   Service.doInvoke("wm.server.ed", "submitMany", pipe);
			}
		}
		catch (Exception ex) {
			// Push failures become startup health messages and are never thrown to delayedStartup.
			HealthCheck.addStartupMessage(HealthCheck.MESSAGE_SOURCE_MESSAGING_PUSH, 3, ArrayUtils.ary(ex.getMessage()));
			MessageLogger.exceptionGeneral(3, ex);
            
		}
	}
	/**
	 *  Method to restart the timer thread.
	 */
	private static synchronized void restartTimers()
	{
	    try {
	        // Step timer entries are removed and timers are reassigned to this server before the
	        // next expiry is read, so the read sees the cleaned-up state.
	        StorageJDBC.removeStepTimerEntries();
			StorageJDBC.updateServerIdForTimers();
	        Date nextExpiry = StorageJDBC.getNextExpiry(0L);
	        // Only the earliest pending expiry is scheduled. A null result means nothing is
	        // pending and the timer stays idle.
	        if (nextExpiry != null) {
	        	TimerThread.getInProcess().schedule(nextExpiry);
	        }
	    }
	    catch (Exception ex) {
	        // Timer restart failures are reported, not thrown, so delayedStartup still sets the
	        // encoding and pushes the document types.
	        HealthCheck.addStartupMessage(HealthCheck.MESSAGE_SOURCE_RESTART_TIMERS, 3, ArrayUtils.ary(ex.getMessage()));
	    	MessageLogger.exceptionGeneral(3, ex);
	    }
	}
	
	
	/**
	 * Set the ProtoBuf encoding for internal WmPRT document types:
	 * turned off unless the connection alias is UM
	 * 
	 * @throws ServiceException
	 */
	private static void setInternalDocTypeEncoding() throws ServiceException 
	{ 
		try 
		{ 
			RuntimeConfiguration rtConfig = DispatchFacade.getRuntimeConfiguration();
			ConnectionAlias connectionAlias = null;
			
			// The alias of the first internal doctype found decides the encoding
			for (String docTypeName : PRTConstants.INTERNAL_DOC_TYPES) 
			{ 
				NSName nsName = NSName.create(docTypeName);
				// Document types not present in the namespace are skipped, and the next one found
				// can decide the alias instead.
				NSRecord record = (NSRecord) Namespace.current().getNode(nsName);

			    if (record != null) 
			    { 
			    	if(connectionAlias == null)
			    	{
			    		
			    		// The alias is resolved once, from the first existing record. A named
			    		// alias takes precedence over the default.
			    		String aliasName = record.getEventDescription().getConnectionAliasName();
			    		if(StringUtils.neitherNullNorEmpty(aliasName)) {
			    		   connectionAlias = rtConfig.getConnectionAlias(aliasName);
			    		} else {
			    			//if ConnectionAliasName in EventDescription record is empty use default 
			    			connectionAlias = rtConfig.getDefaultConnectionAlias();
			    		}
			    		// For a non-UM or unresolved alias, only that first record has protobuf
			    		// disabled before the loop ends. The remaining types keep their current
			    		// setting.
			    		if(connectionAlias == null || !connectionAlias.getType().equals(ConnectionAlias.TYPE.UM)) {
			    			 if (record.isProtobuf()) { 
		                            record.setDisableProtoBuf(true); 
		                     }
			    			 // no need to do anything so break out of loop
			    			 break;
			    		}
			              
			    	  }
			    	  // Reached only when the alias is UM. Every found record then has protobuf
			    	  // enabled.
			    	  if (!record.isProtobuf())
			    	  {
			    		  record.setDisableProtoBuf(false);
			    	  }
			      
			      }
			  }
			
		} catch (Exception e) { 

			ServiceUtils.rethrow(e, IFC, "setPEInternalDocTypesEncoding");

		}
		
	}
    
    private static void hideFolders()
    {
        String[] folders = new String[] {"wm.prt.utility"};
        
        for (String folder : folders)
        {
            // The folder is browsable only by the WmPrivate ACL group.
            ACLManager.setBrowseAclGroup(folder, "WmPrivate");
        }
    }
}
