/*
 * Sends each non-empty batch, plus any requests kept from earlier failures, to the collect events
 * endpoint as a JSON query parameter. The call is asynchronous and intercept returns its input at
 * once, so later stages never wait on the network. The pending list is shared with OkHttp callback
 * threads.
 */
package aegis.pipeline

import aegis.filter.UploadLogRequest
import aegis.network.HttpUrls
import aegis.network.NetworkClients
import com.google.gson.Gson
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import telemetry.log.Interceptor2
import telemetry.log.LogSessionConfig
import telemetry.log.Logcat
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Sends requests to the collect endpoint; a failed batch is kept for the next send when storage is enabled.
 */
internal class UploadInterceptor(private val config: LogSessionConfig,private val logcat: Logcat) :
    Interceptor2 {

    private val tag = "Event"
    private val gson = Gson()
    private val pending = CopyOnWriteArrayList<UploadLogRequest>()

    override fun intercept(request: List<UploadLogRequest>): List<UploadLogRequest> {
        if (request.isEmpty()) {
            return request
        }
        // With B new and A pending, the call sends B then A.
        val toSend = if (pending.isNotEmpty()) {
            //有没有发出的包
            request + pending
        } else {
            request
        }
        val reportRequest = Request.Builder().url(
            HttpUrls.buildUrl(config)
                .addPathSegment("collect")
                .addPathSegment("events")
                .addQueryParameter("payload", gson.toJson(toSend)).build()
        ).build()

        NetworkClients.client.newCall(reportRequest).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                logcat.e(tag,e.toString())
                if (config.customEventConfig.uploadStrategy.needStorage) {
                    // Only the new requests are added, and older pending ones are still there, so
                    // with A pending and B failing, pending becomes A, B.
                    pending.addAll(request)
                }
            }

            override fun onResponse(call: Call, response: Response) {
                logcat.d(tag, "success:+${response.message}")
                response.close()
                // A successful response clears the requests this call sent; an error status keeps them.
                if (response.isSuccessful) {
                    // removeAll uses data class equality, so any pending request equal to one just
                    // sent is removed too.
                    pending.removeAll(toSend)
                } else if (config.customEventConfig.uploadStrategy.needStorage) {
                    pending.addAll(request)
                }
            }
        })
        return request
    }
}
