// Stand-in for the host API: a JDBC driver known to the server.
package com.wm.jdbc;

public interface IJDBCDriverConfig {
    String getDriverClass();
}
