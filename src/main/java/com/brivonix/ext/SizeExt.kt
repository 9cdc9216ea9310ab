/*
 * Converts dp and sp values to pixels with the system display metrics and returns Float or Int
 * according to the reified type argument. Any other type throws IllegalStateException. Screen
 * width and height come from the context's own display metrics.
 */
package com.brivonix.ext

import android.content.Context
import android.content.res.Resources
import android.util.TypedValue

//区分数值类型的初始化方式，泛型约束/reified？/KClass
inline fun <reified T : Any> Float.dp(): T {
    val px =  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
        this, Resources.getSystem().displayMetrics)

    // Int results are truncated, not rounded, so at density 2.75, 10.dp<Int>() gives 27.5 and then
    // 27.
    return when (T::class) {
        Float::class -> px as T
        Int::class -> px.toInt() as T
        else -> throw IllegalStateException("Type not supported")
    }

}
val Context.screenWidth get() = resources.displayMetrics.widthPixels
val Context.screenHeight get() = resources.displayMetrics.heightPixels
inline fun<reified T : Any> Int.dp(): T {
    val px =  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
        this.toFloat(), Resources.getSystem().displayMetrics)
    return when (T::class) {
        Float::class -> px as T
        Int::class -> px.toInt() as T
        else -> throw IllegalStateException("Type not supported")
    }
}

inline fun <reified  T : Any> Int.sp(): T {
    // The SP unit also applies the user's font scale, so the same value can yield more pixels than
    // its dp form.
    val px =  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
        this.toFloat(), Resources.getSystem().displayMetrics)
    return when (T::class) {
        Float::class -> px as T
        Int::class -> px.toInt() as T
        else -> throw IllegalStateException("Type not supported")
    }
}
