package com.wm.app.prt.util;

import com.wm.app.prt.ProcessException;
import com.wm.app.prt.resources.PRTExceptionConstants;

import java.io.File;
import java.io.IOException;

/**
 * File checks for paths built from names that callers receive from outside.
 */
public final class FileUtils {

    private FileUtils() {
    }

    /**
     * Refuses a file that is not inside dir: both paths are made canonical (".." and links
     * resolved) and the file must lie below the directory, not be the directory itself. With
     * mustNotExist true, a file that already exists is refused as well; with false an existing
     * file passes, so the caller may overwrite or remove it.
     *
     * @param file the file or directory to check
     * @param dir the directory it must stay in
     * @param mustNotExist whether an existing file is an error
     * @throws ProcessException EXC_FILE_UTILS_VALIDATE_DIR (file, dir) when the file is outside
     *         dir, EXC_FILE_UTILS_FILE_EXISTS (file) when it exists and must not
     * @throws IOException when a canonical path cannot be made
     */
    public static void validateFile(String file, String dir, boolean mustNotExist)
        throws ProcessException, IOException {
        File target = new File(file).getCanonicalFile();
        String dirPath = new File(dir).getCanonicalPath();
        String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        if (!target.getPath().startsWith(prefix)) {
            throw new ProcessException(PRTExceptionConstants.EXC_FILE_UTILS_VALIDATE_DIR, file, dir);
        }
        if (mustNotExist && target.exists()) {
            throw new ProcessException(PRTExceptionConstants.EXC_FILE_UTILS_FILE_EXISTS, file);
        }
    }
}
