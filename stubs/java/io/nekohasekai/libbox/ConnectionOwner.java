// Plain stand-in for the native core, written from the app's callers; see Libbox.java.
package io.nekohasekai.libbox;

/** The owner of a connection, as {@link PlatformInterface#findConnectionOwner} returns it. */
public final class ConnectionOwner {
    public final int refnum = Libbox.newRefnum();
    private int userId;
    private StringIterator androidPackageNames;

    public ConnectionOwner() {
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int v) {
        this.userId = v;
    }

    public StringIterator getAndroidPackageNames() {
        return androidPackageNames;
    }

    public void setAndroidPackageNames(StringIterator v) {
        this.androidPackageNames = v;
    }
}
