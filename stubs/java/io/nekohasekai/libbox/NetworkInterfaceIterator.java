// Plain stand-in for the native core, written from the app's callers; see Libbox.java.
package io.nekohasekai.libbox;

/** The platform's network interfaces, as {@link PlatformInterface#getInterfaces} returns them. */
public interface NetworkInterfaceIterator {
    boolean hasNext();

    NetworkInterface next();
}
