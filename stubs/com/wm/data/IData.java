// Stand-in for the host API: a pipeline document, an ordered list of key/value pairs.
package com.wm.data;

public interface IData {
    IDataCursor getCursor();
}
