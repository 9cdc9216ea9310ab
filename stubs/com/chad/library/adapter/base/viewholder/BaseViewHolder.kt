// Stand-in for BaseRecyclerViewAdapterHelper 3's BaseViewHolder: a view holder that finds (and keeps) the
// views of its item by id.
package com.chad.library.adapter.base.viewholder

import android.util.SparseArray
import android.view.View
import androidx.recyclerview.widget.RecyclerView

open class BaseViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    private val views = SparseArray<View>()

    @Suppress("UNCHECKED_CAST")
    fun <T : View> getView(viewId: Int): T {
        val cached = views.get(viewId)
        if (cached != null) return cached as T
        val found = itemView.findViewById<T>(viewId) ?: throw IllegalStateException("No view found with id $viewId")
        views.put(viewId, found)
        return found
    }
}
