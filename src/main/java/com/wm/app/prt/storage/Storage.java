package com.wm.app.prt.storage;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.cluster.ClusterManager;
import com.wm.app.prt.FragmentIdentifier;
import com.wm.app.prt.ModelIndexer;
import com.wm.app.prt.PRTConstants;
import com.wm.app.prt.ProcessException;
import com.wm.app.prt.ProcessStatus;
import com.wm.app.prt.QualityOfService;
import com.wm.app.prt.audit.AuditLogging;
import com.wm.app.prt.event.Event;
import com.wm.app.prt.event.EventIdentifier;
import com.wm.app.prt.event.EventMetaData;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.model.BaseStep;
import com.wm.app.prt.model.CallActivity;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.model.PRTFragmentDef;
import com.wm.app.prt.model.UserTask;
import com.wm.app.prt.resources.logging.JL;
import com.wm.app.prt.storage.cache.AuditUtil;
import com.wm.app.prt.storage.cache.BaseCache;
import com.wm.app.prt.storage.cache.FailedProcessAuditCache;
import com.wm.app.prt.storage.cache.ProcessAuditCache;
import com.wm.app.prt.storage.cache.StepLatchCache;
import com.wm.app.prt.timer.TimerEntry;
import com.wm.app.prt.util.ProcessData;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.StringUtils;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Static front for process storage. Each call goes to StorageMemory or StorageJDBC depending on
 * the volatileTracking flag. The class also holds per-server caches of model enabled, QoS,
 * tracking and instance logging settings, plus the local step and activity locks.
 */
public final class Storage {

    // Set when configured for cluster or when watt.prt.externalcluster is true
    public static boolean isInCluster = false;
    /**
     * Set only in init, from watt.prt.auditLogProcessAtRest equal to "true" in any case.
     */
    public static boolean isAuditLogProcessAtRest = false;

    //Cache to store modelId to model enabled boolean
    private static ConcurrentMap modelEnable = new ConcurrentHashMap();

    //Cache to store modelId to modelQoS object
    private static ConcurrentMap modelQoS = new ConcurrentHashMap();

    //Cache to store modelId to modelTracking boolean
    private static ConcurrentMap modelTrackingEnable = new ConcurrentHashMap();
    
    //Cache to store modelId to instance logging boolean
    private static ConcurrentMap modelInstanceLoggingEnable = new ConcurrentHashMap();

    /**
     * pid -> (sid -> ReentrantLock) for step locks. Used only when not in a cluster.
     */
    protected static ConcurrentMap pidsidlocktable = new ConcurrentHashMap();

    /**
     * pid -> (sid -> ReentrantLock) marking activities as running on this server. The sid key is
     * BaseStep.getLogSid.
     */
    protected static ConcurrentMap activityRunning = new ConcurrentHashMap();

    /**
     * Pids of the processes that are currently at rest.
     */
    protected static List<String> processAtRest = Collections.synchronizedList(new ArrayList<String>());

    //Cannot be instantiated
    private Storage(){
    }

  //Initialize Cache object
    public static void init(Properties prop) {
        String value = null;
        // Cluster configuration wins. watt.prt.externalcluster is read only outside a cluster, and
        // only "true" in any case sets the flag. The flags are never reset to false here.
        if(ClusterManager.isConfigForCluster()) {
            isInCluster = true;
        } else {
            value = prop.getProperty("watt.prt.externalcluster");
            if ("true".equalsIgnoreCase(value)) isInCluster = true;
        }
        
        value = prop.getProperty("watt.prt.auditLogProcessAtRest");
        if ( Boolean.TRUE.toString().equalsIgnoreCase( value ) ) {
            isAuditLogProcessAtRest = true;
        }
        
        // The caches are set up before the locks. All process and step locks held through
        // StorageProcLock and StorageStepLock are released at init.
        BaseCache.init();
        StepLatchCache.init();
        ProcessAuditCache.init();
        FailedProcessAuditCache.init();
        StorageLock.init(prop);
        StorageProcLock.releaseAll();
        StorageStepLock.releaseAll();
        StorageCleaner.init(prop);
    }


    /**
     * Blocks until the step lock for pid/sid is held. Only the case where both pid and sid are
     * null is skipped.
     *
     * @throws ProcessException in a cluster, when the step lock cannot be acquired
     */
    public static void setStepLocked(String pid, String sid) throws ProcessException {
  
       if ( pid == null && sid == null ) {
            return;
        }
        if (isInCluster) {
            try {
                MessageLogger.logExecution(pid, 5, 528, pid, sid);
                // The cluster key joins pid and sid, e.g. pid "P1:2" and sid "S3" give
                // "P1:2||S3lock". It differs from the "||Running" keys used by the activity
                // methods, so the two kinds of lock never collide. If acquire fails, message 530
                // is logged and the failure is passed on to the caller, which holds no lock.
                StorageStepLock.acquire(pid + "||" + sid + "lock");
                MessageLogger.logExecution(pid, 5, 529, pid, sid);
            }catch (Exception e) {
                MessageLogger.logExecution(pid, 5, 530, pid, sid);
                throw e;
            }
        }
        else {
            
            // A get followed by putIfAbsent lets two threads race for the same pid and still end
            // up with one shared map, because the loser takes the winner's mapping. The sid lock
            // below is created the same way.
            ConcurrentMap steps = (ConcurrentMap) pidsidlocktable.get(pid);
            if (steps == null) {
                steps = new ConcurrentHashMap();
                ConcurrentMap existing = (ConcurrentMap)pidsidlocktable.putIfAbsent(pid, steps);
                if (existing != null) steps = existing; //use existing mapping
            }
            Lock stepLock = (Lock) steps.get(sid);
            if (stepLock == null) {
                stepLock = new ReentrantLock();
                Lock existing = (Lock)steps.putIfAbsent(sid, stepLock);
                if (existing != null) stepLock = existing; //use existing mapping
            }

            // The lock is reentrant. One thread may lock the same step several times and then
            // needs the same number of setStepUnlocked calls before other threads can get it.
            stepLock.lock();
        }
    }

