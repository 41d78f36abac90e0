// Stand-in for the host API: a cursor over the key/value pairs of an IData.
package com.wm.data;

public interface IDataCursor {
    /** Moves to the first pair with this key; false when there is none. */
    boolean first(String key);

    /** Moves to the next pair; false past the last one. */
    boolean next();

    /** Moves to the last pair; false when the document is empty. */
    boolean last();

    String getKey();

    Object getValue();

    void setValue(Object value);

    /** Removes the current pair; the cursor then stands before the pair that followed it. */
    boolean delete();

    /** Inserts a pair after the current one (at the end when none is current) and moves to it. */
    void insertAfter(String key, Object value);

    void destroy();
}
