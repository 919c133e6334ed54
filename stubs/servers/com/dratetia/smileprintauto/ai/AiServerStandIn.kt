// Stand-in AI server, compiled with the tests. It replaces the AI services AIManager calls
// (Anthropic Claude v1/messages, OpenAI v1/images/generations and v1/images/edits, a hosted
// Stable Diffusion api/v6/realtime/text2img, img2img and the fetch of a queued result, Google
// Gemini v1beta/models/{model}:generateContent) and the prompt-config host
// (static/aiprompt/claude.json, gpt.json). It listens on 127.0.0.1 only, checks each API's key
// the way the API does, and answers in the API's own JSON with plain results computed from the
// request: images are drawn from the prompt text or posterized from the photo sent, descriptions
// are the image's size and colours. No generative model is involved.
package com.dratetia.smileprintauto.ai

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import javax.imageio.ImageIO

/**
 * Answers every call at once, from memory: stored files and queued Stable Diffusion results stay
 * in their maps and are never removed, and no call waits for generation time.
 */
class AiServerStandIn {
    private val gson = Gson()
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val files = ConcurrentHashMap<String, Pair<String, ByteArray>>()
    private val queued = ConcurrentHashMap<Long, String>()
    private val ids = AtomicLong(1000)

    /** What the prompt-config host serves; tests may replace it. */
    @Volatile var claudeJson: String = DEFAULT_CLAUDE_JSON
    @Volatile var gptJson: String = DEFAULT_GPT_JSON

    /** Paths of the requests received, in order. */
    val requests: MutableList<String> = java.util.Collections.synchronizedList(mutableListOf())

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/"

