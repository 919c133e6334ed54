// Stand-in of the app's device API server (https://device-api.example/api), which can't be had.
// It serves what fcm/DeviceRegistrationManager calls: POST device/register, PUT device/{id}/token
// and PUT device/{id}/location, on 127.0.0.1. It keeps every device it is sent and answers in the
// JSON form DeviceRegistrationManager parses ({"success","status","message"}).
// Point the app at it with AppSettings device_api_url = baseUrl.
package com.dratetia.smileprintauto.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap

class DeviceApiServer : AutoCloseable {

    /** Registered devices by deviceId: the last JSON body each sent, with updates applied. */
    val devices = ConcurrentHashMap<String, JSONObject>()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/api/device/") { exchange -> exchange.use { handle(it) } }
        start()
    }

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/api"

    private fun handle(exchange: HttpExchange) {
        val parts = exchange.requestURI.path.removePrefix("/api/device/").split("/")
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        val json = try { JSONObject(body) } catch (e: Exception) {
            return reply(exchange, 400, false, "error", "invalid JSON")
        }
        when {
            exchange.requestMethod == "POST" && parts == listOf("register") -> {
                val id = json.optString("deviceId")
                if (id.isEmpty()) return reply(exchange, 400, false, "error", "deviceId missing")
                val status = if (devices.put(id, json) == null) "registered" else "updated"
                reply(exchange, 200, true, status, "device $id $status")
            }
            exchange.requestMethod == "PUT" && parts.size == 2 && parts[1] in setOf("token", "location") -> {
                val device = devices[parts[0]]
                    ?: return reply(exchange, 404, false, "error", "device ${parts[0]} not registered")
                val field = if (parts[1] == "token") "fcmToken" else "location"
                device.put(field, json.optString(field))
                reply(exchange, 200, true, "updated", "$field updated")
            }
            else -> reply(exchange, 404, false, "error", "no such endpoint")
        }
    }

    private fun reply(exchange: HttpExchange, code: Int, success: Boolean, status: String, message: String) {
        replyJson(exchange, code, JSONObject().put("success", success).put("status", status).put("message", message))
    }

    override fun close() = server.stop(0)
}
