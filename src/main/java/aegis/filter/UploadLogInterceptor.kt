/*
 * Posts each non-empty batch of log requests to the log server as one JSON array and passes the
 * batch on unchanged. The URL comes from the session config plus the path segments collect and
 * logs. The OkHttp call is enqueued, so intercept returns before the upload finishes, and the
 * outcome is only written to logcat.
 */
package aegis.filter

import aegis.network.HttpUrls
import aegis.network.NetworkClients
import com.google.gson.Gson
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import telemetry.log.DiagnosticLogger
import telemetry.log.Interceptor2
import telemetry.log.LogSessionConfig
import java.io.IOException

/**
 * Last stage of the log pipeline: each batch that reaches it is posted as a JSON array to the log
 * server's collect/logs.
 */
internal class UploadLogInterceptor(private val config: LogSessionConfig) : Interceptor2 {

    private val gson = Gson()

    override fun intercept(requestList: List<UploadLogRequest>): List<UploadLogRequest> {
        // An empty batch sends no request at all.
        if (requestList.isEmpty()) {
            return requestList
        }
        val request = Request.Builder()
            .url(HttpUrls.buildUrl(config).addPathSegment("collect").addPathSegment("logs").build())
            .post(gson.toJson(requestList).toRequestBody(JSON))
            .build()
        NetworkClients.client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                DiagnosticLogger.logcat().e(TAG, "upload failed: $e")
            }

            override fun onResponse(call: Call, response: Response) {
                // The body is never read; closing the response frees its connection, and any
                // status code, including an error code, is logged as uploaded.
                response.close()
                DiagnosticLogger.logcat().d(TAG, "uploaded ${requestList.size} logs: ${response.code}")
            }
        })
        // The same list is returned whether the upload later succeeds or fails; nothing here
        // retries it.
        return requestList
    }

    companion object {
        private const val TAG = "UploadLogInterceptor"
        private val JSON = "application/json; charset=utf-8".toMediaType()
    }
}
