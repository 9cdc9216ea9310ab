// Stand-in for BaseRecyclerViewAdapterHelper 3's BaseQuickAdapter (com.github.CymChad, JitPack only): a
// RecyclerView adapter over a list that inflates one item layout, binds each item through convert and
// reports item clicks.
package com.chad.library.adapter.base

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.listener.OnItemClickListener
import com.chad.library.adapter.base.viewholder.BaseViewHolder

abstract class BaseQuickAdapter<T, VH : BaseViewHolder>(private val layoutResId: Int) : RecyclerView.Adapter<VH>() {
    var data: MutableList<T> = arrayListOf()
        private set

    lateinit var context: Context
        private set

    private var onItemClickListener: OnItemClickListener? = null

    constructor(layoutResId: Int, data: MutableList<T>?) : this(layoutResId) {
        this.data = data ?: arrayListOf()
    }

    protected abstract fun convert(holder: VH, item: T)

    fun setList(list: Collection<T>?) {
        data = if (list == null) arrayListOf() else ArrayList(list)
        notifyDataSetChanged()
    }

    fun getItem(position: Int): T = data[position]

    fun setOnItemClickListener(listener: OnItemClickListener?) {
        onItemClickListener = listener
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        context = recyclerView.context
    }

    /**
     * Counts only the data items; the library also counts header, footer, empty and load-more
     * views when they are set.
     */
    override fun getItemCount(): Int = data.size

    @Suppress("UNCHECKED_CAST")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        // Always builds a plain BaseViewHolder and casts it to VH; the library creates the
        // declared holder subclass by reflection.
        val holder = BaseViewHolder(LayoutInflater.from(parent.context).inflate(layoutResId, parent, false)) as VH
        holder.itemView.setOnClickListener { v ->
            val position = holder.bindingAdapterPosition
            if (position != RecyclerView.NO_POSITION) {
                onItemClickListener?.onItemClick(this, v, position)
            }
        }
        return holder
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        convert(holder, getItem(position))
    }
}
