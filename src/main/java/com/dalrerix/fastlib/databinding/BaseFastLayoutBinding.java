/*
 * Abstract data-binding class for the base_fast_layout layout, holding two bindable variables, a
 * control and a data model, which subclasses assign in setControl and setData. Every static
 * inflate and bind overload goes into ViewDataBinding's inflateInternal or bind with the layout
 * id, using the default binding component when none is given.
 */
package com.dalrerix.fastlib.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.Bindable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.dalrerix.fastlib.R;
import com.dalrerix.fastlib.base.BaseModel;
import com.dalrerix.fastlib.base.IControl;

public abstract class BaseFastLayoutBinding extends ViewDataBinding {
  /**
   * Protected so the concrete binding can assign it directly; the getters return whatever was last
   * stored, possibly null.
   */
  @Bindable
  protected IControl mControl;
  @Bindable
  protected BaseModel mData;

  protected BaseFastLayoutBinding(Object _bindingComponent, View _root, int _localFieldCount) {
    super(_bindingComponent, _root, _localFieldCount);
  }

  public abstract void setControl(@Nullable IControl control);

  @Nullable
  public IControl getControl() {
    return mControl;
  }

  public abstract void setData(@Nullable BaseModel data);

  @Nullable
  public BaseModel getData() {
    return mData;
  }

  @NonNull
  public static BaseFastLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static BaseFastLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<BaseFastLayoutBinding>inflateInternal(inflater, R.layout.base_fast_layout, root, attachToRoot, component);
  }

  /**
   * Inflates without a parent, so the view is created unattached and without parent layout
   * parameters.
   */
  @NonNull
  public static BaseFastLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static BaseFastLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<BaseFastLayoutBinding>inflateInternal(inflater, R.layout.base_fast_layout, null, false, component);
  }

  public static BaseFastLayoutBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  /**
   * Binds a view that was already inflated from base_fast_layout instead of inflating a new one.
   */
  @Deprecated
  public static BaseFastLayoutBinding bind(@NonNull View view, @Nullable Object component) {
    return (BaseFastLayoutBinding)bind(component, view, R.layout.base_fast_layout);
  }
}
