// Plain stand-in for the native core's Java runtime class, written from the app's callers
// (its Application, core service wrapper and traffic monitor). It loads no native library.
package go;

/**
 * Stand-in for the bindings' reference-tracking runtime. The real one bridges object references
 * into native code; here every object lives on the Java heap, so there is nothing to release.
 */
public abstract class Seq {
    private static volatile Object context;

    private Seq() {
    }

    /** Keeps the application context the app hands over at startup. */
    public static void setContext(Object ctx) {
        context = ctx;
    }

    /** Releases a reference number; the stand-in holds no native references, so this does nothing. */
    public static void destroyRef(int refnum) {
    }
}
