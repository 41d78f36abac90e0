// Stand-in for the host API: archives a package folder as a zip file.
package com.wm.app.b2b.server;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class PackageReplicator {
    /**
     * This stub ignores filter and options and zips every file of the package, where the host
     * applies them.
     */
    public static void createPackageZip(String pkg, File zipFile, Object filter, Object options) throws IOException {
        Path dir = Server.getResources().getPackageDir(pkg).toPath();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipFile));
             var files = Files.walk(dir)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                if (file.toFile().equals(zipFile.getAbsoluteFile())) {
                    continue;
                }
                zip.putNextEntry(new ZipEntry(dir.relativize(file).toString().replace(File.separatorChar, '/')));
                Files.copy(file, zip);
                zip.closeEntry();
            }
        }
    }
}
