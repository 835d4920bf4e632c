package com.example.ui

import android.content.Context
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

data class AppSettings(
    val geminiKey: String?,
    val defaultTemplateId: String?,
    val defaultLocalPrompt: String?,
    val defaultPostGenPrompt: String?,
    val defaultFormPrompt: String?
)

/**
 * Reads the settings from the app's own preferences file, the one SeoViewModel writes the API key
 * to. Keys that were never written read as null.
 */
class SettingsRepository(context: Context) {
    private val prefs = context.getSharedPreferences("seo_baran_prefs", Context.MODE_PRIVATE)

    val settingsFlow: Flow<AppSettings> = flow {
        emit(
            AppSettings(
                geminiKey = prefs.getString("custom_api_key", null),
                defaultTemplateId = prefs.getString("default_template_id", null),
                defaultLocalPrompt = prefs.getString("default_local_prompt", null),
                defaultPostGenPrompt = prefs.getString("default_post_gen_prompt", null),
                defaultFormPrompt = prefs.getString("default_form_prompt", null)
            )
        )
    }
}
