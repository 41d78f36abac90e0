package com.wm.util;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.prt.util.PipelineUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

import java.util.StringTokenizer;
import java.util.Vector;

public final class IsUtils {

	public static final String[] B2B_REGEX_OPERATORS = { ".", "^", "$", "*", "+", "?", "(", ")", "{", "}", "[", "]", "\\", "|", "/" };
	
	public static final char ISREPLACEMENTCHAR = '_';
	public static final String ESCAPEDCHAR = "\\";
	public static final int ASCIIUPPERBOUND = 35;
	public static final int ASCIILOWERBOUND = 0;
	
	/**
	 * Holds each operator as a one-character String so escapeChars can test single characters with
	 * contains. It is filled once by the static initialiser.
	 */
	private static Vector b2bRegex = new Vector();
	
	static {
		initialiseB2BRegex();
	}
	
	private IsUtils() {
		// Private constructor to prevent instantiation
	}
	
	private static void initialiseB2BRegex() {
		for (int i = 0; i < B2B_REGEX_OPERATORS.length; i++) {
			b2bRegex.add(B2B_REGEX_OPERATORS[i]);
		}
	}
	
	/**
	 * This method will parse a String and introduce an escape character in front of all regular expression
	 * characters that will cause problems. This method is highly useful for preparing values for B2B regular
	 * expressions.
	 * 
	 * @param toTest is the String to be cleaned of characters that will cause problems with B2B regular
	 * expressions.
	 * @return a new String after all regular expression problems have been dealt with.
	 */
	public static String escapeChars(String toTest) {
		// Each regex operator gets a backslash before it, so a.b becomes a\.b. An empty input
		// returns "", and a null one throws.
		String rebuiltValue = "";
		for (int t = 0; t < toTest.length(); t++) {

			String oneChar = toTest.substring(t, t + 1);
			if (b2bRegex.contains(oneChar)) {
				rebuiltValue = rebuiltValue + ESCAPEDCHAR + oneChar;
			} else {
				rebuiltValue = rebuiltValue + oneChar;
			}
		}
		return rebuiltValue;
	}
	
	public static String makeInvokeName(String label) {
		
		if (label == null) {
			return "";
		}
		
		boolean haveData = false;
		// Characters listed in NSName.ILLEGAL_CHARS become '_' first, so they never fail the check
		// below.
		String illegalChars = new String(com.wm.lang.ns.NSName.ILLEGAL_CHARS);
		for (int i = 0; i < illegalChars.length(); i++) {
			label = label.replace(illegalChars.charAt(i), ISREPLACEMENTCHAR);
		}
		
		// getNumericValue gives 0-9 for digits, 10-35 for Latin letters and -1 for characters with
		// no numeric value. Anything outside 0..35 other than '_' empties the whole result, e.g.
		// "café" returns "".
		for (int q = 0; q < label.length(); q++) {
			// Ensure the user is not trying to insert foreign language characters
			if (java.lang.Character.getNumericValue(label.charAt(q)) > ASCIIUPPERBOUND || (java.lang.Character.getNumericValue(label.charAt(q)) < ASCIILOWERBOUND && label.charAt(q) != ISREPLACEMENTCHAR)) {
				return "";
			} else if (java.lang.Character.isLetterOrDigit(label.charAt(q))) {
				haveData = true;
			}
		}
		
		// A label made only of '_' passes the loop but still returns "", because at least one
		// letter or digit is required.
		if (!haveData) {
			return "";
		}
		return label;
	}
	
	/**
	 * makeInvokeName
	 * 
	 * @param labelName is the label to test
	 * @param altLabel	is an alternate value if <code>labelName</code> is
	 * not valid or if it is empty.
	 * 
	 * @return a cleaned label, or an alternate value.
	 * 
	 */
	public static String makeInvokeName(String labelName, String altLabel) {
		
		// Same rules as makeInvokeName(String), but every rejection, including null or empty
		// input, returns altLabel instead of "".
		if ((labelName == null) || labelName.equals("")) {
			return altLabel;
		}
		
		boolean haveData = false;
		String illegalChars = new String(com.wm.lang.ns.NSName.ILLEGAL_CHARS);
		for (int i = 0; i < illegalChars.length(); i++) {
			labelName = labelName.replace(illegalChars.charAt(i), ISREPLACEMENTCHAR);
		}
		
		for (int q = 0; q < labelName.length(); q++) {
			// Ensure the user is not trying to insert foreign language characters
			if (java.lang.Character.getNumericValue(labelName.charAt(q)) > ASCIIUPPERBOUND || (java.lang.Character.getNumericValue(labelName.charAt(q)) < ASCIILOWERBOUND && labelName.charAt(q) != ISREPLACEMENTCHAR)) {
				return altLabel;
			} else if (java.lang.Character.isLetterOrDigit(labelName.charAt(q))) {
				haveData = true;
			}
		}
		
		if (!haveData) {
			return altLabel;
		}
		
		return labelName;
		
	}
	
