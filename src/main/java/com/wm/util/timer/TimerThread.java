package com.wm.util.timer;

import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.ThreadManager;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.prt.log.MessageLogger;
import com.wm.app.prt.resources.logging.JL;
import com.wm.app.prt.storage.Storage;
import com.wm.app.prt.storage.StorageJDBC;
import com.wm.app.prt.storage.StorageMemory;
import com.wm.app.prt.timer.Timeout;
import com.wm.app.prt.timer.TimerEntry;
import com.wm.util.FwException;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

/**
 * This thread performs scheduling of timers.
 * It is notified when the time to wait has been
 * changed, and it will take action on any expired timers.
 */
public class TimerThread extends Thread {

	private boolean iamRunning = true;
	/** The thread that runs the loop; it is alive while the loop runs. */
	private volatile Thread loopThread = null;
	private static TimerThread inProcessTimerThread = null;
	private static Session session;	// Profile used by threads
	private static User user;
	
	/**
	 * Next expiry in epoch milliseconds. Long.MAX_VALUE means no timer is pending and run() waits
	 * until notified.
	 */
	private static long timeToWait = Long.MAX_VALUE;

	public static TimerThread getInProcess() {
		return inProcessTimerThread;
	}

	public static synchronized void initialiseInProcess(Properties properties) {
	
		// credentials that will be used for this timer thread
		String userName = properties.getProperty("watt.prt.reap.invokeas", "Administrator");

		// Session and user are replaced on every call, even when the thread already exists.
		// Without the property the thread runs as Administrator.
		session = new Session("PE Timer Thread");
		user = UserManager.getUser(userName);
		session.setUser(user);
	
		// Only one in-process thread is started. shutdown() clears this so a later call starts a
		// new one.
		if (inProcessTimerThread == null) {
			inProcessTimerThread = new TimerThread();
			ThreadManager.runTarget(inProcessTimerThread);
		}
	}
	
	public static Session getSession()
	{
		return session;
	}
	
	public static User getUser()
	{
		return user;
	}
	
    public void shutdown() {
		synchronized(this){
			iamRunning = false;
			notifyAll();
			inProcessTimerThread = null;
		}
    }
	
