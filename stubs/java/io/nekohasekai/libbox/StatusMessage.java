// Plain stand-in for the native core, written from the app's callers; see Libbox.java.
package io.nekohasekai.libbox;

/** Status sent to a {@link CommandClientHandler} that asked for the status command. */
public final class StatusMessage {
    public final int refnum = Libbox.newRefnum();
    /**
     * These counters are plain Java fields in this stub, whereas the gomobile-built library holds
     * them in the Go struct and reads or writes each one through a native getter or setter.
     */
    private long memory;
    private int goroutines;
    private int connectionsIn;
    private int connectionsOut;
    private long uplink;
    private long downlink;
    private long uplinkTotal;
    private long downlinkTotal;
    private boolean trafficAvailable;

    public StatusMessage() {
    }

    public long getMemory() {
        return memory;
    }

    public void setMemory(long v) {
        this.memory = v;
    }

    public int getGoroutines() {
        return goroutines;
    }

    public void setGoroutines(int v) {
        this.goroutines = v;
    }

    public int getConnectionsIn() {
        return connectionsIn;
    }

    public void setConnectionsIn(int v) {
        this.connectionsIn = v;
    }

    public int getConnectionsOut() {
        return connectionsOut;
    }

    public void setConnectionsOut(int v) {
        this.connectionsOut = v;
    }

    public long getUplink() {
        return uplink;
    }

    public void setUplink(long v) {
        this.uplink = v;
    }

    public long getDownlink() {
        return downlink;
    }

    public void setDownlink(long v) {
        this.downlink = v;
    }

    public long getUplinkTotal() {
        return uplinkTotal;
    }

    public void setUplinkTotal(long v) {
        this.uplinkTotal = v;
    }

    public long getDownlinkTotal() {
        return downlinkTotal;
    }

    public void setDownlinkTotal(long v) {
        this.downlinkTotal = v;
    }

    public boolean getTrafficAvailable() {
        return trafficAvailable;
    }

    public void setTrafficAvailable(boolean v) {
        this.trafficAvailable = v;
    }
}
