/*
 * Holds the layout options that BaseView reads when it builds a screen. They say whether to bind
 * the content and the toolbar, whether to wrap the content in a state layout or a parent layout,
 * and which toolbar and content layouts to use. Each setter returns the same instance for
 * chaining, and build returns it unchanged.
 */
package com.dalrerix.fastlib.base;

public class LayoutBuilder {
    /**
     * 是否开启 DataBinding
     */
    private boolean enableDataBinding =true;

    /**
     * 是否使用状态布局
     * true:使用 false:不使用
     */
    private boolean isUseStateLayout =true;

    /**
     * Filled by BaseView.createLayout with the view found as state_layout, and read back by
     * BaseView.showState.
     */
    private IStateLayout mStateView;
    /**
     * 是否自己添加父布局
     */
    private boolean isAddParentLayout;
    /**
     * 是否开启顶部Toolbar的DataBinding
     */
    private boolean enableToolbarDataBinding =true;
    /**
     * 顶部toolbar的布局id 0表示没有
     */
    private int toolbarId =0;
    /**
     * 设置 contentView
     */
    private int layoutId;
    /**
     * 是否自动生成布局
     */
    private boolean enableAutoSetLayout=true;

    /**
     * With the constructor private, create is the only way to get an instance, and each call
     * returns a new one with the default options.
     */
    private LayoutBuilder(){

    }

    public static LayoutBuilder create(){
        return new LayoutBuilder();
    }

    public IStateLayout getStateView() {
        return mStateView;
    }

    public LayoutBuilder setStateView(IStateLayout stateView) {
        mStateView = stateView;
        return this;
    }

    public boolean isEnableToolbarDataBinding() {
        return enableToolbarDataBinding;
    }

    public LayoutBuilder setEnableToolbarDataBinding(boolean enableToolbarDataBinding) {
        this.enableToolbarDataBinding = enableToolbarDataBinding;
        return this;
    }

    /**
     * 获取添加的toolbar的Layout Id
     * @return 布局id
     */
    public int getToolbarId() {
        return toolbarId;
    }

    /**
     * A nonzero id makes BaseView inflate this layout and add it above the content, which also
     * makes BaseView use the wrapped layout.
     */
    public LayoutBuilder setToolbarId(int toolbarId) {
        this.toolbarId = toolbarId;
        return this;
    }

    public boolean isUseStateLayout() {
        return isUseStateLayout;
    }

    public LayoutBuilder setUseStateLayout(boolean useStateLayout) {
        isUseStateLayout = useStateLayout;
        return this;
    }

    public boolean isAddParentLayout() {
        return isAddParentLayout;
    }

    public LayoutBuilder setAddParentLayout(boolean addParentLayout) {
        isAddParentLayout = addParentLayout;
        return this;
    }

    public boolean isEnableDataBinding() {
        return enableDataBinding;
    }

    public LayoutBuilder setEnableDataBinding(boolean enableDataBinding) {
        this.enableDataBinding = enableDataBinding;
        return this;
    }

    public int getLayoutId() {
        return layoutId;
    }

    /**
     * Zero, the default, makes BaseView derive the layout name from the activity or fragment class
     * name.
     */
    public LayoutBuilder setLayoutId(int layoutId) {
        this.layoutId = layoutId;
        return this;
    }

    public boolean isEnableAutoSetLayout() {
        return enableAutoSetLayout;
    }

    public LayoutBuilder setEnableAutoSetLayout(boolean enableAutoSetLayout) {
        this.enableAutoSetLayout = enableAutoSetLayout;
        return this;
    }

    /**
     * No checks or copying happen here, so setter calls made later still change the returned
     * object.
     */
    public LayoutBuilder build(){
        return this;
    }
}
