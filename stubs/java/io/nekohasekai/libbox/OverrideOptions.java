// Plain stand-in for the native core, written from the app's callers; see Libbox.java.
package io.nekohasekai.libbox;

/** Options for {@link CommandServer#startOrReloadService}; the callers set none, and the stand-in reads none. */
public final class OverrideOptions {
    public final int refnum = Libbox.newRefnum();

    public OverrideOptions() {
    }
}
