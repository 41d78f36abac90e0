package com.wm.app.prt.storage.cache;

import com.wm.app.prt.audit.AuditLogging;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Step latches, used by tests (the wm.prt.debug openStepLatch and closeStepLatch services) to hold
 * an instance at a step.
 *
 * openStepLatch puts an open latch on a step. The engine calls holdAtStepLatch before it runs a
 * step: while an open latch is on that step the running thread waits there, and the step counts
 * as latched. closeStepLatch closes the latch, which removes it and lets the held step run. A
 * latch names the step of a process id; the iteration in a combined id is ignored, so a latch
 * holds the step in whichever iteration reaches it.
 */
public class StepLatchCache extends BaseCache {

	private static final String NAME = "StepLatch";

	/** How often a held thread looks whether its latch was removed by a reset of the caches. */
	private static final long RECHECK_MILLIS = 1000L;

	private static volatile Map<String, Latch> latches = new ConcurrentHashMap<String, Latch>();

	/** An open latch; it is open for as long as it is the one in the map for its step. */
	private static final class Latch {
		/** Threads held at this latch. */
		private int held;
	}

	protected StepLatchCache() {
	}

	/**
	 * Starts with no latches. A step still held at a latch of an earlier start finds its latch
	 * gone at its next look and goes on.
	 */
	public static void init() {
		latches = register(NAME, new ConcurrentHashMap<String, Latch>());
	}

	/**
	 * True while the latch map is the one registered with BaseCache.
	 */
	public static boolean checkCacheStatus() {
		return isRegistered(NAME, latches);
	}

	/**
	 * Puts an open latch on step sid of instance pid. A latch already on the step is kept.
	 */
	public static void openStepLatch(String pid, String sid) {
		latches.putIfAbsent(key(pid, sid), new Latch());
	}

	/**
	 * True while a thread is held at the latch on step sid of instance pid.
	 */
	public static boolean isStepLatched(String pid, String sid) {
		Latch latch = latches.get(key(pid, sid));
		if (latch == null) {
			return false;
		}
		synchronized (latch) {
			return latch.held > 0;
		}
	}

	/**
	 * Closes the latch on step sid of instance pid: it is removed and the threads held at it go
	 * on. A step without a latch is left as it is.
	 */
	public static void closeStepLatch(String pid, String sid) {
		Latch latch = latches.remove(key(pid, sid));
		if (latch != null) {
			release(latch);
		}
	}

	/**
	 * Called by the engine before it runs step sid of instance pid. Without an open latch on that
	 * step it returns at once. Otherwise the calling thread waits until the latch is closed (or
	 * the caches are reset by a new start), or until the thread is interrupted, in which case the
	 * interrupt is kept set for the caller.
	 */
	public static void holdAtStepLatch(String pid, String sid) {
		String key = key(pid, sid);
		Latch latch = latches.get(key);
		if (latch == null) {
			return;
		}
		synchronized (latch) {
			latch.held++;
			try {
				while (latches.get(key) == latch) {
					latch.wait(RECHECK_MILLIS);
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			} finally {
				latch.held--;
			}
		}
	}

	private static void release(Latch latch) {
		synchronized (latch) {
			latch.notifyAll();
		}
	}

	private static String key(String pid, String sid) {
		return AuditLogging.getProcessID(pid) + "/" + sid;
	}
}
