package app.nativelib;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class NativeLoader {
    private static AtomicBoolean loaded = new AtomicBoolean(false);

    // Skips the call while another load is in progress; the flag is cleared once loading returns.
    public static void loadLibraryOnce(String lib) {
        // If loadLibrary throws, the flag stays set and later calls do nothing.
        if (loaded.compareAndSet(false, true)) {
            System.loadLibrary(lib);
            loaded.set(false);
        }
    }
}
