// Plain stand-in for the native core, written from the app's callers (its core service wrapper,
// VPN service and traffic monitor). Every type in this package is such a stand-in: it
// checks the config, opens the TUN through the platform, follows the default interface and serves
// status to command clients, but it proxies no traffic, so connections and traffic stay 0.
package io.nekohasekai.libbox;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/** Package functions of the core. */
public abstract class Libbox {
    private static final String VERSION = "0.0.0-stand-in";
    private static final AtomicInteger REFNUMS = new AtomicInteger(1);
    private static final Object LOG_LOCK = new Object();

    private static volatile SetupOptions setupOptions;
    private static volatile File logFile;
    private static volatile boolean memoryLimit;
    /** The started, not yet closed command server that command clients connect to. */
    private static CommandServer runningServer;

    private Libbox() {
    }

    static int newRefnum() {
        return REFNUMS.getAndIncrement();
    }

    /** Keeps the paths and creates the directories that do not exist yet. */
    public static void setup(SetupOptions options) throws Exception {
        if (options == null || isEmpty(options.getBasePath())) {
            throw new Exception("setup: base path is empty");
        }
        for (String path : new String[]{options.getBasePath(), options.getWorkingPath(), options.getTempPath()}) {
            if (isEmpty(path)) {
                continue;
            }
            File dir = new File(path);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new Exception("setup: cannot create directory " + path);
            }
        }
        setupOptions = options;
        log("setup: base=" + options.getBasePath() + " working=" + options.getWorkingPath()
                + " temp=" + options.getTempPath());
    }

    /** From now on the core's log lines are appended to this file. */
    public static void redirectStderr(String path) throws Exception {
        if (isEmpty(path)) {
            throw new Exception("redirect stderr: path is empty");
        }
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.isDirectory()) {
            parent.mkdirs();
        }
        // Opening for append once here makes an unwritable path fail now rather than at the first line.
        new FileOutputStream(file, true).close();
        logFile = file;
    }

    /** Kept as a flag; the stand-in has no memory of its own to limit. */
    public static void setMemoryLimit(boolean enabled) {
        memoryLimit = enabled;
        log("memory limit " + (enabled ? "enabled" : "disabled"));
    }

    public static String version() {
        return VERSION;
    }

    public static CommandServer newCommandServer(CommandServerHandler handler, PlatformInterface platform) {
        return new CommandServer(handler, platform);
    }

    /** Appends one timestamped line to the redirected stderr file, or prints it to stderr. */
    static void log(String message) {
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                + " " + message;
        synchronized (LOG_LOCK) {
            File file = logFile;
            if (file != null) {
                try (Writer out = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
                    out.write(line);
                    out.write('\n');
                    return;
                } catch (IOException e) {
                    // falls through to stderr
                }
            }
            System.err.println(line);
        }
    }

    static synchronized void registerServer(CommandServer server) {
        runningServer = server;
    }

    static synchronized void unregisterServer(CommandServer server) {
        if (runningServer == server) {
            runningServer = null;
        }
    }

    static synchronized CommandServer runningServer() {
        return runningServer;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
