/*
 * Builds an OkHttp CertificatePinner from the "domainCertPinSha" config entry and installs it on a
 * client builder, caching it until that config text changes. applyCertPinner sets no pinner until
 * the hosting client is initialized. It also adds an interceptor. Requests whose X-CertPin-Ignore
 * header is exactly "1" lose that header and go through a lazily created unpinned client held in
 * noPinClient; all other requests continue down the pinned chain.
 */
package com.quatavio.builder

import android.util.Log

import com.quatavio.context.HostingContext
import com.quatavio.provider.ConfigStoreProvider

import io.sentry.android.core.SentryLogcatAdapter

import java.net.Proxy
import java.util.LinkedHashMap
import java.util.StringTokenizer
import java.util.concurrent.TimeUnit

import okhttp3.CertificatePinner
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

class CertificatePinnerBuilder {
    companion object {
        val TAG = CertificatePinnerBuilder::class.simpleName

        private const val kCertPinIgnoreHeader = "X-CertPin-Ignore"
    }

    @Volatile
    private var domainCertPinSha: String? = null

    @Volatile
    private var certificatePin: CertificatePinner? = null

    /**
     * Once set, this client is reused by the interceptors from every later applyCertPinner call on
     * this instance.
     */
    @Volatile
    internal var noPinClient: OkHttpClient? = null

    // 构建证书锁定器；客户端未初始化或未配置时返回 null，配置变化时重新构建。
    private fun buildCertPinner(): CertificatePinner? {
        if (!HostingContext.context.isClientInitialized()) return null
        val configDomainCertPinSha = ConfigStoreProvider.INSTANCE.getConfig("domainCertPinSha")
        if (configDomainCertPinSha.isNullOrEmpty()) return null

        // Rebuild only when the config text differs from the last text parsed; a failed parse is
        // cached too, so the same bad text is not parsed again.
        if (domainCertPinSha == null || domainCertPinSha != configDomainCertPinSha) {
            certificatePin = buildCertificatePin(configDomainCertPinSha)
            domainCertPinSha = configDomainCertPinSha

            if (certificatePin != null) {
                Log.i(TAG, "Certificate pinning updated")
            } else {
                SentryLogcatAdapter.w(TAG, "Certificate pinning disabled")
            }
        }

        return certificatePin
    }

    // 配置格式："域名@pin1,pin2#域名@pin3"
    private fun buildCertificatePin(certPinSha: String): CertificatePinner? {
        return try {
            val pinMap = LinkedHashMap<String, List<String>>()

            // Example: "a.com@p1, p2#b.com@" maps a.com to [p1, p2] and skips b.com, because its
            // pin list is empty after filtering.
            val tokenizer = StringTokenizer(certPinSha, "#")
            while (tokenizer.hasMoreTokens()) {
                val entry = tokenizer.nextToken().trim()
                if (entry.isEmpty()) continue

                // Text after a second "@" is dropped, since only parts[0] and parts[1] are read.
                val parts = entry.split("@")
                if (parts.size < 2) continue

                val domain = parts[0].trim()
                val pins = parts[1].split(",")
                    .map { it.trim() }
                    .filter { it.isNotEmpty() }

                if (domain.isEmpty() || pins.isEmpty()) continue
                // A domain that appears again later replaces its earlier pin list rather than
                // merging with it.
                pinMap[domain] = pins
            }

            if (pinMap.isEmpty()) {
                null
            } else {
                CertificatePinner.Builder().apply {
                    pinMap.forEach { (domain, pins) ->
                        pins.forEach { pin ->
                            add(domain, pin)
                        }
                    }
                }.build()
            }
        } catch (e: Exception) {
            // Any exception, such as add() rejecting a pin without a sha256/ or sha1/ prefix,
            // disables pinning instead of propagating.
            SentryLogcatAdapter.e(TAG, "buildCertificatePin failed: ${e.message}", e)
            null
        }
    }

    fun applyCertPinner(builder: OkHttpClient.Builder, debugMode: Boolean = false) {

        // 设置证书锁定
        val pinner = buildCertPinner()
        if (pinner != null) {
            builder.certificatePinner(pinner)
        }
        // 构建非锁定客户端Builder
        val noPinBuilder = OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)

        // Outside debug mode the unpinned client ignores any system proxy.
        if (!debugMode) {
            noPinBuilder.proxy(Proxy.NO_PROXY)
        }

        // 拦截器
        builder.addInterceptor(object : Interceptor {
            override fun intercept(chain: Interceptor.Chain): Response {
                val originalRequest = chain.request()
                val ignoreValue = originalRequest.header(kCertPinIgnoreHeader)
                // 只有明确是 "1" 才禁用 Pinning，其他值（null 或其他字符串）一律保持 Pinning
                val shouldDisablePinning = (ignoreValue == "1")

                if (shouldDisablePinning) {
                    val request = originalRequest.newBuilder()
                        .removeHeader(kCertPinIgnoreHeader)
                        .build()

                    // 如果没有 Pin 规则，直接走当前链
                    if (pinner == null) {
                        // With no pinner the current chain is already unpinned, so the request
                        // stays on it with the header removed.
                        return chain.proceed(request)
                    }

                    // 懒加载“无 Pin”客户端，避免每次都创建 OkHttp 客户端。
                    val client = noPinClient ?: synchronized(this) {
                        noPinClient ?: noPinBuilder.build().also { noPinClient = it }
                    }
                    // The call runs on a separate client, so no later interceptor in this chain
                    // sees the request.
                    return client.newCall(request).execute()
                }
                return chain.proceed(originalRequest)
            }
        })
    }
}
