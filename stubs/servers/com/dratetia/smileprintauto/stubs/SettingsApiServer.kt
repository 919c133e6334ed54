// Stand-in of the app's settings API server (https://settings-api.example/api), which can't be had.
// It serves what api/DeviceSettingsApi calls, on 127.0.0.1: PUT device/{id}/settings keeps the JSON
// body it is sent; GET device/{id}/settings returns it as {"success":true,"data":{...}}.
// Point the app at it with AppSettings settings_api_url = baseUrl.
package com.dratetia.smileprintauto.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

class SettingsApiServer : AutoCloseable {

    /** The last settings each device sent, by device id. */
    val settings = ConcurrentHashMap<String, JSONObject>()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/api/device/") { exchange -> exchange.use { handle(it) } }
        start()
    }

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/api"

    private fun handle(exchange: HttpExchange) {
        val parts = exchange.requestURI.path.removePrefix("/api/device/").split("/")
        if (parts.size != 2 || parts[1] != "settings") return replyJson(exchange, 404, JSONObject().put("success", false).put("error", "no such endpoint"))
        when (exchange.requestMethod) {
            "PUT" -> {
                val body = try { JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8)) } catch (e: Exception) {
                    return replyJson(exchange, 400, JSONObject().put("success", false).put("error", "invalid JSON"))
                }
                settings[parts[0]] = body
                replyJson(exchange, 200, JSONObject().put("success", true))
            }
            "GET" -> {
                val saved = settings[parts[0]]
                    ?: return replyJson(exchange, 404, JSONObject().put("success", false).put("error", "no settings for ${parts[0]}"))
                replyJson(exchange, 200, JSONObject().put("success", true).put("data", saved))
            }
            else -> replyJson(exchange, 405, JSONObject().put("success", false).put("error", "method not allowed"))
        }
    }

    override fun close() = server.stop(0)
}
