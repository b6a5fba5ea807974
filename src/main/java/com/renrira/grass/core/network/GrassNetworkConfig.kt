/*
 * Holds base addresses for five backend services and builds full URLs by joining a base with a
 * path. WebSocket variants reuse the HTTP join and then swap the scheme. The companion offers
 * fixed Dev and Pro configurations. It also has a pro getter that, when the grass.backend system
 * property is set, derives all five bases from that property instead.
 */
package com.renrira.grass.core.network

data class GrassNetworkConfig(
    private val grassBaseUrl: String,
    private val passportBaseUrl: String,
    private val payBaseUrl: String,
    private val aircraftBaseUrl: String,
    private val customServiceBaseUrl: String,
    val headers: Map<String, String> = mapOf(
        "business" to "business_grass_trip",
        "platform" to "android",
        "Accept" to "application/json",
        "Content-Type" to "application/json",
    ),
) {
    fun grassUrl(path: String): String = join(grassBaseUrl, path)
    fun passportUrl(path: String): String = join(passportBaseUrl, path)
    fun payUrl(path: String): String = join(payBaseUrl, path)
    fun aircraftUrl(path: String): String = join(aircraftBaseUrl, path)
    fun customServiceUrl(path: String): String = join(customServiceBaseUrl, path)
    fun grassWebSocketUrl(path: String): String = grassUrl(path).replaceFirst("http://", "ws://").replaceFirst("https://", "wss://")
    fun customServiceWebSocketUrl(path: String): String = customServiceUrl(path).replaceFirst("http://", "ws://").replaceFirst("https://", "wss://")

    /**
     * Trimming both sides leaves exactly one slash: a base ending in "/" with path "/orders" gives
     * base + "/orders", and an empty path yields a trailing slash.
     */
    private fun join(baseUrl: String, path: String): String {
        return "${baseUrl.trimEnd('/')}/${path.trimStart('/')}"
    }

    companion object {
        private const val DEV_HOST =""
        val Dev = GrassNetworkConfig(
            grassBaseUrl = "http://192.168.1.20:11111/grass-trip",
            passportBaseUrl = "http://192.168.1.20:11111/grass-passport",
            payBaseUrl = "http://192.168.1.20:11111/grass-pay/open/user",
            aircraftBaseUrl = "http://192.168.1.20:11111/aircraft-warehouse",
            customServiceBaseUrl = "http://192.168.1.20:11111/grass-customService",
        )

        /** System property naming the backend's base address (scheme, host, port); when set, every host is under it. */
        const val BACKEND_PROPERTY = "grass.backend"

        val pro: GrassNetworkConfig
            @JvmName("backendOrPro") get() = System.getProperty(BACKEND_PROPERTY)?.trimEnd('/')?.let { base ->
                GrassNetworkConfig(
                    grassBaseUrl = "$base/grass-trip",
                    passportBaseUrl = "$base/grass-passport",
                    payBaseUrl = "$base/grass-pay/open/user",
                    aircraftBaseUrl = "$base/aircraft-warehouse",
                    customServiceBaseUrl = "$base/grass-customService",
                )
            } ?: Pro

        /**
         * pro refers to Pro only inside its getter, so it reads this value after the companion has
         * initialized it.
         */
        val Pro = GrassNetworkConfig(
            grassBaseUrl = "https://api.travel-company.example/grass-trip",
            passportBaseUrl = "https://api.travel-company.example/grass-passport",
            payBaseUrl = "https://api.travel-company.example/grass-pay/open/user",
            aircraftBaseUrl = "https://api.travel-company.example/aircraft-warehouse",
            customServiceBaseUrl = "https://api.travel-company.example/grass-customService",
        )
    }
}
