package com.quatavio.testing

import com.facebook.react.bridge.ReactContext
import com.facebook.react.modules.network.NetworkingModule
import java.io.IOException
import java.util.WeakHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import okhttp3.Call
import okhttp3.Callback
import okhttp3.CookieJar
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject

/**
 * JS's `fetch` as React Native's networking sends it: each host's NetworkingModule has a base client
 * (OkHttpClientProvider's: no timeouts); each request gets a builder of it, shaped by the app's
 * custom client builder through [NetworkingModule.buildClient] (so the app's settings at that moment
 * count), without cookies (fetch's default credentials); a GET with JS's headers, sent asynchronously
 * on OkHttp's threads.
 */
object Fetch {
  private val clients = WeakHashMap<ReactContext, OkHttpClient>()

  /** What the request got: `status <code>` and `body <text>`, or `error <message>` (JS's fetch rejects then). */
  fun send(js: JsHost, url: String, headersJson: String?, timeoutMs: Long = 10_000): List<String> {
    val base = clients.getOrPut(js.shown) {
      OkHttpClient.Builder().connectTimeout(0, TimeUnit.MILLISECONDS).readTimeout(0, TimeUnit.MILLISECONDS)
        .writeTimeout(0, TimeUnit.MILLISECONDS).build()
    }
    val client = NetworkingModule.buildClient(base.newBuilder().cookieJar(CookieJar.NO_COOKIES))
    val request = Request.Builder().url(url).apply {
      val headers = JSONObject(headersJson ?: "{}")
      for (name in headers.keys()) addHeader(name, headers.getString(name))
    }.build()
    val answer = AtomicReference<List<String>>()
    val call = client.newCall(request)
    call.enqueue(object : Callback {
      override fun onResponse(call: Call, response: Response) {
        answer.set(response.use { listOf("status ${it.code}", "body ${it.body?.string().orEmpty()}") })
      }

      override fun onFailure(call: Call, e: IOException) {
        answer.set(listOf("error ${e.javaClass.simpleName}: ${e.message}"))
      }
    })
    js.idleUntil(timeoutMs) { answer.get() != null }
    // no answer in time: JS gives up on the request (abort)
    if (answer.get() == null) call.cancel()
    return answer.get() ?: listOf("error no answer in ${timeoutMs / 1000} s: the request is aborted")
  }
}
