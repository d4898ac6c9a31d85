// Plain stand-in for the native core, written from the app's callers; see Libbox.java.
package io.nekohasekai.libbox;

/**
 * Log entries sent to {@link CommandClientHandler#writeLogs}. The callers only receive it and read
 * nothing from it, so it declares no members; the stand-in never sends one.
 */
public interface LogIterator {
}
