/*
 * Process-wide registry that maps names to string resources and reads each text once through the
 * application context when it is registered. It also holds a lazily loaded token that callers can
 * override.
 */
package com.quatavio.context

import com.quatavio.R
import com.quatavio.base.Ktx
import java.util.concurrent.ConcurrentHashMap

object ConfigProvider {
  private val resValues = ConcurrentHashMap<String, ResItem>()
  @Volatile
  private var securityGuardObfuscatedTokenField: String? = null

  /**
   * 使用String的唯一标识资源符，返回对应的ResId，如果不存在则返回null
   * @param resName String的唯一标识资源符
   * @return ResId
   */
  fun getResId(resName: String): Int? = resValues[resName]?.resId

  /**
   * 使用String的唯一标识资源符，返回对应的ResValue，如果不存在则返回null
   * @param resName String的唯一标识资源符
   * @return ResValue
   */
  fun getResValue(resName: String): String? = resValues[resName]?.resValue

  /**
   * 未设置时从资源中读取并缓存
   */
  var securityGuardObfuscatedToken: String?
    get() {
      // Double-checked: the volatile read skips the lock once a value is cached, and the second
      // read inside the lock makes concurrent first calls load the resource once.
      return securityGuardObfuscatedTokenField
          ?: synchronized(this) {
            securityGuardObfuscatedTokenField
                ?: Ktx.app.getString(R.string.securityGuardObfuscatedToken).also { newToken ->
                  securityGuardObfuscatedTokenField = newToken
                }
          }
    }
    set(value: String?) {
      // Setting null clears the cache, so the next read loads the resource again.
      securityGuardObfuscatedTokenField = value
    }

  /**
   * 添加String的唯一标识资源符和对应的ResId
   * @param resName String的唯一标识资源符
   * @param resId ResId
   */
  fun registerResValue(resName: String, resId: Int) {
    // The text is fixed at registration, and registering the same name again replaces its entry.
    val resValue = Ktx.app.getString(resId)
    resValues[resName] = ResItem(resId, resValue)
  }
}
