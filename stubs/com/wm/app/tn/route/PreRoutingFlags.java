// Stand-in for the trading-partner server: the routing options of a business document.
package com.wm.app.tn.route;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataCodable;

/** Its document form has one key, persistOption ("no" means the document is not stored). */
public class PreRoutingFlags implements IDataCodable {
    private String persist;

    public PreRoutingFlags() {
    }

    public String getPersist() {
        return persist;
    }

    public IData getIData() {
        return IDataFactory.create(new Object[][] {{"persistOption", persist}});
    }

    public void setIData(IData data) {
        IDataCursor c = data.getCursor();
        persist = IDataUtil.getString(c, "persistOption");
        c.destroy();
    }
}
