// Stand-in for the host API: an object that stores itself as a pipeline document.
package com.wm.util.coder;

import com.wm.data.IData;

/**
 * The coders write the class name and getIData(), and rebuild the object by loading the class by
 * name, calling its public no-arg constructor and then setIData.
 */
public interface IDataCodable {
    IData getIData();

    void setIData(IData data);
}