    /**
     * Releases one hold on the step lock. The map entry is kept; cleanupStepLocks removes a pid's
     * entries.
     */
    public static void setStepUnlocked(String pid, String sid) {


        if (isInCluster) {
            StorageStepLock.release(pid + "||" + sid + "lock");
        }else{
            ConcurrentMap steps = (ConcurrentMap) pidsidlocktable.get(pid);
            if (steps != null) {
                ReentrantLock stepLock = (ReentrantLock) steps.get(sid);
                if (stepLock != null) {

                    // ReentrantLock.unlock throws IllegalMonitorStateException when the calling
                    // thread does not hold the lock. Here that is ignored, so an unlock from
                    // another thread, or one unlock too many, does nothing.
                    try {
                        stepLock.unlock();
                    }
                    catch (IllegalMonitorStateException e) {
                    }

                }
            }
        }
    }

    // Two ways to lockStep for activityRunning with lock/shared in cluster and just IS instance inside cluster
    public static void setActivityRunning(String pid, BaseStep sdef) throws ISRuntimeException {
        /*
         * Prevent multiple starts of the same activity
         */
        if ( pid == null || sdef == null ) {
            return;
        }
        // if it is set all ready for this pid and this sid, break
        if( isActivityRunning( pid, sdef ) )
            return;
        
        String sid = sdef.getLogSid();
        
        // UserTask and CallActivity steps always use the StorageStepLock path, even when not in a
        // cluster. isActivityRunning and setActivityFinished test the same condition, so the
        // check, the mark and the release all reach the same lock. Change all three together.
        if (isInCluster || sdef instanceof UserTask || sdef instanceof CallActivity) {
           try{
             // Cluster key example: pid "P1:2" and log sid "S3" give "P1:2||S3||Running". A
             // ProcessException from acquire is ignored and the method returns normally.
             StorageStepLock.acquire(pid + "||" + sid + "||Running");
           }catch(ProcessException e) {
           }
        }else {
            ConcurrentMap steps = (ConcurrentMap) activityRunning.get(pid);
            if (steps == null) {
                steps = new ConcurrentHashMap();
                ConcurrentMap existing = (ConcurrentMap)activityRunning.putIfAbsent(pid, steps);
                if (existing != null) steps = existing; //use existing mapping
            }

            Lock stepLock = (Lock) steps.get(sid);
            if (stepLock == null) {
                stepLock = new ReentrantLock();
                Lock existing = (Lock)steps.putIfAbsent(sid, stepLock);
                if (existing != null) stepLock = existing; //use existing mapping
            }
            // tryLock never waits. If another thread already holds this lock, the call returns
            // without marking anything. The lock belongs to the thread that got it, so only that
            // thread can clear it through setActivityFinished.
            stepLock.tryLock();
        }
    }
    
    /**
     * Check whether the activity has been set as running
     * @param pid - String pid
     * @param sdef - the step definition
     * @return True = already running, False = not running or unable to check
     */
    public static boolean isActivityRunning( String pid, BaseStep sdef ) {
        // sdef is dereferenced here without a null check, so callers must pass a step definition.
        String sid = sdef.getLogSid();
        if (isInCluster || sdef instanceof UserTask || sdef instanceof CallActivity) {
        	return StorageStepLock.isLocked(pid + "||" + sid + "||Running");
        } else {
            ConcurrentMap steps = (ConcurrentMap) activityRunning.get(pid);
            if(steps == null) return false;
            ReentrantLock stepLock = (ReentrantLock) steps.get(sid);
            // isLocked reports a hold by any thread, not only by the caller.
            if(stepLock != null)
                return stepLock.isLocked();
            return false;
        }
    }

    /**
     * Clears the running mark set by setActivityRunning. The force flag matters only on the local
     * path when the calling thread does not own the lock. In that case the lock entry is dropped
     * from the map, so isActivityRunning returns false and a fresh lock is created next time.
     * Without force, the mark stays until the owning thread unlocks it.
     */
    public static void setActivityFinished(String pid, BaseStep sdef, boolean force) {

        String sid = sdef.getLogSid();
        if (isInCluster || sdef instanceof UserTask || sdef instanceof CallActivity) {
            StorageStepLock.release(pid + "||" + sid + "||Running");
        } else {
            ConcurrentMap steps = (ConcurrentMap) activityRunning.get(pid);
            if (steps != null) {
                ReentrantLock stepLock = (ReentrantLock) steps.get(sid);
                if (stepLock != null) {
                    try {
                        stepLock.unlock();
                    } catch (IllegalMonitorStateException e) {
                        if(force)
                            steps.remove(sid);
                    }
                }
            }
        }
    }

    /**
     * Drops the local step-lock map of a pid, but only when none of its locks is held. It does
     * nothing in cluster mode, and nothing for a pid that has no entry.
     */
    public static void cleanupStepLocks(String pid) {

        if (isInCluster) { return; }

        boolean allLocksCleared = true;
        ConcurrentMap steps = (ConcurrentMap) pidsidlocktable.get(pid);
        if (steps != null) {

            Iterator iter = steps.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                ReentrantLock stepLock = (ReentrantLock) entry.getValue();
                if (stepLock != null && stepLock.isLocked()) {
                    allLocksCleared = false;
                }
            }

        }

