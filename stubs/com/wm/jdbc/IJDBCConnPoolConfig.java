// Stand-in for the host API: the settings of a connection pool.
package com.wm.jdbc;

public interface IJDBCConnPoolConfig {
    String getDriverAlias();

    String getURL();

    String getUserid();

    String getPassword();
}
