/*
 * Describes one upgrade for UpgradeContext. The to* fields give the target version, build,
 * category, attribute, note and must-update flag, which are written into the next* prefs.
 * fullBundleDigest is checked against the downloaded file's SHA-1, and useDiff decides whether
 * diff paths are prepared.
 */
package com.quatavio.modules.upgrade

data class UpdateOptions(
    // 升级包只存了目标包的信息
        val toId: String,  // 后端的升级包id

        val toVersionNum: Int,
        val toBuildNum: Int,
        val toBundleCate: String?,
        val toBundleAttr: String?,
        val toDeployNote: String?,
        val toMustUpdate: Int,



        val versionSha1: String,  // 目标版本的完整版sha1

        val versionNum: Int,
        val buildNum: Int,

        val fullFileId: String,
        val fullFileLength: Int,
        val fullBundleDigest: String?,  // 完整包摘要

        val diffFileId: String?, // 可能是 null
        val diffFileLength: Int,
        val useDiff: Boolean,

        // 以下是资源包
    val fullResFileId:String,
    val fullResFileLength:Int,

    val diffResFileId: String?, // 可能是 null
    val diffResFileLength: Int,

)
