package app.errors;

import app.common.ValueSupplier;

public abstract class TaskResults {

    /**
     * Each get call builds a new failed result from the same cause.
     */
    public static ValueSupplier failedProvider(final Throwable cause) {
        return new ValueSupplier() {
            @Override
            public TaskResult get() {
                return TaskResults.failedResult(cause);
            }
        };
    }

    public static TaskResult failedResult(Throwable cause) {
        SimpleTaskResult result = SimpleTaskResult.create();
        result.setFailure(cause);
        return result;
    }
}
