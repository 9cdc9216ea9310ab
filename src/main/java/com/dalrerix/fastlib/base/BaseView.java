/*
 * Builds a screen's view tree and owns its content binding, toolbar, state layout and loading
 * popup. The layout options come from configLayout, which is read once during construction.
 * createLayout then inflates base_layout, places and binds the content layout, and saves the views
 * and bindings that the other methods use. As a LifecycleObserver, once it is registered with a
 * lifecycle, it recycles the loading window on ON_DESTROY.
 */
package com.dalrerix.fastlib.base;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;

import com.dalrerix.fastlib.R;
import com.dalrerix.fastlib.utils.LogS;
import com.dalrerix.fastlib.utils.ResUtils;
import com.dalrerix.fastlib.utils.StringUtils;
import com.dalrerix.fastlib.utils.ToastUtils;
import com.dalrerix.fastlib.window.LoadingWindow;

import java.util.Arrays;
import java.util.LinkedList;

public abstract class BaseView<B extends ViewDataBinding>
        implements LifecycleObserver{
    private static final String TAG = "BaseView";
    private LayoutBuilder mLayoutBuilder;
    protected ViewGroup mRootView;
    private LoadingWindow mLoadingWindow;
    protected B mBind;
    private ViewDataBinding mToolbarBind;

    protected ViewGroup mContentRoot;
    protected View mContentView;

    public abstract void init(IControl control);

    public LayoutBuilder configLayout(){
        return LayoutBuilder.create().build();
    }

    public void toast(String msg){
        ToastUtils.toast(msg);
    }

    {
        // This runs before any subclass constructor or field initializer, so an override of
        // configLayout must not depend on subclass fields.
        mLayoutBuilder = configLayout();
    }

    public View createLayout(LayoutInflater inflater, int layout) {
        mRootView = (ViewGroup) inflater.inflate(R.layout.base_layout, null);
        // If the state layout, a toolbar or a parent layout is enabled, the content goes into
        // root_content inside base_layout; the LayoutBuilder defaults already enable the state
        // layout. Otherwise base_layout's children are removed and the content becomes the root's
        // only child.
        if (mLayoutBuilder.isUseStateLayout() || mLayoutBuilder.getToolbarId()!=0
                ||mLayoutBuilder.isAddParentLayout()) {
            mContentRoot = mRootView.findViewById(R.id.root_content);
            mContentView = inflater.inflate(layout, null);
            mContentRoot.addView(mContentView, 0);
            if (mLayoutBuilder.isEnableDataBinding()) {
                mBind = DataBindingUtil.bind(mContentView);
            }
            if (mLayoutBuilder.isUseStateLayout()) {
                mLayoutBuilder.setStateView((IStateLayout) mRootView.findViewById(R.id.state_layout));
            }
            if (mLayoutBuilder.getToolbarId()!=0){
                if (mLayoutBuilder.isEnableToolbarDataBinding()){
                    mToolbarBind = DataBindingUtil.bind(inflater.inflate(mLayoutBuilder.getToolbarId(),null));
                    // Index 0 places the toolbar before all other children of the root.
                    mRootView.addView(mToolbarBind.getRoot(), 0);
                }else {
                    mRootView.addView(inflater.inflate(mLayoutBuilder.getToolbarId(),null), 0);
                }
            }
        } else {
            mRootView.removeAllViews();
            mContentRoot = mRootView;
            mContentView = inflater.inflate(layout, null);
            mContentRoot.addView(mContentView, 0);
            if (mLayoutBuilder.isEnableDataBinding()) {
                mBind = DataBindingUtil.bind(mContentView);
            }
        }
        return mRootView;
    }

    public View createLayout(Activity activity, String activityName) {
        createLayout(LayoutInflater.from(activity),
                autoCreateLayoutId("activity", activityName));
        return mRootView;
    }

    public View createLayout(LayoutInflater inflater, ViewGroup container,
                             String fragmentName) {
        createLayout(inflater, autoCreateLayoutId("fragment", fragmentName));
        return mRootView;
    }

    void setRootView(ViewGroup viewGroup){
        this.mRootView=viewGroup;
    }

    /**
     * A nonzero layoutId from configLayout wins. Otherwise the name returned by
     * StringUtils.humpToLine is split on underscores, the first piece and the last two are
     * dropped, and the prefix is put in front: the pieces [a, user, info, b, c] become
     * fragment_user_info. Fewer than three pieces make removeLast throw NoSuchElementException,
     * and exactly three leave only the prefix.
     */
    private int autoCreateLayoutId(String prefix, String activityName) {
        int layoutId = mLayoutBuilder.getLayoutId();
        if (layoutId != 0) {
            return layoutId;
        }
        LogS.i(TAG, "autoCreateLayoutId:" + activityName);
        String[] split = StringUtils.humpToLine(activityName).split("_");
        LinkedList<String> linkedList = new LinkedList<>(Arrays.asList(split));
        linkedList.removeFirst();
        linkedList.removeLast();
        linkedList.removeLast();
        linkedList.addFirst(prefix);
        StringBuilder sb = new StringBuilder();
        for (String s : linkedList) {
            sb.append(s);
            sb.append("_");
        }
        // Removes the trailing underscore that the loop adds after the last piece.
        sb.deleteCharAt(sb.length() - 1);
        return ResUtils.getLayoutResForString(sb.toString());
    }

    /**
     * Needs createLayout to have run with the state layout enabled; otherwise no state view is
     * stored and this call fails on null.
     */
    public void showState(int state) {
        mLayoutBuilder.getStateView().showState(state);
    }

    public <T extends View> T findViewById(int id) {
        return mRootView.findViewById(id);
    }

    public <T extends ViewDataBinding> T getToolbarBinding(){
        return (T) mToolbarBind;
    }

    public void bindData(int brId,Object obj) {
        // mBind stays null when data binding is turned off in the LayoutBuilder, and the variable
        // is then skipped without an error.
        if (mBind ==null){
            return;
        }
        mBind.setVariable(brId, obj);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy(){
        if (mLoadingWindow!=null){
            mLoadingWindow.recycle();
        }
    }

    public B getBind(){
        return mBind;
    }

    /**
     * A single popup is created lazily from the root view's context and reused on later calls, so
     * createLayout must run first.
     */
    public LoadingWindow showLoadingWindow(){
        if (mLoadingWindow !=null){
            mLoadingWindow.showPopupWindow();
            return mLoadingWindow;
        }
        mLoadingWindow = new LoadingWindow(mRootView.getContext());
        mLoadingWindow.showPopupWindow();
        return this.mLoadingWindow;
    }

    public LoadingWindow dismissLoadingWindow(){
        if (mLoadingWindow !=null){
            mLoadingWindow.dismiss();
        }
        // Returns null if no window was ever shown.
        return this.mLoadingWindow;
    }

    /**
     * Empty hooks that a subclass can override; they fire only after this object is added as an
     * observer to a lifecycle.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_ANY)
    public void onAny(LifecycleOwner source, Lifecycle.Event event) {

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void onCreate() {

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onPause() {

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onStop() {

    }
}
