// Stand-in for the host API: invoking a service on another server, through a named alias.
package pub;

import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

import java.util.HashSet;
import java.util.Set;

/**
 * Remote servers are not rebuilt. No alias is known until one is added, and an added alias stands
 * for this same server, so the service runs here.
 */
public class remote {
    private static final Set<String> aliases = new HashSet<>();

    public static synchronized void addAlias(String alias) {
        aliases.add(alias);
    }

    private static synchronized boolean known(String alias) {
        return aliases.contains(alias);
    }

    /** $alias, $service and the service's inputs => the service's outputs. */
    public static void invoke(IData pipeline) throws ServiceException {
        IDataCursor c = pipeline.getCursor();
        String alias = IDataUtil.getString(c, "$alias");
        String service = IDataUtil.getString(c, "$service");
        c.destroy();
        if (alias == null || !known(alias)) {
            throw new ServiceException("Remote server alias " + alias + " is not defined");
        }
        if (service == null) {
            throw new ServiceException("Missing input: $service");
        }
        try {
            IData out = Service.doInvoke(NSName.create(service), pipeline);
            if (out != pipeline) {
                IDataUtil.merge(out, pipeline);
            }
        } catch (ServiceException e) {
            throw e;
        } catch (Exception e) {
            throw new ServiceException(e);
        }
    }
}
