/*
 * Adds an OkHttp interceptor that sends selected requests through Cronet, with the Cronet
 * interceptor created lazily on first use. A request uses Cronet only when its host does not start
 * with "release." and its x-use-h3 header equals "true", ignoring case. A GET goes straight to
 * Cronet. A POST goes only if CronetPostProvider turns it into a different request; every other
 * request proceeds unchanged.
 */
package com.quatavio.builder

import android.content.Context

import com.google.net.cronet.okhttptransport.CronetInterceptor
import com.quatavio.provider.CronetPostProvider

import java.util.Locale

import okhttp3.Interceptor
import okhttp3.Response

import org.chromium.net.e_2

class CronetHttpBuilder(context: Context) {
    // Cronet Engine 在真正使用时才创建。
    // 选择性强制 H3：仅针对特定 header 的请求尝试 Cronet。
    private val cronetEngine by lazy {
        e_2.a_2(context)
            .l(1)
            .f(0, 0)
            .d(false)
            .g(false)
            .e(true)
            .h(true)
            .a()
    }
    /**
     * The first access here also creates the engine, so neither exists until a request is actually
     * routed to Cronet.
     */
    private val cronetInterceptor by lazy {
        CronetInterceptor.newBuilder(cronetEngine).setUploadDataProviderExecutorSize(2).build()
    }

    private fun cronetH3Intercept(croInter: CronetInterceptor, chain: Interceptor.Chain): Response {
        val request = chain.request()
        if(request.url.host.startsWith("release.")) {
            return chain.proceed(request)
        }

        val useH3 = request.header("x-use-h3")?.lowercase(Locale.ROOT) == "true"
        if (!useH3) {
            return chain.proceed(request)
        }

        // Cronet 支持转发 GET，POST 先转成 GET 走 H3。
        return when (request.method.uppercase()) {
            "GET" -> croInter.intercept(chain)
            "POST" -> {
                val converted = CronetPostProvider.convertPostJsonToGetIfNeeded(request)
                // An equal request means no conversion took place, so it stays on OkHttp.
                if (converted == request) {
                    chain.proceed(request)
                } else {
                    croInter.intercept(CronetPostProvider.buildRequestChain(converted, chain))
                }
            }
            else -> chain.proceed(request)
        }
    }

    // 以 Interceptor 形式返回 H3 拦截逻辑。
    fun chainInterceptor(): Interceptor = Interceptor { chain ->
        cronetH3Intercept(cronetInterceptor, chain)
    }
}