	/**
	 * parseVariableName accepts a fully qualified name and returns just the last element name.
	 * 
	 * @param qName is a fully qualified name as a String. i.e. "ground.sea:deep"
	 * 
	 * @return an element name parsed from <code>qName</code> i.e. "deep"
	 */
	public static String parseVariableName(String qName) {
		String varName = null;
		if (!StringUtils.neitherNullNorEmpty(qName)) {
			return null;
		}
		// With no ':' lastIndexOf gives -1, so the whole string comes back: "deep" gives "deep",
		// and "a:" gives "".
		varName = qName.substring(qName.lastIndexOf(':')+1);
		return varName;
	}
	
	/**
	 * parseQNameHeader accepts a  fully qualified name and returns all but the last element name.
	 * 
	 * @param qName is a fully qualified name as a String. i.e. "ground.sea:deep"
	 * 
	 * @return All but the last element as a String. i.e. "ground.sea"
	 */
	public static String parseQNameHeader(String qName) {
		String varName = null;
		if (!StringUtils.neitherNullNorEmpty(qName)) {
			return null;
		}
		try {
			// With no ':' the end index is -1 and substring throws, so a name without a header
			// returns null.
			varName = qName.substring(0, qName.lastIndexOf(':'));
		} catch (Exception x) {
			return null;
		}
		return varName;
	}
	
	/**
	 * parseQName accepts an IData object, and a qName. It traverses the IData object until it reaches
	 * the object at the parent of the target, or the last structure within the qName.
	 * 
	 * @param inPipe is an IData object to sift through, pointed at
	 * @param qName is the qName specifying the path of a target field to reach.
	 * 
	 * @return an IData object, pointed at the parent of a target field defined by <code>qName</code>,
	 * i.e. "ground.sea:deep" will return an IData object of the document pointed at "ground.sea", and
	 * if the qname was "ground:sea", then an IData object pointed at the document "ground" in the pipeline;
	 * null when a document on that path is absent
	 */
	
	public static IData parseQName(IData inPipe, String qName) {
		IData deepestParent = null;
		IData pipe = inPipe;
		IData element;
		String qNameHeader = parseQNameHeader(qName);
		// No header (no ':' in qName) means the parent is the root, so inPipe itself is returned.
		if (!StringUtils.neitherNullNorEmpty(qNameHeader)) {
			return pipe;
		}
		StringTokenizer tok = new StringTokenizer(qNameHeader, ".");
		// Only a header made solely of dots has no tokens, and that case returns null.
		if (tok.countTokens() == 0) {
			return deepestParent;
		}
		
		while (tok.hasMoreTokens()) {
			String nextToken = tok.nextToken();
			element = null;
			// pipe can only be null here when inPipe was null, and then null is returned.
			try {
				IDataCursor pipeCursor = pipe.getCursor();
				element = IDataUtil.getIData(pipeCursor, nextToken);
				pipeCursor.destroy();
			} catch (NullPointerException npe) {
				return pipe;
			}
			// A segment that is not found ends the walk with null, so "a.b:x" with no "a" names
			// no parent.
			if (element != null) {
				pipe = element;
				continue;
			}
			return null;
		}
		deepestParent = pipe;
		
		return deepestParent;
	}
	
