package com.wm.app.prt.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class is used for converting object of one data type to another.
 *
 * The conversion scheme for all objects, wherever applicable, is as 
 * follows:
 * <pre>
 *  FROM		TO
 * java.util.Date		Timestamp
 * java.lang.Long		Timestamp
 * java.lang.Number		Number
 * java.lang.Object[]		String[]
 * java.lang.String		Boolean
 * java.lang.String		Timestamp
 * java.lang.String		Number
 * java.lang.Object		byte[]
 * </pre>
 */
public final class TypeConversions
{
	private TypeConversions() {	}

	/**
	 * Helper function to convert Boolean object from Object. 
	 * 
	 * @param value	source object to convert to Boolean
	 * 
	 * @return 		a valid Boolean object or null if object cannot be converted.
	 */
	public static Boolean objectToBoolean(Object value) {
		// return type used if no conversion made
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		// convert from String to Boolean
		if (value instanceof String) {
			try {
				// Only "true" and "false", in any case, convert. "yes" or "" give null rather than
				// the false that Boolean.valueOf would return.
				Boolean ret = Boolean.valueOf((String)value);
				if (ret.booleanValue()) {
					return ret;
				}
				else if (((String)value).equalsIgnoreCase("false")) {
					return Boolean.FALSE;
				}
			} catch (Exception exc) {
			}
			return null;
		}
		return null;
	}

