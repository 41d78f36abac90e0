package com.wm.app.prt;

import com.wm.app.b2b.server.Main;
import com.wm.app.b2b.server.Service;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * The server the tests run against, started once as the host starts it: its root is the
 * working directory of the tests (target/test-server), its pools point at a PostgreSQL database of
 * its own, which gets the package's schema on first use and is dropped when the tests end, and
 * it holds the test packages of src/test/resources/packages (their triggers and fragments; their
 * services are classes on the test class path, such as prttest.svc).
 */
public final class TestServer {

    public static final File ROOT = new File(System.getProperty("user.dir")).getAbsoluteFile();
    public static final String DATABASE = "prt_test_" + ProcessHandle.current().pid();

    static {
        try {
            for (String dir : new String[] {"config", "packages"}) {
                delete(new File(ROOT, dir).toPath());
            }
            new File(ROOT, "config").mkdirs();
            new File(ROOT, "packages/WmPRT/config").mkdirs();
            Files.writeString(new File(ROOT, "config/jdbc.cnf").toPath(),
                "url=jdbc:postgresql://127.0.0.1:5432/" + DATABASE + "\n");
            Files.writeString(new File(ROOT, "packages/WmPRT/config/prt.cnf").toPath(),
                "watt.prt.uploadMetadata=true\n");
            copy(Path.of(TestServer.class.getResource("/packages").toURI()), new File(ROOT, "packages").toPath());
            Runtime.getRuntime().addShutdownHook(new Thread(TestServer::dropDatabase));
            Main.start(ROOT);
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    private TestServer() {
    }

    /** Makes sure the server is started. */
    public static void init() {
    }

    /** Invokes the service by name, as a client of the server does, and returns its output. */
    public static IData invoke(String service, Object[][] input) throws Exception {
        int colon = service.indexOf(':');
        return Service.doInvoke(service.substring(0, colon), service.substring(colon + 1), IDataFactory.create(input));
    }

    public static Object get(IData doc, String key) {
        IDataCursor cursor = doc.getCursor();
        Object value = IDataUtil.get(cursor, key);
        cursor.destroy();
        return value;
    }

    /** Publishes the document locally; the triggers that subscribe to its type receive it. */
    public static void publish(String documentType, Object[][] document) throws Exception {
        invoke("pub.publish:publish", new Object[][] {{"documentTypeName", documentType},
            {"document", IDataFactory.create(document)}});
    }

    /** Waits up to ten seconds for the condition. */
    public static boolean await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }

    private static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private static void delete(Path dir) throws IOException {
        if (Files.exists(dir)) {
            try (Stream<Path> files = Files.walk(dir)) {
                files.sorted(Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
            }
        }
    }

    private static void dropDatabase() {
        try (Connection conn = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:5432/postgres", "postgres", "");
             Statement stmt = conn.createStatement()) {
            stmt.execute("drop database if exists " + DATABASE + " with (force)");
        } catch (SQLException e) {
            System.err.println("Could not drop " + DATABASE + ": " + e.getMessage());
        }
    }
}
