// Plain stand-in for the native core, written from the app's callers; see Libbox.java.
package io.nekohasekai.libbox;

/** Paths handed to {@link Libbox#setup}. */
public final class SetupOptions {
    public final int refnum = Libbox.newRefnum();
    private String basePath;
    private String workingPath;
    private String tempPath;

    public SetupOptions() {
    }

    public String getBasePath() {
        return basePath;
    }

    public void setBasePath(String v) {
        this.basePath = v;
    }

    public String getWorkingPath() {
        return workingPath;
    }

    public void setWorkingPath(String v) {
        this.workingPath = v;
    }

    public String getTempPath() {
        return tempPath;
    }

    public void setTempPath(String v) {
        this.tempPath = v;
    }
}
