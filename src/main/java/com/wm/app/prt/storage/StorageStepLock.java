package com.wm.app.prt.storage;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.prt.ProcessException;

/**
 * Database lock on a step of a process instance, held as a row of the lock table PRTPROCSTEPLOCK.
 * An instance locks createLockId(pid, sid), for example "P1:2||suspend". The static methods take
 * a lock name that the caller has already built, such as "P1:2||S3lock" or "P1:2||S3||Running",
 * and use it as the lock id unchanged.
 */
public class StorageStepLock extends StorageLock {

    private static final String LOCK_INS = "insert into PRTPROCSTEPLOCK (LOCKID, LOCKTIME, SERVERID) values (?, ?, ?)";
    private static final String LOCK_SEL = "select LOCKID from PRTPROCSTEPLOCK where LOCKID = ?";
    private static final String LOCK_DEL = "delete from PRTPROCSTEPLOCK where LOCKID = ?";
    /**
     * Only this server's step locks: process locks in the same table end in "||(nostep)".
     */
    private static final String LOCK_DEL_ALL = "delete from PRTPROCSTEPLOCK where SERVERID = ? and LOCKID not like '%||(nostep)'";

    public StorageStepLock(String pid, String sid) {
        super(createLockId(pid, sid));
    }

    /**
     * Waits for this step lock, retrying as StorageLock's settings say.
     *
     * @throws ProcessException when the retries run out or the wait is interrupted
     */
    public void acquire() throws ProcessException {
        acquire(LOCK_INS, "STEPLOCK_INS", lockId, null);
    }

    @Override
    public void release() throws ISRuntimeException {
        release(LOCK_DEL, "STEPLOCK_DEL", lockId);
    }

    /**
     * Waits for the lock with the given name.
     *
     * @throws ProcessException when the retries run out or the wait is interrupted
     */
    public static void acquire(String lockName) throws ProcessException {
        acquire(LOCK_INS, "STEPLOCK_INS", lockName, null);
    }

    public static void release(String lockName) throws ISRuntimeException {
        release(LOCK_DEL, "STEPLOCK_DEL", lockName);
    }

    /**
     * Whether the lock with the given name is held by any server.
     */
    public static boolean isLocked(String lockName) throws ISRuntimeException {
        return isLocked(LOCK_SEL, "STEPLOCK_SEL", lockName);
    }

    /**
     * Releases every step lock this server holds.
     */
    public static void releaseAll() throws ISRuntimeException {
        releaseAll(LOCK_DEL_ALL, "STEPLOCK_DEL_ALL");
    }
}
