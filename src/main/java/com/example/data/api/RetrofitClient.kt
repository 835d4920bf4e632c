package com.example.data.api

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Query

data class GenerateContentRequest(val contents: List<Content>)
data class Content(val parts: List<Part>?)
data class Part(val text: String? = null, val inlineData: InlineData? = null)
data class InlineData(val mimeType: String, val data: String)
data class GenerateContentResponse(val candidates: List<Candidate>?)
data class Candidate(val content: Content?)

interface GeminiService {
    @POST("v1beta/models/gemini-2.5-flash:generateContent")
    suspend fun generateContent(@Query("key") apiKey: String, @Body request: GenerateContentRequest): GenerateContentResponse
}

object RetrofitClient {
    /** Built on each use, so the base URL follows the outside-host setting at the time of the call. */
    val service: GeminiService
        get() = Retrofit.Builder()
            .baseUrl(outsideUrl("https://generativelanguage.googleapis.com/"))
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(GeminiService::class.java)
}

/**
 * The one outside-host setting: with the system property seo.outside.url set (for example
 * http://127.0.0.1:8080), an outside URL keeps its path and query but goes to that address.
 * Unset, the real host stays.
 */
fun outsideUrl(url: String): String {
    val base = System.getProperty("seo.outside.url") ?: return url
    return url.replaceFirst(Regex("^https?://[^/]+"), base.trimEnd('/'))
}
