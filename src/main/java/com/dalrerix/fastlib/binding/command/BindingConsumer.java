/*
 * Command that is run through call with one argument of type T and returns nothing.
 */
package com.dalrerix.fastlib.binding.command;

/**
 * 带一个参数的命令
 */
public interface BindingConsumer<T> {
    void call(T t);
}
