// Stand-in of the app's print-queue API (https://print-queue-api.example/api), the image host of
// its jobs and the print service's verify-hash endpoint (https://print-service.example/api), which
// can't be had. It serves what fcm/PrintJobApiClient and fcm/VerifyHashWithStatus call, on
// 127.0.0.1: POST print/job/{jobId}/claim, POST print/job/{jobId}/status, POST queue/claim-next,
// POST caricature/verify-hash, and GET images/{jobId}. It keeps a queue of jobs, serves their
// images, records every claim and status report, and answers in the JSON forms the client parses.
// Point the app at it with AppSettings print_queue_api_url = print_service_url = baseUrl.
package com.dratetia.smileprintauto.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.Collections

class PrintQueueServer : AutoCloseable {

    class Job(
        val jobId: String,
        val image: ByteArray,
        val density: Int,
        val copies: Int,
        val priority: Int,
        val location: String
    ) {
        /** SHA-256 of the image, lowercase hex. */
        val imageHash: String = MessageDigest.getInstance("SHA-256").digest(image).joinToString("") { "%02x".format(it) }
        @Volatile var status = "queued"
        @Volatile var claimedBy: String? = null
    }

    data class Claim(val jobId: String, val deviceId: String, val granted: Boolean)
    data class StatusReport(val jobId: String, val deviceId: String, val status: String, val errorCode: String?, val errorMessage: String?)

    /** Jobs in queue order. */
    val jobs: MutableList<Job> = Collections.synchronizedList(mutableListOf())
    val claims: MutableList<Claim> = Collections.synchronizedList(mutableListOf())
    val statusReports: MutableList<StatusReport> = Collections.synchronizedList(mutableListOf())

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange -> exchange.use { handle(it) } }
        start()
    }

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/api"

    fun imageUrl(jobId: String) = "http://127.0.0.1:${server.address.port}/images/$jobId"

    fun queue(jobId: String, image: ByteArray, density: Int = 12, copies: Int = 1, priority: Int = 3,
              location: String = "exampleco"): Job = Job(jobId, image, density, copies, priority, location).also { jobs.add(it) }

    fun job(jobId: String): Job? = synchronized(jobs) { jobs.firstOrNull { it.jobId == jobId } }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        if (exchange.requestMethod == "GET" && path.startsWith("/images/")) {
            val job = job(path.removePrefix("/images/")) ?: return replyJson(exchange, 404, JSONObject().put("message", "no such image"))
            exchange.responseHeaders.add("Content-Type", "image/png")
            exchange.sendResponseHeaders(200, job.image.size.toLong())
            exchange.responseBody.write(job.image)
            return
        }
        if (exchange.requestMethod != "POST") return replyJson(exchange, 405, fail("method not allowed"))
        val json = try { JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8)) } catch (e: Exception) {
            return replyJson(exchange, 400, fail("invalid JSON"))
        }
        val parts = path.removePrefix("/api/").split("/")
        when {
            parts.size == 4 && parts[0] == "print" && parts[1] == "job" && parts[3] == "claim" -> claim(exchange, parts[2], json)
            parts.size == 4 && parts[0] == "print" && parts[1] == "job" && parts[3] == "status" -> status(exchange, parts[2], json)
            parts == listOf("queue", "claim-next") -> claimNext(exchange, json)
            parts == listOf("caricature", "verify-hash") -> verifyHash(exchange, json)
            else -> replyJson(exchange, 404, fail("no such endpoint"))
        }
    }

    // A queued job goes to the first device that claims it; the same device may claim it again
    // (claim-next hands a job over already claimed, and the app then claims it by id).
    private fun claim(exchange: HttpExchange, jobId: String, json: JSONObject) {
        val deviceId = json.optString("deviceId")
        val job = job(jobId) ?: return replyJson(exchange, 404, fail("job $jobId not found"))
        val granted = synchronized(job) {
            (job.status == "queued" || job.claimedBy == deviceId && job.status == "claimed").also {
                if (it) { job.status = "claimed"; job.claimedBy = deviceId }
            }
        }
        claims.add(Claim(jobId, deviceId, granted))
        // A request that reached the job succeeds; "claimed" says whether this device won it.
        if (!granted) return replyJson(exchange, 200, JSONObject().put("success", true).put("claimed", false)
            .put("message", "job $jobId is ${job.status} by ${job.claimedBy}")
            .put("data", JSONObject().put("jobId", jobId).put("claimedBy", job.claimedBy)))
        replyJson(exchange, 200, JSONObject().put("success", true).put("claimed", true).put("message", "claimed")
            .put("data", JSONObject().put("jobId", jobId).put("imageUrl", imageUrl(jobId))
                .put("priority", job.priority).put("claimedBy", deviceId)))
    }

    private fun status(exchange: HttpExchange, jobId: String, json: JSONObject) {
        val deviceId = json.optString("deviceId")
        val status = json.optString("status")
        val job = job(jobId) ?: return replyJson(exchange, 404, fail("job $jobId not found"))
        if (job.claimedBy != deviceId) return replyJson(exchange, 403, fail("job $jobId is not claimed by $deviceId"))
        statusReports.add(StatusReport(jobId, deviceId, status,
            json.optString("errorCode").ifEmpty { null }, json.optString("errorMessage").ifEmpty { null }))
        job.status = status
        replyJson(exchange, 200, JSONObject().put("success", true).put("message", "status updated")
            .put("data", JSONObject().put("jobId", jobId).put("status", status)))
    }

    private fun claimNext(exchange: HttpExchange, json: JSONObject) {
        val deviceId = json.optString("deviceId")
        val location = json.optString("location")
        val job = synchronized(jobs) {
            jobs.firstOrNull { it.status == "queued" && it.location == location }?.also {
                it.status = "claimed"; it.claimedBy = deviceId
            }
        } ?: return replyJson(exchange, 200, JSONObject().put("success", true).put("hasJob", false).put("message", "queue empty"))
        claims.add(Claim(job.jobId, deviceId, true))
        replyJson(exchange, 200, JSONObject().put("success", true).put("hasJob", true).put("message", "job assigned")
            .put("jobId", job.jobId).put("queueId", "q-${job.jobId}").put("imageUrl", imageUrl(job.jobId))
            .put("imageHash", job.imageHash).put("density", job.density).put("copies", job.copies)
            .put("priority", job.priority))
    }

    private fun verifyHash(exchange: HttpExchange, json: JSONObject) {
        val job = job(json.optString("jobId")) ?: return replyJson(exchange, 404, fail("job not found"))
        val verified = job.imageHash == json.optString("imageHash")
        replyJson(exchange, 200, JSONObject().put("success", true).put("verified", verified)
            .put("message", if (verified) "hash matches" else "hash mismatch"))
    }

    private fun fail(message: String) = JSONObject().put("success", false).put("message", message)

    override fun close() = server.stop(0)
}
