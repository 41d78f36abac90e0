// Stand-in for the host API: the name of a namespace node, "folder.sub:node".
package com.wm.lang.ns;

public class NSName {
    /** Characters that a node name may not hold. */
    public static final char[] ILLEGAL_CHARS = "-#&@^!%*:$./\\`;,~+=)(|}{][><\"' ?".toCharArray();

    private final String folder;
    private final String node;

    private NSName(String folder, String node) {
        this.folder = folder;
        this.node = node;
    }

    public static NSName create(String name) {
        int colon = name.lastIndexOf(':');
        return colon < 0 ? new NSName(name, null) : new NSName(name.substring(0, colon), name.substring(colon + 1));
    }

    public String getInterfaceName() {
        return folder;
    }

    public String getNodeName() {
        return node;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof NSName && toString().equals(other.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return node == null ? folder : folder + ":" + node;
    }
}