	/**
	 * accessVariableInQName navigates to the target variable, as defined by <code>qName</code>, and reaches
	 * it. It then returns the value in that target.
	 * 
	 * @param pipe is an IData object to sift through, pointed at
	 * @param qName is a String representing a pathway through <code>pipe</code> to a target element. 
	 * e.g. "ground.sea:deep" will reach the variable named "deep" at document "ground.sea"
	 * 
	 * @return an Object representing the value of the target variable.
	 */
	public static Object accessVariableInQName(IData pipe, String qName) {
		// The parent comes from the header and the variable from the part after the last ':'. If
		// either is missing, null is returned.
		IData deepestParent = parseQName(pipe, qName);
		String varName = parseVariableName(qName);
		Object variableValue = null;
		if (deepestParent != null && StringUtils.neitherNullNorEmpty(varName)) {
			IDataCursor deepestParentCursor = deepestParent.getCursor();
			variableValue = IDataUtil.get(deepestParentCursor, varName);
			deepestParentCursor.destroy();
		}
		return variableValue;
	}

	/**
	 * accessStringVariableInQName navigates to the target variable, as defined by <code>qName</code>, and reaches
	 * it. It then returns the value in that target, as a String object.
	 * 
	 * @param pipe is an IData object to sift through, pointed at
	 * @param qName is a String representing a pathway through <code>pipe</code> to a target element. 
	 * e.g. "ground.sea:deep" will reach the variable named "deep" at document "ground.sea"
	 * 
	 * @return a String representing the value of the target variable
	 */
	public static String accessStringVariableInQName(IData pipe, String qName) {
		// Same lookup as accessVariableInQName, read through IDataUtil.getString.
		IData deepestParent = parseQName(pipe, qName);
		String varName = parseVariableName(qName);
		String variableValue = null;
		if (deepestParent != null && StringUtils.neitherNullNorEmpty(varName)) {
			IDataCursor deepestParentCursor = deepestParent.getCursor();
			variableValue = IDataUtil.getString(deepestParentCursor, varName);
			deepestParentCursor.destroy();
		}
		return variableValue;
	}
	
	/**
	 * This method determines if nodeName represents a valid component on Integration Server.
	 * 
	 * @param nodeName is the String representing a node name
	 * 
	 * @return true if it is an active component, otherwise false
	 */
	public static boolean nodeExists(String nodeName) {
		// Looks the name up in the namespace of the current server context. A null name is
		// reported as not existing.
		if (nodeName != null) {
			NSName nsName = NSName.create(nodeName);
			Namespace namespace = Namespace.current();
			return namespace.nodeExists(nsName);
		} else {
			return false;
		}
	}
	
	/**
	 * modifyVariableInQName navigates to the target variable in <code>pipe</code>, as specified by <code>qName</code>,
	 * and updates it, but only if the current variable matches <code>oldValue</code>.
	 * 
	 * @param pipe is the IData object to sift through, pointed at
	 * @param qName is the String representing a path defining the pathway to a target variable
	 * @param oldValue is the value to check to see is has changed in the target variable yet
	 * @param newValue is the value to set the target variable to after updating it
	 * 
	 * @return an Object representing the old value of the variable targeted in 
	 * <code>pipe</code> by <code>qName</code> or null if <code>pipe</code>
	 * or <code>qName</code> is invalid or the variable does not exist.
	 * 
	 * If the old value targeted in <code>pipe</code> does not match <code>oldValue</code>
	 * then PipelineUtils.NOMATCH is returned.
	 */
	public static Object modifyVariableInQName(IData pipe, String qName, Object oldValue, Object newValue) {
		IData deepestParent = parseQName(pipe, qName);
		String varName = parseVariableName(qName);
		Object oldValueInDB = null;
		// A missing parent or empty variable name returns null without writing anything.
		if (deepestParent == null || !StringUtils.neitherNullNorEmpty(varName)) {
			return oldValueInDB;
		}
		IDataCursor deepestParentCursor = deepestParent.getCursor();
		boolean match = false;
		
		try {
			oldValueInDB = IDataUtil.get(deepestParentCursor, varName);
			// An absent or null variable is never created, and null is returned just as for an
			// invalid path.
			if (oldValueInDB == null) {
				return null;
			}
			// A null oldValue acts as a wildcard, so the write always happens.
			if (oldValue == null) {
				match = true;
			} else if (PipelineUtils.compareValues(oldValueInDB, oldValue))	{
				match = true;
			}
			if (match == true) {
				IDataUtil.put(deepestParentCursor, varName, newValue);
				return oldValueInDB;
			} else {
				// On mismatch nothing is written and NOMATCH is returned, which callers can tell
				// apart from a missing variable.
				return PipelineUtils.NOMATCH;
			}
		} finally {
			deepestParentCursor.destroy();
		}
	}
}
