// Stand-in for the host API: information on the server's packages.
package wm.server;

import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.List;

/** Packages carry no manifest here: each listed package is enabled, at version 1.0, with no fixes. */
public class packages {
    private static final String VERSION = "1.0";

    /**
     * package (optional) => version, enabled, patchlist of that package; without package =>
     * packages, a list of {name, version, enabled}.
     */
    public static void packageInfo(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        try {
            String wanted = IDataUtil.getString(c, "package");
            List<IData> list = new ArrayList<>();
            for (Package pkg : PackageManager.getAllPackages()) {
                if (wanted == null) {
                    list.add(IDataFactory.create(new Object[][] {
                            {"name", pkg.getName()}, {"version", VERSION}, {"enabled", "true"}}));
                } else if (wanted.equals(pkg.getName())) {
                    IDataUtil.put(c, "version", VERSION);
                    IDataUtil.put(c, "enabled", "true");
                    IDataUtil.put(c, "patchlist", new IData[0]);
                    return;
                }
            }
            if (wanted != null) {
                throw new ServiceException("Package " + wanted + " does not exist");
            }
            IDataUtil.put(c, "packages", list.toArray(new IData[0]));
        } finally {
            c.destroy();
        }
    }
}
