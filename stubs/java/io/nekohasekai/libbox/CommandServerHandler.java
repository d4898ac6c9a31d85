// Plain stand-in for the native core, written from the app's callers; see Libbox.java.
package io.nekohasekai.libbox;

/** The app's side of a {@link CommandServer} (its core service wrapper). */
public interface CommandServerHandler {
    SystemProxyStatus getSystemProxyStatus() throws Exception;

    void setSystemProxyEnabled(boolean isEnabled) throws Exception;

    void serviceStop() throws Exception;

    void serviceReload() throws Exception;

    void writeDebugMessage(String message);
}
