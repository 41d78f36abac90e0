// Stand-in for the host API: a functional alias and the connection pool it is bound to.
package com.wm.jdbc;

public interface IJDBCFunctionConfig {
    String getConnPoolAlias();
}
