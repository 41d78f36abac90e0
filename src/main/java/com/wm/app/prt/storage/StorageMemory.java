package com.wm.app.prt.storage;

import com.wm.app.prt.ProcessException;
import com.wm.app.prt.ProcessStatus;
import com.wm.app.prt.audit.AuditLogging;
import com.wm.app.prt.event.DynamicCallActivityTransitionEvent;
import com.wm.app.prt.event.DynamicSubprocessTransitionEvent;
import com.wm.app.prt.event.Event;
import com.wm.app.prt.event.EventIdentifier;
import com.wm.app.prt.event.EventMetaData;
import com.wm.app.prt.model.ModelIdentifier;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.app.prt.timer.TimerEntry;
import com.wm.app.prt.util.ProcessData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * In-memory process storage. It is the only store of the instances whose model uses volatile
 * tracking (status, step states, step event queues, timers, track counts, subprocess lists,
 * iterations and correlation IDs), and the cache of model ids and process stacks of every
 * instance. Each method behaves as the StorageJDBC method that Storage calls in its place.
 * <p>
 * The data of one instance lives in one record, and every change to a record is made while
 * holding that record's monitor.
 */
public final class StorageMemory {

    /**
     * Last iteration per process id (the pid without its iteration), as PRTINSTANCEITER holds it
     * for persistent instances. Storage.getLastIter reads this map before asking the database.
     */
    public static final Map<String, Integer> lastIteration = new ConcurrentHashMap<String, Integer>();

    // pid -> the in-memory data of that instance
    private static final ConcurrentMap<String, Instance> instances = new ConcurrentHashMap<String, Instance>();

    // correlation (external) id -> pid, the volatile side of WMPRTXREF
    private static final ConcurrentMap<String, String> correlations = new ConcurrentHashMap<String, String>();

    /**
     * pid -> the status object that holds that instance's status lock (null between the lock
     * being taken and the status being read). Guarded by its own monitor.
     */
    private static final Map<String, ProcessStatus> statusLocks = new HashMap<String, ProcessStatus>();

    /**
     * How long getStatus waits for a status lock before failing: StorageLock's default of 360
     * attempts one second apart.
     */
    private static final long STATUS_LOCK_WAIT = 360000L;

    // Cannot be instantiated
    private StorageMemory() {
    }

    /**
     * The in-memory data of one instance.
     */
    private static final class Instance {
        ModelIdentifier mid;
        ProcessData stack;
        // null until the instance is created in memory; StorageJDBC reads a missing row as 0
        Integer status;
        Integer track;
        String versionChange;
        // when the instance was decached, or -1
        long decachedAt = -1;
        final Map<String, StepState> stepStates = new HashMap<String, StepState>();
        final Map<String, List<QueuedEvent>> queues = new HashMap<String, List<QueuedEvent>>();
        final List<TimerEntry> timers = new ArrayList<TimerEntry>();
        final Map<String, List<String>> subprocesses = new HashMap<String, List<String>>();

        /**
         * Drops the run-time data, keeping the model id, the status and the decache time.
         */
        void clearRunState() {
            stack = null;
            track = null;
            versionChange = null;
            stepStates.clear();
            queues.clear();
            timers.clear();
            subprocesses.clear();
        }
    }

    /**
     * One event in a step's queue, with the PRTSTEPQUEUE columns it is found by. Position 0 holds
     * the events ready for the step; positions count up per event identifier.
     */
    private static final class QueuedEvent {
        final EventIdentifier id;
        final Event event;
        final EventMetaData metaData;
        int pos;

        QueuedEvent(EventIdentifier id, Event event, EventMetaData metaData, int pos) {
            this.id = id;
            this.event = event;
            this.metaData = metaData;
            this.pos = pos;
        }

