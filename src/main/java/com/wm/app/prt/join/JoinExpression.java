package com.wm.app.prt.join;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataCodable;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * The join of a step: which of the events queued for the step let it run. A plain expression is
 * a leaf, naming one event type (a transition's type, a document type), an AND of kids or an OR
 * of kids; JoinExpressionXor is the exclusive form.
 * <p>
 * evaluate(receivedEvents, state) takes the events at the head of the step's queue as the values
 * of receivedEvents: their EventIdentifiers, whose toString is the event type (the keys are not
 * read). state is the step's join state map (StepState.getJoinState()), where exclusive-or
 * joins keep their entries.
 * <ul>
 * <li>A leaf is satisfied when events of its type are queued; they are all its matches.</li>
 * <li>An AND is satisfied when all its kids are, an OR when at least one is; the matches are
 * those of the satisfied kids. When the expression is not satisfied, it has no matches.</li>
 * <li>Every kid is evaluated each time; the drops and the dirty flag of every kid are kept.</li>
 * </ul>
 * The string form, as a fragment file holds it and as parse reads it:
 * <pre>
 *   leaf:      the event type, e.g. S1 or orders:Order (no blanks and none of ( ) &amp; | ^)
 *   prefix:    (and k1 k2 ...)   (or k1 k2 ...)   (xor:ID[:TIMEOUT] k1 k2 ...)
 *   infix:     S1 &amp; S2     S1 | S2     S1 ^ S2     with parentheses for grouping;
 *              &amp; binds tighter than ^, ^ tighter than |
 * </pre>
 * getStringRep writes the prefix form (a one-kid AND or OR writes just its kid), so a string
 * parsed and written again reads back the same. An infix xor gets the id "x" plus its number in
 * the expression (x1, x2, ...; skipping ids that a prefix xor of the text names) and no timeout
 * (JoinExpressionXor's default of six weeks).
 */
public class JoinExpression implements IDataCodable {
    private static final String AND = "and";
    private static final String OR = "or";
    private static final String XOR_PREFIX = "xor:";

    /** Key of the string form in getIData. */
    private static final String EXPRESSION = "expression";

    /** AND or OR; null for a leaf. */
    private String op;
    /** The event type of a leaf. */
    private String eventType;
    private List kids;

    /**
     * An AND without kids until setKids or setIData gives it some. An expression without kids
     * names no event and is never satisfied.
     */
    public JoinExpression() {
        op = AND;
        kids = new ArrayList();
    }

    /** A leaf waiting for an event of the given type. */
    private JoinExpression(String eventType) {
        this.eventType = eventType;
    }

    private JoinExpression(String op, List kids) {
        this.op = op;
        this.kids = kids;
    }

    /**
     * Builds the expression from its string form (see the class comment). The root of the result
     * is always of this class, never a subclass: a root xor is held as the only kid of an OR, so
     * the coders, which rebuild a value through its public no-arg constructor, can rebuild it.
     *
     * @throws IllegalArgumentException when the text is not a join expression
     */
    public static JoinExpression parse(String text) {
        Parser parser = new Parser(text);
        JoinExpression root = parser.infixOr();
        if (parser.peek() != null) {
            throw parser.error();
        }
        if (root.getClass() != JoinExpression.class) {
            List only = new ArrayList();
            only.add(root);
            root = new JoinExpression(OR, only);
        }
        return root;
    }

    /** Replaces the kids (JoinExpressions) of an AND or OR. */
    public void setKids(List kids) {
        this.kids = kids;
        if (op == null) {
            op = AND;
            eventType = null;
        }
    }

    public JoinResult evaluate(Map receivedEvents, Map state) {
        JoinResult result = new JoinResult();
        if (op == null) {
            Iterator iter = receivedEvents.values().iterator();
            while (iter.hasNext()) {
                Object event = iter.next();
                if (event != null && event.toString().equals(eventType)) {
                    result.getMatches().add(event);
                }
            }
            if (!result.getMatches().isEmpty()) {
                result.setSatisfied();
            }
            return result;
        }

        List kidResults = new ArrayList();
        int satisfiedKids = 0;
        for (int i = 0; i < kids.size(); i++) {
            JoinResult kidResult = ((JoinExpression) kids.get(i)).evaluate(receivedEvents, state);
            kidResults.add(kidResult);
            if (kidResult.isSatisfied()) {
                satisfiedKids++;
            }
        }
        boolean satisfied = OR.equals(op) ? satisfiedKids > 0 : satisfiedKids > 0 && satisfiedKids == kids.size();
        for (int i = 0; i < kidResults.size(); i++) {
            JoinResult kidResult = (JoinResult) kidResults.get(i);
            if (satisfied && kidResult.isSatisfied()) {
                result.copyAll(kidResult);
            } else {
                result.copyDrops(kidResult);
            }
        }
        if (satisfied) {
            result.setSatisfied();
        }
        return result;
    }

    /** The event types the join's leaves wait for. */
    public Set<String> getEventTypes() {
        Set<String> types = new HashSet<String>();
        for (String token : getStringRep().split("[\\s()]+")) {
            if (token.length() > 0 && !token.equals(AND) && !token.equals(OR) && !token.startsWith(XOR_PREFIX)) {
                types.add(token);
            }
        }
        return types;
    }

    public String getStringRep() {
        if (op == null) {
            return eventType;
        }
        if (kids.size() == 1) {
            return kids.get(0).toString();
        }
        StringBuffer buf = new StringBuffer();
        buf.append('(').append(op);
        for (int i = 0; i < kids.size(); i++) {
            buf.append(' ').append(kids.get(i));
        }
        buf.append(')');
        return buf.toString();
    }

    /** The string form; JoinExpressionXor writes its kids through this. */
    @Override
    public String toString() {
        return getStringRep();
    }

    /** A document with the one key "expression" holding getStringRep(). */
    @Override
    public IData getIData() {
        return IDataFactory.create(new Object[][]{{EXPRESSION, getStringRep()}});
    }

    /**
     * Takes the expression parsed from the document's "expression" string; a missing key keeps the
     * current expression.
     *
     * @throws IllegalArgumentException when the string is not a join expression
     */
    @Override
    public void setIData(IData data) {
        IDataCursor cur = data.getCursor();
        String text = cur.first(EXPRESSION) ? (String) cur.getValue() : null;
        cur.destroy();
        if (text != null) {
            JoinExpression parsed = parse(text);
            op = parsed.op;
            eventType = parsed.eventType;
            kids = parsed.kids;
        }
    }

    /** Reads the string form: a recursive descent over the tokens ( ) &amp; | ^ and words. */
    private static class Parser {
        private static final String SPECIALS = "()&|^";
        private final String text;
        private int pos;
        private int xorCount;

        Parser(String text) {
            if (text == null) {
                throw new IllegalArgumentException("no join expression");
            }
            this.text = text;
        }

        /** The next token without taking it, null at the end. */
        String peek() {
            int save = pos;
            String token = next();
            pos = save;
            return token;
        }

        String next() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
                pos++;
            }
            if (pos >= text.length()) {
                return null;
            }
            int start = pos;
            if (SPECIALS.indexOf(text.charAt(pos)) >= 0) {
                pos++;
            } else {
                while (pos < text.length() && !Character.isWhitespace(text.charAt(pos))
                    && SPECIALS.indexOf(text.charAt(pos)) < 0) {
                    pos++;
                }
            }
            return text.substring(start, pos);
        }

        IllegalArgumentException error() {
            return new IllegalArgumentException("not a join expression at position " + pos + ": " + text);
        }

        JoinExpression infixOr() {
            List kids = new ArrayList();
            kids.add(infixXor());
            while ("|".equals(peek())) {
                next();
                kids.add(infixXor());
            }
            return kids.size() == 1 ? (JoinExpression) kids.get(0) : new JoinExpression(OR, kids);
        }

        JoinExpression infixXor() {
            List kids = new ArrayList();
            kids.add(infixAnd());
            while ("^".equals(peek())) {
                next();
                kids.add(infixAnd());
            }
            if (kids.size() == 1) {
                return (JoinExpression) kids.get(0);
            }
            String id;
            do {
                id = "x" + (++xorCount);
            } while (Pattern.compile(XOR_PREFIX + id + "(?![^\\s()&|^:])").matcher(text).find());
            JoinExpression xor = new JoinExpressionXor(id, 0);
            xor.setKids(kids);
            return xor;
        }

        JoinExpression infixAnd() {
            List kids = new ArrayList();
            kids.add(primary());
            while ("&".equals(peek())) {
                next();
                kids.add(primary());
            }
            return kids.size() == 1 ? (JoinExpression) kids.get(0) : new JoinExpression(AND, kids);
        }

        /** A leaf, a prefix form, or an infix expression in parentheses. */
        JoinExpression primary() {
            String token = next();
            if (token == null || ")&|^".indexOf(token.charAt(0)) >= 0) {
                throw error();
            }
            if (!"(".equals(token)) {
                return new JoinExpression(token);
            }
            int afterParen = pos;
            String word = next();
            String following = peek();
            boolean prefix = word != null && (word.equals(AND) || word.equals(OR) || word.startsWith(XOR_PREFIX))
                && (following == null || "&|^".indexOf(following.charAt(0)) < 0);
            JoinExpression expr;
            if (prefix) {
                List kids = new ArrayList();
                while (peek() != null && !")".equals(peek())) {
                    kids.add(primary());
                }
                expr = word.startsWith(XOR_PREFIX) ? newXor(word.substring(XOR_PREFIX.length())) : new JoinExpression(word, null);
                expr.setKids(kids);
            } else {
                pos = afterParen;
                expr = infixOr();
            }
            if (!")".equals(next())) {
                throw error();
            }
            return expr;
        }

        /** From "ID" or "ID:TIMEOUT" (milliseconds). */
        JoinExpression newXor(String spec) {
            int colon = spec.indexOf(':');
            String id = colon < 0 ? spec : spec.substring(0, colon);
            long timeout = 0;
            if (colon >= 0) {
                try {
                    timeout = Long.parseLong(spec.substring(colon + 1));
                } catch (NumberFormatException e) {
                    throw error();
                }
            }
            if (id.length() == 0) {
                throw error();
            }
            return new JoinExpressionXor(id, timeout);
        }
    }
}
