// Plain stand-in for the native core, written from the app's callers; see Libbox.java.
package io.nekohasekai.libbox;

/** One network interface as the platform describes it in {@link PlatformInterface#getInterfaces}. */
public final class NetworkInterface {
    public final int refnum = Libbox.newRefnum();
    /**
     * Values live in plain Java fields here; the gomobile-built library keeps them in the Go
     * struct behind native getters and setters.
     */
    private String name;
    private int index;
    private int type;
    private int mtu;
    private StringIterator addresses;
    private int flags;
    private boolean metered;

    public NetworkInterface() {
    }

    public String getName() {
        return name;
    }

    public void setName(String v) {
        this.name = v;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int v) {
        this.index = v;
    }

    public int getType() {
        return type;
    }

    public void setType(int v) {
        this.type = v;
    }

    public int getMTU() {
        return mtu;
    }

    public void setMTU(int v) {
        this.mtu = v;
    }

    public StringIterator getAddresses() {
        return addresses;
    }

    public void setAddresses(StringIterator v) {
        this.addresses = v;
    }

    public int getFlags() {
        return flags;
    }

    public void setFlags(int v) {
        this.flags = v;
    }

    public boolean getMetered() {
        return metered;
    }

    public void setMetered(boolean v) {
        this.metered = v;
    }
}
