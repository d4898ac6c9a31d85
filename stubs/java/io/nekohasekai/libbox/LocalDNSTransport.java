// Plain stand-in for the native core, written from the app's callers; see Libbox.java.
package io.nekohasekai.libbox;

/** DNS resolution the platform offers the core (the app's LocalResolver). */
public interface LocalDNSTransport {
    boolean raw();

    void exchange(ExchangeContext ctx, byte[] message) throws Exception;

    void lookup(ExchangeContext ctx, String network, String domain) throws Exception;
}
