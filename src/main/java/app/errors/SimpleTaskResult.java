/*
 * Holds a one-shot failure outcome that outside code settles with setFailure, and fans it out to
 * listeners, each on its own executor. The state fields are guarded by the object's monitor, while
 * the listener list is copy-on-write so setFailure can iterate it after releasing the lock. Once
 * done or closed, setFailure has no effect; close drops the listeners, and after it addListener
 * ignores new ones. A result never carries a value: getResult is null and progress jumps from 0 to
 * 1 on failure.
 */
package app.errors;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

/**
 * A result that is settled from outside: setFailure marks it done with the given cause and tells
 * every listener on its own Executor. A listener added after that is told at once.
 */
public class SimpleTaskResult implements TaskResult {
    /**
     * Copy-on-write lets setFailure iterate while addListener or close change the list under the
     * lock.
     */
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private Throwable error;
    private boolean done;
    private boolean closed;

    protected SimpleTaskResult() {
    }

    public static SimpleTaskResult create() {
        return new SimpleTaskResult();
    }

    /**
     * Returns false when the result was already done or closed, and then changes nothing.
     */
    public boolean setFailure(Throwable cause) {
        synchronized (this) {
            // Only the first setFailure wins; a closed result can no longer fail.
            if (done || closed) {
                return false;
            }
            error = cause;
            done = true;
        }
        // Notification runs outside the lock, so an executor that runs tasks inline calls the
        // listener without this monitor held.
        for (Listener listener : listeners) {
            listener.notifyFailure();
        }
        return true;
    }

    @Override
    public boolean close() {
        synchronized (this) {
            if (closed) {
                return false;
            }
            closed = true;
        }
        // Listeners not yet told are dropped and never hear of a later failure.
        listeners.clear();
        return true;
    }

    @Override
    public void addListener(ResultListener resultListener, Executor executor) {
        Listener listener = new Listener(resultListener, executor);
        boolean failedAlready;
        synchronized (this) {
            if (closed) {
                return;
            }
            // Each listener is told exactly once: either it joins the list before done is set, or
            // it sees done here and is told directly.
            failedAlready = done;
            if (!done) {
                listeners.add(listener);
            }
        }
        if (failedAlready) {
            listener.notifyFailure();
        }
    }

    @Override
    public Map getExtras() {
        return Collections.emptyMap();
    }

    @Override
    public synchronized Throwable getError() {
        return error;
    }

    @Override
    public synchronized float getProgress() {
        return done ? 1f : 0f;
    }

    @Override
    public Object getResult() {
        return null;
    }

    @Override
    public synchronized boolean isCancelled() {
        // True only when close came before any failure.
        return closed && !done;
    }

    @Override
    public synchronized boolean isDone() {
        return done;
    }

    @Override
    public synchronized boolean isSuccess() {
        // setFailure(null) still marks the result done with no error, so it then reports success.
        return done && error == null;
    }

    private final class Listener {
        private final ResultListener resultListener;
        private final Executor executor;

        Listener(ResultListener resultListener, Executor executor) {
            this.resultListener = resultListener;
            this.executor = executor;
        }

        void notifyFailure() {
            executor.execute(() -> resultListener.onFailure(SimpleTaskResult.this));
        }
    }
}