        if (allLocksCleared == true) {
            pidsidlocktable.remove(pid);
        }

    }

    /**
     * Wrapper method to set model exists for JDBC storage.
     * @param identifier
     * @param exists
     * @throws ProcessException
     */
    public static void setModelExists(ModelIdentifier identifier, boolean exists) throws ProcessException {
        // On removal, the enabled and tracking caches drop the model, so the next lookup reads
        // JDBC again. The QoS and instance logging caches are not touched here.
        if(!exists) {
            modelEnable.remove(identifier);
            modelTrackingEnable.remove(identifier);
        }

        StorageJDBC.setModelExists(identifier, exists);
    }

    /**
     * caches enable information about the supplied models.
     * @param eModelIdentifier    the model to enable
     * @param dModelIdentifier    the model to disable
     */
    public static void setModelEnabled(ModelIdentifier eModelIdentifier, ModelIdentifier dModelIdentifier) {

    	// Set the enabled model
    	if ( eModelIdentifier != null && !eModelIdentifier.isNull()) {
	    	// Only one version per modelId is cached as enabled. Other cached versions of the same
	    	// modelId are set to false before the new one is marked. Example: cache {M1 v1: true},
	    	// enable M1 v2, result {M1 v1: false, M1 v2: true}. Versions not in the cache are left
	    	// alone. Replacing the value of an existing key while iterating the keys of a
	    	// ConcurrentHashMap is allowed.
	    	Iterator iter = modelEnable.keySet().iterator();
	    	while(iter.hasNext()) {
	             ModelIdentifier cachedModel = (ModelIdentifier) iter.next();
	             if ( eModelIdentifier.getModelId().equals( cachedModel.getModelId()) && 
	           		 !eModelIdentifier.getModelVersion().equals(cachedModel.getModelVersion() ) ){
	            	modelEnable.put(cachedModel, Boolean.FALSE);
	             }
	    	}
	    	modelEnable.put(eModelIdentifier, Boolean.TRUE);
        }

    	// Set the disabled model
    	if ( dModelIdentifier != null && !dModelIdentifier.isNull()) {
    		modelEnable.put(dModelIdentifier, Boolean.FALSE);
        }
    }
    
    /**
     * caches modelTracking information about the supplied models.
     * @param eModelIdentifier    the model to enable
     * @param dModelIdentifier    the model to disable
     */
    public static void setModelTrackingEnabled(ModelIdentifier eModelIdentifier, ModelIdentifier dModelIdentifier) {
        
        // Set the enabled model
        if ( eModelIdentifier != null && !eModelIdentifier.isNull()) {
            modelTrackingEnable.put(eModelIdentifier, Boolean.TRUE);
        }
        
        // Set the disabled model
        if ( dModelIdentifier != null && !dModelIdentifier.isNull()) {
            modelTrackingEnable.put(dModelIdentifier, Boolean.FALSE);
        }
    }
    
    public static void setModelInstanceLoggingEnabled(ModelIdentifier eModelIdentifier, ModelIdentifier dModelIdentifier) {

        //Set the enabled model
        if ( eModelIdentifier != null && StringUtils.neitherNullNorEmpty(eModelIdentifier.getModelId())) {
            // Instance logging is cached by model id string only, so all versions of a model share
            // one flag. This differs from the other caches, which are keyed by ModelIdentifier.
            // Null or empty ids are skipped.
            modelInstanceLoggingEnable.put(eModelIdentifier.getModelId(), Boolean.TRUE);
        }
        
        //set the disabled model
        if ( dModelIdentifier != null && StringUtils.neitherNullNorEmpty(dModelIdentifier.getModelId())) {
            modelInstanceLoggingEnable.put(dModelIdentifier.getModelId(), Boolean.FALSE);
        }
    }
    
    /**
     * This is to return the qos information on a model.
     * @param pid    the pid the model the model belongs to
     * @return qos    the qos to return
     */
    public static QualityOfService getModelQoS(String pid) throws ProcessException {
        
        // A pid with no known model gets a plain new QualityOfService instead of null.
        ModelIdentifier modelIdentifier = getModelId(pid);
        if(modelIdentifier == null) {
            return new QualityOfService();
        } else {
            return getModelQoS(modelIdentifier);
        }
    }
 
    /**
     * This is to return the qos information on a model.
     * @param modelIdentifier    the model to return
     * @return qos    the qos to return
     */
    public static QualityOfService getModelQoS(ModelIdentifier modelIdentifier) throws ProcessException {

        // On a cache miss, refreshQoSCache reads JDBC. It returns null only for a null identifier,
        // and in that case fresh default values are returned.
        QualityOfService qos = (QualityOfService) modelQoS.get(modelIdentifier);
        if(qos == null) {
            qos = refreshQoSCache(modelIdentifier);
        }
        if(qos == null) {
            qos = new QualityOfService(modelIdentifier);
            qos.setDefaultValues(true);
        }
        return qos;
    }

    /**
     * Determines if the specified model is the enabled model for its modelGroup.
     * @param identifier    the model to enable
     * @return boolean    whether or not the model is enabled.
     */
    public static boolean isModelEnabled(ModelIdentifier identifier) throws ProcessException {

    	// The first lookup per identifier reads JDBC and caches the answer. Later lookups use the
    	// cache until setModelEnabled or setModelExists changes it.
    	Boolean enabled = (Boolean) modelEnable.get(identifier);
    	if(enabled == null) {
    		enabled = StorageJDBC.isModelEnabled(identifier);
    		modelEnable.put(identifier, enabled);
    	}
    	return enabled;
    }
    
    /**
     * Default QoS is never cached. A model whose QoS comes back as defaults is queried again on
     * every getModelQoS call.
     */
    private static void addQoSToCache(ModelIdentifier identifier, QualityOfService qos) {
        if(!qos.isDefaultValues()){
            // we don't cache default values. we only cache what we read from db
            modelQoS.put(identifier, qos);
        }
    }
    
    public static QualityOfService refreshQoSCache(ModelIdentifier identifier) throws ProcessException {	
        if(!identifier.isNull()){
            QualityOfService qos = StorageJDBC.getModelQoS(identifier);
            addQoSToCache(identifier, qos);
            return qos;
        }
        return null;
    }
    
    public static void refreshQoSCache(QualityOfService qos) {
        addQoSToCache(qos.getModelIdentifier(), qos);
    }
    /**
     * Determines which model is enabled for the given FragmentIdentifier array.
     * @param fragmentIdentifiers    the candidate fragments
     * @return the first fragment whose model is enabled, or null.
     */
    public static FragmentIdentifier whichModelEnabled(FragmentIdentifier fragmentIdentifiers[]) throws ProcessException {

    	// Returns the first fragment, in array order, whose model is enabled. Returns null for a
    	// null array or when none is enabled. Elements must not be null.
    	if(fragmentIdentifiers == null) {
			return null;
		}
    	for(int i = 0; i < fragmentIdentifiers.length; i++ ) {

    		ModelIdentifier identifier = fragmentIdentifiers[i].getModelIdentifier();
    		Boolean isEnabled = (Boolean) modelEnable.get(identifier);
        	if(isEnabled == null) {
        		isEnabled = StorageJDBC.isModelEnabled(identifier);
        		modelEnable.put(identifier, isEnabled);
        	}
        	if ( isEnabled.booleanValue()) {
        		return fragmentIdentifiers[i];
        	}
    	}

    	return null;
    }

    /**
     * This method return the version of the model enabled, identified by the modelId.
     * @param   modelId
     * @returns modelVersion
     * @throws  ProcessException
     */
    public static String whichModelVersionEnabled( String modelId ) throws ProcessException {

    	String version = null;
    	// Any cached enabled version of modelId is tried first. Only when none is cached is JDBC
    	// asked, and that version is then cached as enabled. Returns null when no version is
    	// enabled.
    	Iterator iter = modelEnable.entrySet().iterator();
    	while(iter.hasNext()) {

            Map.Entry entry = (Map.Entry) iter.next();
            ModelIdentifier cachedModel = (ModelIdentifier)entry.getKey();

            if (!cachedModel.getModelId().equals( modelId ) ) {
            	continue;
            }

            Boolean isEnabled = (Boolean)entry.getValue();
            if (isEnabled.booleanValue()) {
            	version = cachedModel.getModelVersion();
            	break;
            }
        }

    	if( version == null ) {
    		ModelIdentifier storageModelIdentifier = StorageJDBC.whichModelEnabled( modelId );
    		if( storageModelIdentifier != null ) {
    			version =  storageModelIdentifier.getModelVersion();
    			modelEnable.put(storageModelIdentifier, Boolean.TRUE);
    		}
    	}

    	return version;
    }

    /**
     * Determines if the specified model has tracking enabled.
     * @param identifier    the model to enable
     * @return boolean    whether or not the model has tracking enabled.
     */
    public static boolean isModelTrackingEnabled(ModelIdentifier identifier) throws ProcessException {

        Boolean enabled = (Boolean) modelTrackingEnable.get(identifier);
        if(enabled == null) {
                enabled = StorageJDBC.isModelTrackingEnabled(identifier);
                modelTrackingEnable.put(identifier, enabled);
        }
        return enabled;
    }
    
    public static boolean isModelInstanceLoggingEnabled(String modelId)throws ProcessException {
        
        Boolean enabled = (Boolean) modelInstanceLoggingEnable.get(modelId);
        if(enabled == null){
            enabled = StorageJDBC.isModelInstanceLoggingEnabled(modelId);
            modelInstanceLoggingEnable.put(modelId, enabled);
        }
        return enabled;
    }

    /**
     * This method returns an idata object that contains information about the
     * current models in prt and their enabled status.
     * @return idata    the idata object containing the model information.
     */
    public static IData getModelInfo() throws ProcessException {

        IData info = IDataFactory.create();
        IDataCursor infoCur = info.getCursor();
        ModelIdentifier modelIds[] = ModelIndexer.listAllModelIDs();

        for(int i = 0; i < modelIds.length; i++) {

            ModelIdentifier modelIdentifier = modelIds[i];
        	String enableStr = isModelEnabled(modelIdentifier) ? "enbl" : "disb";
        	String modelVersion = modelIdentifier.getModelId() + " (" + modelIdentifier.getModelVersion() + ")";
        	IData modelEnable = IDataFactory.create(new Object[][]{ {"modelId", modelIdentifier.getModelId()},
        															{"modelVersion", modelIdentifier.getModelVersion()},
        															{"enabled", enableStr }	} );
        	IDataUtil.put(infoCur, modelVersion, modelEnable);
        }

        return info;
    }

    /**
     * This method returns an idata object that contains information about the
     * current tracking enabled models in prt and their enabled status.
     * @return idata    the idata object containing the model information.
     */
    public static IData getModelTrackingInfo() throws ProcessException {

        IData info = IDataFactory.create();
        IDataCursor infoCur = info.getCursor();
        ModelIdentifier modelIds[] = ModelIndexer.listAllModelIDs();

        for(int i = 0; i < modelIds.length; i++) {

            ModelIdentifier modelIdentifier = modelIds[i];
            String enableStr = isModelTrackingEnabled(modelIdentifier) ? "enbl" : "disb";
            String modelVersion = modelIdentifier.getModelId() + " (" + modelIdentifier.getModelVersion() + ")";
            IData modelEnable = IDataFactory.create(new Object[][]{ {"modelId", modelIdentifier.getModelId()},
            { "modelVersion", modelIdentifier.getModelVersion()},
            {"enabled", enableStr }	} );
            IDataUtil.put(infoCur, modelVersion, modelEnable);
        }

        return info;
    }


    /*
     * TIMER ROUTINES
     * Handle the insertion or removal of timer entries.
     */
    public static boolean hasTimerEntry(String processId, String stepId, Integer stepIter, boolean volatileTracking, int timeoutType) throws ProcessException {
    	// The volatileTracking flag picks the store. The caller must pass the same flag that was
    	// used when the entry was set, or the entry is not found. The same rule holds for every
    	// routing method below.
    	boolean returnVal = false;
    	if (volatileTracking) {
    		returnVal = StorageMemory.hasTimerEntry(processId, stepId, stepIter, timeoutType) ;
    	} else {
    		returnVal = StorageJDBC.hasTimerEntry(processId, stepId, stepIter, timeoutType) ;
    	}
        return returnVal;
    }


    /**
     * This method returns a timer entry based on the step identifiers and timeout type provided.
     * @params processId, stepId, stepIter, timoutType
     * @returns timerEntry or null if none exists.
     */
    public static TimerEntry getTimerEntry(String processId, String stepId, Integer stepIter, boolean volatileTracking, int timeoutType) throws ProcessException {

        TimerEntry entry = null;
        if (volatileTracking) {
        	entry = StorageMemory.getTimerEntry(processId, stepId, stepIter, timeoutType);
        } else {
        	entry = StorageJDBC.getTimerEntry(processId, stepId, stepIter, timeoutType);
        }
        return entry;
    }

    /**
     * This method returns the last used step iterator used in a scheduled timer for
     * a given step identifier and timeout type. 
     * With volatile tracking it only logs and returns 1.
     * @params processId, stepId, timoutType
     * @returns the step iterator
     */
    public static Integer getStepItrTimerEntry(String processId, String stepId, boolean volatileTracking, int timeoutType) throws ProcessException {

        // Volatile tracking always returns 1 without any lookup.
        int stepItr = 1;
        if (volatileTracking) {
             JL.logGeneral(5, 3,new Object[]{"Storage.TimerEntry: Votatile pid = "+ processId + 
        	 " sid "+ stepId  + " volatileTracking " + volatileTracking});
        } else {
             stepItr = StorageJDBC.getStepItrTimerEntry(processId, stepId,  timeoutType);
        }
        return stepItr;
    }

    /**
     * This method adds a new timer entry.
     * @params entry, volatileTracking
     */
    public static void setTimerEntry(TimerEntry entry, boolean volatileTracking) throws ProcessException {

        // A null entry is ignored.
        if(entry == null) { return ;	}
        
        if (volatileTracking) {
        	StorageMemory.setTimerEntry(entry);
        } else {
        	StorageJDBC.setTimerEntry(entry);
        }
    }

    /**
     * This method will remove a timer entry for a given step identifier and timeout type
     * @params processId, stepId, stepIter, volatileTracking, timeoutType
     */
    public static void removeTimerEntry(String processId, String stepId, Integer stepIter, boolean volatileTracking, int timeoutType) throws ProcessException {

    	if (volatileTracking) {
    		StorageMemory.removeTimerEntry(processId, stepId, stepIter, timeoutType);
    	} else {
    		StorageJDBC.removeTimerEntry(processId, stepId, stepIter, timeoutType);
    	}
    }

    /**
     * Returns the earliest expiry of the JDBC and in-memory timer entries, or null if there is none.
     */
    public static Date getNextExpiry(long now) {
        // A JDBC failure is ignored and only the in-memory expiry counts. Example: JDBC 5000 ms
        // and memory 3000 ms give 3000 ms. The comparison is strict, so on a tie the JDBC value is
        // kept.
        Date nextExpiry = null;
        try {
            nextExpiry = StorageJDBC.getNextExpiry(now);
        } catch (ProcessException e) {
        }
        Date expiry = StorageMemory.getNextExpiry(now);
        if (expiry != null) {
            if (nextExpiry != null) {
                if (expiry.getTime() < nextExpiry.getTime()) {
                    nextExpiry = expiry;
                }
            } else {
                nextExpiry = expiry;
            }
        }
        return nextExpiry;
    }



    /*
     * STATUS METHODS
     * Methods to modify the status of individual processes.
     */



    /**
     * This returns a process status object.
     * @param pid    the process that we are getting status for
     * @param getLock
     * 		true: get with a lock
     * 		false: get without a lock
     * @param volatileTracking - skip DB query if volatile
     * @return status    the status of the process.
     */
    public static ProcessStatus getStatus(String pid, boolean getLock, boolean volatileTracking) throws ProcessException {
    	
    	if (volatileTracking) {    	
    		return StorageMemory.getStatus(pid, getLock);  		
    	} else {
    		return StorageJDBC.getStatus(pid, getLock);
    	}
    }

    /**
     * This releases the status of the process instance.
     * @param stat    - the status
     * @param save
     * 		- true to release with saving
     * 		- false to release without saving
     * @param  volatileTracking - skip DB query if volatile
     * @throws ProcessException
     */
    public static void releaseStatus(ProcessStatus stat, boolean save, boolean volatileTracking) throws ProcessException {

        if (volatileTracking) {
        	StorageMemory.releaseStatus(stat, save) ;
        } else {
    			// This overload passes no model version to JDBC.
    			StorageJDBC.releaseStatus(stat, null, save);
    		}
        
        MessageLogger.logExecution(stat.getPid(), 5, 551, 
            stat.getPid(), PRTConstants.instanceAction(PRTConstants.instanceAction(stat.getStatus())));
    }


    /**
     * This releases the status of the process instance.
     * @param stat    - the status
     * @param modelVersion
     * @param save
     * 		- true to release with saving
     * 		- false to release without saving
     * @param volatileTracking - skip DB query if volatile
     * @throws ProcessException
     */
    public static void releaseStatus(ProcessStatus stat, String modelVersion, boolean save, boolean volatileTracking) throws ProcessException {

        if (volatileTracking) {
    		StorageMemory.releaseStatus(stat, save) ;
    	} else {
    		StorageJDBC.releaseStatus(stat, modelVersion, save);
    	}
    }

    /**
     * This method returns the running status of the specified process instance.
     * @param pid    the process we are running.
     * @return boolean    whether or not it is running.
     */
    public static boolean isRunning(String pid) throws ProcessException {

        // A bare pid without ":" gets its latest iteration added, e.g. "P1" with last iteration 3
        // becomes "P1:3". A pid whose model has only default QoS reports not running. A known
        // model with no status record reports running.
        if (pid.indexOf(":") == -1) {
            int iter = getLastIter(pid);
            pid = pid + ":"+iter;
        }
        QualityOfService qos = getModelQoS(pid);
        if (qos == null || qos.isDefaultValues()) return false;
        ProcessStatus status = getStatus(pid, false, qos.isVolatileTracking());
        if (status != null) {
        	PRTFragmentDef frag = ModelIndexer.getFirstFragforMid(qos.getModelIdentifier());
        	return status.isRunning(frag.isFailedNotEscalatedConsideredRunning());
        } else {
        	return true;
        }
    }

    /**
     * This method returns the suspension list of the given process.
     * @param pid    the pid that has the suspension list within its status structure.
     * @return the list of step suspensions.
     */
    public static List<StepSuspension> getSuspensionList(String pid) throws ProcessException {

    	// Suspension lists are always read and written through JDBC, whatever the tracking mode.
    	return StorageJDBC.getSuspensionList(pid);
    }

    /**
     * This method will push a sid and spid to a suspension list within a status record.
     * @param pid        the pid whose status we will update.
     * @param spid       the spid that suspended the step.
     * @param sid                    the step id that has been suspended.
     */
    public static void pushSuspensionList(String pid, String spid, String sid) throws ProcessException {

    	StorageJDBC.pushSuspensionList(pid, spid, sid);
    }

    /**
     * This method is used to remove an item from the suspension list.
     *
     * @param pid    the process that has the status object that supports the suspension list.
     * @param spid   the spid that suspended the step.
     * @param sid    the sid to remove from the suspension list in the status object.
     */
    public static void removeSuspendedSid(String pid, String spid, String sid) throws ProcessException {

    	StorageJDBC.removeSuspendedSid(pid, spid, sid);
    }


    /* PROCESS INSTANCE INFORMATION STORAGE
     * The process stack and process pid/mid correlation methods.
     */


    /**
     * Creates a new process instance and stores its stack.
     * @param pid
     * @param modelIdentifier
     * @param stack
     * @param volatileTracking
     * @throws ProcessException
     */
    public static void createProcessInstance(String pid, ModelIdentifier modelIdentifier, ProcessData stack, boolean volatileTracking) throws ProcessException {
    	// The model id and stack always go into memory first, even for JDBC tracking, so
    	// getModelId and getProcessStack find them without a query. The parent's stack is looked
    	// up with the child's volatile flag. When it is found, the child takes the parent's
    	// instance type and external id.
    	StorageMemory.addMidByPid(pid, modelIdentifier);
    	StorageMemory.setProcessStack(pid, stack);        
        if ( stack.getParentInstance() != null ) {
            ProcessData parentStack = getProcessStack(stack.getParentInstance(), volatileTracking);
            if (parentStack != null) {
                stack.setInstanceType(parentStack.getInstanceType());
                stack.setExternalId(parentStack.getExternalId());
            }
        }
        
        if (volatileTracking) {
        	// Create the in-memory structures for the new instance
    		ProcessStatus stat = new ProcessStatus(pid, 1);
    		
    		// create in-memory data structures
    		StorageMemory.createProcessContext(pid, stack);
    		// The iteration counter is keyed by the process id returned by
    		// AuditLogging.getProcessID. Both the iteration and the track count start at 1.
    		StorageMemory.addNewIter(AuditLogging.getProcessID(pid), 1);
    		StorageMemory.updateTrack(pid, 1);
    		// The child is registered as a subprocess of its parent step only when the parent step
    		// type is 3.
    		if ( stack.getParentInstance() != null && stack.getParentStepType() == 3 ) {
    		    StorageMemory.addSubprocess(stack.getParentInstance(), stack.getParentStep(), pid);
    		}
           	// The status is saved last, after the context, iteration and track entries exist.
           	StorageMemory.releaseStatus(stat, true) ;
    	} else {
    		StorageJDBC.createProcessInstance(pid, modelIdentifier, stack);
    	}
    }

    /**
     * Sets the ProcessData stack entry for a given process id
     *
     * @param pid
     * @param stack
     * @throws ProcessException
     */
    public static void createProcessContext(String pid, ModelIdentifier modelIdentifier, ProcessData stack, boolean volatileTracking) throws ProcessException {
    	StorageMemory.addMidByPid(pid, modelIdentifier);
    	if (volatileTracking) {
	       	StorageMemory.createProcessContext(pid, stack) ;
    	} else {    		
    		StorageJDBC.createProcessContext(null, pid, modelIdentifier, stack);
    	}
    }

    /**
     * This returns the ModelIdentifier using the passed in processId.
     * @param pid
     * @return
     * @throws ProcessException
     */
    public static ModelIdentifier getModelId(String pid) throws ProcessException {

    	// Memory is tried first for every pid; JDBC is only the fallback.
    	ModelIdentifier modelIdentifier = StorageMemory.getMidByPid(pid);
    	if(modelIdentifier != null) return modelIdentifier;

    	return StorageJDBC.getModelId(pid);
    }
    
    /**
     * This returns the ModelIdentifier using the passed in processId.
     * @param pid
     * @return
     * @throws ProcessException
     */
    public static ModelIdentifier getModelId(String pid, Connection conn) throws ProcessException {

        ModelIdentifier modelIdentifier = StorageMemory.getMidByPid(pid);
        if(modelIdentifier != null) return modelIdentifier;

        return StorageJDBC.getModelId(pid, conn);
    }

    /**
     * This returns the ModelIdentifier using the passed in processId.
     * @param pid
     * @return
     * @throws ProcessException
     */
    public static ModelIdentifier getModelId(String pid, boolean volatileTracking) throws ProcessException {

    	// Unlike the other overloads, this one never falls back: a volatile pid is looked up only
    	// in memory, a non-volatile pid only in JDBC.
    	if (volatileTracking) {

    		return StorageMemory.getMidByPid(pid);
    	} else {
    		return StorageJDBC.getModelId(pid);
    	}
    }


    /**
     * This retrieves the ProcessStack for a given processId (pid).
     * The in-memory stack is used first; otherwise it is loaded from JDBC storage
     * unless tracking is volatile.
     * @param pid    the pid key which is used to identify the stack data we will return.
     * @return stack
     * @throws ProcessException
     */
    public static ProcessData getProcessStack(String pid, boolean volatileTracking) throws ProcessException {

        // A stack loaded from JDBC is also put in memory for later calls. For volatile tracking
        // with no stack in memory, the result is null.
        ProcessData processData = StorageMemory.getProcessStack(pid);
    	
	    if(processData == null && ! volatileTracking ) {
	        processData = StorageJDBC.getProcessStack(pid);
	        if(processData != null){
	        	StorageMemory.setProcessStack(pid, processData);
	        }
        }    
        return processData;
    }

    /**
     * This sets the ProcessData stack entry for a given process id
     *
     * @param pid
     * @param stack
     * @throws ProcessException
     */
    public static void setProcessStack(String pid, ProcessData stack, boolean volatileTracking) throws ProcessException { 
		
		// Update in-memory data
		StorageMemory.setProcessStack(pid, stack);			
		// Memory is always updated; JDBC is written as well only when tracking is not volatile.
		if(! volatileTracking) {
			StorageJDBC.setProcessStack(pid, stack);
		} 
		
    }

    /**
     * This returns a list of active subprocesses spawned from a particular parent and
     * step identifier.
     * @param parentInstanceId    the process instance id that we want subprocesses for
     * @param parentStepId    the step identifier of the parent step.
     * @return List    the list of subprocess instance ids.
     */
    public static List<String> getSubprocesses(String parentInstanceId, String parentStepId, boolean volatileTracking) throws ProcessException {

		if (volatileTracking)
			return StorageMemory.getSubprocesses(parentInstanceId, parentStepId);
		else
			return StorageJDBC.getSubprocesses(parentInstanceId, parentStepId);
    }

    /**
     * This returns a list of all instance ids spawned from a particular parent.
     * @param parentInstanceId    the process instance id that we want subprocesses for
     * @return List    the list of subprocess instance ids.
     */
    public static List<String> getAllSubprocesses(String parentInstanceId) throws ProcessException {

    	// Always JDBC; there is no in-memory variant.
    	return StorageJDBC.getAllSubprocesses(parentInstanceId);
    }


    /**
     * This adds a new pid/iter to the table.
     * @param pid    the pid part of the pid:iter compound.
     * @param iter    the iter part of the compound.
     */
    public static void addNewIter(String pid, int iter, boolean volatileTracking) throws ProcessException {
        
    	if (volatileTracking) { 
            StorageMemory.addNewIter(pid, iter);            
		} else {   
			StorageJDBC.addNewIter(null, pid, iter);
		}    
    }

    public static void updateCorrelation(String pid, int iter, boolean volatileTracking) throws ProcessException {
    	String oldpid = null;
		// oldpid is the compound id of the previous iteration, e.g. pid "P1" with iter 3 uses
		// combineIds("P1", 2). An iter of 1 or less uses iteration 1.
		if(iter>1)
			oldpid = AuditLogging.combineIds(pid,iter-1);
		else
			oldpid = AuditLogging.combineIds(pid,1);
    	
		if (volatileTracking) { 
			StorageMemory.updateCorrelation(pid, oldpid, iter) ;
		} else {   
    	 	StorageJDBC.updateCorrelation(pid, oldpid, iter);
		}   
    }

    /**
     * This returns the last iteration for the pid/iter compound.
     * @param pid    the process identifier.
     */
    public static int getLastIter(String pid) throws ProcessException {
        // for volatile instance we keep the iteration in memory,
        // otherwise we use jdbc queries
        if (pid != null && StorageMemory.lastIteration.containsKey(pid)) {
            return StorageMemory.getLastIter(pid);
        }
        return StorageJDBC.getLastIter(pid);        
    }


    /* STACK MANAGER STEP STATE TABLE
     * Methods that handle the stack managers storage of the state of individual step progress.
     */

    /**
     * This returns the number of attempts that the step has had.
     * @param pid    the process ID.
     * @param sid        the step ID.
     * @return number        the number of tries.
     * @throws ProcessException
     */
    public static int getStepStateTryCount(String pid, String sid, boolean volatileTracking) throws ProcessException {

    	int tryCount = -1 ;
    	if (volatileTracking) {
    		// The volatile path expects StorageMemory to return a step state. -1 is only the
    		// starting value.
    		tryCount = StorageMemory.getStepState(pid, sid).getTryCount();
    	} else {
    		tryCount = StorageJDBC.getStepStateTryCount(pid, sid);
    	}
    	return tryCount;
    }

    /**
     * This returns the state of a step, marked as not dirty.
     * @param pid        the process id.
     * @param sid        the step id.
     * @return the StepState of the step.
     * @throws ProcessException
     */
    public static StepState getStepState(String pid, String sid, boolean volatileTracking) throws ProcessException {

    	StepState stepState = null;
    	if (volatileTracking) {
    		stepState = StorageMemory.getStepState(pid, sid);
    	} else {
    		stepState = StorageJDBC.getStepState(pid, sid);
    	}
    	// The returned state is marked clean, so saveStepState writes it only after it changes.
    	stepState.setDirty(false);

    	return stepState;
        }

    /**
     * This saves the step state if it is dirty.
     * @param stepState  the StepState to update
     * @param volatileTracking  true to save in memory only
     * @throws ProcessException
     */
    public static void saveStepState(StepState stepState, boolean volatileTracking) throws ProcessException {

        if (stepState != null && stepState.isDirty()) {

            if (volatileTracking) {
            	StorageMemory.saveStepState(stepState);
            } else {
                StorageJDBC.saveStepState(stepState);
            }
            // The dirty flag is cleared only after the save returns. If the save throws, the state
            // stays dirty.
            stepState.setDirty(false);
        }
    }




    /*
     * EVENT MANAGEMENT
     * Methods to handle event storage.
     */

    /**
     * This method will store an event to the step event queue.
     * @param evt
     * 		the event to enqueue
     * @param volatileTracking
     * 		true to store events in-memory
     * 		false to store events in the backing store
     */
    public static void enqueueStepEvent(Event evt, boolean volatileTracking) throws ISRuntimeException, ProcessException {

    	if (volatileTracking){
    		StorageMemory.enqueueStepEvent(evt.getInstanceId(), evt.getTargetStepId(), evt);
    	} else{
    		StorageJDBC.enqueueStepEvent(evt.getInstanceId(), evt.getTargetStepId(), evt);
        }
    }


    /**
     * This method will dequeue the events of a step.
     */
    public static void dequeueStepEvents(String pid, String sid, boolean volatileTracking) throws ISRuntimeException, ProcessException {
        	if (volatileTracking){
        		StorageMemory.dequeueStepEvents(pid, sid);
        	} else {
        		StorageJDBC.dequeueStepEvents(pid,sid);
        	}
    }
    public static void dequeueStepEvents(String pid, String sid, int stepIter, boolean volatileTracking) 
    	throws ISRuntimeException, ProcessException {
    	if (volatileTracking){
    		StorageMemory.dequeueStepEvents(pid, sid, stepIter);
    	} else {
    		StorageJDBC.dequeueStepEvents(pid,sid,stepIter);
    	}
    }

    public static void dequeueStepEvents(String pid, String sid, Set eventSet, boolean volatileTracking) throws ISRuntimeException,
            ProcessException {
    	if(volatileTracking) {
    		StorageMemory.dequeueStepEvents(pid, sid, eventSet);
    	} else {
    		StorageJDBC.dequeueStepEvents(pid, sid, eventSet);
    	}
     }

    /**
     * This method will delete all the event data associated with a corresponding step.
     * @param pid    the process identifier.
     * @param sid        the step identifier.
     * @throws ProcessException
     * @throws ISRuntimeException
     */
    public static void dequeueAllStepEvents(String pid, String sid, boolean volatileTracking) throws ISRuntimeException, ProcessException {
    	if (volatileTracking){
    		StorageMemory.dequeueAllStepEvents(pid, sid);
    	} else {
    		StorageJDBC.dequeueAllStepEvents(pid, sid);
    	}
    }
    
    public static Map<EventIdentifier, EventMetaData> getStepEventTypes(String pid, String sid, Event evt, boolean volatileTracking) throws ISRuntimeException,
            ProcessException {
    	Map returnMap;
    	if (volatileTracking){
    		returnMap = StorageMemory.getStepEventTypes(pid, sid);
    	} else {
    		returnMap = StorageJDBC.getStepEventTypes(pid, sid);
    	}
    	// The given event is added on top of the stored ones. It replaces any stored entry with
    	// the same EventIdentifier.
    	if ( evt != null ) {
			returnMap.put( EventIdentifier.createEventIdentifier( evt ), evt.getMetaData() );
		}
    	return returnMap;
    }

    public static Map<EventIdentifier, EventMetaData> getStepEventTypes(String pid, String sid, int stepIter, Event evt, boolean volatileTracking) throws ISRuntimeException,
            ProcessException {
    	Map returnMap;
    	if (volatileTracking){
    		returnMap = StorageMemory.getStepEventTypes(pid, sid, stepIter);
    	} else {
    		returnMap = StorageJDBC.getStepEventTypes(pid, sid, stepIter);
    	}
    	if ( evt != null ) {
			returnMap.put( EventIdentifier.createEventIdentifier( evt ), evt.getMetaData() );
		}
    	return returnMap;
    }

    public static List<Event> getStepEventData(String pid, String sid, Event evt, Set eventSet, boolean volatileTracking) throws ProcessException, ISRuntimeException {
    	List<Event> returnList;
    	
    	if (volatileTracking){
    		returnList = StorageMemory.getStepEventData(pid, sid, eventSet);
    	} else {
    		returnList = StorageJDBC.getStepEventData(pid, sid, eventSet);
    	}
    	if ( evt != null ) {
    		// The given event is appended after the stored events.
    		returnList.add( evt );
		}
    	return returnList;
    }

    public static List<Event> getStepEventData(String pid, String sid, int stepIter, Event evt, boolean volatileTracking) throws ProcessException, ISRuntimeException {

    	List<Event> returnList;
    	
    	if (volatileTracking){
    		returnList = StorageMemory.getStepEventData(pid, sid, stepIter);
    	} else {
    		returnList = StorageJDBC.getStepEventData(pid, sid, stepIter);
    	}
    	if ( evt != null ) {
    		returnList.add( evt );
		}
    	return returnList;
    }

    /**
     * Return how many threads are running on the given instance.
     * @param instanceId
     * @return
     * @throws ProcessException
     * @throws ISRuntimeException
     */
    public static int getProcessThreadCount(String instanceId, boolean volatileTracking) throws ProcessException, ISRuntimeException {                   
        
        if(volatileTracking){            
            return StorageMemory.getProcessThreadCount(instanceId);            
        } 
        return StorageJDBC.getProcessThreadCount(instanceId);        
    }

    public static int updateTrack(String instanceId, int incrementor, boolean volatileTracking) throws ISRuntimeException, ProcessException {		
    	int updatedTrackCount = -1; 
    	
        if(volatileTracking){ 
        	updatedTrackCount = StorageMemory.updateTrack(instanceId, incrementor);
        } else {          	
    		updatedTrackCount = StorageJDBC.updateTrack(null, instanceId, incrementor, false);
        }        
        return updatedTrackCount;
    }


    public static boolean truncateProcessAtRest() throws ProcessException {

    	return StorageJDBC.truncateProcessAtRest();
    }


    /**
     * Custom ID handling to obtain the ID from the process stack.
     * @param processId
     * @return String
     */
    public static String getCustomID(String processId){
    	try {
    		// processId must not be null. Any ProcessException makes the result null.
    		if (processId.indexOf(":") == -1){
    			processId += ":"+getLastIter(processId);
    		}
    		boolean volTrack = getModelQoS(processId).isVolatileTracking();
    		ProcessData stack = getProcessStack(processId, volTrack);
    		if (stack==null) {
    			return null;
    		} else {
    			return stack.getCustomID();
    		}
    	} catch (ProcessException pe){
    		return null;
    	}
    }


    public static void saveCustomID(String processId,String customID){

    	try{
    		// The id is trimmed to a limit of 512 before it is stored. The in-memory stack is
    		// always updated; JDBC only when tracking is not volatile. Nothing is saved when there
    		// is no stack, and a ProcessException is ignored.
    		customID = AuditUtil.trimField( customID, 512 );
    		if (processId.indexOf(":") == -1){
    			processId += ":"+getLastIter(processId);
    		}

    		boolean volTrack = getModelQoS(processId).isVolatileTracking();
    		ProcessData stack = getProcessStack(processId, volTrack);
    		if(stack != null) {
    			stack.setCustomID(customID);
    			if (!volTrack) {
    				StorageJDBC.updateCustomID(processId, customID);
    			}
    		}
    	} catch(ProcessException pe) {
        }
    }


    public static List<String> getPidsForExternalId(String externalId) {
        List<String> pids = null;
        try {
            pids = StorageJDBC.getPidsForExternalId(externalId);
        } catch (ProcessException e) {
            // Discard exception
        }
        // Memory is consulted only when JDBC returns nothing or fails.
        if(pids == null || pids.size() == 0) {
            pids = StorageMemory.getPidsForExternalId(externalId);
        }
        return pids;
    }


    public static boolean deleteProcess(String pid) throws ProcessException {
    	// Memory is cleaned before the JDBC delete, whatever the JDBC result.
    	StorageMemory.cacheCleanup(pid);
    	return StorageJDBC.deleteProcess(pid);    	
    }


    /**
     * Without a fragment, the QoS is flagged as default values, so addQoSToCache will not cache
     * it.
     */
    protected static QualityOfService getQoSFromFrag(ModelIdentifier mid) {
    	QualityOfService qos;
		PRTFragmentDef frag = ModelIndexer.getFirstFragforMid(mid);
		if (frag != null ) {
			qos = QualityOfService.getQoSFromFrag(frag);
		} else {
			qos = new QualityOfService(mid);
			qos.setDefaultValues(true);
		}
		return qos;
	}
    
    /**
     * Any ProcessException or a missing stack gives false.
     */
    public static boolean isDebug(String pid, ModelIdentifier modelIdentifier) {
        boolean isDebug = false;
        try {
            QualityOfService qos = Storage.getModelQoS(modelIdentifier);
            boolean volatileTracking = qos.isVolatileTracking();
            ProcessData stack = getProcessStack(pid, volatileTracking);
            isDebug = stack != null? stack.isDebug() : false;
        } catch (ProcessException e) {
        }
        return isDebug;
    }
    
    public static void addProcessAtRest(String pid) {
        // The synchronized list allows duplicates and remove drops one occurrence, so a pid added
        // twice needs two removes.
        processAtRest.add(pid);
    }

    public static boolean isProcessAtRest(String pid) {
        return processAtRest.contains(pid);
    }

    public static void removeProcessAtRest(String pid) {
        processAtRest.remove(pid);
    }
}
