// Plain stand-in for the native core, written from the app's callers; see Libbox.java.
package io.nekohasekai.libbox;

/** System proxy state a {@link CommandServerHandler} may report; the callers only return null. */
public final class SystemProxyStatus {
    public final int refnum = Libbox.newRefnum();

    public SystemProxyStatus() {
    }
}
