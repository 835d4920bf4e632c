package com.example.ui

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.util.Base64
import android.util.Log
import android.widget.Toast
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.api.Content
import com.example.data.api.GenerateContentRequest
import com.example.data.api.InlineData
import com.example.data.api.Part
import com.example.data.api.RetrofitClient
import com.example.data.database.SeoArticle
import com.example.data.database.SeoDatabase
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow

class SeoViewModel(application: Application) : AndroidViewModel(application) {

    // States
    var title = mutableStateOf("")
    var keywords = mutableStateListOf<String>()
    val selectedImages = mutableStateListOf<Bitmap>()
    val recordedAudios = mutableStateListOf<String>() // File paths

    var isDeviceOnline = mutableStateOf(true)

    // Database instance and Dao
    private val db = SeoDatabase.getDatabase(application)
    private val dao = db.seoArticleDao()

    // Generation UI state holder
    private val generationState = MutableStateFlow<GenerationUiState>(GenerationUiState.Idle)

    // Core Logic: Generate Article using Google Gemini API via Retrofit
    fun generateArticle(context: Context) {
        if (title.value.isBlank()) {
            Toast.makeText(context, "لطفاً عنوان دلخواه را وارد کنید!", Toast.LENGTH_SHORT).show()
            return
        }

        // Check internet status
        updateOnlineStatus(context)
        if (!isDeviceOnline.value) {
            generationState.value = GenerationUiState.Error("پخش زنده اینترنت شما قطع است. لطفا اتصالات اینترنت دستگاه را بررسی کرده و مجدد تلاش کنید.")
            Toast.makeText(context, "عدم اتصال به اینترنت!", Toast.LENGTH_LONG).show()
            return
        }

        // Loading is set on the calling thread before the coroutine starts, so the UI switches
        // state at once.
        generationState.value = GenerationUiState.Loading

        // The IO dispatcher covers the network call, the audio file reads and the database insert;
        // UI callbacks switch back to Main.
        viewModelScope.launch(Dispatchers.IO) {
            val activeKey = if (usePublicApiKey.value) {
                PUBLIC_API_KEY
            } else {
                if (customApiKey.value.isNotBlank()) customApiKey.value else "MY_GEMINI_API_KEY"
            }

            // Handle missing key condition
            if (activeKey.isBlank() || activeKey == "MY_GEMINI_API_KEY") {
                withContext(Dispatchers.Main) {
                    showMissingApiKey(this@SeoViewModel, context)
                }
                return@launch
            }

            try {
                // Construct prompt
                val promptDraft = buildPrompt()

                // Assemble inline data (images and audio files)
                val partsList = mutableListOf<Part>()
                partsList.add(Part(text = promptDraft))

                if (analyzeMediaEnabled.value) {
                    selectedImages.forEach { bitmap ->
                        try {
                            val base64Str = bitmapToBase64(bitmap)
                            partsList.add(Part(inlineData = InlineData(mimeType = "image/jpeg", data = base64Str)))
                        } catch (e: Exception) {
                            Log.e("SEO_BARAN", "Error encoding image asset", e)
                        }
                    }

                    recordedAudios.forEach { audioPath ->
                        try {
                            val file = File(audioPath)
                            // Audio paths whose file no longer exists are skipped silently.
                            if (file.exists()) {
                                val bytes = file.readBytes()
                                val base64Audio = Base64.encodeToString(bytes, Base64.NO_WRAP)
                                partsList.add(Part(inlineData = InlineData(mimeType = "audio/aac", data = base64Audio)))
                            }
                        } catch (e: Exception) {
                            Log.e("SEO_BARAN", "Error encoding audio asset", e)
                        }
                    }
                }

                // Add media references description text instruction
                if (partsList.size > 1) {
                    partsList.add(Part(text = "رابطه با فایل‌های چندرسانه‌ای ضمیمه شده بالا: من تصاویر و فایل‌های صوتی بالا را به عنوان مراجع کمکی برای تولید این مقاله و افزایش جزئیات آن ضمیمه کرده‌ام. لطفا محتویات آن‌ها را به دقت آنالیز کرده و در تولید محتوای هوشمند سئو لحاظ کنید."))
                }

                // Call API
                val apiService = RetrofitClient.service
                val requestContainer = GenerateContentRequest(
                    contents = listOf(
                        Content(parts = partsList)
                    )
                )

                val response = apiService.generateContent(activeKey, requestContainer)
                // Only the first text part of the first candidate is read; a null anywhere on that
                // path becomes an empty string and takes the blank-response branch.
                var rawText = response.candidates?.firstOrNull()?.content?.parts?.firstOrNull()?.text ?: ""

                if (rawText.isBlank()) {
                    withContext(Dispatchers.Main) {
                        reportEmptyResponse(this@SeoViewModel)
                    }
                    return@launch
                }

                // Parsing metadata tags, image prompt, and final article text
                var finalArticle = rawText
                var parsedTags = listOf<String>()
                // This prompt is kept when the response has no usable image prompt section.
                var parsedImagePrompt = "A flat vector background representing SEO optimization and article creation, gold color theme"

                // Parse Tags Section
                try {
                    val tagStart = "[TAGS_START]"
                    val tagEnd = "[TAGS_END]"
                    if (rawText.contains(tagStart) && rawText.contains(tagEnd)) {
                        val startIdx = rawText.indexOf(tagStart) + tagStart.length
                        val endIdx = rawText.indexOf(tagEnd)
                        // Only the first start and end markers are used, and they must be in
                        // order; an end marker placed before the start leaves the defaults and
                        // keeps the text.
                        if (endIdx > startIdx) {
                            val tagsStr = rawText.substring(startIdx, endIdx).trim()
                            // Tags split on both the ASCII comma and the Arabic comma, so " a, b،c
                            // " gives ["a", "b", "c"]; blank entries are dropped.
                            parsedTags = tagsStr.split(",", "،").map { it.trim() }.filter { it.isNotEmpty() }
                            // Each matched block is cut by its exact text taken from rawText, so
                            // every identical copy is removed from finalArticle and the image
                            // block can still be found after the tags block is gone.
                            finalArticle = finalArticle.replace(rawText.substring(rawText.indexOf(tagStart), endIdx + tagEnd.length), "")
                        }
                    }
                } catch (e: Exception) {
                    Log.e("SEO_BARAN", "Error parsing tags section", e)
                }

                // Parse Image Prompt Section
                try {
                    val imgStart = "[IMAGE_PROMPT_START]"
                    val imgEnd = "[IMAGE_PROMPT_END]"
                    if (rawText.contains(imgStart) && rawText.contains(imgEnd)) {
                        val startIdx = rawText.indexOf(imgStart) + imgStart.length
                        val endIdx = rawText.indexOf(imgEnd)
                        if (endIdx > startIdx) {
                            parsedImagePrompt = rawText.substring(startIdx, endIdx).trim()
                            finalArticle = finalArticle.replace(rawText.substring(rawText.indexOf(imgStart), endIdx + imgEnd.length), "")
                        }
                    }
                } catch (e: Exception) {
                    Log.e("SEO_BARAN", "Error parsing image prompt section", e)
                }

                // Strip any leftover section markers
                finalArticle = finalArticle
                    .replace("[TAGS_START]", "")
                    .replace("[TAGS_END]", "")
                    .replace("[IMAGE_PROMPT_START]", "")
                    .replace("[IMAGE_PROMPT_END]", "")
                    .trim()

                // Prepare entity for insertion into Database
                val articleItem = SeoArticle(
                    title = title.value,
                    keywords = keywords.filter { it.isNotBlank() }.joinToString(","),
                    sourceUrl = sourceUrl.value,
                    brandName = brandName.value,
                    wordCount = wordCount.value.toIntOrNull() ?: 2000,
                    seoChecklist = selectedChecklistOptions.joinToString(","),
                    customDescription = customDescription.value,
                    content = finalArticle,
                    tags = parsedTags.joinToString(","),
                    imageUrlPrompt = parsedImagePrompt
                )

                // The new row id is passed on with the article so the published result refers to
                // the stored record.
                val id = dao.insertArticle(articleItem).toInt()

                withContext(Dispatchers.Main) {
                    publishGeneratedArticle(this@SeoViewModel, finalArticle, parsedTags, parsedImagePrompt, id, context)
                }

            } catch (e: Exception) {
                Log.e("SEO_BARAN", "Error generating content", e)
                withContext(Dispatchers.Main) {
                    reportGenerationError(this@SeoViewModel, e)
                }
            }
        }
    }

}
