// Stands in for Cronet's OkHttp interceptor (com.google.net.cronet.okhttptransport.CronetInterceptor; cronet-okhttp is not served).
package com.google.net.cronet.okhttptransport

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response
import org.chromium.net.e_2

/**
 * Sends the chain's request on the engine instead of down the chain, as CronetInterceptor does,
 * so the rest of the chain is skipped.
 */
class CronetInterceptor private constructor(private val engine: e_2) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        if (chain.call().isCanceled()) {
            throw IOException("Canceled")
        }
        return engine.execute(chain.request(), chain.readTimeoutMillis())
    }

    /**
     * setUploadDataProviderExecutorSize: OkHttp writes a request body on the calling thread,
     * so the size is taken and has no effect.
     */
    class Builder internal constructor(private val engine: e_2) {
        fun setUploadDataProviderExecutorSize(size: Int): Builder = this

        fun build(): CronetInterceptor = CronetInterceptor(engine)
    }

    companion object {
        fun newBuilder(engine: e_2): Builder = Builder(engine)
    }
}
