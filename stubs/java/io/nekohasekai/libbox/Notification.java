// Plain stand-in for the native core, written from the app's callers; see Libbox.java.
package io.nekohasekai.libbox;

/** A notification the core asks the platform to show; the callers only receive it. */
public final class Notification {
    public final int refnum = Libbox.newRefnum();

    public Notification() {
    }
}
