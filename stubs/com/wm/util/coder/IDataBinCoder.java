// Stand-in for the host API: reads and writes a pipeline document in a compact binary form.
package com.wm.util.coder;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Binary form of a document, written with DataOutputStream: the int MAGIC, then one value. A value
 * is a tag byte followed by its body:
 * NULL; STRING text; RECORD count, then count times (key, value); CODABLE class name, then a
 * record body; ARRAY innermost element class name, depth int, length int, values; LIST class name,
 * size int, values; INTEGER, LONG, SHORT, DOUBLE, FLOAT, BOOLEAN as DataOutputStream writes them;
 * DATE epoch milliseconds; BYTES length int and bytes; OBJECT Java serialization as BYTES.
 * Texts (strings, keys, class names) are a UTF-8 byte count (-1 for null) and the bytes.
 * Values are the same as for IDataXMLCoder and are rebuilt by the same rules, with its class loader.
 */
public class IDataBinCoder {
    private static final int MAGIC = 0x49444231;
    private static final int NULL = 0;
    private static final int STRING = 1;
    private static final int RECORD = 2;
    private static final int CODABLE = 3;
    private static final int ARRAY = 4;
    private static final int LIST = 5;
    private static final int INTEGER = 6;
    private static final int LONG = 7;
    private static final int SHORT = 8;
    private static final int DOUBLE = 9;
    private static final int FLOAT = 10;
    private static final int BOOLEAN = 11;
    private static final int DATE = 12;
    private static final int BYTES = 13;
    private static final int OBJECT = 14;

    public IDataBinCoder() {
    }

    public byte[] encodeToBytes(IData data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        encode(bytes, data);
        return bytes.toByteArray();
    }

    public IData decodeFromBytes(byte[] data) throws IOException {
        return decode(new ByteArrayInputStream(data));
    }

    /** Writes the document and flushes; the stream stays open. */
    public void encode(OutputStream out, IData data) throws IOException {
        DataOutputStream dataOut = new DataOutputStream(new BufferedOutputStream(out));
        dataOut.writeInt(MAGIC);
        write(dataOut, data);
        dataOut.flush();
    }

    /** Reads one document, and no byte past it. */
    public IData decode(InputStream in) throws IOException {
        DataInputStream dataIn = new DataInputStream(in);
        if (dataIn.readInt() != MAGIC) {
            throw new IOException("not an IDataBinCoder encoding");
        }
        try {
            return IDataXMLCoder.asDocument(read(dataIn));
        } catch (EOFException e) {
            throw new IOException("the encoding ends too early", e);
        }
    }

    private void write(DataOutputStream out, Object value) throws IOException {
        if (value == null) {
            out.writeByte(NULL);
        } else if (value instanceof String) {
            out.writeByte(STRING);
            writeText(out, (String) value);
        } else if (value instanceof IDataCodable) {
            out.writeByte(CODABLE);
            writeText(out, value.getClass().getName());
            writeRecord(out, ((IDataCodable) value).getIData());
        } else if (value instanceof IData) {
            out.writeByte(RECORD);
            writeRecord(out, (IData) value);
        } else if (value instanceof byte[]) {
            out.writeByte(BYTES);
            writeBytes(out, (byte[]) value);
        } else if (value.getClass().isArray()) {
            Class<?> type = value.getClass();
            int dims = 0;
            while (type.isArray()) {
                type = type.getComponentType();
                dims++;
            }
            out.writeByte(ARRAY);
            writeText(out, type.getName());
            out.writeInt(dims);
            int length = Array.getLength(value);
            out.writeInt(length);
            for (int i = 0; i < length; i++) {
                write(out, Array.get(value, i));
            }
        } else if (value instanceof Integer) {
            out.writeByte(INTEGER);
            out.writeInt((Integer) value);
        } else if (value instanceof Long) {
            out.writeByte(LONG);
            out.writeLong((Long) value);
        } else if (value instanceof Short) {
            out.writeByte(SHORT);
            out.writeShort((Short) value);
        } else if (value instanceof Double) {
            out.writeByte(DOUBLE);
            out.writeDouble((Double) value);
        } else if (value instanceof Float) {
            out.writeByte(FLOAT);
            out.writeFloat((Float) value);
        } else if (value instanceof Boolean) {
            out.writeByte(BOOLEAN);
            out.writeBoolean((Boolean) value);
        } else if (value instanceof Date) {
            out.writeByte(DATE);
            out.writeLong(((Date) value).getTime());
        } else if (value instanceof List) {
            Object[] items = ((List<?>) value).toArray();
            out.writeByte(LIST);
            writeText(out, value.getClass().getName());
            out.writeInt(items.length);
            for (Object item : items) {
                write(out, item);
            }
        } else if (value instanceof Serializable) {
            out.writeByte(OBJECT);
            writeBytes(out, IDataXMLCoder.serialize(value));
        } else {
            throw new IOException("cannot encode a value of type " + value.getClass().getName());
        }
    }