	public void run() {
		ResultSet set = null;
		Connection conn = null;
		while (iamRunning) {
			try{
				loopThread = Thread.currentThread();
				synchronized(this) {
					if(timeToWait == Long.MAX_VALUE && iamRunning)
						wait();
				}
				// now is read again after the wait so entries that expired while waiting are
				// included.
				long now = System.currentTimeMillis();
				synchronized(this) {
					long waitTime = timeToWait - now;
					if(waitTime > 0 && iamRunning) {
						wait (waitTime);
						now = System.currentTimeMillis();
					}
					// shutdown() ends the loop here, without a further pass.
					if (!iamRunning)
						break;
				}
				// Process memory entries
				Timeout timeout = null;

				// In-memory timers fire before database ones. Each pop has its own catch so one
				// failing timer does not stop the rest.
				List<TimerEntry> entries = StorageMemory.getExpiredTimerEntries(now);
				Iterator<TimerEntry> it = entries.iterator();

				while (it.hasNext()) {
					
					timeout = Timeout.getTimeout(it.next());
					if(timeout != null) {
						try{
							timeout.pop();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				// Process database entries
				
				conn = StorageJDBC.connectToProcessEngine();
				set = StorageJDBC.getExpiredTimerEntries(conn, now);

				// Collect all entries and close the cursor
				// before processing the timer actions
				ArrayList<TimerEntry> timers = new ArrayList<TimerEntry>();
				JL.logGeneral(5, 3, new Object[] { "TimerThread processing query results" });

				while (true) {
					TimerEntry entry = StorageJDBC.getNextEntry(set);
					if (entry == null) {
						break;
					}
					timers.add(entry);
				}

				StorageJDBC.disposeProcessEngineConnection(conn, set);
				// Cleared so the finally block does not dispose the same connection and result set
				// a second time.
				conn = null;
				set = null;

				JL.logGeneral(5, 3, new Object[] { "TimerThread processing timers" });

				it = timers.iterator();
				while (it.hasNext()) {
					
					timeout = Timeout.getTimeout(it.next());
					if(timeout != null) {
						try {
							timeout.pop();
						} catch (Exception e) {
							JL.logGeneral(1, 2, new Object[] { FwException.stack(e) });
						}
					}
				}
				timers.clear();
				
				synchronized(this) {
					// Null means nothing is pending, so the next pass blocks until schedule()
					// supplies an expiry.
					Date nextExpiry = Storage.getNextExpiry(now+1);
					timeToWait = nextExpiry == null ? Long.MAX_VALUE : nextExpiry.getTime();
				}
				
			} catch (InterruptedException exc) {
				MessageLogger.exceptionGeneral(1311, exc);
			} catch(Exception e) {
				JL.logGeneral(1, 2, new Object[] { FwException.stack(e) });
			} finally 
			{
				StorageJDBC.disposeProcessEngineConnection(conn, set);
			}
		}
	}
	
	public void restart()
	{
		synchronized(this){
			iamRunning = true;
			// run() loops until shutdown, so it goes on a server thread of its own and the caller
			// returns. A loop that still runs goes on as the only one.
			if (!isLoopAlive()) {
				loopThread = new Thread(this);
				ThreadManager.runTarget(loopThread);
			}
		}
	}

	private boolean isLoopAlive() {
		Thread thread = loopThread;
		return thread != null && thread.isAlive();
	}
	
	public String getTimerStatus() {
		ResultSet set = null;
		Connection connection = null;
		StringBuffer sb = new StringBuffer();
		synchronized(this){
			// Running while the thread of the loop is alive; a loop that has ended is dead.
			if(isLoopAlive()) {
			sb.append("Timer Thread is running.<br>");

			// Append timers (if any)
			List<TimerEntry> timers = StorageMemory.getAllTimerEntries();
			connection = StorageJDBC.connectToProcessEngine();
			
			try {
				set = StorageJDBC.getAllTimerEntries(connection);
				// Memory entries are listed before database entries, and every output line ends
				// with <br> for HTML display.
				boolean dbTimers = set != null && set.isBeforeFirst();
				if (!dbTimers && timers.isEmpty()) { // if both queues are empty
					sb.append("Currently tracking no Timers.<br>");
				} else {
					Iterator<TimerEntry> iter = timers.iterator();
					while(iter.hasNext()) {
						sb.append(iter.next().toString() + "<br>");
					}
					
					// isAfterLast stays false on a result set without rows
					while (dbTimers && !set.isAfterLast()) {
						TimerEntry entry = StorageJDBC.getNextEntry(set);
						if(entry != null) {
							sb.append(entry.toString() + "<br>");
						}
					}		
				}
			} catch (Exception e) 
			{
				// the status says that it is not complete
				JL.logGeneral(1, 2, new Object[] { FwException.stack(e) });
				sb.append("Timers could not be read: " + e + "<br>");
			}
			finally
			{
				StorageJDBC.disposeProcessEngineConnection(connection, set);
			}
			} else {
				sb.append("Timer Thread is dead!.<br>");
			}
		}
		return sb.toString();
	}

	/**
	 * Informs the Timer Thread that a new timer has been added.
	 * It checks to see if the date is before the value of 'timeToWait', which is the 
	 * next expiry to wait for.  If it is then replace with new date
	 *   
	 * @param expires - date-time timer expires
	 */
	public synchronized void schedule(Date expires){
		// Only an earlier expiry replaces timeToWait. Later ones are left to the next-expiry
		// lookup at the end of each run() pass.
		if (expires.getTime() < timeToWait){ 
			timeToWait = expires.getTime();
			// Wakes run() so it recomputes its wait against the new, earlier time.
			notifyAll();
		}
	}

}
