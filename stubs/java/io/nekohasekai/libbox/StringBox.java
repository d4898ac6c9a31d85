// Plain stand-in for the native core, written from the app's callers; see Libbox.java.
package io.nekohasekai.libbox;

/** A boxed string, as {@link TunOptions#getDNSServerAddress} returns. */
public final class StringBox {
    public final int refnum = Libbox.newRefnum();
    private String value;

    public StringBox() {
    }

    public String getValue() {
        return value;
    }

    public void setValue(String v) {
        this.value = v;
    }
}
