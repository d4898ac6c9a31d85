// Plain stand-in for the native core, written from the app's callers; see Libbox.java.
package io.nekohasekai.libbox;

/** The app's side of a {@link CommandClient} (its traffic monitor). */
public interface CommandClientHandler {
    void connected();

    void disconnected(String message);

    void writeStatus(StatusMessage message);

    void clearLogs();

    void initializeClashMode(StringIterator modeList, String currentMode);

    void updateClashMode(String newMode);

    void setDefaultLogLevel(int level);

    void writeGroups(OutboundGroupIterator message);

    void writeLogs(LogIterator messageList);

    void writeConnectionEvents(ConnectionEvents message);
}
