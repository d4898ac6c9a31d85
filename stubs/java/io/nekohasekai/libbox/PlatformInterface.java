// Plain stand-in for the native core, written from the app's callers; see Libbox.java.
package io.nekohasekai.libbox;

/** What the platform (the app's VPN service) offers the core. */
public interface PlatformInterface {
    void autoDetectInterfaceControl(int fd) throws Exception;

    /** Opens the TUN device described by the options and returns its fd, or a negative number. */
    int openTun(TunOptions options) throws Exception;

    ConnectionOwner findConnectionOwner(int ipProtocol, String sourceAddress, int sourcePort,
                                        String destinationAddress, int destinationPort) throws Exception;

    NetworkInterfaceIterator getInterfaces() throws Exception;

    void sendNotification(Notification notification) throws Exception;

    boolean usePlatformAutoDetectInterfaceControl();

    LocalDNSTransport localDNSTransport();

    void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;

    void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) throws Exception;
}
