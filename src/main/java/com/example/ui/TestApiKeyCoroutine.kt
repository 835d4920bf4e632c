/*
 * Checks an API key by sending a short test prompt through RetrofitClient.service, then passes the
 * first candidate's first text part, or any exception, to the matching handler on the main thread.
 */
package com.example.ui

import com.example.data.api.Content
import com.example.data.api.GenerateContentRequest
import com.example.data.api.Part
import com.example.data.api.RetrofitClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun SeoViewModel.testApiKeyCoroutine(key: String) {
    try {
        val service = RetrofitClient.service
        val request = GenerateContentRequest(
            listOf(
                Content(listOf(Part("Hello! Test connection. Reply with 1 word.")))
            )
        )
        val response = service.generateContent(key, request)
        // A null at any step of this chain gives null, which the success handler reports as an
        // unclear reply.
        val testText = response.candidates?.firstOrNull()?.content?.parts?.firstOrNull()?.text

        withContext(Dispatchers.Main) {
            testApiKeyOnSuccess(testText)
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            testApiKeyOnError(e)
        }
    }
}
