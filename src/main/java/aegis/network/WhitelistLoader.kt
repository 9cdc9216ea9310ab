/*
 * Tracks the white list lookup in one observable status, and every assignment, even of an
 * unchanged value, calls the listener. checkWhiteList sets REQUESTING on the calling thread, then
 * the OkHttp callback thread sets IN or OUT.
 */
package aegis.network

import aegis.response.WhiteListResponse
import com.google.gson.Gson
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import telemetry.log.LogSessionConfig
import java.io.IOException
import kotlin.properties.Delegates

/**
 * Asks the server whether this client is on the white list and passes every status it sets to the listener.
 */
internal class WhitelistLoader(private val listener: (WhiteListStatus) -> Unit) {

    var whiteListStatus: WhiteListStatus by Delegates.observable(WhiteListStatus.NONE) { _, _, new ->
        listener.invoke(new)
    }
        private set

    fun checkWhiteList(aeConfig: LogSessionConfig) {
        val request = Request.Builder()
            .url(HttpUrls.buildUrl(aeConfig).addPathSegment("aegis").addPathSegment("whitelist").build()).build()
        whiteListStatus = WhiteListStatus.REQUESTING
        NetworkClients.client.newCall(request).enqueue(object : Callback {
            // A network failure counts as OUT, not ERROR, so waiting requests are released rather
            // than dropped.
            override fun onFailure(call: Call, e: IOException) {
                whiteListStatus = WhiteListStatus.OUT
            }

            override fun onResponse(call: Call, response: Response) {
                val body = response.body?.string() ?: ""
                // An empty body makes Gson return null and a malformed one throws; both end in
                // OUT.
                val whiteListResponse = try {
                    Gson().fromJson(body, WhiteListResponse::class.java)
                } catch (throwable: Exception) {
                    null
                } ?: kotlin.run {
                    whiteListStatus = WhiteListStatus.OUT
                    return
                }

                // isInWhiteList is a non-null Boolean here, so the two branches cover every case.
                whiteListStatus = when (whiteListResponse.result.isInWhiteList) {
                    true -> WhiteListStatus.IN
                    false -> WhiteListStatus.OUT
                }
            }
        })
    }

    enum class WhiteListStatus {
        NONE, REQUESTING, ERROR, IN, OUT
    }
}