	/**
	 * Helper function to convert Number object from Object. 
	 * 
	 * @param value	source object to convert to Number
	 * 
	 * @return 		a valid Number object or null if object cannot be converted.
	 */
	public static Double objectToNumber(Object value) {
		// return type used if no conversion made
		if (value instanceof Number) {
			// Going through the text keeps the printed digits: a Float 0.1f yields 0.1, where
			// doubleValue would give 0.10000000149011612.
			return Double.parseDouble(String.valueOf(value));
		}
		// convert from String to Number
		if (value instanceof String) {
			try {
				// Double.valueOf also accepts forms such as " 1e3 " and "NaN".
				return Double.valueOf((String)value);
			} catch (NumberFormatException exc) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Helper function to convert Number object from Object. 
	 * 
	 * @param srcType	used to determine destination type (Integer,Short,Double,etc.)
	 * @param value	source object to convert to Number
	 * 
	 * @return 		a valid Number object or null if object cannot be converted.
	 */
	public static Number objectToNumber(Number srcType, Object value) {
		// Only the class of srcType matters, never what it holds. value must be a String or Number,
		// since other types throw ClassCastException. A srcType of another Number class gives
		// null.
		try {
			if (srcType instanceof Float){
				if (value instanceof String)
					return Float.valueOf((String)value);
				else
					return Float.valueOf(((Number)value).floatValue());
			}

			// Converting a Number narrows silently: a Long 4294967297 becomes Integer 1, and 70000
			// as a Short becomes 4464.
			if (srcType instanceof Integer){
				if (value instanceof String)
					return Integer.valueOf((String)value);
				else
					return Integer.valueOf(((Number)value).intValue());
			}

			if (srcType instanceof Long){
				if (value instanceof String)
					return Long.valueOf((String)value);
				else
					return Long.valueOf(((Number)value).longValue());
			}

			if (srcType instanceof Short){
				if (value instanceof String)
					return Short.valueOf((String)value);
				else
					return Short.valueOf(((Number)value).shortValue());
			}

			if (srcType instanceof Double){
				if (value instanceof String)
					return Double.valueOf((String)value);
				else
					return Double.valueOf(((Number)value).doubleValue());
			}

		} catch (NumberFormatException exc) {}

		return null;
	}

	/**
	 * Helper function to convert an Array of Number object from Object. 
	 * 
	 * @param value	source object to convert to array of Number
	 * 
	 * @return 		a valid array of Number object or null if object cannot be converted.
	 */
	public static Number[] objectToNumberArray(Object value) {
		// return type used if no conversion made
		if (value instanceof Number[]) {
			return (Number[])value;
		}
		// convert from String[] to Number[]
		if (value instanceof String[]) {
			// One bad or null entry makes the whole result null. A Number[] is returned as the
			// same array.
			try {
				String[] strArray = (String[])value;
				Double[] result = new Double[strArray.length];
				for (int i = 0; i < strArray.length; i++)
					result[i] = Double.valueOf(strArray[i]);

				return result;
			} catch (Exception exc) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Helper function to convert Object[] to String[]
	 * 
	 * @param value	source object to convert to array of String
	 * 
	 * @return 		a valid array of String object or null if object cannot be converted.
	 */
	public static String[] objectToStringArray(Object value) {
		// return type used if no conversion made
		if (value instanceof Object[]) {
			// A String[] is copied too. A null entry makes the whole result null, and primitive
			// arrays are not Object[], so they give null.
			try {
				Object[] strArray = (Object[])value;
				String[] result = new String[strArray.length];
				for (int i = 0; i < strArray.length; i++)
					result[i] = strArray[i].toString();

				return result;
			} catch (Exception exc) {
				return null;
			}
		} // end if Object[]
		return null;
	}

	/**
	 * Helper function to convert Long (timestamp value) from Object. 
	 * 
	 * @param value	source object to convert to timestamp value.
	 * 
	 * @return 		value of the milliseconds timestamp, or -1 if it cannot be converted.
	 */
	public static long objectToTimestamp(Object value) {
		// return type used if no conversion made
		if (value instanceof Date) {
			// Timestamp is a Date, so it is handled here.
			return ((Date)value).getTime();
		}
		if (value instanceof Long) {
			return ((Long)value).longValue();
		}
		// convert from String to Long
		if (value instanceof String) {
			// Tries plain milliseconds first, then the JDBC escape form, then the default locale
			// format. -1 reports failure, so a Long of -1 cannot be told apart from it.
			String str = (String)value;
			// string is number, result is timestamp
			try {
				return Long.parseLong(str);
			} catch (NumberFormatException exc) {}

			// try format yyyy-[m]m-[d]d hh:mm:ss.f...
			try {
				return Timestamp.valueOf(str).getTime();
			} catch (IllegalArgumentException exc) {}

			// try local format for date and time
			try {
				// The result depends on the JVM's default locale and time zone.
				return DateFormat.getDateTimeInstance().parse(str).getTime();
			} catch (ParseException exc) {
			}
			// invalid format
			return -1;
		}
		return -1;
	}

	/**
	 * Helper function to convert an Array of timestamp (Timestamps) from Object. 
	 * 
	 * @param value	source object to convert to array of Timestamp.
	 * 
	 * @return 		array of Timestamp, or null if the object is not a Long[], Date[] or String[], or
	 * 				an entry of a Date[] or String[] cannot be converted.
	 */
	public static Timestamp[] objectToTimestampArray(Object value) {
		Timestamp[] result = null;
		Long[] milliSec = null;

		// return type used if no conversion made
		if (value instanceof Long[]) {
			milliSec = (Long[])value;
		}
		// convert from Date[] to Long[]
		else if (value instanceof Date[]) {
			try {
				Date[] dateArray = (Date[])value;
				milliSec = new Long[dateArray.length];
				for (int i = 0; i < dateArray.length; i++)
					milliSec[i] = Long.valueOf(dateArray[i].getTime());

			} catch (Exception exc) {
				milliSec = null;
			}
		}
		// convert from String[] to Long[]
		else if (value instanceof String[]) {
			String[] dateArray = (String[])value;
			milliSec = new Long[dateArray.length];
			for (int i = 0; i < dateArray.length; i++) {
				try {
					// Long.decode, unlike the parseLong used in objectToTimestamp, reads "0x10" as
					// 16 and "010" as octal 8.
					milliSec[i] = Long.decode(dateArray[i]);
				} catch (Exception exc) {
					try {
						milliSec[i] = Timestamp.valueOf(dateArray[i]).getTime();
					} catch (Exception exc2) {
						try {
							milliSec[i] = DateFormat.getDateTimeInstance()
										.parse(dateArray[i]).getTime();
						} catch (Exception exc3) {
							milliSec = null;
							break;
						}
					}
				}
			}
		} // end else
		if (milliSec != null) {
			result = new Timestamp[milliSec.length];
			for (int i = 0; i < milliSec.length; i++)
				result[i] = new Timestamp(milliSec[i].longValue());

		}
		return result;
	}

	/**
	 * Helper function to convert Object to "binary" (byte array) from Object
	 * by Java serialization.
	 * 
	 * @param value	source object to convert to byte array.
	 * 
	 * @return 		the serialized bytes, or null if the object cannot be serialized.
	 */
	public static byte[] objectToBytes(Object value) {
		// return type used if no conversion made
		if (value instanceof byte[]) {
			// A byte[] is returned as is, not serialized.
			return (byte[])value;
		}
		// convert from arbitrary valid object to byte[]
		// write the object into a ByteArrayOutputStream
		ByteArrayOutputStream underlyingStream = new ByteArrayOutputStream();
		ObjectOutputStream oos = null;
		// A non-serializable object raises NotSerializableException, an IOException, and gives
		// null. A null value still serializes to bytes.
		try {
			oos = new ObjectOutputStream(underlyingStream);
			oos.writeObject(value);
			underlyingStream.flush();
			byte[] bytes = underlyingStream.toByteArray();
			oos.flush();
			oos.close();
			return bytes;
		} catch (IOException ioe) {
			return null;
		}
	}


	/**
	 * Prints each conversion of the sample values to standard error.
	 */
	public static void main(String[] args) {
		HashMap pipe = new HashMap();
		pipe.put("Integer", Integer.valueOf(1));
		pipe.put("Long", Long.valueOf(System.currentTimeMillis()));
		pipe.put("Double", Double.valueOf(1d));
		pipe.put("Short", Short.valueOf((short)1));
		pipe.put("Timestamp", new Timestamp(System.currentTimeMillis()-1000));
		pipe.put("Bytes", new byte[]{});
		pipe.put("NumString", "4000");
		pipe.put("RndString", "sbaslkjdpowmxas");

		Iterator iter = pipe.entrySet().iterator();
		while(iter.hasNext()){
			Map.Entry	pair = (Map.Entry) iter.next();
			String	key = (String)pair.getKey();
			Object	val = pair.getValue();
			
			System.err.println(key + " (" + val + "):");
			System.err.println("   as number: " + TypeConversions.objectToNumber(val));
			System.err.println("   as tstamp: " + TypeConversions.objectToTimestamp(val));
			System.err.println("   as binary: " + TypeConversions.objectToBytes(val));
			System.err.println();
		}
	}

}
