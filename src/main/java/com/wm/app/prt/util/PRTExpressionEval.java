package com.wm.app.prt.util;

import com.wm.app.prt.ProcessException;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads pipeline values by path and evaluates the conditions of transitions.
 * <p>
 * A path names a pipeline variable through the documents that hold it, e.g. {@code order/items[0]/qty}:
 * segments are separated by '/', and a segment may end in one or more indexes {@code [n]} into an
 * array or a list. A missing key, a value that is not a document where one is needed, or an index
 * out of range gives null.
 * <p>
 * The condition language:
 * <pre>
 *   condition  := or
 *   or         := and ( "or" and )*
 *   and        := not ( "and" not )*
 *   not        := ( "not" | "!" ) not | comparison
 *   comparison := operand [ ( "==" | "!=" | "&lt;" | "&lt;=" | "&gt;" | "&gt;=" ) operand ]
 *   operand    := %path% | 'text' | "text" | number | true | false | null | ( condition )
 * </pre>
 * Keywords are case-insensitive; in a text literal a backslash takes the next character as is; a
 * number is digits with an optional leading '-' and an optional fraction. {@code %path%} is the
 * value getFieldUsingPath gives. An operand used as a condition on its own is true when it exists
 * and is not false or empty (Boolean false, the text "false" in any case, "", an empty array or
 * list); numbers and documents are true. Comparisons are numeric when both sides are numbers or
 * texts that parse as numbers, else they compare the texts of the values. null equals only null,
 * and an order comparison with null is false.
 */
public final class PRTExpressionEval {

	/** name followed by one or more [n] indexes. */
	private static final Pattern INDEXED = Pattern.compile("(.*?)((?:\\[\\d+\\])+)");
	private static final Pattern INDEX = Pattern.compile("\\[(\\d+)\\]");
	private static final List COMPARISONS = Arrays.asList(new String[] {"==", "!=", "<", "<=", ">", ">="});

	private PRTExpressionEval() {
	}

	/**
	 * The value at the given path in the pipeline (see the class comment), or null when there is
	 * none. The path may also be written in its condition form, between '%' signs.
	 */
	public static Object getFieldUsingPath(IData pipe, String path) {
		if (pipe == null || path == null) {
			return null;
		}
		String cleanPath = path.trim();
		if (cleanPath.length() > 1 && cleanPath.startsWith("%") && cleanPath.endsWith("%")) {
			cleanPath = cleanPath.substring(1, cleanPath.length() - 1);
		}
		Object current = pipe;
		String[] segments = cleanPath.split("/");
		for (int i = 0; i < segments.length && current != null; i++) {
			String segment = segments[i];
			if (segment.length() == 0) {
				continue;
			}
			String name = segment;
			String indexes = null;
			Matcher matcher = INDEXED.matcher(segment);
			if (matcher.matches()) {
				name = matcher.group(1);
				indexes = matcher.group(2);
			}
			if (name.length() > 0) {
				current = current instanceof IData ? lookup((IData) current, name) : null;
			}
			if (indexes != null) {
				Matcher index = INDEX.matcher(indexes);
				while (current != null && index.find()) {
					current = element(current, index.group(1));
				}
			}
		}
		return current;
	}

	private static Object lookup(IData doc, String key) {
		IDataCursor cur = doc.getCursor();
		Object value = cur.first(key) ? cur.getValue() : null;
		cur.destroy();
		return value;
	}

	private static Object element(Object container, String indexText) {
		int index;
		try {
			index = Integer.parseInt(indexText);
		} catch (NumberFormatException e) {
			return null;
		}
		if (container instanceof List) {
			List list = (List) container;
			return index < list.size() ? list.get(index) : null;
		}
		if (container.getClass().isArray()) {
			return index < Array.getLength(container) ? Array.get(container, index) : null;
		}
		return null;
	}

	/**
	 * Evaluates a transition condition against the pipeline (see the class comment). An empty or
	 * null condition is true.
	 *
	 * @throws ProcessException EXC_EVAL_ERROR with the condition, when it cannot be parsed
	 */
	public static boolean evaluate(String condition, IData pipe) throws ProcessException {
		if (condition == null || condition.trim().length() == 0) {
			return true;
		}
		try {
			Evaluator evaluator = new Evaluator(condition, pipe);
			Object value = evaluator.or();
			if (evaluator.peek() != null) {
				throw evaluator.error();
			}
			return truth(value);
		} catch (IllegalArgumentException e) {
			throw new ProcessException(e, PRTExceptionConstants.EXC_EVAL_ERROR, condition);
		}
	}

	/** True when the value exists and is not false or empty. */
	private static boolean truth(Object value) {
		if (value == null) {
			return false;
		}
		if (value instanceof Boolean) {
			return ((Boolean) value).booleanValue();
		}
		if (value instanceof String) {
			String s = (String) value;
			return s.length() > 0 && !s.equalsIgnoreCase("false");
		}
		if (value instanceof Collection) {
			return !((Collection) value).isEmpty();
		}
		if (value.getClass().isArray()) {
			return Array.getLength(value) > 0;
		}
		return true;
	}

	/** The value as a number, or null when it is neither a number nor a text holding one. */
	private static BigDecimal number(Object value) {
		try {
			if (value instanceof BigDecimal) {
				return (BigDecimal) value;
			}
			if (value instanceof Number || value instanceof String) {
				return new BigDecimal(value.toString().trim());
			}
		} catch (NumberFormatException e) {
			// not a number: compared as text
		}
		return null;
	}

