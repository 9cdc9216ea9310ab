package app.errors;

import java.util.Map;
import java.util.concurrent.Executor;

public interface TaskResult {
    boolean close();

    /**
     * Each listener is registered together with the Executor passed alongside it.
     */
    void addListener(ResultListener resultListener, Executor executor);

    Map getExtras();

    Throwable getError();

    float getProgress();

    Object getResult();

    boolean isCancelled();

    boolean isDone();

    boolean isSuccess();
}
