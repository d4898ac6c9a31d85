// Plain stand-in for the native core, written from the app's callers; see Libbox.java.
package io.nekohasekai.libbox;

/** Address prefixes of a {@link TunOptions}. */
public interface RoutePrefixIterator {
    boolean hasNext();

    RoutePrefix next();
}
