// Plain stand-in for the native core, written from the app's callers; see Libbox.java.
package io.nekohasekai.libbox;

/** An address with its prefix length, such as 172.19.0.1/30. */
public final class RoutePrefix {
    public final int refnum = Libbox.newRefnum();
    private final String address;
    private final int prefix;

    RoutePrefix(String address, int prefix) {
        this.address = address;
        this.prefix = prefix;
    }

    public String address() {
        return address;
    }

    public int prefix() {
        return prefix;
    }

    @Override
    public String toString() {
        return address + "/" + prefix;
    }
}
