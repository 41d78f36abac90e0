/*
 * Writes documents as XML files and encodes them to and from binary byte arrays. The wrapped
 * methods put any single value into a one-entry document before encoding, and read that entry back
 * after decoding. A value must therefore be decoded by the wrapped method of the same format that
 * encoded it. Decoding failures become ProcessException; encoding to bytes or text throws
 * IllegalArgumentException instead.
 */
package com.wm.app.prt.util;

import com.wm.app.prt.ProcessException;
import com.wm.app.prt.resources.PRTExceptionConstants;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataBinCoder;
import com.wm.util.coder.IDataXMLCoder;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Encodes and decodes documents for files (XML) and for the database (binary). The wrapped forms
 * carry any single object, such as an event or a join state map, inside a document.
 */
public final class IDataCodingUtil {

    /**
     * wrap stores the value under this key and unwrap reads it back, so data already stored under
     * another key would not be found.
     */
    private static final String WRAPPED = "object";

    private IDataCodingUtil() {
    }

    public static IData readXmlFile(String path) throws ProcessException {
        // Try-with-resources closes the stream even when decoding fails.
        try (InputStream in = new FileInputStream(path)) {
            return new IDataXMLCoder().decode(in);
        } catch (IOException e) {
            throw new ProcessException(e, PRTExceptionConstants.EXC_IDATA_DECODE);
        }
    }

    public static void writeXmlFile(String path, IData data) throws ProcessException {
        try (OutputStream out = new FileOutputStream(path)) {
            new IDataXMLCoder().encode(out, data);
        } catch (IOException e) {
            throw new ProcessException(e, PRTExceptionConstants.EXC_IDATA_ENCODE, path);
        }
    }

    public static byte[] binEncode(IData data) {
        try {
            // The IOException becomes an unchecked exception, so callers of binEncode and
            // wrappedBinEncode declare no checked exception.
            return new IDataBinCoder().encodeToBytes(data);
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public static IData binDecode(byte[] bytes) throws ProcessException {
        try {
            return new IDataBinCoder().decodeFromBytes(bytes);
        } catch (IOException e) {
            throw new ProcessException(e, PRTExceptionConstants.EXC_IDATA_DECODE);
        }
    }

    public static byte[] wrappedBinEncode(Object value) {
        return binEncode(wrap(value));
    }

    public static Object wrappedBinDecode(byte[] bytes) throws ProcessException {
        return unwrap(binDecode(bytes));
    }

    public static String wrappedXmlEncode(Object value) {
        try {
            // The bytes are read as UTF-8 here and wrappedXmlDecode turns the text back into bytes
            // as UTF-8, so both must use the same charset.
            return new String(new IDataXMLCoder().encodeToBytes(wrap(value)), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public static Object wrappedXmlDecode(String xml) throws ProcessException {
        try {
            return unwrap(new IDataXMLCoder().decodeFromBytes(xml.getBytes(StandardCharsets.UTF_8)));
        } catch (IOException e) {
            throw new ProcessException(e, PRTExceptionConstants.EXC_IDATA_DECODE);
        }
    }

    private static IData wrap(Object value) {
        // For example, wrap("x") gives a document whose single entry is object = "x".
        return IDataFactory.create(new Object[][] {{WRAPPED, value}});
    }

    /**
     * The reverse of wrap: it reads only the WRAPPED entry and ignores any other entries in the
     * document.
     */
    private static Object unwrap(IData data) {
        IDataCursor cursor = data.getCursor();
        Object value = IDataUtil.get(cursor, WRAPPED);
        cursor.destroy();
        return value;
    }
}
