// Stand-in for the host API: the host's pipeline document, an ordered list of key/value pairs.
package com.wm.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import java.util.ArrayList;
import java.util.List;

public class Values implements IData, java.io.Serializable {
    private final List<String> keys = new ArrayList<>();
    private final List<Object> values = new ArrayList<>();

    public synchronized void put(String key, Object value) {
        int i = keys.indexOf(key);
        if (i < 0) {
            keys.add(key);
            values.add(value);
        } else {
            values.set(i, value);
        }
    }

    public void put(String key, String value) {
        put(key, (Object) value);
    }

    public synchronized Object get(String key) {
        int i = keys.indexOf(key);
        return i < 0 ? null : values.get(i);
    }

    public synchronized int size() {
        return keys.size();
    }

    @Override
    public IDataCursor getCursor() {
        return new Cursor();
    }

    @Override
    public synchronized String toString() {
        StringBuilder out = new StringBuilder("{");
        for (int i = 0; i < keys.size(); i++) {
            Object value = values.get(i);
            out.append(i == 0 ? "" : ", ").append(keys.get(i)).append('=')
               .append(value instanceof Object[] ? java.util.Arrays.deepToString((Object[]) value) : value);
        }
        return out.append('}').toString();
    }

    private class Cursor implements IDataCursor {
        private int pos = -1;

        @Override
        public boolean first(String key) {
            synchronized (Values.this) {
                pos = key == null ? (keys.isEmpty() ? -1 : 0) : keys.indexOf(key);
                return pos >= 0;
            }
        }

        @Override
        public boolean next() {
            synchronized (Values.this) {
                if (pos + 1 < keys.size()) {
                    pos++;
                    return true;
                }
                pos = keys.size();
                return false;
            }
        }

        @Override
        public boolean last() {
            synchronized (Values.this) {
                pos = keys.size() - 1;
                return pos >= 0;
            }
        }

        private boolean valid() {
            return pos >= 0 && pos < keys.size();
        }

        @Override
        public String getKey() {
            synchronized (Values.this) {
                return valid() ? keys.get(pos) : null;
            }
        }

        @Override
        public Object getValue() {
            synchronized (Values.this) {
                return valid() ? values.get(pos) : null;
            }
        }

        @Override
        public void setValue(Object value) {
            synchronized (Values.this) {
                if (valid()) {
                    values.set(pos, value);
                }
            }
        }

        @Override
        public boolean delete() {
            synchronized (Values.this) {
                if (!valid()) {
                    return false;
                }
                keys.remove(pos);
                values.remove(pos);
                pos--;
                return true;
            }
        }

        @Override
        public void insertAfter(String key, Object value) {
            synchronized (Values.this) {
                pos = valid() ? pos + 1 : keys.size();
                keys.add(pos, key);
                values.add(pos, value);
            }
        }

        @Override
        public void destroy() {
            pos = -1;
        }
    }
}
