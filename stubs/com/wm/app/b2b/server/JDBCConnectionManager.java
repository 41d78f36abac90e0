// Stand-in for the host API: the JDBC pools behind the functional aliases (ProcessEngine,
// ProcessAudit, ISCoreAudit, CentralUsers). Settings come from config/jdbc.cnf under the server
// root: url, user and password for every alias, or <alias>.url, <alias>.user and <alias>.password
// for one. A pool whose database cannot be reached throws the driver's SQLException. The first time a
// pool meets a database without the package's tables (or without the database itself) it creates
// them from the schema script shipped with the package.
package com.wm.app.b2b.server;

import com.wm.jdbc.IJDBCConnPoolAdmin;
import com.wm.jdbc.IJDBCConnPoolConfig;
import com.wm.jdbc.IJDBCDriverConfig;
import com.wm.jdbc.IJDBCFunctionConfig;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class JDBCConnectionManager {
    public static final String DEFAULT_URL = "jdbc:postgresql://127.0.0.1:5432/wmprt";
    private static final String SCHEMA = "/sql/postgresql.sql";

    private static final Map<String, Deque<Connection>> idle = new HashMap<>();
    private static final Map<Connection, Map<String, PreparedStatement>> statements = new HashMap<>();
    private static final Set<String> checkedUrls = new HashSet<>();

    private static Properties settings() {
        Properties props = new Properties();
        File file = new File(Server.getRoot(), "config/jdbc.cnf");
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                props.load(in);
            } catch (IOException e) {
                // an unreadable file gives the defaults
            }
        }
        return props;
    }

    private static String setting(String alias, String key, String defaultValue) {
        Properties props = settings();
        return props.getProperty(alias + "." + key, props.getProperty(key, defaultValue));
    }

    public static synchronized Connection getConnection(String alias) throws SQLException {
        Deque<Connection> free = idle.computeIfAbsent(alias, a -> new ArrayDeque<>());
        while (!free.isEmpty()) {
            Connection conn = free.pop();
            if (!conn.isClosed()) {
                return conn;
            }
            statements.remove(conn);
        }
        String url = setting(alias, "url", DEFAULT_URL);
        Connection conn;
        try {
            conn = DriverManager.getConnection(url, setting(alias, "user", "postgres"), setting(alias, "password", ""));
        } catch (SQLException e) {
            if (!"3D000".equals(e.getSQLState()) || checkedUrls.contains(url)) {
                throw e;
            }
            createDatabase(alias, url);
            conn = DriverManager.getConnection(url, setting(alias, "user", "postgres"), setting(alias, "password", ""));
        }
        if (checkedUrls.add(url)) {
            installSchema(conn);
        }
        return conn;
    }

    /** Creates the missing database of the URL, connected to the server's postgres database. */
    private static void createDatabase(String alias, String url) throws SQLException {
        int slash = url.lastIndexOf('/');
        int end = url.indexOf('?', slash);
        String name = url.substring(slash + 1, end < 0 ? url.length() : end);
        String base = url.substring(0, slash + 1) + "postgres";
        try (Connection conn = DriverManager.getConnection(base, setting(alias, "user", "postgres"), setting(alias, "password", ""));
             Statement stmt = conn.createStatement()) {
            stmt.execute("create database \"" + name.replace("\"", "") + "\"");
        }
    }

    private static void installSchema(Connection conn) throws SQLException {
        try (ResultSet tables = conn.getMetaData().getTables(null, null, "prtprocess", null)) {
            if (tables.next()) {
                return;
            }
        }
        try (InputStream in = JDBCConnectionManager.class.getResourceAsStream(SCHEMA);
             Statement stmt = conn.createStatement()) {
            if (in == null) {
                throw new SQLException("schema script " + SCHEMA + " is missing");
            }
            for (String sql : splitScript(in)) {
                stmt.execute(sql);
            }
            System.out.println("Created the database schema from " + SCHEMA);
        } catch (IOException e) {
            throw new SQLException(e);
        }
    }

    /** Statements end with ';' at the end of a line, outside $$-quoted bodies. */
    static Iterable<String> splitScript(InputStream in) throws IOException {
        java.util.List<String> result = new java.util.ArrayList<>();
        StringBuilder current = new StringBuilder();
        boolean inBody = false;
        BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        for (String line; (line = reader.readLine()) != null; ) {
            if (!inBody && (line.trim().startsWith("--") || line.isBlank())) {
                continue;
            }
            current.append(line).append('\n');
            if ((line.split("\\$\\$", -1).length - 1) % 2 == 1) {
                inBody = !inBody;
            }
            if (!inBody && line.trim().endsWith(";")) {
                String sql = current.toString().trim();
                result.add(sql.substring(0, sql.length() - 1));
                current.setLength(0);
            }
        }
        return result;
    }

    public static synchronized void releaseConnection(String alias, Connection conn) {
        idle.computeIfAbsent(alias, a -> new ArrayDeque<>()).push(conn);
    }

    public static synchronized void removeConnection(String alias, Connection conn) throws SQLException {
        statements.remove(conn);
        conn.close();
    }

    /** Closes the idle connections of the pool, so the next request opens a new one. */
    public static synchronized void reinitPool(String alias) throws SQLException {
        Deque<Connection> free = idle.remove(alias);
        if (free != null) {
            for (Connection conn : free) {
                statements.remove(conn);
                conn.close();
            }
        }
    }

    public static synchronized Object getCacheStatement(String alias, String handle, Connection conn) {
        Map<String, PreparedStatement> cache = statements.get(conn);
        return cache == null ? null : cache.get(handle);
    }

    public static synchronized void addCacheStatement(String alias, String handle, Connection conn, PreparedStatement stmt) {
        statements.computeIfAbsent(conn, c -> new HashMap<>()).put(handle, stmt);
    }

    public static IJDBCConnPoolAdmin getConnPoolAdmin() {
        return new IJDBCConnPoolAdmin() {
            public IJDBCFunctionConfig getFunctionConfig(String functionalAlias) {
                return () -> functionalAlias;
            }

            public IJDBCConnPoolConfig getConnPoolConfig(String pool) {
                return new IJDBCConnPoolConfig() {
                    /** The class of the JDBC driver that serves the URL. */
                    public String getDriverAlias() {
                        try {
                            return DriverManager.getDriver(getURL()).getClass().getName();
                        } catch (SQLException e) {
                            return null;
                        }
                    }

                    public String getURL() {
                        return setting(pool, "url", DEFAULT_URL);
                    }

                    public String getUserid() {
                        return setting(pool, "user", "postgres");
                    }

                    public String getPassword() {
                        return setting(pool, "password", "");
                    }
                };
            }

            public IJDBCDriverConfig getDriverConfig(Object driverAlias) {
                return () -> (String) driverAlias;
            }
        };
    }
}
