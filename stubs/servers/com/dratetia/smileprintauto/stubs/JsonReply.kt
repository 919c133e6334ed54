// Shared by the server stand-ins in this folder: sends a JSON answer with its status code.
package com.dratetia.smileprintauto.stubs

import com.sun.net.httpserver.HttpExchange
import org.json.JSONObject

internal fun replyJson(exchange: HttpExchange, code: Int, json: JSONObject) {
    val bytes = json.toString().toByteArray()
    exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
    exchange.sendResponseHeaders(code, bytes.size.toLong())
    exchange.responseBody.write(bytes)
}
