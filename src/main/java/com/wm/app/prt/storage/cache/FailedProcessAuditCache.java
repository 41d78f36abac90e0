package com.wm.app.prt.storage.cache;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.storage.StorageJDBC;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Audit records that ProcessAuditCache could not write, kept in memory in arrival order until they
 * are stored.
 *
 * This is a queue flushed by a thread: from init to destroy a daemon thread tries to write the
 * kept records every RETRY_INTERVAL, and checkCacheStatus reports whether that thread runs.
 * destroy makes one last attempt. Records still not written stay in memory, and a later init of
 * the package in the same server retries them. A record the database refuses for good (rather
 * than for being unreachable) is retried on every round.
 */
public class FailedProcessAuditCache extends BaseCache {

	private static final String NAME = "FailedProcessAudit";

	/** Time between two retry rounds, in milliseconds. */
	private static final long RETRY_INTERVAL = 30000L;

	/** How long destroy waits for the retry thread to end, in milliseconds. */
	private static final long STOP_WAIT = 10000L;

	private static final ConcurrentSkipListMap<Long, ProcessAudit> records = new ConcurrentSkipListMap<Long, ProcessAudit>();

	private static final AtomicLong sequence = new AtomicLong();

	/** Held while records are written, so a record is never written twice. */
	private static final Object flushLock = new Object();

	private static volatile Thread retryThread;

	protected FailedProcessAuditCache() {
	}

	/**
	 * Registers the kept records with BaseCache and starts the retry thread. A thread of an
	 * earlier init is stopped first.
	 */
	public static synchronized void init() {
		stopRetryThread();
		register(NAME, records);
		Thread thread = new Thread(FailedProcessAuditCache::retry, "FailedProcessAuditCache");
		thread.setDaemon(true);
		retryThread = thread;
		thread.start();
	}

	/**
	 * Stops the retry thread and tries once more to write the kept records. The records not
	 * written are unregistered from BaseCache, so a new start of the package keeps them.
	 */
	public static synchronized void destroy() {
		stopRetryThread();
		flush();
		unregister(NAME, records);
	}

	/**
	 * True while the retry thread runs and the records are registered with BaseCache.
	 */
	public static boolean checkCacheStatus() {
		Thread thread = retryThread;
		return thread != null && thread.isAlive() && isRegistered(NAME, records);
	}

	/**
	 * Keeps a record that could not be written.
	 */
	static void add(ProcessAudit record) {
		records.put(Long.valueOf(sequence.incrementAndGet()), record);
	}

	/**
	 * Writes the kept records, oldest first, on one connection. A written record is removed; one
	 * that fails stays for the next round. Without a connection the round ends at once.
	 */
	static void flush() {
		synchronized (flushLock) {
			if (records.isEmpty()) {
				return;
			}
			Connection conn = null;
			try {
				conn = ProcessAuditCache.connect();
				for (Map.Entry<Long, ProcessAudit> entry : records.entrySet()) {
					try {
						entry.getValue().write(conn);
						records.remove(entry.getKey());
					} catch (SQLException e) {
						// kept for the next round
					}
				}
			} catch (SQLException | ISRuntimeException e) {
				// the database is still out of reach; the next round tries again
			} finally {
				StorageJDBC.disposeProcessAuditConnection(conn, null);
			}
		}
	}

	/**
	 * Body of the retry thread: a round every RETRY_INTERVAL until the thread is interrupted.
	 */
	private static void retry() {
		try {
			while (!Thread.currentThread().isInterrupted()) {
				Thread.sleep(RETRY_INTERVAL);
				try {
					flush();
				} catch (RuntimeException e) {
					MessageLogger.exceptionGeneral(512, e);
				}
			}
		} catch (InterruptedException e) {
			// stopped by destroy or a new init
		}
	}

	private static void stopRetryThread() {
		Thread thread = retryThread;
		retryThread = null;
		if (thread != null) {
			thread.interrupt();
			try {
				thread.join(STOP_WAIT);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}
}
