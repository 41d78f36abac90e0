/*
 * Holds the process runtime's settings as static fields, which init fills from server properties
 * and static getters read. Until init runs, the field initialisers supply the values. init
 * compares each flag's watt.prt value case-insensitively. Most flags default to false unless the
 * value is "true", while escalateFailureDefault, suspendResumeAllUserTask and enableRestartTrigger
 * stay true unless it is "false". It also counts timer threads in use against a configured
 * maximum, with every read and update of that count synchronized on threadPoolMonitor.
 */
package com.wm.app.prt;

import java.util.Properties;

public final class PRTProperties {
    /**
     * Public and writable from any class. init never sets statusSyncRetries or invokeRefProcess,
     * so they keep these values unless assigned elsewhere.
     */
    public static long statusSyncRetries = 300;
    public static boolean invokeRefProcess = false;
    public static boolean checkDuplicates = false;
    /**
     * Timer threads currently counted as in use; read and changed only while holding
     * threadPoolMonitor.
     */
    private static int timerThreadsUsed = 0;
    /**
     * Maximum taken from watt.prt.maxTimerThreads. At 0, the default, isTimerThreadAvail always
     * answers false.
     */
    private static int timerThreadPool = 0;
    private static final Object threadPoolMonitor = new Object();
    private static boolean saveBoundaryTimerPipe = false;
    private static boolean suppressCorrelationRetry = false;
    private static boolean useNewEscalationPolicy = true;
    private static boolean escalateFailureDefault = true;
    private static boolean allowReExecutionOfPWEH = false;
    private static boolean sendEventRoutingFilters = false;
    private static boolean suspendResumeAllUserTask = true;
    private static int correlationRetryCount = 2; //Default correlationRetryCount as 2
    private static boolean enableRestartTrigger = true;
    private static boolean suppressStorageCleanerlog = false;
    private static boolean uploadMetadata = false;


    /**
     * True while the count in use is below the maximum. With a maximum of 3, two in use gives true
     * and three gives false.
     */
    public static boolean isTimerThreadAvail() {
        synchronized (threadPoolMonitor) {
            boolean timerThreadAvail = false;
            if (timerThreadsUsed < timerThreadPool) {
                timerThreadAvail = true;
            }
            return timerThreadAvail;
        }
    }

    /**
     * Neither this method nor decrementTimerThreadPool checks bounds; each increment needs a
     * matching decrement for the count to come back down.
     */
    public static void incrementTimerThreadPool() {
        synchronized (threadPoolMonitor) {
            timerThreadsUsed++;
        }
    }

    public static void decrementTimerThreadPool() {
        synchronized (threadPoolMonitor) {
            timerThreadsUsed--;
        }
    }

    public static boolean isSaveBoundaryTimerPipe() {
        return saveBoundaryTimerPipe;
    }

    public static boolean isSuppressCorrelationRetry() {
        return suppressCorrelationRetry;
    }

    /**
     * Inverse of watt.prt.useDeprecatedExceptionPolicy: that key set to "true" makes this false.
     */
    public static boolean useNewEscalationPolicy() {
        return useNewEscalationPolicy;
    }

    public static boolean escalateFailureDefault() {
        return escalateFailureDefault;
    }

    public static boolean allowReExecutionOfPWEH() {
        return allowReExecutionOfPWEH;
    }

    public static boolean isSendEventRoutingFilters() {
        return sendEventRoutingFilters;
    }

    public static boolean isSuspendResumeAllUserTask() {
        return suspendResumeAllUserTask;
    }

    public static int getCorrelationRetryCount() {
        return correlationRetryCount;
    }

    public static boolean isEnableRestartTrigger(){
    	return enableRestartTrigger;
    }

    public static boolean isSuppressStorageCleanerLog(){
    	return suppressStorageCleanerlog;
	}

   public static boolean isUploadMetadata(){
   		return uploadMetadata;
   }


    private PRTProperties() {
    }

    /**
     * Can be called again to reload. Every flag is reassigned from props, but an unparseable
     * number leaves that setting at its previous value.
     */
    public static void init(Properties props) {

        String value, timerThreads;

        value = props.getProperty("watt.prt.checkDuplicates");
        if ("true".equalsIgnoreCase(value))
            checkDuplicates = true;
        else
            checkDuplicates = false;

        // A missing key falls back to "0". A non-numeric value throws NumberFormatException, which
        // is ignored, so timerThreadPool keeps what it held.
        timerThreads = props.getProperty("watt.prt.maxTimerThreads", "0");

        try {
            timerThreadPool = Integer.parseInt(timerThreads);
        } catch (NumberFormatException nfe) {
        }

        value = props.getProperty("watt.prt.saveBoundaryTimerPipe");
        if ("true".equalsIgnoreCase(value))
            saveBoundaryTimerPipe = true;
        else
            saveBoundaryTimerPipe = false;

        value = props.getProperty("watt.prt.suppressCorrelationRetry");
        if ("true".equalsIgnoreCase(value))
            suppressCorrelationRetry = true;
        else
            suppressCorrelationRetry = false;

        value =
                props.getProperty("watt.prt.useDeprecatedExceptionPolicy");
        if ("true".equalsIgnoreCase(value))
            useNewEscalationPolicy = false;
        else
            useNewEscalationPolicy = true;

        value = props.getProperty("watt.prt.escalateFailureDefault");
        if ("false".equalsIgnoreCase(value))
            escalateFailureDefault = false;
        else
            escalateFailureDefault = true;

        value = props.getProperty("watt.prt.allowReExecutionOfPWEH");
        if ("true".equalsIgnoreCase(value))
            allowReExecutionOfPWEH = true;
        else
            allowReExecutionOfPWEH = false;

        value = props.getProperty("watt.prt.sendEventRoutingFilters");
        if ("true".equalsIgnoreCase(value))
            sendEventRoutingFilters = true;
        else
            sendEventRoutingFilters = false;

        value = props.getProperty("watt.prt.suspendResumeAllUserTask");
        if ("false".equalsIgnoreCase(value))
            suspendResumeAllUserTask = false;
        else
            suspendResumeAllUserTask = true;




        // A missing key gives null, and Integer.parseInt(null) throws NumberFormatException, so
        // missing and invalid values both keep the current count.
        value=props.getProperty("watt.prt.maxCorrelationRetry");
        try {

            correlationRetryCount = Integer.parseInt(value);
            // Values below 2 are raised to 2: "0" or "1" give 2, while "5" stays 5.
            if(correlationRetryCount < 2) {
            	correlationRetryCount = 2;
            }
        } catch (NumberFormatException nfe) {
        }

        value = props.getProperty("watt.prt.enableRestartTrigger");
        if ("false".equalsIgnoreCase(value))
        	enableRestartTrigger = false;
        else
        	enableRestartTrigger = true;


        value = props.getProperty("watt.prt.suppressStorageCleanerlog");
        if("true".equalsIgnoreCase(value))
        	suppressStorageCleanerlog = true;
        else
        	suppressStorageCleanerlog = false;


        value = props.getProperty("watt.prt.uploadMetadata");
        if("true".equalsIgnoreCase(value))
        	uploadMetadata = true;
        else
        	uploadMetadata = false;
    }

}
