// Stands in for Cronet's engine (CronetEngine, obfuscated org.chromium.net.e_2): the native engine can't load here, so this engine hands requests on to OkHttp.
package org.chromium.net

import android.content.Context
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.Cache
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.Response

/**
 * An engine with its own OkHttp client, apart from the app's clients and their interceptors.
 * OkHttp speaks HTTP/2 and HTTP/1.1 but not QUIC, so a request Cronet would send over HTTP/3
 * goes over HTTP/2 or HTTP/1.1 here.
 */
class e_2 private constructor(private val client: OkHttpClient) {

    /** Runs the request on this engine, the read timeout taken from the caller's chain. */
    fun execute(request: Request, readTimeoutMillis: Int): Response =
        client.newBuilder()
            .readTimeout(readTimeoutMillis.toLong(), TimeUnit.MILLISECONDS)
            .build()
            .newCall(request)
            .execute()

    /**
     * CronetEngine.Builder: l = setThreadPriority, f = enableHttpCache, d = enableBrotli,
     * g = enableNetworkQualityEstimator, e = enableHttp2, h = enableQuic, a = build.
     * OkHttp has no brotli decoder, quality estimator or QUIC, and runs a call on the caller's
     * thread: d, g, h and l are taken and have no effect on this engine.
     */
    class a_2(context: Context) {
        private val cacheDir = File(context.cacheDir, "cronet")
        private var cacheMode = CronetEngine.Builder.HTTP_CACHE_DISABLED
        private var cacheMaxSize = 0L
        private var http2Enabled = true

        fun l(priority: Int): a_2 = this

        fun f(cacheMode: Int, maxSize: Long): a_2 = apply {
            this.cacheMode = cacheMode
            cacheMaxSize = maxSize
        }

        fun d(enabled: Boolean): a_2 = this

        fun g(enabled: Boolean): a_2 = this

        fun e(enabled: Boolean): a_2 = apply { http2Enabled = enabled }

        fun h(enabled: Boolean): a_2 = this

        fun a(): e_2 {
            val builder = OkHttpClient.Builder()
                .protocols(if (http2Enabled) listOf(Protocol.HTTP_2, Protocol.HTTP_1_1) else listOf(Protocol.HTTP_1_1))
            // Only a disk cache is an HTTP cache in Cronet; OkHttp has no in-memory one.
            if (cacheMode == CronetEngine.Builder.HTTP_CACHE_DISK) {
                builder.cache(Cache(cacheDir, cacheMaxSize))
            }
            return e_2(builder.build())
        }
    }
}
