// Plain stand-in for the native core, written from the app's callers; see Libbox.java.
package io.nekohasekai.libbox;

/**
 * Outbound groups sent to {@link CommandClientHandler#writeGroups}. The callers only receive it and
 * read nothing from it, so it declares no members; the stand-in never sends one.
 */
public interface OutboundGroupIterator {
}
