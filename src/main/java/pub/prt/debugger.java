package pub.prt;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.prt.storage.DebugStorageJDBC;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.ResourceBundle;

/**
 * This service is responsible for cleanup of debugger information stored in
 * database
 */
public class debugger {

	public final static void cleanupDebugTables(IData pipe)
			throws ServiceException {

		IDataCursor pipeCursor = pipe.getCursor();
		String beforeDate = IDataUtil.getString(pipeCursor, "beforeDate");
		String pattern = IDataUtil.getString(pipeCursor, "datePattern");
		String daysBefore = IDataUtil.getString(pipeCursor, "daysBefore");
		pipeCursor.destroy();
		Date date = null;
		// An explicit date with its pattern takes precedence over daysBefore. A date that fails to
		// parse leaves date null, and nothing is deleted.
		if ((beforeDate != null) && (pattern != null) && !beforeDate.equals("")
				&& !pattern.equals("")) {
			DateFormat dateFormat = new SimpleDateFormat(pattern);
			try {
				date = dateFormat.parse(beforeDate);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		} else if ((daysBefore != null) && !daysBefore.equals("")) {
			int days = 0;
			try {
				days = Integer.parseInt(daysBefore);
				// Positive counts are negated so the cutoff lies in the past, for example "7"
				// gives a date seven days ago. Negative values are used unchanged, and "0" means
				// now.
				if (days > 0) {
					days = days * -1; // We have to go in the past
				}
			} catch (NumberFormatException e) {
				// An invalid number of days falls back to the current date
				days = 0;
			}
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.DATE, days);
			date = calendar.getTime();
		}
		String message = "";
		// Code "1" reports that no cutoff could be found. Code "0" reports the cutoff date in the
		// default locale's date format.
		if (date == null) {
			message = getMessage("1", new Object[0]);
		} else {
			DebugStorageJDBC.cleanUpTables(date);
			message = getMessage("0",
					new Object[] { DateFormat.getDateInstance().format(date) });
		}
		pipe = (IData) ValuesEmulator.put(pipe, "message", message);
	}

	// ---------------------------------------------------------------------------
	// Looks up a message code in the debugger message bundle and formats it
	// with the given arguments
	private static String getMessage(String code, Object[] msgInfo) {

		ResourceBundle bundle = BundleUtil.getBundle("pub.prt.DebuggerMessages");
		String message = BundleUtil.getString(bundle, code);
		if (msgInfo != null)
			message = java.text.MessageFormat.format(message, msgInfo);

		return (message);
	}
}
