// Stand-in for the host API: the configuration of functional aliases, pools and drivers.
package com.wm.jdbc;

public interface IJDBCConnPoolAdmin {
    IJDBCFunctionConfig getFunctionConfig(String functionalAlias);

    IJDBCConnPoolConfig getConnPoolConfig(String poolAlias);

    IJDBCDriverConfig getDriverConfig(Object driverAlias);
}
