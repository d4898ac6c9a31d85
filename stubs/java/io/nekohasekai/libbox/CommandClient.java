// Plain stand-in for the native core, written from the app's callers (its traffic monitor); see
// Libbox.java. It proxies no traffic, so the connections and traffic it reports stay 0.
package io.nekohasekai.libbox;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A client of the running {@link CommandServer}. With command 1 (status) in its options it gets a
 * {@link StatusMessage} every statusInterval nanoseconds (1 s when unset) on a daemon timer thread,
 * until {@link #disconnect} or the server closes.
 */
public final class CommandClient {
    static final int COMMAND_STATUS = 1;
    private static final long DEFAULT_INTERVAL_MS = 1000L;

    public final int refnum = Libbox.newRefnum();
    private final CommandClientHandler handler;
    private final CommandClientOptions options;
    private CommandServer server;
    private Timer timer;

    public CommandClient(CommandClientHandler handler, CommandClientOptions options) {
        this.handler = handler;
        this.options = options == null ? new CommandClientOptions() : options;
    }

    /** Connects to the started command server; throws when none is running. */
    public void connect() throws Exception {
        synchronized (this) {
            if (server != null) {
                return;
            }
            CommandServer running = Libbox.runningServer();
            if (running == null) {
                throw new Exception("no command server is running");
            }
            running.attach(this);
            server = running;
            if (options.hasCommand(COMMAND_STATUS)) {
                long intervalNs = options.getStatusInterval();
                long periodMs = intervalNs > 0 ? Math.max(1L, intervalNs / 1_000_000L) : DEFAULT_INTERVAL_MS;
                timer = new Timer("command-client-status-" + refnum, true);
                timer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        sendStatus();
                    }
                }, 0L, periodMs);
            }
        }
        handler.connected();
    }

    /** Stops the status messages and leaves the server; does nothing when not connected. */
    public void disconnect() throws Exception {
        CommandServer left;
        synchronized (this) {
            left = stop();
        }
        if (left != null) {
            left.detach(this);
            handler.disconnected(null);
        }
    }

    /** Called by the server when it closes. */
    void serverClosed() {
        boolean wasConnected;
        synchronized (this) {
            wasConnected = stop() != null;
        }
        if (wasConnected) {
            handler.disconnected("command server closed");
        }
    }

    private CommandServer stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        CommandServer left = server;
        server = null;
        return left;
    }

    private void sendStatus() {
        Runtime runtime = Runtime.getRuntime();
        StatusMessage status = new StatusMessage();
        status.setMemory(runtime.totalMemory() - runtime.freeMemory());
        status.setGoroutines(Thread.activeCount());
        // Nothing is proxied: connections and traffic stay 0, and traffic is not available.
        status.setConnectionsIn(0);
        status.setConnectionsOut(0);
        status.setUplink(0L);
        status.setDownlink(0L);
        status.setUplinkTotal(0L);
        status.setDownlinkTotal(0L);
        status.setTrafficAvailable(false);
        try {
            handler.writeStatus(status);
        } catch (RuntimeException e) {
            // A failing handler must not end the timer thread.
            Libbox.log("command client: writeStatus failed: " + e);
        }
    }
}
