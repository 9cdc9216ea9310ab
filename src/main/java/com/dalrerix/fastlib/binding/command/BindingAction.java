/*
 * Command that takes no argument, returns nothing, and is run through call.
 */
package com.dalrerix.fastlib.binding.command;

/**
 * 无参命令
 */
public interface BindingAction {
    void call();
}
