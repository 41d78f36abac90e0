package com.wm.app.prt.storage;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.prt.ProcessException;

import java.sql.Connection;

/**
 * Database lock on a process instance, or on any other name such as the storage cleaner's, held
 * as a row of the lock table PRTPROCSTEPLOCK. The lock id is built by createLockId, so a process
 * lock ends in "||(nostep)" and never collides with a step lock of the same instance.
 */
public class StorageProcLock extends StorageLock {

    private static final String LOCK_INS = "insert into PRTPROCSTEPLOCK (LOCKID, LOCKTIME, SERVERID) values (?, ?, ?)";
    private static final String LOCK_SEL = "select LOCKID from PRTPROCSTEPLOCK where LOCKID = ?";
    private static final String LOCK_SEL_EXPIRED = "select LOCKID from PRTPROCSTEPLOCK where LOCKID = ? and LOCKTIME < ?";
    private static final String LOCK_DEL = "delete from PRTPROCSTEPLOCK where LOCKID = ?";
    /**
     * Only this server's process locks: step locks in the same table do not end in "||(nostep)".
     */
    private static final String LOCK_DEL_ALL = "delete from PRTPROCSTEPLOCK where SERVERID = ? and LOCKID like '%||(nostep)'";

    /**
     * Lock on the whole process (or named resource) pid.
     */
    public StorageProcLock(String pid) {
        this(pid, null);
    }

    /**
     * Lock on pid narrowed to one step; a null sid locks the whole process, as the one-argument
     * constructor does.
     */
    public StorageProcLock(String pid, String sid) {
        super(createLockId(pid, sid));
    }

    /**
     * Waits for the lock, retrying as StorageLock's settings say, on the caller's connection. A
     * null connection makes each attempt open its own.
     *
     * @throws ProcessException when the retries run out or the wait is interrupted
     */
    public void acquire(Connection conn) throws ProcessException {
        acquire(LOCK_INS, "PROCLOCK_INS", lockId, conn);
    }

    /**
     * Deletes the lock row, whoever holds it: the storage cleaner uses this to clear an expired
     * lock it never acquired.
     */
    @Override
    public void release() throws ISRuntimeException {
        release(LOCK_DEL, "PROCLOCK_DEL", lockId);
    }

    /**
     * Whether the process lock of pid is held by any server.
     */
    public static boolean isLocked(String pid) throws ISRuntimeException {
        return isLocked(LOCK_SEL, "PROCLOCK_SEL", createLockId(pid, null));
    }

    /**
     * Whether the process lock of pid was taken more than an hour ago.
     */
    public static boolean isLockExpired(String pid) throws ISRuntimeException {
        return isLockExpired(LOCK_SEL_EXPIRED, "PROCLOCK_SEL_EXPIRED", createLockId(pid, null));
    }

    /**
     * Releases every process lock this server holds.
     */
    public static void releaseAll() throws ISRuntimeException {
        releaseAll(LOCK_DEL_ALL, "PROCLOCK_DEL_ALL");
    }
}
