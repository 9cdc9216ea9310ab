package aegis.network

import okhttp3.HttpUrl
import telemetry.log.LogSessionConfig

internal object HttpUrls {
    /**
     * This returns a builder rather than a URL, so callers can add path segments and parameters
     * before build().
     */
    fun buildUrl(config: LogSessionConfig): HttpUrl.Builder {
        return HttpUrl.Builder().apply {
            scheme("https")
            host("aegis.qq.com")
            addQueryParameter("id", config.userConfig.id)
            addQueryParameter("uin", config.userConfig.uin)
            addQueryParameter("aid", config.userConfig.aid)
            addQueryParameter("sessionId", config.sessionId)
            addQueryParameter("version", config.userConfig.version)
            // The network type is sent as its numeric value.
            addQueryParameter("netType", config.userConfig.netType.value.toString())
        }
    }
}
