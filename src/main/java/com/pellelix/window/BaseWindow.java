/*
 * Gives every subclassed popup the same background colour, set once in its constructor.
 */
package com.pellelix.window;

import android.content.Context;

import razerdp.basepopup.BasePopupWindow;

public abstract class BaseWindow extends BasePopupWindow {


    public BaseWindow(Context context) {
        super(context);
        //设置背景色
        setBackgroundColor(0x4C000000);
    }
}
