package com.example.ui

import android.app.Application
import android.content.Context
import android.graphics.Typeface
import android.net.Uri
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Font handling: downloading and loading the Vazirmatn font, registering
// user-uploaded fonts, and the state for cover and text styling.
class SeoViewModel(application: Application) : AndroidViewModel(application) {

    val PUBLIC_API_KEY = ""
    private val prefs = application.getSharedPreferences("seo_settings", Context.MODE_PRIVATE)
    
    // API Keys State
    var customApiKey = mutableStateOf<String>("")
    var usePublicApiKey = mutableStateOf<Boolean>(true)
    
    // Custom Fonts State
    val customFontsList = mutableStateListOf<String>()
    /**
     * These are state maps so that adding a font recomposes readers.
     */
    val loadedComposeFonts: MutableMap<String, FontFamily> = mutableStateMapOf<String, FontFamily>()
    val downloadedTypefaces: MutableMap<String, Typeface> = mutableStateMapOf<String, Typeface>()
    
    // Global app font family
    var appFontFamily = mutableStateOf<FontFamily>(FontFamily.SansSerif)

    // Welcome Dialog toggle
    var showWelcomeDialog = mutableStateOf<Boolean>(true)

    fun disableWelcomeDialog() {
        showWelcomeDialog.value = false
        // The state changes at once, while apply() writes the preference in the background.
        prefs.edit().putBoolean("show_welcome_dialog_2026", false).apply()
    }

    private fun downloadAndLoadVazirmatn() {
        viewModelScope.launch(Dispatchers.IO) {
            val app = getApplication<Application>()
            val fontFile = java.io.File(app.filesDir, "vazirmatn_regular.ttf")
            
            // If file doesn't exist, download it from the CDN
            if (!fontFile.exists()) {
                // The two sources are tried in order. Every failure is logged and swallowed, so
                // this coroutine never throws.
                try {
                    val url = "https://cdn.jsdelivr.net/gh/rastikerdar/vazirmatn@v33.003/fonts/ttf/Vazirmatn-Regular.ttf"
                    val connection = java.net.URL(url).openConnection() as java.net.HttpURLConnection
                    // Both values are milliseconds, so the connection gets 15 seconds to open and
                    // 15 seconds per read.
                    connection.connectTimeout = 15000
                    connection.readTimeout = 15000
                    connection.inputStream.use { input ->
                        fontFile.outputStream().use { output ->
                            input.copyTo(output)
                        }
                    }
                    android.util.Log.d("SEO_BARAN", "Downloaded Vazirmatn-Regular.ttf from JSDelivr")
                } catch (e: Exception) {
                    android.util.Log.e("SEO_BARAN", "Failed to download Vazirmatn from CDN, trying GitHub backup", e)
                    // Backup download URL
                    try {
                        val backupUrl = "https://github.com/rastikerdar/vazirmatn/raw/master/fonts/ttf/Vazirmatn-Regular.ttf"
                        java.net.URL(backupUrl).openStream().use { input ->
                            fontFile.outputStream().use { output ->
                                input.copyTo(output)
                            }
                        }
                    } catch (e2: Exception) {
                        android.util.Log.e("SEO_BARAN", "Failed backup Vazirmatn download", e2)
                    }
                }
            }

            // Register locally if the file was created/exists
            if (fontFile.exists()) {
                // Registration updates Compose state, so it switches back to the main thread. The
                // network and file work stay on IO.
                withContext(Dispatchers.Main) {
                    registerVazirmatnFont(fontFile, this@SeoViewModel)
                }
            }
        }
    }

    // Font uploader: copies the picked font and registers it
    fun uploadCustomFont(context: Context, uri: Uri, customName: String? = null) {
        // Copying runs on IO, off the main thread.
        viewModelScope.launch(Dispatchers.IO) {
            uploadCustomFontFile(context, uri, customName, this@SeoViewModel)
        }
    }

    fun loadPersistedCustomFonts() {
        val app = getApplication<Application>()
        val customFontsDir = java.io.File(app.filesDir, "custom_fonts")
        if (!customFontsDir.exists()) {
            customFontsDir.mkdirs()
        }

        // The suffix match is case-sensitive. listFiles returns null when the directory cannot be
        // read, and that case is handled below.
        val files = customFontsDir.listFiles { _, name ->
            name.endsWith(".ttf") || name.endsWith(".otf")
        }

        if (files != null) {
            for (file in files) {
                // The display name comes from the file name, so "My_Font.ttf" becomes "My Font".
                // That name is the key in all three collections. "A_B.ttf" and "A_B.otf" share one
                // key, and the file listed later replaces the earlier one in the maps.
                val displayName = file.nameWithoutExtension
                    .replace("_", " ")
                // A file that fails to load is logged and skipped, and the remaining files are
                // still loaded.
                try {
                    val typeface = Typeface.createFromFile(file)
                    downloadedTypefaces[displayName] = typeface
                    
                    val composeFamily = FontFamily(
                        Font(file)
                    )
                    loadedComposeFonts[displayName] = composeFamily
                    // Calling this more than once overwrites map entries but never duplicates list
                    // entries.
                    if (!customFontsList.contains(displayName)) {
                        customFontsList.add(displayName)
                    }
                } catch (e: Exception) {
                    android.util.Log.e("SEO_BARAN", "Error registering custom font ${file.name}", e)
                }
            }
        }
    }

    fun saveCustomApiKey(key: String) {
        customApiKey.value = key
        prefs.edit().putString("custom_api_key", key).apply()
    }

    fun saveUsePublicApiKey(usePublic: Boolean) {
        usePublicApiKey.value = usePublic
        prefs.edit().putBoolean("use_public_api_key", usePublic).apply()
    }

    var coverFontName = mutableStateOf("Vazirmatn")
    var titleColor = mutableStateOf("#FFFFFF")
    var titleSize = mutableStateOf(72f)
    var titleWeight = mutableStateOf("Bold")
    var titleX = mutableStateOf(52.4f)
    var titleY = mutableStateOf(49.3f)

    var brandColor = mutableStateOf("#22D3EE")
    var brandSize = mutableStateOf(32f)
    var brandWeight = mutableStateOf("Black")
    var brandX = mutableStateOf(30f)
    var brandY = mutableStateOf(7.6f)
    var brandShowLabel = mutableStateOf(false)

    var sourceColor = mutableStateOf("#94A3B8")
    var sourceSize = mutableStateOf(26f)
    var sourceWeight = mutableStateOf("Medium")
    var sourceX = mutableStateOf(50f)
    var sourceY = mutableStateOf(89.8f)
    var sourceShowLabel = mutableStateOf(false)

    // Cover backgrounds
    var backgroundMode = mutableStateOf("gradient")
    var solidBackgroundColor = mutableStateOf("#0F172A")

    fun downloadCoverFont(fontName: String, context: Context, onComplete: () -> Unit = {}) {
        onComplete()
    }

    fun getCoverTypeface(fontName: String): android.graphics.Typeface {
        // An unknown name falls back to the default typeface instead of failing.
        return downloadedTypefaces[fontName] ?: android.graphics.Typeface.DEFAULT
    }
}
