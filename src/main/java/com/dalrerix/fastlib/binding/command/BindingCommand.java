/*
 * Wraps a UI action for data binding: either a no-argument action or a one-argument consumer,
 * optionally gated by a predicate that is asked on every call. execute() runs only the action and
 * execute(T) runs only the consumer, so calling the overload that does not match the constructor
 * used does nothing.
 */
package com.dalrerix.fastlib.binding.command;

public class BindingCommand<T> {
    private BindingAction execute;

    private BindingConsumer<T> consumer;

    private BindingFunction<Boolean> canExecute0;

    public BindingCommand(BindingAction execute) {
        this.execute = execute;
    }

    public BindingCommand(BindingConsumer<T> execute) {
        this.consumer = execute;
    }

    public BindingCommand(BindingAction execute, BindingFunction<Boolean> canExecute0) {
        this.execute = execute;
        this.canExecute0 = canExecute0;
    }

    public BindingCommand(BindingConsumer<T> execute, BindingFunction<Boolean> canExecute0) {
        this.consumer = execute;
        this.canExecute0 = canExecute0;
    }

    public void execute() {
        if (execute != null && canExecute0()) {
            execute.call();
        }
    }

    public void execute(T parameter) {
        if (consumer != null && canExecute0()) {
            consumer.call(parameter);
        }
    }

    /**
     * A missing predicate means the command is always allowed to run.
     */
    private boolean canExecute0() {
        if (canExecute0 == null) {
            return true;
        }
        return canExecute0.call();
    }
}
