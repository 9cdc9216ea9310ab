/*
 * Keeps one shared registry of the app's native modules, each cast to BaseModule, and tells
 * registered listeners when the list has been filled. Callers find a module by its exact runtime
 * class through getModule, which returns null before initAdd has run.
 */
package com.pellelix.bridge;

import com.facebook.react.bridge.NativeModule;

import java.util.ArrayList;
import java.util.List;

public class RNModuleManager {

    private List<BaseModule> mModuleList = new ArrayList<>();
    private List<ModuleInitListener> initListeners = new ArrayList<>();

    private RNModuleManager() {

    }

    public interface ModuleInitListener{
        void initSuccess();
    }

    public void addInitListener(ModuleInitListener listener){
        initListeners.add(listener);
    }
    public void removeInitListener(ModuleInitListener listener){
        if(initListeners.contains(listener)){
            initListeners.remove(listener);
        }
    }

    public void initAdd( List<NativeModule> list){
        mModuleList.clear();
        for (NativeModule module:list
             ) {
            // Every entry must extend BaseModule, or this cast throws ClassCastException.
            mModuleList.add((BaseModule)module);
        }
        // Runs from the last listener to the first, so the most recently added listener is
        // notified first.
        for (int i = initListeners.size()-1; i >=0 ; i--) {
            initListeners.get(i).initSuccess();
        }
    }

    public <T extends BaseModule> T getModule(Class<T> clazz){
        for (BaseModule bt :
                mModuleList) {
            // Exact class match, so a subclass of clazz is not returned.
            if(bt.getClass() == clazz){
                return (T) bt;
            }
        }
        return null;
    }

    /**
     * The instance is created only when getInstance first loads this holder class, and JVM class
     * initialization makes that creation thread-safe.
     */
    private static class Holder{
        private static final RNModuleManager ourInstance = new RNModuleManager();
    }

    public static RNModuleManager getInstance(){
        return Holder.ourInstance;
    }

}
