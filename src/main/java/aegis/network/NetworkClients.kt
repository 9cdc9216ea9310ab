/*
 * Shares one OkHttpClient, built on first access, across every caller.
 */
package aegis.network

import okhttp3.OkHttpClient

object NetworkClients {
    private val clientLazy = lazy {
        OkHttpClient()
    }

    val client: OkHttpClient
        get() {
           return clientLazy.value
        }
}
