/*
 * Looks up a declared field by name on the class and then on each superclass in turn, makes it
 * accessible, and returns null on reaching Object or null.
 */
package com.quatavio.utils

import java.lang.reflect.Field

class ClassUtil {
    companion object {
        fun getFieldAccessible(clazz: Class<*>?, fieldName: String): Field? {
            if (clazz == null || clazz == Any::class.java) return null

            return try {
                val field = clazz.getDeclaredField(fieldName).apply {
                    isAccessible = true
                }
                field
            } catch (e: Exception) {
                getFieldAccessible(clazz.getSuperclass(), fieldName)
            }
        }
    }
}
