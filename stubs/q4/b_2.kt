// Stands in for Cronet's OkHttp interceptor (com.google.net.cronet.okhttptransport.CronetInterceptor) under the obfuscated name the code calls (q4.b_2).
package q4

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response
import org.chromium.net.e_2

/**
 * Sends the chain's request on the engine instead of down the chain, as CronetInterceptor does,
 * so the rest of the chain is skipped. q = newBuilder(engine), a = build.
 */
class b_2 private constructor(private val engine: e_2) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        if (chain.call().isCanceled()) {
            throw IOException("Canceled")
        }
        return engine.execute(chain.request(), chain.readTimeoutMillis())
    }

    /**
     * c = setUploadDataProviderExecutorSize: OkHttp writes a request body on the calling thread,
     * so the size is taken and has no effect.
     */
    class Builder internal constructor(private val engine: e_2) {
        fun c(size: Int): Builder = this

        fun a(): b_2 = b_2(engine)
    }

    companion object {
        fun q(engine: e_2): Builder = Builder(engine)
    }
}
