// Stand-in for the host: starts a server on a server root, loads the package WmPRT (its triggers,
// its JDBC pools, then its startup service), runs one service call per line of standard input and prints each
// output pipeline, and at the end of input lets the work on its threads finish, then runs the package's
// shutdown service.
//   folder:service key=value key2="value with spaces" ...
//   folder:service @input.xml        (a pipeline encoded with the XML coder)
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.dispatcher.trigger.TriggerFacade;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.lang.ns.NSName;
import com.wm.util.Values;
import com.wm.util.coder.IDataXMLCoder;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Main {
    static final String PACKAGE = "WmPRT";
    static final String STARTUP = "wm.prt.admin:startup";
    static final String SHUTDOWN = "wm.prt.admin:shutdown";
    private static final Pattern ARG = Pattern.compile("(\\S+?)=(?:\"([^\"]*)\"|(\\S*))");

    public static void main(String[] args) throws IOException {
        start(new File(args.length > 0 ? args[0] : "."));
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] parts = line.split("\\s+", 2);
            try {
                IData output = call(parts[0], parseInput(parts.length > 1 ? parts[1] : ""));
                if (output != null) {
                    System.out.print(format(output, ""));
                }
            } catch (Exception e) {
                System.out.println("ERROR " + parts[0] + ": " + e.getMessage());
            }
            System.out.println("--");
        }
        try {
            ThreadManager.awaitIdle();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        try {
            call(SHUTDOWN, new Values());
        } catch (Exception e) {
            System.out.println("ERROR " + SHUTDOWN + ": " + e.getMessage());
        }
        System.exit(0);
    }

    /** Starts the server on the root: the package's folders, triggers and pools, then its startup service. */
    public static void start(File root) throws IOException {
        Server.setRoot(root);
        for (String dir : new String[] {"config", "pub", "log"}) {
            new File(Server.getResources().getPackageDir(PACKAGE), dir).mkdirs();
        }
        loadTriggers(PACKAGE, Main.class.getResourceAsStream("/" + PACKAGE + "/triggers.txt"));
        for (Package pkg : PackageManager.getAllPackages()) {
            File file = new File(Server.getResources().getPackageDir(pkg.getName()), "triggers.txt");
            if (file.isFile()) {
                loadTriggers(pkg.getName(), new FileInputStream(file));
            }
        }
        for (String alias : new String[] {"ProcessEngine", "ProcessAudit"}) {
            try {
                JDBCConnectionManager.releaseConnection(alias, JDBCConnectionManager.getConnection(alias));
            } catch (SQLException e) {
                System.out.println("JDBC pool " + alias + " is not available: " + e.getMessage());
            }
        }
        try {
            call(STARTUP, new Values());
        } catch (IOException e) {
            System.out.println("ERROR " + STARTUP + ": " + e.getMessage());
        }
        Server.startupComplete();
    }

    /** Invokes the service; a missing one is reported and answers null. */
    static IData call(String service, IData input) throws IOException {
        NSName name = NSName.create(service);
        if (Service.findService(name) == null) {
            System.out.println("Service " + service + " is missing");
            return null;
        }
        try {
            return Service.doInvoke(name, input);
        } catch (Exception e) {
            throw new IOException(e.getMessage() == null ? e.toString() : e.getMessage(), e);
        }
    }

    static IData parseInput(String text) throws IOException {
        if (text.startsWith("@")) {
            try (InputStream in = new FileInputStream(text.substring(1).trim())) {
                return new IDataXMLCoder().decode(in);
            }
        }
        Values input = new Values();
        Matcher m = ARG.matcher(text);
        while (m.find()) {
            input.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
        }
        return input;
    }

    /** One line a trigger: name, document type(s) separated by commas, service, and "jms" for a JMS trigger. */
    static void loadTriggers(String pkg, InputStream in) throws IOException {
        if (in == null) {
            return;
        }
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                String[] f = line.trim().split("\\s+");
                if (f.length >= 3 && !f[0].startsWith("#")) {
                    List<String> types = Arrays.asList(f[1].split(","));
                    TriggerFacade.register(f[0], types, f[2], f.length > 3 && f[3].equals("jms"));
                }
            }
        }
    }

    static String format(IData doc, String indent) {
        StringBuilder out = new StringBuilder();
        IDataCursor c = doc.getCursor();
        while (c.next()) {
            out.append(indent).append(c.getKey()).append(" =");
            appendValue(out, c.getValue(), indent);
        }
        c.destroy();
        return out.toString();
    }

    private static void appendValue(StringBuilder out, Object value, String indent) {
        if (value instanceof IData) {
            out.append('\n').append(format((IData) value, indent + "  "));
        } else if (value instanceof Object[]) {
            out.append('\n');
            Object[] items = (Object[]) value;
            for (int i = 0; i < items.length; i++) {
                out.append(indent).append("  [").append(i).append("] =");
                appendValue(out, items[i], indent + "  ");
            }
        } else if (value instanceof byte[]) {
            out.append(" <").append(((byte[]) value).length).append(" bytes>\n");
        } else {
            out.append(' ').append(value).append('\n');
        }
    }
}
