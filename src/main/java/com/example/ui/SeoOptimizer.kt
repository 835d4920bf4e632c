package com.example.ui

import android.content.Context

enum class ContentNetwork {
    WEBSITE
}

data class OptimizedSocialPost(
    val network: ContentNetwork,
    val content: String
)

object SeoOptimizerPersistent {
    /**
     * The stored optimizer history, a JSON array of {"network", "content"} objects in the
     * "seo_prefs" file. Nothing stored, or anything unreadable, gives an empty list.
     */
    fun getHistory(context: Context): List<OptimizedSocialPost> = try {
        val stored = context.getSharedPreferences("seo_prefs", Context.MODE_PRIVATE).getString("optimizer_history", null)
        val json = org.json.JSONArray(stored ?: "[]")
        (0 until json.length()).map { i ->
            val obj = json.getJSONObject(i)
            OptimizedSocialPost(ContentNetwork.valueOf(obj.getString("network")), obj.getString("content"))
        }
    } catch (e: Exception) {
        emptyList()
    }
}
