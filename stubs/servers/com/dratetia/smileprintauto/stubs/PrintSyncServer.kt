// Stand-in of the app's print-history sync endpoint (https://api.example/api/print/sync/batch),
// which can't be had. It serves what print/PrintSyncWorker calls: POST api/print/sync/batch with
// {batchId, deviceId, timestamp, prints[]}, on 127.0.0.1. It keeps every batch it is sent and
// answers in the form the worker parses: {"success":true,"data":{"batchId","verifications":
// [{"printId","jobId","verification"}]}}, "verification" being "recorded" for a print it had not
// held yet and "duplicate" for one it already holds; a body that is not a batch gets
// {"success":false,"errorMessage"} with HTTP 400.
// Point the app at it with AppSettings print_sync_url = url.
package com.dratetia.smileprintauto.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

class PrintSyncServer : AutoCloseable {

    /** Every batch received, in order, as sent. */
    val batches = CopyOnWriteArrayList<JSONObject>()

    /** Every print held, by printId. */
    val prints = ConcurrentHashMap<String, JSONObject>()

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/api/print/sync/batch") { exchange -> exchange.use { handle(it) } }
        start()
    }

    val url: String get() = "http://127.0.0.1:${server.address.port}/api/print/sync/batch"

    private fun handle(exchange: HttpExchange) {
        if (exchange.requestMethod != "POST") return fail(exchange, 405, "POST only")
        val batch = try {
            JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8))
        } catch (e: Exception) {
            return fail(exchange, 400, "invalid JSON")
        }
        val items = batch.optJSONArray("prints")
        if (batch.optString("batchId").isEmpty() || items == null) return fail(exchange, 400, "batchId and prints required")
        batches.add(batch)
        val verifications = JSONArray()
        for (i in 0 until items.length()) {
            val print = items.getJSONObject(i)
            val printId = print.optString("printId")
            if (printId.isEmpty()) return fail(exchange, 400, "print $i has no printId")
            val known = prints.put(printId, print) != null
            verifications.put(JSONObject().put("printId", printId).put("jobId", print.optString("jobId"))
                .put("verification", if (known) "duplicate" else "recorded"))
        }
        val data = JSONObject().put("batchId", batch.getString("batchId")).put("verifications", verifications)
        replyJson(exchange, 200, JSONObject().put("success", true).put("data", data))
    }

    private fun fail(exchange: HttpExchange, code: Int, message: String) =
        replyJson(exchange, code, JSONObject().put("success", false).put("errorMessage", message))

    override fun close() = server.stop(0)
}
