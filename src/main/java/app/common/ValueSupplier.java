package app.common;

/**
 * Supplies a value on each get call; TaskResults.failedProvider builds a new result per call.
 */
public interface ValueSupplier<T> {
    T get();
}
