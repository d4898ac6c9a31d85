// Plain stand-in for the native core, written from the app's callers; see Libbox.java.
package io.nekohasekai.libbox;

/**
 * One DNS request handed to a {@link LocalDNSTransport}; the transport answers with
 * {@link #success} (addresses, one per line) or {@link #errorCode} (a DNS response code).
 */
public final class ExchangeContext {
    public final int refnum = Libbox.newRefnum();
    private volatile String result;
    private volatile int rcode = -1;

    ExchangeContext() {
    }

    public void success(String result) {
        this.result = result;
        this.rcode = 0;
    }

    public void errorCode(int code) {
        this.result = null;
        this.rcode = code;
    }
}
