// Plain stand-in for the native core, written from the app's callers; see Libbox.java.
package io.nekohasekai.libbox;

/**
 * Told the current default interface; the core implements it and the platform's monitor
 * (DefaultNetworkMonitor) calls it. An empty name with index -1 means there is none.
 */
public interface InterfaceUpdateListener {
    void updateDefaultInterface(String interfaceName, int interfaceIndex, boolean isExpensive, boolean isConstrained);
}
