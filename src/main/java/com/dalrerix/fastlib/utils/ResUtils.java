package com.dalrerix.fastlib.utils;

import android.app.Application;

import com.quatavio.base.Ktx;

/**
 * 资源工具
 */
public class ResUtils {

    /**
     * Drawable resource id of the app by name; 0 when the name is null or unknown.
     */
    public static int getDrawable(String name) {
        if (name == null || name.isEmpty()) {
            return 0;
        }
        Application app = Ktx.INSTANCE.getApp();
        return app.getResources().getIdentifier(name, "drawable", app.getPackageName());
    }
}
