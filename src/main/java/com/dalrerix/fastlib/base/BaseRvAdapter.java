/*
 * Generic base for list adapters that bind items of type T through BaseViewHolder, using one item
 * layout.
 */
package com.dalrerix.fastlib.base;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.viewholder.BaseViewHolder;

import java.util.List;

public abstract class BaseRvAdapter<T> extends BaseQuickAdapter<T, BaseViewHolder> {

    public BaseRvAdapter(int layoutResId, List<T> data) {
        super(layoutResId, data);
    }

}
