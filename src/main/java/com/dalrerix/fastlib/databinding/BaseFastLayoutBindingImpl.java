/*
 * Concrete binding for base_fast_layout, whose only bound view is the root LinearLayout. Setting
 * the control or data only stores the value: no dirty bit is raised and no rebind is requested.
 * executeBindings just clears the dirty flags, so neither variable is written into any view.
 */
package com.dalrerix.fastlib.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.dalrerix.fastlib.BR;
import com.dalrerix.fastlib.base.BaseModel;
import com.dalrerix.fastlib.base.IControl;

public class BaseFastLayoutBindingImpl extends BaseFastLayoutBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    @Nullable
    private static final SparseIntArray sViewsWithIds = null;
    // views
    @NonNull
    private final LinearLayout mboundView0;

    /**
     * Starts with every bit set so the binding counts as pending; the constructor's invalidateAll
     * then sets it to 0x4, and executeBindings resets it to zero.
     */
    private long mDirtyFlags = 0xffffffffffffffffL;

    public BaseFastLayoutBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings collects one view slot; with no includes and no id map, slot 0 holds the
        // root.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 1, sIncludes, sViewsWithIds));
    }
    private BaseFastLayoutBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Zero local fields means no observable is tracked, which is why onFieldChange returns
        // false for every id.
        super(bindingComponent, root, 0
            );
        this.mboundView0 = (LinearLayout) bindings[0];
        // Clears the layout tag left on the inflated view; setRootTag then tags the root with this
        // binding.
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            mDirtyFlags = 0x4L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    @SuppressWarnings("unchecked")
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Returns false for any variable id other than control or data, so callers can tell the id
        // did not belong to this layout.
        boolean variableSet = true;
        if (BR.control == variableId) {
            setControl((IControl) variable);
        }
        else if (BR.data == variableId) {
            setData((BaseModel) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setControl(@Nullable IControl Control) {
        this.mControl = Control;
    }
    @Override
    public void setData(@Nullable BaseModel Data) {
        this.mData = Data;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            default:
                return false;
        }
    }
}
