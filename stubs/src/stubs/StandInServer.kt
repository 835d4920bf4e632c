// Stand-in for Gemini's generateContent, OpenRouter's models list, and the Vazirmatn font CDN
// (jsDelivr) and its GitHub backup, none of which can be reached here. It is NOT the real
// services: the app's tests swap those URLs' scheme and host for this server's address, and every
// reply is built from the request's own fields (no canned article).
package stubs

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class StandInServer(private val apiKey: String, private val fontFile: File) {
    private val gson = GsonBuilder().disableHtmlEscaping().create()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    /** Starts on 127.0.0.1, any free port; returns the base URL, e.g. "http://127.0.0.1:41234" (no trailing slash). */
    fun start(): String {
        check(server == null) { "StandInServer is already started" }
        val pool = Executors.newFixedThreadPool(4) { task -> Thread(task, "stand-in-server").apply { isDaemon = true } }
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.createContext("/") { exchange -> handle(exchange) }
        http.executor = pool
        http.start()
        server = http
        executor = pool
        return "http://127.0.0.1:${http.address.port}"
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    private fun handle(exchange: HttpExchange) {
        try {
            val path = exchange.requestURI.path
            val method = exchange.requestMethod
            val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
            when {
                // Any model name in the path is accepted and answered alike, while the real Gemini
                // API answers 404 for a model it does not know.
                method == "POST" && GEMINI_PATH.matches(path) -> gemini(exchange, body)
                method == "GET" && path == "/api/v1/models" -> models(exchange)
                // Both font paths return the local file directly with status 200, or 404 when the
                // file is missing. On the real site, GitHub's raw path answers with a redirect to
                // raw.githubusercontent.com instead.
                method == "GET" && path in FONT_PATHS && fontFile.isFile ->
                    send(exchange, 200, "font/ttf", fontFile.readBytes())
                else -> sendJson(exchange, 404, error(404, "Not found: $method $path", "NOT_FOUND"))
            }
        } catch (e: Exception) {
            // If headers were already sent this fails too, and closing the exchange is all that is left.
            runCatching { sendJson(exchange, 500, error(500, "Stand-in failure: ${e.message}", "INTERNAL")) }
        } finally {
            exchange.close()
        }
    }

    private fun gemini(exchange: HttpExchange, body: String) {
        // The key is read only from the key query parameter. The real Gemini API also accepts it
        // in an x-goog-api-key header, which this stub ignores, answering 400.
        if (queryParam(exchange, "key") != apiKey) {
            val message = "API key not valid. Please pass a valid API key."
            return sendJson(exchange, 400, error(400, message, "INVALID_ARGUMENT"))
        }
        val request = parseGeminiRequest(body)
        val reply = when {
            request == null -> null
            request.prompt.contains(TITLE) -> ArticlePrompt(request).reply(gson)
            // A prompt with no title line is answered only when it has at most 200 characters,
            // with the fixed text Connected. Longer ones get a 400 here, while the real service
            // would generate text for them.
            request.prompt.length <= 200 -> "Connected"
            else -> null
        } ?: return sendJson(exchange, 400, error(400, "Stand-in cannot answer this request body.", "INVALID_ARGUMENT"))
        val parts = JsonArray().apply { add(JsonObject().apply { addProperty("text", reply) }) }
        val content = JsonObject().apply { addProperty("role", "model"); add("parts", parts) }
        val candidate = JsonObject().apply { add("content", content); addProperty("finishReason", "STOP") }
        // The reply carries only candidates, with none of the usageMetadata or modelVersion fields
        // that real generateContent responses include.
        sendJson(exchange, 200, JsonObject().apply { add("candidates", JsonArray().apply { add(candidate) }) })
    }

    private fun models(exchange: HttpExchange) {
        val auth = exchange.requestHeaders.getFirst("Authorization").orEmpty()
        // OpenRouter serves its models list without credentials, while this stub answers 401
        // unless the Authorization header is exactly Bearer followed by the key.
        if (auth != "Bearer $apiKey") {
            return sendJson(exchange, 401, error(401, "No auth credentials found", null))
        }
        val data = JsonArray().apply {
            // Only two models are listed, each with just an id and a name. The real list is far
            // longer, and its entries carry fields such as pricing and context_length.
            MODEL_IDS.forEach { id -> add(JsonObject().apply { addProperty("id", id); addProperty("name", id) }) }
        }
        sendJson(exchange, 200, JsonObject().apply { add("data", data) })
    }

    /** The first text part is the prompt; inlineData parts are counted by MIME type. Null when malformed. */
    private fun parseGeminiRequest(body: String): GeminiRequest? = try {
        val parts = JsonParser.parseString(body).asJsonObject.getAsJsonArray("contents")
            .flatMap { it.asJsonObject.getAsJsonArray("parts") }
            .map { it.asJsonObject }
        val texts = parts.mapNotNull { it.stringOrNull("text") }
        val mimeTypes = parts.mapNotNull { part ->
            val inline = (part.get("inlineData") ?: part.get("inline_data"))?.takeIf { it.isJsonObject }?.asJsonObject
            inline?.stringOrNull("mimeType") ?: inline?.stringOrNull("mime_type")
        }
        texts.firstOrNull()?.let { prompt ->
            val count = { prefix: String -> mimeTypes.count { it.startsWith(prefix) } }
            GeminiRequest(prompt, count("image/"), count("audio/"))
        }
    } catch (e: RuntimeException) {
        null // Not JSON, or not shaped like {"contents":[{"parts":[...]}]}.
    }

    private fun queryParam(exchange: HttpExchange, name: String): String? =
        exchange.requestURI.rawQuery.orEmpty().split("&")
            .map { it.split("=", limit = 2) }
            .firstOrNull { it[0] == name }
            ?.let { URLDecoder.decode(it.getOrElse(1) { "" }, Charsets.UTF_8) }

    private fun error(code: Int, message: String, status: String?) = JsonObject().apply {
        add("error", JsonObject().apply {
            addProperty("code", code)
            addProperty("message", message)
            status?.let { addProperty("status", it) }
        })
    }

    private fun sendJson(exchange: HttpExchange, status: Int, json: JsonElement) =
        send(exchange, status, "application/json; charset=UTF-8", gson.toJson(json).toByteArray(Charsets.UTF_8))

    private fun send(exchange: HttpExchange, status: Int, contentType: String, bytes: ByteArray) {
        exchange.responseHeaders.set("Content-Type", contentType)
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
    }

    private fun JsonObject.stringOrNull(name: String): String? =
        get(name)?.takeIf { it.isJsonPrimitive }?.asString

    private class GeminiRequest(val prompt: String, val images: Int, val audio: Int)

    /** The fields that buildPrompt() writes into the article prompt, and the reply made from them. */
    private class ArticlePrompt(private val request: GeminiRequest) {
        private val text = request.prompt
        private val lines = text.lines().map { it.trim() }
        private val title = field(TITLE).ifBlank { "Untitled" }
        private val keywords = field(KEYWORDS).split(",", "،").map { it.trim() }.filter { it.isNotEmpty() }
            .ifEmpty { listOf(title) }
        private val brand = lines.firstOrNull { it.startsWith(BRAND) }?.substringAfterLast(": ")?.trim()
            .orEmpty().ifBlank { "برند" }
        private val source = field(SOURCE)
        private val description = field(DESCRIPTION)
        private val wordCount = number(Regex("حدود\\s*($DIGITS)\\s*کلمه")) ?: 1500
        private val tagsCount = (number(Regex("تعداد\\s*($DIGITS)\\s*عدد برچسب")) ?: 5).coerceAtMost(100)
        private val checklist = lines.dropWhile { it != CHECKLIST }.drop(1).takeWhile { it.startsWith("-") }
            .map { it.removePrefix("-").trim() }.filter { it.isNotEmpty() }
        private val imageNotes = Regex("توضیحات تکمیلی تصویر \\((.*)\\) بنویسید").find(text)
            ?.groupValues?.get(1)?.trim().orEmpty()

        private fun field(prefix: String) =
            lines.firstOrNull { it.startsWith(prefix) }?.removePrefix(prefix)?.trim().orEmpty()

        /** ASCII, Persian (۰-۹) and Arabic-Indic (٠-٩) digits all read through Character.digit. */
        private fun number(regex: Regex): Int? = regex.find(text)?.groupValues?.get(1)
            ?.fold(0L) { n, c -> (n * 10 + Character.digit(c, 10)).coerceAtMost(1_000_000) }?.toInt()

        fun reply(gson: Gson): String {
            val first = keywords.first()
            val intro = "این مقاله درباره «$first» است و $brand آن را آماده کرده است. $description".trim()
            val out = mutableListOf("# $title", "", intro)
            keywords.forEach {
                out += listOf("", "## $it", "", "«$it» بخشی مهم از «$title» است و $brand در این زمینه تجربه دارد.")
            }
            if (checklist.isNotEmpty()) out += listOf("", "## چک\u200Cلیست")
            checklist.forEach { out += listOf("", "### $it", "", "این بخش «$it» را برای «$first» رعایت می\u200Cکند.") }
            out += listOf("", "## نکات کلیدی", "") + keywords.map { "- $it" }
            out += listOf("", "Attached: ${request.images} image(s) and ${request.audio} audio file(s).")
            // Roughly proportional to the requested length, capped so tests stay fast.
            val target = (wordCount / 4).coerceIn(60, 400)
            var i = 0
            while (out.sumOf { it.split(Regex("\\s+")).count(String::isNotBlank) } < target) {
                val keyword = keywords[i % keywords.size]
                out += listOf("", "نکته ${i + 1}: $brand پیشنهاد می\u200Cکند «$keyword» را در کنار «$title» بررسی کنید.")
                i++
            }
            val link = if (source.isBlank()) brand else "[$brand]($source)"
            out += listOf("", "## جمع\u200Cبندی", "", "برای اطلاعات بیشتر درباره «$title» به $link سر بزنید.")

            val tagBase = (keywords + title.split(Regex("\\s+"))).map { it.replace(Regex("[,،]"), " ").trim() }
                .filter { it.isNotEmpty() }.distinct().ifEmpty { listOf("tag") }
            val tags = List(tagsCount) { n -> tagBase.getOrElse(n) { "${tagBase[n % tagBase.size]} ${n + 1}" } }
            val notes = if (imageNotes.isBlank()) "" else " Notes: $imageNotes."
            val imagePrompt = "Photorealistic featured image for an article titled \"$title\" about " +
                "${keywords.joinToString(", ")}, for $brand, high resolution, no text.$notes"
            val meta = "$title: راهنمای $brand درباره ${keywords.joinToString("، ")} با نکات کاربردی."
            val schema = JsonObject().apply {
                addProperty("@context", "https://schema.org")
                addProperty("@type", "Article")
                addProperty("headline", title)
                addProperty("keywords", keywords.joinToString(", "))
                add("author", JsonObject().apply { addProperty("@type", "Organization"); addProperty("name", brand) })
                if (source.isNotBlank()) addProperty("url", source)
            }
            out += listOf(
                "", "[TAGS_START]", tags.joinToString(", "), "[TAGS_END]",
                "", "[IMAGE_PROMPT_START]", imagePrompt, "[IMAGE_PROMPT_END]",
                "", "[SEO_TITLE_START]", "$title | $brand ۱۴۰۵", "[SEO_TITLE_END]",
                "", "[META_DESC_START]", meta, "[META_DESC_END]",
                "", "[SCHEMA_START]", gson.toJson(schema), "[SCHEMA_END]",
            )
            return out.joinToString("\n")
        }
    }

    private companion object {
        val MODEL_IDS = listOf("google/gemini-2.0-flash-001", "openai/gpt-4o-mini")
        val GEMINI_PATH = Regex("/v1beta/models/[^/:]+:generateContent")
        val FONT_PATHS = setOf(
            "/gh/rastikerdar/vazirmatn@v33.003/fonts/ttf/Vazirmatn-Regular.ttf",
            "/rastikerdar/vazirmatn/raw/master/fonts/ttf/Vazirmatn-Regular.ttf",
        )
        const val DIGITS = "[0-9۰-۹٠-٩]+"
        const val TITLE = "عنوان دلخواه کاربر:"
        const val KEYWORDS = "کلمات کلیدی اصلی و فرعی:"
        const val BRAND = "نام برند کارفرما"
        const val SOURCE = "لینک وب\u200Cسایت منبع:"
        const val DESCRIPTION = "توضیحات تکمیلی کاربر یا دستورات خاص:"
        const val CHECKLIST = "دستورالعمل\u200Cها و چک\u200Cلیست فعال شده توسط کاربر:"
    }
}
