/*
 * A view that switches what it shows according to an integer state.
 */
package com.dalrerix.fastlib.base;

/**
 * 页面状态布局：按状态值切换显示
 */
public interface IStateLayout {
    void showState(int state);
}