    private void writeRecord(DataOutputStream out, IData doc) throws IOException {
        List<String> keys = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        IDataXMLCoder.pairs(doc, keys, values);
        out.writeInt(keys.size());
        for (int i = 0; i < keys.size(); i++) {
            writeText(out, keys.get(i));
            write(out, values.get(i));
        }
    }

    private static void writeText(DataOutputStream out, String text) throws IOException {
        if (text == null) {
            out.writeInt(-1);
        } else {
            writeBytes(out, text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void writeBytes(DataOutputStream out, byte[] bytes) throws IOException {
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private Object read(DataInputStream in) throws IOException {
        int tag = in.readByte();
        switch (tag) {
            case NULL:
                return null;
            case STRING:
                return readText(in);
            case RECORD:
                return readRecord(in);
            case CODABLE: {
                String className = readText(in);
                return IDataXMLCoder.codable(className, readRecord(in));
            }
            case ARRAY: {
                String type = readText(in);
                int depth = in.readInt();
                int length = count(in);
                List<Object> items = new ArrayList<>();
                for (int i = 0; i < length; i++) {
                    items.add(read(in));
                }
                return IDataXMLCoder.newArray(type, depth, items);
            }
            case LIST: {
                List<Object> list = IDataXMLCoder.newList(readText(in));
                int size = count(in);
                for (int i = 0; i < size; i++) {
                    list.add(read(in));
                }
                return list;
            }
            case INTEGER:
                return in.readInt();
            case LONG:
                return in.readLong();
            case SHORT:
                return in.readShort();
            case DOUBLE:
                return in.readDouble();
            case FLOAT:
                return in.readFloat();
            case BOOLEAN:
                return in.readBoolean();
            case DATE:
                return new Date(in.readLong());
            case BYTES:
                return readBytes(in);
            case OBJECT:
                return IDataXMLCoder.deserialize(readBytes(in));
            default:
                throw new IOException("unknown value tag " + tag);
        }
    }

    private IData readRecord(DataInputStream in) throws IOException {
        IData doc = IDataFactory.create();
        IDataCursor cursor = doc.getCursor();
        int size = count(in);
        for (int i = 0; i < size; i++) {
            String key = readText(in);
            cursor.insertAfter(key, read(in));
        }
        cursor.destroy();
        return doc;
    }

    private static int count(DataInputStream in) throws IOException {
        int count = in.readInt();
        if (count < 0) {
            throw new IOException("bad count " + count);
        }
        return count;
    }

    private static String readText(DataInputStream in) throws IOException {
        int length = in.readInt();
        if (length == -1) {
            return null;
        }
        if (length < 0) {
            throw new IOException("bad length " + length);
        }
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    private static byte[] readBytes(DataInputStream in) throws IOException {
        byte[] bytes = new byte[count(in)];
        in.readFully(bytes);
        return bytes;
    }
}