	private static String text(Object value) {
		return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
	}

	private static boolean compare(Object left, String op, Object right) {
		if (left == null || right == null) {
			boolean bothNull = left == null && right == null;
			return op.equals("==") ? bothNull : op.equals("!=") ? !bothNull : false;
		}
		BigDecimal leftNumber = number(left);
		BigDecimal rightNumber = number(right);
		int order = leftNumber != null && rightNumber != null ? leftNumber.compareTo(rightNumber) : text(left).compareTo(text(right));
		if (op.equals("==")) {
			return order == 0;
		} else if (op.equals("!=")) {
			return order != 0;
		} else if (op.equals("<")) {
			return order < 0;
		} else if (op.equals("<=")) {
			return order <= 0;
		} else if (op.equals(">")) {
			return order > 0;
		}
		return order >= 0;
	}

	/**
	 * Tokenizes the condition, then parses and evaluates it in one recursive descent. A token is
	 * a String[]{kind, text}; kinds: "field", "text", "number", "word", "op" (also parentheses).
	 */
	private static class Evaluator {
		private final String condition;
		private final IData pipe;
		private final List tokens = new ArrayList();
		private int next;

		Evaluator(String condition, IData pipe) {
			this.condition = condition;
			this.pipe = pipe;
			tokenize();
		}

		IllegalArgumentException error() {
			return new IllegalArgumentException("cannot parse condition: " + condition);
		}

		private void tokenize() {
			int i = 0;
			int n = condition.length();
			while (i < n) {
				char c = condition.charAt(i);
				if (Character.isWhitespace(c)) {
					i++;
				} else if (c == '%') {
					int end = condition.indexOf('%', i + 1);
					if (end <= i + 1) {
						throw error();
					}
					tokens.add(new String[] {"field", condition.substring(i + 1, end)});
					i = end + 1;
				} else if (c == '\'' || c == '"') {
					StringBuffer buf = new StringBuffer();
					i++;
					while (i < n && condition.charAt(i) != c) {
						if (condition.charAt(i) == '\\' && i + 1 < n) {
							i++;
						}
						buf.append(condition.charAt(i++));
					}
					if (i >= n) {
						throw error();
					}
					tokens.add(new String[] {"text", buf.toString()});
					i++;
				} else if (Character.isDigit(c) || (c == '-' && i + 1 < n && Character.isDigit(condition.charAt(i + 1)))) {
					int start = i++;
					while (i < n && Character.isDigit(condition.charAt(i))) {
						i++;
					}
					if (i + 1 < n && condition.charAt(i) == '.' && Character.isDigit(condition.charAt(i + 1))) {
						i++;
						while (i < n && Character.isDigit(condition.charAt(i))) {
							i++;
						}
					}
					tokens.add(new String[] {"number", condition.substring(start, i)});
				} else if (Character.isLetter(c)) {
					int start = i;
					while (i < n && (Character.isLetterOrDigit(condition.charAt(i)) || condition.charAt(i) == '_')) {
						i++;
					}
					tokens.add(new String[] {"word", condition.substring(start, i).toLowerCase()});
				} else if (condition.startsWith("==", i) || condition.startsWith("!=", i)
					|| condition.startsWith("<=", i) || condition.startsWith(">=", i)) {
					tokens.add(new String[] {"op", condition.substring(i, i + 2)});
					i += 2;
				} else if ("<>!()".indexOf(c) >= 0) {
					tokens.add(new String[] {"op", String.valueOf(c)});
					i++;
				} else {
					throw error();
				}
			}
		}

		String[] peek() {
			return next < tokens.size() ? (String[]) tokens.get(next) : null;
		}

		private boolean at(String kind, String text) {
			String[] token = peek();
			return token != null && token[0].equals(kind) && token[1].equals(text);
		}

		Object or() {
			Object value = and();
			while (at("word", "or")) {
				next++;
				boolean right = truth(and());
				value = Boolean.valueOf(truth(value) || right);
			}
			return value;
		}

		private Object and() {
			Object value = not();
			while (at("word", "and")) {
				next++;
				boolean right = truth(not());
				value = Boolean.valueOf(truth(value) && right);
			}
			return value;
		}

		private Object not() {
			if (at("word", "not") || at("op", "!")) {
				next++;
				return Boolean.valueOf(!truth(not()));
			}
			Object left = operand();
			String[] token = peek();
			if (token != null && token[0].equals("op") && COMPARISONS.contains(token[1])) {
				next++;
				return Boolean.valueOf(compare(left, token[1], operand()));
			}
			return left;
		}

		private Object operand() {
			String[] token = peek();
			if (token == null) {
				throw error();
			}
			next++;
			String kind = token[0];
			String text = token[1];
			if (kind.equals("field")) {
				return getFieldUsingPath(pipe, text);
			} else if (kind.equals("text")) {
				return text;
			} else if (kind.equals("number")) {
				return new BigDecimal(text);
			} else if (kind.equals("word") && text.equals("true")) {
				return Boolean.TRUE;
			} else if (kind.equals("word") && text.equals("false")) {
				return Boolean.FALSE;
			} else if (kind.equals("word") && text.equals("null")) {
				return null;
			} else if (kind.equals("op") && text.equals("(")) {
				Object value = or();
				if (!at("op", ")")) {
					throw error();
				}
				next++;
				return value;
			}
			throw error();
		}
	}
}
