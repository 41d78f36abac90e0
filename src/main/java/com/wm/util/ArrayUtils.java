package com.wm.util;

import java.util.ArrayList;
import java.util.Arrays;

public class ArrayUtils {

	// Private constructor to prevent instantiation
	private ArrayUtils() {}
	
	/**
	 * linearSearchUnordered
	 * 
	 * searches the array for the specified item (using its equals method)
	 * of course you can use java.util.Arrays.asList(T) and call one of the #indexOf(Object)
	 * methods to return its value
	 * 
	 * @param ary
	 * @param item
	 * @return the index of the item, or -1 if it is not found
	 */
	public static int linearSearchUnordered(Object[] ary, Object item) {
		// Stops at the first element equal to item, so duplicates report the lowest index. Every
		// element checked must be non-null because equals is called on it.
		int i = 0;
		for ( ;(i < ary.length) && !ary[i].equals(item); i++);
		if (i == ary.length)
			return -1;
		return i;
	}
	
	/**
	 * linearSearchUnordered
	 * 
	 * searches for a specific thread with the specified name
	 * 
	 * @param ary
	 * @param name
	 * @return the index of the thread, or -1 if it is not found
	 */
	public static int linearSearchUnordered(Thread[] ary, String name) {
		// Matches on thread name only, so the first thread with that name wins.
		int i = 0;
		for ( ;(i < ary.length) && !ary[i].getName().equals(name); i++);
		if (i == ary.length)
			return -1;
		return i;
	}
	
	public static int linearSearchOrdered(Object[] ary, Object item) {
		int i = 0;
		for ( ;(i < ary.length) && !ary[i].equals(item); i++);
		if (i < ary.length && ary[i].equals(item))
			return i;
		return -1;
	}
	
	public static int linearSearchOrdered(Thread[] ary, String name) {
		int i = 0;
		for ( ;(i < ary.length) && !ary[i].getName().equals(name); i++);
		if (i < ary.length && ary[i].getName().equals(name))
			return i;
		return -1;
	}
	
	/**
	 * Wrapper for varargs pattern.
	 * 
	 * Only good use of this method is for passing into other methods that can
	 * take an argument list like:
	 * 
	 * public static void sayHello(Object... value) {
	 *		// ...
	 * }
	 * 
	 * This method could then be called with: sayHello(ary("mom", "dad"));
	 * 
	 * @param objects
	 * @return the given arguments as an array
	 */
	public static Object[] ary(Object... objects) {
		// The varargs array is returned as is, so passing an existing Object[] hands back that
		// same array, not a copy.
		return objects;
	}
	
	public static String[] addToStringArray(String[] baseStringArray, String valueToAdd) {
		// A null base array with a null value yields an empty array, but a non-null base array
		// keeps a null value as its new first element.
		if (baseStringArray == null) {
			if (valueToAdd == null) {
				return new String[0];
			} else {
				return new String[] { valueToAdd };
			}
		}
		// The value goes in front, not at the end: {"b","c"} plus "a" gives {"a","b","c"}. Copying
		// into a new ArrayList leaves the caller's array untouched.
		ArrayList<String> baseArray = new ArrayList<String>(Arrays.asList(baseStringArray));
		baseArray.add(0, valueToAdd);
		return baseArray.toArray(new String[baseArray.size()]);
	}
	
	public static Integer[] addToIntegerArray(Integer[] baseIntegerArray, Integer valueToAdd) {
		if (baseIntegerArray == null) {
			if (valueToAdd == null) {
				return new Integer[0];
			} else {
				return new Integer[] { valueToAdd };
			}
		}
		// Same front insertion as addToStringArray: {2,3} plus 1 gives {1,2,3}.
		ArrayList<Integer> baseArray = new ArrayList<Integer>(Arrays.asList(baseIntegerArray));
		baseArray.add(0, valueToAdd);
		return baseArray.toArray(new Integer[baseArray.size()]);
	}
}