        /**
         * The PRTSTEPQUEUE match: equal type, subprocess index and step iteration, and an equal
         * subprocess model id unless this entry has none. A null type never matches.
         */
        boolean matches(EventIdentifier other) {
            String modelId = id.getSubprocessModelId();
            return id.getEventType() != null
                && id.getEventType().equals(other.getEventType())
                && id.getSubprocessIndex() == other.getSubprocessIndex()
                && id.getSubprocessStepIter() == other.getSubprocessStepIter()
                && (modelId == null || modelId.equals(other.getSubprocessModelId()));
        }
    }

    private static Instance find(String pid) {
        return pid == null ? null : instances.get(pid);
    }

    private static Instance record(String pid) {
        Instance rec = instances.get(pid);
        if (rec == null) {
            Instance created = new Instance();
            rec = instances.putIfAbsent(pid, created);
            if (rec == null) rec = created;
        }
        return rec;
    }

    /*
     * CACHE MANAGEMENT
     */

    /**
     * Removes an instance from memory once it is done. With persistent tracking only the cached
     * model id, process stack and version change go, since the database holds the instance. With
     * volatile tracking the whole instance goes, unless it was decached first (addDecachedPid):
     * then its model id and status stay for reference until cleanupExpiredDecachedPids removes
     * them, as the storage cleaner keeps finished instances in the database until they expire.
     */
    public static void cleanCache(String pid, boolean volatileTracking) {
        Instance rec = find(pid);
        if (rec == null) return;
        if (volatileTracking) {
            synchronized (rec) {
                if (rec.decachedAt >= 0) {
                    rec.clearRunState();
                    return;
                }
            }
            cacheCleanup(pid);
        } else {
            instances.remove(pid, rec);
        }
    }

    /**
     * Marks a volatile instance as decached now; see cleanCache.
     */
    public static void addDecachedPid(String pid) {
        Instance rec = record(pid);
        synchronized (rec) {
            rec.decachedAt = System.currentTimeMillis();
        }
    }

