package app.nativelib;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class NativeLoader {
    private static AtomicBoolean loaded = new AtomicBoolean(false);

    // Waits while another load is in progress; the flag is cleared once loading returns.
    public static synchronized void loadLibraryOnce(String lib) {
        // If loadLibrary throws, the flag is still cleared so later calls can load.
        if (loaded.compareAndSet(false, true)) {
            try {
                System.loadLibrary(lib);
            } finally {
                loaded.set(false);
            }
        }
    }
}
