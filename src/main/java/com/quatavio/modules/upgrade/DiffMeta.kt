package com.quatavio.modules.upgrade

/**
 * 差分文件元数据结构
 */
data class DiffMeta(
    val diff: Boolean,
    val originPath: String?,
    val outPath: String?,
    val originResPath: String?,
    val outResPath: String?
)