    /**
     * Removes everything held for the decached instances that were decached at least expire ms
     * ago.
     */
    public static void cleanupExpiredDecachedPids(long expire) {
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<String, Instance>> iter = instances.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<String, Instance> entry = iter.next();
            Instance rec = entry.getValue();
            boolean expired;
            synchronized (rec) {
                expired = rec.decachedAt >= 0 && now - rec.decachedAt >= expire;
            }
            if (expired) {
                cacheCleanup(entry.getKey());
            }
        }
    }

    /**
     * Removes everything held in memory for pid: its record, its correlation IDs, and its
     * iteration when it is the last one of its process.
     */
    public static void cacheCleanup(String pid) {
        if (pid == null) return;
        instances.remove(pid);
        cleanupCorrIDs(Collections.singleton(pid));
        // Only a combined id ("P1:2") names an iteration.
        if (pid.indexOf(":") != -1) {
            lastIteration.remove(AuditLogging.getProcessID(pid), Integer.valueOf(AuditLogging.getIteration(pid)));
        }
    }

    /*
     * MODEL IDS AND VERSION CHANGES
     */

    public static void addMidByPid(String pid, ModelIdentifier modelIdentifier) {
        Instance rec = record(pid);
        synchronized (rec) {
            rec.mid = modelIdentifier;
        }
    }

    public static ModelIdentifier getMidByPid(String pid) {
        Instance rec = find(pid);
        if (rec == null) return null;
        synchronized (rec) {
            return rec.mid;
        }
    }

    /**
     * Records that pid was moved to the given model version.
     */
    public static void addVersionChange(String pid, String modelVersion) {
        Instance rec = record(pid);
        synchronized (rec) {
            rec.versionChange = modelVersion;
        }
    }

    /**
     * The model version pid was moved to, or null when it has no pending version change.
     */
    public static String getVersionChange(String pid) {
        Instance rec = find(pid);
        if (rec == null) return null;
        synchronized (rec) {
            return rec.versionChange;
        }
    }

    /**
     * The pids held in memory for another version of mid's model, as
     * StorageJDBC.getPidsForModelVersionChange finds them: a volatile instance only while its
     * status is 1, 2, 8 or 6; a cached persistent instance (no status in memory) always.
     */
    public static Set<String> getPidsForModelVersionChange(ModelIdentifier mid) {
        Set<String> pids = new HashSet<String>();
        for (Map.Entry<String, Instance> entry : instances.entrySet()) {
            Instance rec = entry.getValue();
            synchronized (rec) {
                if (rec.mid == null || !Objects.equals(mid.getModelId(), rec.mid.getModelId())
                        || Objects.equals(mid.getModelVersion(), rec.mid.getModelVersion())) {
                    continue;
                }
                Integer status = rec.status;
                if (status == null || status == 1 || status == 2 || status == 8 || status == 6) {
                    pids.add(entry.getKey());
                }
            }
        }
        return pids;
    }

    /*
     * PROCESS STACKS AND CONTEXTS
     */

    public static ProcessData getProcessStack(String pid) {
        Instance rec = find(pid);
        if (rec == null) return null;
        synchronized (rec) {
            return rec.stack;
        }
    }

    public static void setProcessStack(String pid, ProcessData stack) {
        Instance rec = record(pid);
        synchronized (rec) {
            rec.stack = stack;
        }
    }

    /**
     * Creates a volatile instance: like a new PRTPROCESS row it holds the stack and status 1. A
     * decached instance that is created again is no longer decached.
     */
    public static void createProcessContext(String pid, ProcessData stack) {
        Instance rec = record(pid);
        synchronized (rec) {
            rec.stack = stack;
            rec.status = Integer.valueOf(1);
            rec.decachedAt = -1;
        }
    }

    /**
     * The pids whose process stack carries this external id; empty when there are none.
     */
    public static List<String> getPidsForExternalId(String externalId) {
        List<String> pids = new ArrayList<String>();
        if (externalId == null) return pids;
        for (Map.Entry<String, Instance> entry : instances.entrySet()) {
            Instance rec = entry.getValue();
            synchronized (rec) {
                if (rec.stack != null && externalId.equals(rec.stack.getExternalId())) {
                    pids.add(entry.getKey());
                }
            }
        }
        return pids;
    }

    /*
     * STATUS
     */

    /**
     * The status of pid, 0 when memory holds none. With getLock the instance's status lock is
     * taken first and held until releaseStatus is given the returned object; like the database
     * lock it is not reentrant, so a second getLock for the same pid waits.
     *
     * @throws ProcessException when the lock is not free within STATUS_LOCK_WAIT or the wait is
     *                          interrupted
     */
    public static ProcessStatus getStatus(String pid, boolean getLock) throws ProcessException {
        if (getLock) {
            lockStatus(pid);
        }
        int status = 0;
        Instance rec = find(pid);
        if (rec != null) {
            synchronized (rec) {
                if (rec.status != null) status = rec.status.intValue();
            }
        }
        ProcessStatus stat = new ProcessStatus(pid, status);
        if (getLock) {
            synchronized (statusLocks) {
                statusLocks.put(pid, stat);
            }
        }
        return stat;
    }

    /**
     * Saves the status when asked to, and releases the status lock if stat holds it. As the
     * database update does, saving changes nothing for an instance memory does not hold.
     */
    public static void releaseStatus(ProcessStatus stat, boolean save) {
        String pid = stat.getPid();
        if (save) {
            Instance rec = find(pid);
            if (rec != null) {
                synchronized (rec) {
                    rec.status = Integer.valueOf(stat.getStatus());
                }
            }
        }
        synchronized (statusLocks) {
            if (statusLocks.containsKey(pid) && statusLocks.get(pid) == stat) {
                statusLocks.remove(pid);
                statusLocks.notifyAll();
            }
        }
    }

    private static void lockStatus(String pid) throws ProcessException {
        long deadline = System.currentTimeMillis() + STATUS_LOCK_WAIT;
        synchronized (statusLocks) {
            while (statusLocks.containsKey(pid)) {
                long wait = deadline - System.currentTimeMillis();
                if (wait <= 0) {
                    throw new ProcessException(PRTExceptionConstants.EXC_STORE_ERROR_LOCK_ACQUIRE, pid);
                }
                try {
                    statusLocks.wait(wait);
                } catch (InterruptedException e) {
                    throw new ProcessException(e, PRTExceptionConstants.EXC_TO_SLEEPFAIL, e.getLocalizedMessage());
                }
            }
            statusLocks.put(pid, null);
        }
    }

    /*
     * TRACK COUNTS
     */

    /**
     * The track count (number of live threads) of pid, or -1 when it has none.
     */
    public static int getProcessThreadCount(String pid) {
        Instance rec = find(pid);
        if (rec == null) return -1;
        synchronized (rec) {
            return rec.track == null ? -1 : rec.track.intValue();
        }
    }

    /**
     * Adds delta to the track count of pid and returns the new count; a missing count starts at
     * delta.
     */
    public static int updateTrack(String pid, int delta) {
        Instance rec = record(pid);
        synchronized (rec) {
            int count = rec.track == null ? delta : rec.track.intValue() + delta;
            rec.track = Integer.valueOf(count);
            return count;
        }
    }

    /*
     * SUBPROCESSES AND ITERATIONS
     */

    /**
     * Records pid as a subprocess started from parentStepId of parentInstanceId.
     */
    public static void addSubprocess(String parentInstanceId, String parentStepId, String pid) {
        Instance rec = record(parentInstanceId);
        synchronized (rec) {
            List<String> pids = rec.subprocesses.get(parentStepId);
            if (pids == null) {
                pids = new ArrayList<String>();
                rec.subprocesses.put(parentStepId, pids);
            }
            if (!pids.contains(pid)) pids.add(pid);
        }
    }

    /**
     * The subprocesses started from parentStepId of parentInstanceId; empty when there are none.
     */
    public static List<String> getSubprocesses(String parentInstanceId, String parentStepId) {
        Instance rec = find(parentInstanceId);
        if (rec == null) return new ArrayList<String>();
        synchronized (rec) {
            List<String> pids = rec.subprocesses.get(parentStepId);
            return pids == null ? new ArrayList<String>() : new ArrayList<String>(pids);
        }
    }

    /**
     * Records iter as an iteration of the process pid (without iteration); the last iteration is
     * the highest one recorded.
     */
    public static void addNewIter(String pid, int iter) {
        lastIteration.merge(pid, Integer.valueOf(iter), Math::max);
    }

    /**
     * The last iteration of the process pid (without iteration), 1 when none is recorded.
     */
    public static int getLastIter(String pid) {
        Integer last = pid == null ? null : lastIteration.get(pid);
        return last == null ? 1 : last.intValue();
    }

    /*
     * CORRELATION IDS
     */

    /**
     * Moves the correlation IDs of oldpid to the combined id of pid and iter.
     */
    public static void updateCorrelation(String pid, String oldpid, int iter) {
        final String newpid = AuditLogging.combineIds(pid, iter);
        for (Map.Entry<String, String> entry : correlations.entrySet()) {
            if (entry.getValue().equals(oldpid)) {
                correlations.replace(entry.getKey(), oldpid, newpid);
            }
        }
    }

    /**
     * Maps a correlation ID to pid, replacing any earlier mapping of that ID.
     */
    public static void addCorrelation(String correlationId, String pid) {
        correlations.put(correlationId, pid);
    }

    /**
     * The pid a correlation ID is mapped to, or null.
     */
    public static String getCorrelatedPid(String correlationId) {
        return correlationId == null ? null : correlations.get(correlationId);
    }

    /**
     * Removes the correlation IDs mapped to any of the given pids, with their CrossRef sync vars.
     */
    public static void cleanupCorrIDs(Set<String> pids) {
        if (pids == null || pids.isEmpty()) return;
        for (Map.Entry<String, String> entry : correlations.entrySet()) {
            String pid = entry.getValue();
            if (pids.contains(pid) && correlations.remove(entry.getKey(), pid)) {
                CrossRef.removeSyncVar(entry.getKey());
            }
        }
    }

    /*
     * TIMERS
     */

    /**
     * The PRTTIMERENTRY lookup: a null stepId matches the process-level timers of the instance
     * whatever the iteration and type; otherwise step, iteration and type must all match.
     */
    private static boolean isTimer(TimerEntry entry, String stepId, Integer stepIter, int timeoutType) {
        if (stepId == null) return entry.getStepId() == null;
        return stepId.equals(entry.getStepId()) && stepIter != null
            && entry.getStepIter() == stepIter.intValue() && entry.getTimeoutType() == timeoutType;
    }

    public static boolean hasTimerEntry(String processId, String stepId, Integer stepIter, int timeoutType) {
        return getTimerEntry(processId, stepId, stepIter, timeoutType) != null;
    }

    public static TimerEntry getTimerEntry(String processId, String stepId, Integer stepIter, int timeoutType) {
        Instance rec = find(processId);
        if (rec == null) return null;
        synchronized (rec) {
            for (TimerEntry entry : rec.timers) {
                if (isTimer(entry, stepId, stepIter, timeoutType)) return entry;
            }
        }
        return null;
    }

    /**
     * Adds a timer entry, replacing one with the same step, iteration and type. An entry without
     * an expiry is ignored, as it could never fire.
     */
    public static void setTimerEntry(TimerEntry entry) {
        if (entry.getExpires() == null) return;
        Instance rec = record(entry.getProcessId());
        synchronized (rec) {
            Iterator<TimerEntry> iter = rec.timers.iterator();
            while (iter.hasNext()) {
                TimerEntry old = iter.next();
                String sid = old.getStepId();
                if ((sid == null ? entry.getStepId() == null : sid.equals(entry.getStepId()))
                        && old.getStepIter() == entry.getStepIter()
                        && old.getTimeoutType() == entry.getTimeoutType()) {
                    iter.remove();
                }
            }
            rec.timers.add(entry);
        }
    }

    /**
     * Removes the matching timer entries; a null stepId removes every process-level timer of the
     * instance.
     */
    public static void removeTimerEntry(String processId, String stepId, Integer stepIter, int timeoutType) {
        Instance rec = find(processId);
        if (rec == null) return;
        synchronized (rec) {
            Iterator<TimerEntry> iter = rec.timers.iterator();
            while (iter.hasNext()) {
                if (isTimer(iter.next(), stepId, stepIter, timeoutType)) iter.remove();
            }
        }
    }

    /**
     * The earliest expiry at or after now, or null when no timer expires then.
     */
    public static Date getNextExpiry(long now) {
        Date next = null;
        for (TimerEntry entry : allTimerEntries()) {
            Date expires = entry.getExpires();
            if (expires.getTime() >= now && (next == null || expires.before(next))) {
                next = expires;
            }
        }
        return next;
    }

    /**
     * The timers expired at now, earliest first. They stay stored until removed, as in the
     * database; each carries its instance's model id.
     */
    public static List<TimerEntry> getExpiredTimerEntries(long now) {
        List<TimerEntry> expired = new ArrayList<TimerEntry>();
        for (TimerEntry entry : allTimerEntries()) {
            if (entry.getExpires().getTime() <= now) {
                if (entry.getModelIdentifier() == null) {
                    entry.setModelIdentifier(getMidByPid(entry.getProcessId()));
                }
                expired.add(entry);
            }
        }
        return expired;
    }

    /**
     * Every timer held in memory, earliest first.
     */
    public static List<TimerEntry> getAllTimerEntries() {
        return allTimerEntries();
    }

    private static List<TimerEntry> allTimerEntries() {
        List<TimerEntry> all = new ArrayList<TimerEntry>();
        for (Instance rec : instances.values()) {
            synchronized (rec) {
                all.addAll(rec.timers);
            }
        }
        Collections.sort(all, new Comparator<TimerEntry>() {
            public int compare(TimerEntry a, TimerEntry b) {
                return a.getExpires().compareTo(b.getExpires());
            }
        });
        return all;
    }

    /*
     * STEP STATE
     */

    /**
     * A copy of the saved state of the step, or a new state when none is saved, so changes count
     * only once saveStepState stores them. The join state map is copied; its values are shared.
     */
    public static StepState getStepState(String pid, String sid) {
        Instance rec = find(pid);
        if (rec != null) {
            synchronized (rec) {
                StepState saved = rec.stepStates.get(sid);
                if (saved != null) return copy(saved);
            }
        }
        return new StepState(pid, sid);
    }

    public static void saveStepState(StepState state) {
        Instance rec = record(state.getInstanceId());
        synchronized (rec) {
            rec.stepStates.put(state.getStepId(), copy(state));
        }
    }

    private static StepState copy(StepState state) {
        StepState copy = new StepState(state.getInstanceId(), state.getStepId());
        copy.setTryCount(state.getTryCount());
        copy.setLoopCounter(state.getLoopCounter());
        if (state.getJoinState() != null) {
            copy.setJoinState(new HashMap(state.getJoinState()));
        }
        return copy;
    }

    /*
     * STEP EVENT QUEUES
     */

    /**
     * Puts an event in the step's queue behind the events with the same identifier: the first
     * one goes to position 0. Metadata is kept only for dynamic subprocess and call activity
     * transition events, as StorageJDBC stores it.
     */
    public static void enqueueStepEvent(String pid, String sid, Event evt) {
        EventIdentifier id = EventIdentifier.createEventIdentifier(evt);
        EventMetaData metaData = null;
        if (evt instanceof DynamicSubprocessTransitionEvent || evt instanceof DynamicCallActivityTransitionEvent) {
            metaData = evt.getMetaData();
        }
        Instance rec = record(pid);
        synchronized (rec) {
            List<QueuedEvent> queue = rec.queues.get(sid);
            if (queue == null) {
                queue = new ArrayList<QueuedEvent>();
                rec.queues.put(sid, queue);
            }
            int maxPos = -1;
            for (QueuedEvent q : queue) {
                if (q.matches(id) && q.pos > maxPos) maxPos = q.pos;
            }
            queue.add(new QueuedEvent(id, evt, metaData, maxPos + 1));
        }
    }

    /**
     * Removes the events at position 0 of the step's queue and moves all the others up one.
     */
    public static void dequeueStepEvents(String pid, String sid) {
        dequeueStepEvents(pid, sid, null);
    }

    /**
     * Removes the events at position 0 for one subprocess step iteration and moves that
     * iteration's other events up one.
     */
    public static void dequeueStepEvents(String pid, String sid, int stepIter) {
        Instance rec = find(pid);
        if (rec == null) return;
        synchronized (rec) {
            List<QueuedEvent> queue = rec.queues.get(sid);
            if (queue == null) return;
            Iterator<QueuedEvent> iter = queue.iterator();
            while (iter.hasNext()) {
                QueuedEvent q = iter.next();
                if (q.id.getSubprocessStepIter() != stepIter) continue;
                if (q.pos == 0) {
                    iter.remove();
                } else {
                    q.pos--;
                }
            }
            if (queue.isEmpty()) rec.queues.remove(sid);
        }
    }

    /**
     * Removes the events at position 0 that match the given identifiers (all of them for a null
     * set). The others move up one only once position 0 is empty.
     */
    public static void dequeueStepEvents(String pid, String sid, Set eventSet) {
        Instance rec = find(pid);
        if (rec == null) return;
        synchronized (rec) {
            List<QueuedEvent> queue = rec.queues.get(sid);
            if (queue == null) return;
            boolean headLeft = false;
            Iterator<QueuedEvent> iter = queue.iterator();
            while (iter.hasNext()) {
                QueuedEvent q = iter.next();
                if (q.pos != 0) continue;
                if (eventSet == null || matchesAny(q, eventSet)) {
                    iter.remove();
                } else {
                    headLeft = true;
                }
            }
            if (!headLeft) {
                for (QueuedEvent q : queue) q.pos--;
            }
            if (queue.isEmpty()) rec.queues.remove(sid);
        }
    }

    private static boolean matchesAny(QueuedEvent q, Set eventSet) {
        for (Object id : eventSet) {
            if (q.matches((EventIdentifier) id)) return true;
        }
        return false;
    }

    /**
     * Empties the step's queue. The events waiting behind position 0 whose type does not start
     * with '!' are taken off the instance's track count first.
     */
    public static void dequeueAllStepEvents(String pid, String sid) {
        Instance rec = find(pid);
        if (rec == null) return;
        synchronized (rec) {
            List<QueuedEvent> queue = rec.queues.remove(sid);
            if (queue == null) return;
            int liveCount = 0;
            for (QueuedEvent q : queue) {
                String type = q.id.getEventType();
                if (q.pos != 0 && type != null && !type.startsWith("!")) liveCount++;
            }
            if (liveCount > 0) updateTrack(pid, -liveCount);
        }
    }

    /**
     * The identifiers and metadata of the events at position 0 of the step's queue.
     */
    public static Map getStepEventTypes(String pid, String sid) {
        return headEventTypes(pid, sid, false, 0);
    }

    /**
     * The identifiers and metadata of the events at position 0 for one subprocess step
     * iteration.
     */
    public static Map getStepEventTypes(String pid, String sid, int stepIter) {
        return headEventTypes(pid, sid, true, stepIter);
    }

    private static Map headEventTypes(String pid, String sid, boolean byIter, int stepIter) {
        Map<EventIdentifier, EventMetaData> types = new HashMap<EventIdentifier, EventMetaData>();
        for (QueuedEvent q : head(pid, sid)) {
            if (!byIter || q.id.getSubprocessStepIter() == stepIter) types.put(q.id, q.metaData);
        }
        return types;
    }

    /**
     * The events at position 0 of the step's queue; for a set of identifiers, the first event
     * matching each of them.
     */
    public static List<Event> getStepEventData(String pid, String sid, Set eventSet) {
        List<QueuedEvent> head = head(pid, sid);
        List<Event> events = new ArrayList<Event>();
        if (eventSet == null) {
            for (QueuedEvent q : head) events.add(q.event);
        } else {
            for (Object id : eventSet) {
                for (QueuedEvent q : head) {
                    if (q.matches((EventIdentifier) id)) {
                        events.add(q.event);
                        break;
                    }
                }
            }
        }
        return events;
    }

    /**
     * The events at position 0 for one subprocess step iteration.
     */
    public static List<Event> getStepEventData(String pid, String sid, int stepIter) {
        List<Event> events = new ArrayList<Event>();
        for (QueuedEvent q : head(pid, sid)) {
            if (q.id.getSubprocessStepIter() == stepIter) events.add(q.event);
        }
        return events;
    }

    private static List<QueuedEvent> head(String pid, String sid) {
        List<QueuedEvent> head = new ArrayList<QueuedEvent>();
        Instance rec = find(pid);
        if (rec == null) return head;
        synchronized (rec) {
            List<QueuedEvent> queue = rec.queues.get(sid);
            if (queue != null) {
                for (QueuedEvent q : queue) {
                    if (q.pos == 0) head.add(q);
                }
            }
        }
        return head;
    }
}
