// Plain stand-in for the native core, written from the app's callers; see Libbox.java.
package io.nekohasekai.libbox;

import java.util.LinkedHashSet;
import java.util.Set;

/** What a {@link CommandClient} subscribes to; command 1 is status. */
public final class CommandClientOptions {
    public final int refnum = Libbox.newRefnum();
    private final Set<Integer> commands = new LinkedHashSet<>();
    private long statusInterval;

    public CommandClientOptions() {
    }

    public void addCommand(int command) {
        synchronized (commands) {
            commands.add(command);
        }
    }

    boolean hasCommand(int command) {
        synchronized (commands) {
            return commands.contains(command);
        }
    }

    /** Interval between status messages, in nanoseconds. */
    public long getStatusInterval() {
        return statusInterval;
    }

    public void setStatusInterval(long v) {
        this.statusInterval = v;
    }
}
