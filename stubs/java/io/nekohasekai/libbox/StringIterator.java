// Plain stand-in for the native core, written from the app's callers; see Libbox.java.
package io.nekohasekai.libbox;

/** A list of strings; the app implements it (its VPN service) and reads the stand-in's. */
public interface StringIterator {
    int len();

    boolean hasNext();

    String next();
}
