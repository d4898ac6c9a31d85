// Plain stand-in for the native core, written from the app's callers; see Libbox.java.
package io.nekohasekai.libbox;

/**
 * The TUN device the core asks {@link PlatformInterface#openTun} for. Each iterator getter returns a
 * fresh iterator, so a caller may walk the same list more than once.
 */
public interface TunOptions {
    int getMTU();

    RoutePrefixIterator getInet4Address();

    RoutePrefixIterator getInet6Address();

    boolean getAutoRoute();

    StringBox getDNSServerAddress();

    RoutePrefixIterator getInet4RouteAddress();

    RoutePrefixIterator getInet6RouteAddress();

    StringIterator getIncludePackage();

    StringIterator getExcludePackage();
}
