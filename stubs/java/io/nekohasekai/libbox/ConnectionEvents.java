// Plain stand-in for the native core, written from the app's callers; see Libbox.java.
package io.nekohasekai.libbox;

/** Connection events sent to a {@link CommandClientHandler}; the callers only receive it. */
public final class ConnectionEvents {
    public final int refnum = Libbox.newRefnum();

    public ConnectionEvents() {
    }
}
