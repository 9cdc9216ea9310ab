/*
 * Process-wide singleton, created lazily through the holder class, that keeps the Application as a
 * context and owns the ActivityHelper registered for activity lifecycle callbacks. init must run
 * first, or getContext and getActivityHelper return null.
 */
package com.dalrerix.fastlib.base;

import android.app.Application;
import android.content.Context;

import com.dalrerix.fastlib.swipeback.ActivityHelper;
import com.dalrerix.fastlib.utils.ConfigManager;

public class BaseConfig {
    private Context mContext;
    private ActivityHelper mActivityHelper;
    private BaseConfig(){

    }

    public void init(Application application) {
        mContext = application;
        ConfigManager.getInstance().init(application);
        // Each call to init registers a new helper and replaces the one stored before.
        application.registerActivityLifecycleCallbacks(
                mActivityHelper=new ActivityHelper());
    }

    public static Context getContext(){
        return Holder.CONFIG.mContext;
    }

    public ActivityHelper getActivityHelper() {
        return mActivityHelper;
    }

    public static BaseConfig getInstance() {
        return Holder.CONFIG;
    }

    private static class Holder{
        private static final BaseConfig CONFIG = new BaseConfig();
    }
}
