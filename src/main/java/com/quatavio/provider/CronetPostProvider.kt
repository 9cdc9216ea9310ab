/*
 * Helps an OkHttp interceptor rewrite a JSON POST as a GET that carries the body as a query
 * parameter. convertPostJsonToGetIfNeeded builds that request. buildRequestChain wraps the
 * existing chain so that request() reports the rewritten request while every other member
 * delegates.
 */
package com.quatavio.provider

import java.net.URLEncoder
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Connection
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

import okio.Buffer

class CronetPostProvider {

    companion object {

        fun buildRequestChain(postJsonRequest: Request, chain: Interceptor.Chain): Interceptor.Chain {
            // proceed forwards whatever request it is given to the original chain, and only
            // request() substitutes postJsonRequest.
            return object: Interceptor.Chain {
                override fun call(): Call {
                    return chain.call()
                }

                override fun connectTimeoutMillis(): Int {
                    return chain.connectTimeoutMillis()
                }

                override fun connection(): Connection? {
                    return chain.connection()
                }

                override fun proceed(request: Request): Response {
                    return chain.proceed(request)
                }

                override fun readTimeoutMillis(): Int {
                    return chain.readTimeoutMillis()
                }

                override fun request(): Request {
                    return postJsonRequest
                }

                override fun withConnectTimeout(
                    timeout: Int,
                    unit: TimeUnit
                ): Interceptor.Chain {
                    return chain.withConnectTimeout(timeout, unit)
                }

                override fun withReadTimeout(
                    timeout: Int,
                    unit: TimeUnit
                ): Interceptor.Chain {
                    return chain.withReadTimeout(timeout, unit)
                }

                override fun withWriteTimeout(
                    timeout: Int,
                    unit: TimeUnit
                ): Interceptor.Chain {
                    return chain.withWriteTimeout(timeout, unit)
                }

                override fun writeTimeoutMillis(): Int {
                    return chain.writeTimeoutMillis()
                }
            }
        }

        /**
         * Returns the input unchanged unless all of these hold: it is a POST, it has a non-null
         * body with a JSON media type, the body is not one-shot, and the built URL fits the length
         * limit.
         */
        fun convertPostJsonToGetIfNeeded(request: Request): Request {
            var lastOkRequest = request
            if (lastOkRequest.method.uppercase() == "POST" && lastOkRequest.body != null) {
                val bodyMediaType = lastOkRequest.body!!.contentType()
                // A body with no media type yields an empty string here, which fails the JSON
                // check and leaves the POST as is.
                val contentType = bodyMediaType?.toString()?.lowercase().orEmpty()
                if (contentType.contains("application/json", ignoreCase = true)) {
                    val originalRequestBody = lastOkRequest.body

                    // A one-shot body can be written only once, so copying it into the buffer
                    // would use it up; such requests stay POST.
                    if (originalRequestBody != null && !originalRequestBody.isOneShot()) {
                        val body = Buffer()
                        originalRequestBody.writeTo(body)
                        val postJson = body.readUtf8()
                        val defUrl = lastOkRequest.url
                        // The JSON is form-encoded here, and addQueryParameter then
                        // percent-encodes that text for the URL, so the length check counts both
                        // encodings.
                        val postJsonFgValue = URLEncoder.encode(postJson, "UTF-8")
                        val newUrl = defUrl.newBuilder()
                            .addQueryParameter("POST_JSON_FG", postJsonFgValue)
                            .build()
                        // The full URL, encoded JSON included, must fit a 1600-character budget.
                        // A longer URL keeps the POST.
                        if (newUrl.toString().length <= 1600) {

                            // get() drops the body and Content-Type is removed since nothing is
                            // left for it to describe; all other headers carry over.
                            lastOkRequest = lastOkRequest.newBuilder()
                                .url(newUrl)
                                .get()
                                .removeHeader("Content-Type")
                                .build()
                        }
                    }
                }
            }
            return lastOkRequest
        }
    }
}
