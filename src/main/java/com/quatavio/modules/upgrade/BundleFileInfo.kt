package com.quatavio.modules.upgrade

import java.io.File

/**
 * Bundle文件信息
 */
data class BundleFileInfo(
    val bundleFile:File,
    val resFile:File,
    val downloadDir:File,
    val unzipDir:File,
    val unzipResDir:File
)
