package app.errors;

/**
 * Registered through TaskResult.addListener; called on the Executor given with it once the result
 * has failed.
 */
public interface ResultListener {
    void onFailure(TaskResult result);
}
