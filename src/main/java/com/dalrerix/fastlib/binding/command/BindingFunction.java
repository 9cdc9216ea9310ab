/*
 * Command that takes no argument and returns a value of type T from call.
 */
package com.dalrerix.fastlib.binding.command;

/**
 * 有返回值的命令
 */
public interface BindingFunction<T> {
    T call();
}
