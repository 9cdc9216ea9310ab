/*
 * Starts each request URL from the configured server address with user and session query
 * parameters, returning the builder so callers append their own path segments.
 */
package aegis.network

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import telemetry.log.ConfigProvider2
import telemetry.log.LogSessionConfig

internal object HttpUrls {
    fun buildUrl(config: LogSessionConfig): HttpUrl.Builder {
        // The log server's address is a setting (ConfigProvider2.serverUrl).
        return ConfigProvider2.serverUrl.toHttpUrl().newBuilder().apply {
            addQueryParameter("id", config.userConfig.appid)
            addQueryParameter("uin", config.userConfig.uin)
            addQueryParameter("aid", config.userConfig.aid)
            addQueryParameter("sessionId", config.sessionId)
            addQueryParameter("version", config.userConfig.version)
            addQueryParameter("netType", config.userConfig.netType.value.toString())
        }
    }
}
