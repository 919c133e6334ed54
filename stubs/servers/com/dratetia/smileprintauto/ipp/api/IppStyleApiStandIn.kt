// Stand-in of the cloud IPP style API (https://ipp.example/api/v1/ipp/), which can't be had here.
// It serves the calls ipp/api/IppStyleApiClient makes (keys/register, styles, print, generate,
// status/{logId}) on 127.0.0.1, keeps the keys it issues and the jobs it is sent, and answers in
// the {success, data, error} form the client parses. A generated image is the sent document
// decoded and drawn as its negative (JPEG); an original print is the document re-encoded as JPEG.
// AppSettings ipp_api_url = baseUrl points the app at it.
package com.dratetia.smileprintauto.ipp.api

import com.google.gson.Gson
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.imageio.ImageIO

class IppStyleApiStandIn(private val styles: Map<String, String>) {

    data class Key(val location: String, val adminEmail: String)
    data class Job(val apiKey: String, val styleId: String?, val copies: Int, @Volatile var status: String, @Volatile var imageId: String? = null)

    val keys = ConcurrentHashMap<String, Key>()
    val jobs = ConcurrentHashMap<String, Job>()
    private val images = ConcurrentHashMap<String, ByteArray>()
    private val gson = Gson()
    private val worker = Executors.newSingleThreadExecutor()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}$PREFIX"

    fun start(): IppStyleApiStandIn {
        server.createContext("/") { ex -> ex.use { route(it) } }
        server.start()
        return this
    }

    fun stop() {
        server.stop(0)
        worker.shutdownNow()
    }

    private fun route(ex: HttpExchange) {
        val path = ex.requestURI.path
        val method = ex.requestMethod
        when {
            method == "POST" && path == "${PREFIX}keys/register" -> register(ex)
            method == "GET" && path.startsWith("/images/") -> {
                val bytes = images[path.removePrefix("/images/").removeSuffix(".jpg")]
                if (bytes == null) send(ex, 404, "not found".toByteArray(), "text/plain")
                else send(ex, 200, bytes, "image/jpeg")
            }
            path.startsWith(PREFIX) -> {
                val apiKey = ex.requestHeaders.getFirst("X-API-Key")
                if (apiKey == null || !keys.containsKey(apiKey)) return fail(ex, 401, "유효하지 않은 API 키")
                val sub = path.removePrefix(PREFIX)
                when {
                    method == "GET" && sub == "styles" -> ok(ex, 200, mapOf(
                        "styles" to styles.map { (id, name) -> mapOf("style_id" to id, "style_name" to name) },
                        "total" to styles.size,
                        "default_style_id" to styles.keys.firstOrNull(),
                        "location" to keys[apiKey]!!.location
                    ))
                    method == "POST" && sub == "print" -> print(ex, apiKey)
                    method == "POST" && sub == "generate" -> generate(ex, apiKey)
                    method == "GET" && sub.startsWith("status/") -> {
                        val logId = sub.removePrefix("status/")
                        val job = jobs[logId]
                        if (job == null || job.apiKey != apiKey) return fail(ex, 404, "작업 없음")
                        ok(ex, 200, mapOf("status" to job.status, "log_id" to logId,
                            "image_url" to job.imageId?.let { imageUrl(it) }, "print_token" to job.imageId))
                    }
                    else -> fail(ex, 404, "not found")
                }
            }
            else -> fail(ex, 404, "not found")
        }
    }

    private fun register(ex: HttpExchange) {
        @Suppress("UNCHECKED_CAST")
        val body = gson.fromJson(String(ex.requestBody.readBytes()), Map::class.java) as Map<String, Any?>?
        val location = body?.get("location") as? String
        val email = body?.get("admin_email") as? String
        if (location.isNullOrBlank() || email.isNullOrBlank()) return fail(ex, 400, "location, admin_email 필요")
        val apiKey = "ipp_" + UUID.randomUUID().toString().replace("-", "")
        keys[apiKey] = Key(location, email)
        ok(ex, 200, mapOf("api_key" to apiKey, "location" to location, "default_style_id" to styles.keys.firstOrNull()))
    }

    private fun print(ex: HttpExchange, apiKey: String) {
        val parts = multipart(ex)
        val image = parts["image"]?.let { decode(it) } ?: return fail(ex, 422, "이미지를 읽을 수 없음")
        val copies = parts["copies"]?.let { String(it).trim().toIntOrNull() } ?: 1
        val id = store(image)
        jobs[id] = Job(apiKey, null, copies, "completed", id)
        ok(ex, 200, mapOf("image_url" to imageUrl(id), "copies" to copies, "print_token" to id))
    }

    private fun generate(ex: HttpExchange, apiKey: String) {
        val parts = multipart(ex)
        val document = parts["image"] ?: return fail(ex, 400, "image 필요")
        val styleId = parts["style_id"]?.let { String(it).trim() }
        if (styleId == null || !styles.containsKey(styleId)) return fail(ex, 400, "알 수 없는 스타일: $styleId")
        val copies = parts["copies"]?.let { String(it).trim().toIntOrNull() } ?: 1
        val logId = UUID.randomUUID().toString()
        val job = Job(apiKey, styleId, copies, "processing")
        jobs[logId] = job
        worker.execute {
            val image = decode(document)
            if (image == null) {
                job.status = "failed"
            } else {
                for (y in 0 until image.height) for (x in 0 until image.width) {
                    image.setRGB(x, y, image.getRGB(x, y) xor 0x00FFFFFF)
                }
                job.imageId = store(image)
                job.status = "completed"
            }
        }
        ok(ex, 202, mapOf("status" to "processing", "log_id" to logId, "style_id" to styleId,
            "copies" to copies, "poll_url" to "${baseUrl}status/$logId"))
    }

    /** Decodes the document into an RGB image; null when it is not an image ImageIO reads. */
    private fun decode(bytes: ByteArray): BufferedImage? {
        val read = ImageIO.read(ByteArrayInputStream(bytes)) ?: return null
        val rgb = BufferedImage(read.width, read.height, BufferedImage.TYPE_INT_RGB)
        rgb.createGraphics().apply { drawImage(read, 0, 0, null); dispose() }
        return rgb
    }

    private fun store(image: BufferedImage): String {
        val out = ByteArrayOutputStream()
        ImageIO.write(image, "jpg", out)
        val id = UUID.randomUUID().toString().replace("-", "")
        images[id] = out.toByteArray()
        return id
    }

    private fun imageUrl(id: String) = "http://127.0.0.1:${server.address.port}/images/$id.jpg"

    /** Parts of a multipart/form-data body by field name. */
    private fun multipart(ex: HttpExchange): Map<String, ByteArray> {
        val type = ex.requestHeaders.getFirst("Content-Type") ?: return emptyMap()
        val boundary = type.substringAfter("boundary=", "").trim('"')
        if (boundary.isEmpty()) return emptyMap()
        val body = ex.requestBody.readBytes()
        val delimiter = "--$boundary".toByteArray()
        val result = mutableMapOf<String, ByteArray>()
        var start = indexOf(body, delimiter, 0)
        while (start >= 0) {
            val partStart = start + delimiter.size + 2 // CRLF after the delimiter
            val next = indexOf(body, delimiter, partStart)
            if (next < 0) break
            val part = body.copyOfRange(partStart, next - 2) // CRLF before the next delimiter
            val headerEnd = indexOf(part, "\r\n\r\n".toByteArray(), 0)
            if (headerEnd >= 0) {
                val headers = String(part, 0, headerEnd)
                val name = Regex("name=\"([^\"]*)\"").find(headers)?.groupValues?.get(1)
                if (name != null) result[name] = part.copyOfRange(headerEnd + 4, part.size)
            }
            start = next
        }
        return result
    }

    private fun indexOf(data: ByteArray, pattern: ByteArray, from: Int): Int {
        outer@ for (i in from..data.size - pattern.size) {
            for (j in pattern.indices) if (data[i + j] != pattern[j]) continue@outer
            return i
        }
        return -1
    }

    private fun ok(ex: HttpExchange, code: Int, data: Any) =
        send(ex, code, gson.toJson(mapOf("success" to true, "data" to data)).toByteArray(), "application/json")

    private fun fail(ex: HttpExchange, code: Int, error: String) =
        send(ex, code, gson.toJson(mapOf("success" to false, "error" to error)).toByteArray(), "application/json")

    private fun send(ex: HttpExchange, code: Int, body: ByteArray, type: String) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, body.size.toLong())
        ex.responseBody.write(body)
    }

    companion object {
        const val PREFIX = "/api/v1/ipp/"
    }
}