    fun start(): AiServerStandIn {
        server.createContext("/") { ex ->
            try {
                requests += "${ex.requestMethod} ${ex.requestURI.path}"
                route(ex)
            } catch (e: Exception) {
                send(ex, 500, """{"error":{"message":${gson.toJson(e.toString())}}}""")
            } finally {
                ex.close()
            }
        }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    /** The AppSettings keys that point AIManager's services at this server. */
    fun settings(): Map<String, String> = listOf(
        "claude_base_url", "openai_base_url", "stable_diffusion_base_url", "gemini_base_url", "prompt_config_base_url"
    ).associateWith { baseUrl }

    private fun route(ex: HttpExchange) {
        val path = ex.requestURI.path
        when {
            path == "/static/aiprompt/claude.json" -> send(ex, 200, claudeJson)
            path == "/static/aiprompt/gpt.json" -> send(ex, 200, gptJson)
            path == "/v1/messages" -> claudeMessages(ex)
            path == "/v1/images/generations" -> openAiGenerations(ex)
            path == "/v1/images/edits" -> openAiEdits(ex)
            path == "/api/v6/realtime/text2img" -> sdText2Img(ex)
            path == "/api/v6/realtime/img2img" -> sdImg2Img(ex)
            path.startsWith("/api/v6/realtime/fetch/") -> sdFetch(ex, path.substringAfterLast('/'))
            path.startsWith("/v1beta/models/") && path.endsWith(":generateContent") -> geminiGenerate(ex)
            path.startsWith("/files/") -> files[path.removePrefix("/files/")]?.let { (type, bytes) ->
                ex.responseHeaders.add("Content-Type", type)
                ex.sendResponseHeaders(200, bytes.size.toLong())
                ex.responseBody.write(bytes)
            } ?: send(ex, 404, """{"error":"not found"}""")
            else -> send(ex, 404, """{"error":{"message":"Unknown path $path"}}""")
        }
    }

    // ---- Claude -------------------------------------------------------------------------------

    private fun claudeMessages(ex: HttpExchange) {
        // Any non-blank x-api-key passes here, while Anthropic's API also answers 401
        // authentication_error for a key it does not recognise.
        if (ex.requestHeaders.getFirst("x-api-key").isNullOrBlank()) {
            return send(ex, 401, """{"type":"error","error":{"type":"authentication_error","message":"x-api-key header is required"}}""")
        }
        if (ex.requestHeaders.getFirst("anthropic-version").isNullOrBlank()) {
            return send(ex, 400, """{"type":"error","error":{"type":"invalid_request_error","message":"anthropic-version: header is required"}}""")
        }
        val body = json(ex)
        val blocks = body.getAsJsonArray("messages").flatMap { it.asJsonObject.getAsJsonArray("content") }
            .map { it.asJsonObject }
        val image = blocks.firstOrNull { it.get("type")?.asString == "image" }
            ?.getAsJsonObject("source")?.get("data")?.asString?.let { decodeImage(Base64.getDecoder().decode(it)) }
        val userText = blocks.filter { it.get("type")?.asString == "text" }.joinToString(" ") { it.get("text").asString }
        val text = (if (image != null) "A person photographed in a ${describe(image)}." else "No image was given.") +
            " Drawn as asked: ${userText.take(80)}"
        val reply = JsonObject().apply {
            addProperty("id", "msg_${ids.incrementAndGet()}")
            addProperty("type", "message")
            addProperty("role", "assistant")
            addProperty("model", body.get("model")?.asString ?: "")
            add("content", JsonArray().apply { add(JsonObject().apply { addProperty("type", "text"); addProperty("text", text) }) })
            addProperty("stop_reason", "end_turn")
            add("usage", JsonObject().apply {
                // Token counts are characters divided by four, not counts from Anthropic's
                // tokenizer, so they match real usage figures only roughly.
                addProperty("input_tokens", userText.length / 4 + (body.get("system")?.asString?.length ?: 0) / 4)
                addProperty("output_tokens", text.length / 4)
            })
        }
        send(ex, 200, reply.toString())
    }

    // ---- OpenAI -------------------------------------------------------------------------------

    private fun openAiAuthorized(ex: HttpExchange): Boolean {
        val auth = ex.requestHeaders.getFirst("Authorization")
        // Any bearer token with at least one character after the prefix passes here, while OpenAI
        // also answers 401 for an API key it does not recognise.
        if (auth == null || !auth.startsWith("Bearer ") || auth.length <= "Bearer ".length) {
            send(ex, 401, """{"error":{"message":"You didn't provide an API key.","type":"invalid_request_error","param":null,"code":null}}""")
            return false
        }
        return true
    }

    private fun openAiGenerations(ex: HttpExchange) {
        if (!openAiAuthorized(ex)) return
        val body = json(ex)
        val prompt = body.get("prompt")?.asString
            ?: return send(ex, 400, """{"error":{"message":"'prompt' is a required property","type":"invalid_request_error"}}""")
        val (w, h) = size(body.get("size")?.asString)
        val png = encode(drawPrompt(prompt, w, h))
        openAiReply(ex, png, prompt, body.get("response_format")?.takeIf { !it.isJsonNull }?.asString)
    }

    private fun openAiEdits(ex: HttpExchange) {
        if (!openAiAuthorized(ex)) return
        val parts = multipart(ex)
        val imageBytes = (parts["image"] ?: parts["image[]"])
            ?: return send(ex, 400, """{"error":{"message":"Missing required parameter: 'image'.","type":"invalid_request_error"}}""")
        val prompt = parts["prompt"]?.let { String(it) }
            ?: return send(ex, 400, """{"error":{"message":"Missing required parameter: 'prompt'.","type":"invalid_request_error"}}""")
        val photo = decodeImage(imageBytes)
            ?: return send(ex, 400, """{"error":{"message":"Invalid image file.","type":"invalid_request_error"}}""")
        val (w, h) = size(parts["size"]?.let { String(it) })
        val png = encode(posterize(scale(photo, w, h), 4))
        openAiReply(ex, png, prompt, parts["response_format"]?.let { String(it) })
    }

    private fun openAiReply(ex: HttpExchange, png: ByteArray, prompt: String, format: String?) {
        val item = JsonObject()
        // With no response_format this gives b64_json, while OpenAI's DALL·E image endpoints
        // answer with a url by default. The URLs stored here never expire, unlike OpenAI's, which
        // stay valid for only about an hour.
        if (format == "url") item.addProperty("url", store(png, "image/png", "png")) else item.addProperty("b64_json", Base64.getEncoder().encodeToString(png))
        item.addProperty("revised_prompt", prompt)
        val reply = JsonObject().apply {
            addProperty("created", System.currentTimeMillis() / 1000)
            add("data", JsonArray().apply { add(item) })
        }
        send(ex, 200, reply.toString())
    }

    // ---- Stable Diffusion ---------------------------------------------------------------------

    private fun sdText2Img(ex: HttpExchange) {
        val body = json(ex)
        if (body.get("key")?.asString.isNullOrBlank()) return send(ex, 200, """{"status":"error","message":"Invalid Api Key"}""")
        val prompt = body.get("prompt")?.asString.orEmpty()
        val w = body.get("width")?.asString?.toIntOrNull() ?: 512
        val h = body.get("height")?.asString?.toIntOrNull() ?: 512
        val url = store(encode(drawPrompt("${body.get("model_id")?.asString} $prompt", w, h)), "image/png", "png")
        send(ex, 200, sdReply("success", ids.incrementAndGet(), listOf(url), body).toString())
    }

    /** img2img answers "processing" with a fetch URL; the fetch then gives the finished image. */
    private fun sdImg2Img(ex: HttpExchange) {
        val body = json(ex)
        if (body.get("key")?.asString.isNullOrBlank()) return send(ex, 200, """{"status":"error","message":"Invalid Api Key"}""")
        val init = body.get("init_image")?.asString.orEmpty()
        val photo = (if (init.startsWith("http")) null else runCatching { decodeImage(Base64.getDecoder().decode(init)) }.getOrNull())
            ?: return send(ex, 200, """{"status":"error","message":"init_image could not be read"}""")
        val strength = body.get("strength")?.asFloat ?: 0.7f
        val levels = (2 + ((1f - strength.coerceIn(0f, 1f)) * 6).toInt())
        val w = body.get("width")?.asString?.toIntOrNull() ?: 512
        val h = body.get("height")?.asString?.toIntOrNull() ?: 512
        val png = encode(posterize(scale(photo, w, h), levels))
        val url = if (body.get("base64")?.asBoolean == true) {
            store(Base64.getEncoder().encodeToString(png).toByteArray(), "text/plain", "base64")
        } else store(png, "image/png", "png")
        val id = ids.incrementAndGet()
        queued[id] = url
        val reply = sdReply("processing", id, emptyList(), body)
        reply.addProperty("fetch_result", "${baseUrl}api/v6/realtime/fetch/$id")
        reply.addProperty("message", "Try to fetch request after given estimated time")
        send(ex, 200, reply.toString())
    }

    private fun sdFetch(ex: HttpExchange, idText: String) {
        val body = json(ex)
        if (body.get("key")?.asString.isNullOrBlank()) return send(ex, 200, """{"status":"error","message":"Invalid Api Key"}""")
        val id = idText.toLongOrNull()
        val url = id?.let { queued[it] } ?: return send(ex, 200, """{"status":"failed","message":"Request not found"}""")
        send(ex, 200, sdReply("success", id, listOf(url), null).toString())
    }

    private fun sdReply(status: String, id: Long, output: List<String>, request: JsonObject?) = JsonObject().apply {
        addProperty("status", status)
        addProperty("generationTime", 0.1)
        addProperty("id", id)
        add("output", JsonArray().apply { output.forEach { add(it) } })
        if (request != null) add("meta", JsonObject().apply {
            addProperty("prompt", request.get("prompt")?.asString)
            addProperty("model_id", request.get("model_id")?.asString)
            addProperty("negative_prompt", request.get("negative_prompt")?.takeIf { !it.isJsonNull }?.asString)
            addProperty("W", request.get("width")?.asString?.toIntOrNull())
            addProperty("H", request.get("height")?.asString?.toIntOrNull())
            addProperty("guidance_scale", request.get("guidance_scale")?.asFloat)
            addProperty("strength", request.get("strength")?.asFloat)
            addProperty("n_samples", request.get("samples")?.asString?.toIntOrNull())
        })
    }

    // ---- Gemini -------------------------------------------------------------------------------

    private fun geminiGenerate(ex: HttpExchange) {
        val key = ex.requestHeaders.getFirst("x-goog-api-key")
            ?: ex.requestURI.query?.split('&')?.firstOrNull { it.startsWith("key=") }?.removePrefix("key=")
        // Any non-blank key, from the x-goog-api-key header or the key query parameter, passes
        // here, while Gemini answers 400 with API_KEY_INVALID for a key it does not recognise.
        if (key.isNullOrBlank()) {
            return send(ex, 403, """{"error":{"code":403,"message":"Method doesn't allow unregistered callers (callers without established identity). Please use API Key or other form of API consumer identity to call this API.","status":"PERMISSION_DENIED"}}""")
        }
        val parts = json(ex).getAsJsonArray("contents").flatMap { it.asJsonObject.getAsJsonArray("parts") }.map { it.asJsonObject }
        val prompt = parts.mapNotNull { it.get("text")?.asString }.joinToString("\n")
        val image = parts.firstNotNullOfOrNull { it.getAsJsonObject("inlineData")?.get("data")?.asString }
            ?.let { decodeImage(Base64.getDecoder().decode(it)) }
        val keypoints = Regex("\"(x|y)\"\\s*:").findAll(prompt).count() / 2
        val text = buildString {
            append(if (image != null) "Frame: ${describe(image)}." else "No frame was given.")
            append(if (keypoints > 0) " Pose data with $keypoints points was read." else " No pose data was given.")
            append(" The request asked: ${prompt.lines().firstOrNull().orEmpty().take(80)}")
        }
        val reply = JsonObject().apply {
            add("candidates", JsonArray().apply {
                add(JsonObject().apply {
                    add("content", JsonObject().apply {
                        addProperty("role", "model")
                        add("parts", JsonArray().apply { add(JsonObject().apply { addProperty("text", text) }) })
                    })
                    addProperty("finishReason", "STOP")
                    add("safetyRatings", JsonArray())
                })
            })
            add("usageMetadata", JsonObject().apply {
                // As in the Claude reply, these counts are characters divided by four rather than
                // counts from Gemini's tokenizer.
                addProperty("promptTokenCount", prompt.length / 4)
                addProperty("candidatesTokenCount", text.length / 4)
                addProperty("totalTokenCount", (prompt.length + text.length) / 4)
            })
        }
        send(ex, 200, reply.toString())
    }

    // ---- helpers ------------------------------------------------------------------------------

    private fun json(ex: HttpExchange): JsonObject =
        JsonParser.parseString(String(ex.requestBody.readBytes())).let { if (it.isJsonObject) it.asJsonObject else JsonObject() }

    private fun send(ex: HttpExchange, code: Int, body: String) {
        val bytes = body.toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    private fun store(bytes: ByteArray, type: String, ext: String): String {
        val name = "${ids.incrementAndGet()}.$ext"
        files[name] = type to bytes
        return "${baseUrl}files/$name"
    }

    private fun multipart(ex: HttpExchange): Map<String, ByteArray> {
        val boundary = ex.requestHeaders.getFirst("Content-Type")?.substringAfter("boundary=", "")?.trim('"')
        if (boundary.isNullOrEmpty()) return emptyMap()
        val data = ex.requestBody.readBytes()
        val text = String(data, Charsets.ISO_8859_1)
        val result = mutableMapOf<String, ByteArray>()
        for (section in text.split("--$boundary")) {
            val headerEnd = section.indexOf("\r\n\r\n").takeIf { it >= 0 } ?: continue
            val name = Regex("name=\"([^\"]+)\"").find(section.substring(0, headerEnd))?.groupValues?.get(1) ?: continue
            result[name] = section.substring(headerEnd + 4).removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        }
        return result
    }

    private fun size(text: String?): Pair<Int, Int> {
        val parts = text?.split('x')?.mapNotNull { it.toIntOrNull() }
        return if (parts != null && parts.size == 2) parts[0] to parts[1] else 1024 to 1024
    }

    private fun decodeImage(bytes: ByteArray): BufferedImage? = runCatching { ImageIO.read(ByteArrayInputStream(bytes)) }.getOrNull()

    private fun encode(image: BufferedImage): ByteArray =
        ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()

    /** Horizontal bands, one per word of the prompt, each in a colour taken from the word. */
    private fun drawPrompt(prompt: String, w: Int, h: Int): BufferedImage {
        val words = prompt.split(Regex("\\W+")).filter { it.isNotEmpty() }.ifEmpty { listOf("empty") }
        val image = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        val g = image.createGraphics()
        val band = (h + words.size - 1) / words.size
        words.forEachIndexed { i, word ->
            g.color = Color(word.lowercase().hashCode() and 0xFFFFFF)
            g.fillRect(0, i * band, w, band)
        }
        g.dispose()
        return image
    }

    private fun scale(src: BufferedImage, w: Int, h: Int): BufferedImage {
        val out = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until h) for (x in 0 until w) out.setRGB(x, y, src.getRGB(x * src.width / w, y * src.height / h))
        return out
    }

    private fun posterize(src: BufferedImage, levels: Int): BufferedImage {
        val step = 255 / (levels - 1)
        fun quantize(c: Int) = ((c + step / 2) / step * step).coerceAtMost(255)
        for (y in 0 until src.height) for (x in 0 until src.width) {
            val c = Color(src.getRGB(x, y))
            src.setRGB(x, y, Color(quantize(c.red), quantize(c.green), quantize(c.blue)).rgb)
        }
        return src
    }

    /** "WxH image, mostly <colour> (average RGB r,g,b), bright|dim" */
    private fun describe(image: BufferedImage): String {
        var r = 0L; var g = 0L; var b = 0L
        val stepX = maxOf(1, image.width / 64); val stepY = maxOf(1, image.height / 64)
        var n = 0
        for (y in 0 until image.height step stepY) for (x in 0 until image.width step stepX) {
            val c = Color(image.getRGB(x, y)); r += c.red; g += c.green; b += c.blue; n++
        }
        val (ar, ag, ab) = Triple(r / n, g / n, b / n)
        val colour = when {
            ar > ag + 30 && ar > ab + 30 -> "red"
            ag > ar + 30 && ag > ab + 30 -> "green"
            ab > ar + 30 && ab > ag + 30 -> "blue"
            else -> "grey"
        }
        val light = if ((ar + ag + ab) / 3 > 127) "bright" else "dim"
        return "${image.width}x${image.height} image, mostly $colour (average RGB $ar,$ag,$ab), $light"
    }

    companion object {
        val DEFAULT_CLAUDE_JSON = """
            {"version":"1.0","lastUpdated":"2026-01-01",
             "prompts":[
              {"id":"fun-1","name":"Fun caricature","category":"fun","categoryName":"Fun","enabled":true,"priority":1,
               "prompt":{"system":"You describe faces for caricature artists.","user":"Describe this person for a funny caricature."}},
              {"id":"cute-1","name":"Cute cartoon","category":"cute","categoryName":"Cute","enabled":true,"priority":2,
               "prompt":{"system":"You describe faces for cartoonists.","user":"Describe this person for a cute cartoon."}},
              {"id":"cute-2","name":"Cute chibi","category":"cute","categoryName":"Cute","enabled":true,"priority":3,
               "prompt":{"system":"You describe faces for cartoonists.","user":"Describe this person as a chibi character."}}
             ],
             "categories":[{"id":"fun","name":"Fun"},{"id":"cute","name":"Cute"}],
             "defaultSettings":{"model":"claude-3-5-sonnet-20241022","maxTokens":512}}
        """.trimIndent()

        val DEFAULT_GPT_JSON = """
            {"version":"1.0","lastUpdated":"2026-01-01",
             "prompts":["Draw a colourful caricature of this person: {description}"],
             "defaultSettings":{"model":"dall-e-3","size":"1024x1024","quality":"standard"}}
        """.trimIndent()
    }
}
