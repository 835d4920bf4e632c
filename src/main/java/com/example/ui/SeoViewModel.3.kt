package com.example.ui

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.database.FeaturedImageTemplate
import com.example.data.database.FeaturedImageTemplateDao
import com.example.data.database.SeoArticle
import com.example.data.database.SeoArticleDao
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class SeoViewModel(application: Application) : AndroidViewModel(application) {
    // --- Featured Image Settings ---
    var solidBackgroundColor = mutableStateOf("#1E88E5")
    var gradientStartColor = mutableStateOf("#1E88E5")
    var gradientEndColor = mutableStateOf("#6D4C41")
    var customBgImageUri = mutableStateOf<Uri?>(null)
    var customBgImageBitmap = mutableStateOf<Bitmap?>(null)
    var customBgImageScale = mutableStateOf("کشیده (Fill)")

    // Advanced Draggable Custom Layers
    val customTexts: SnapshotStateList<CustomTextLayer> = mutableStateListOf()
    val customImages: SnapshotStateList<CustomImageLayer> = mutableStateListOf()
    var activeLayerId = mutableStateOf<String>("TITLE")

    // Custom Opacity values (0.0f = fully transparent, 1.0f = fully solid)
    var titleOpacity: MutableState<Float> = mutableStateOf(1.0f)
    var brandOpacity: MutableState<Float> = mutableStateOf(1.0f)
    var sourceOpacity: MutableState<Float> = mutableStateOf(1.0f)

    // Explicit Font Family Name tracking for Main Title, Brand, and Source Text
    var titleFontName = mutableStateOf("یکان (Yekan)")
    var brandFontName = mutableStateOf("یکان (Yekan)")
    var sourceFontName = mutableStateOf("یکان (Yekan)")

    // Database access for templates & history
    private val dao = SeoArticleDao(application)
    private val templateDao = FeaturedImageTemplateDao(application)

    /**
     * WhileSubscribed(5000) keeps the query alive for 5 s after the last collector leaves, so a
     * short gap such as a rotation does not restart it. Collectors see an empty list until the
     * first emission.
     */
    val userTemplates: StateFlow<List<FeaturedImageTemplate>> = templateDao.allTemplates.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5000L),
        initialValue = emptyList()
    )

    fun saveTemplate(nameStr: String, context: Context) {
        // The check runs before any coroutine is launched, so a blank name never reaches the
        // database.
        if (nameStr.isBlank()) {
            Toast.makeText(context, "نام قالب نمی\u200cتواند خالی باشد!", Toast.LENGTH_SHORT).show()
            return
        }
        // viewModelScope runs on the main dispatcher, which is why the Toasts in this block can be
        // shown directly. The coroutine holds the passed context until it finishes.
        viewModelScope.launch {
            // Layer text and font names must not contain "&&&" or "|||". loadTemplate splits on
            // both, so such text would come back as shifted fields or extra layers.
            try {
                // Each text layer is stored as fields joined by "&&&", layers joined by "|||"
                val textLayersStr = customTexts.joinToString("|||") {
                    "${it.text}&&&${it.color}&&&${it.size}&&&${it.weight}&&&${it.x}&&&${it.y}&&&${it.opacity}&&&${it.fontName}"
                }
                // The arguments are positional and must follow the constructor's field order. Only
                // the count of image layers is saved, not the layers themselves, and loadTemplate
                // never touches customImages.
                val template = FeaturedImageTemplate(
                    0,
                    nameStr,
                    titleColor.value,
                    titleSize.value,
                    titleWeight.value,
                    titleX.value,
                    titleY.value,
                    titleOpacity.value,
                    titleFontName.value,
                    brandColor.value,
                    brandSize.value,
                    brandWeight.value,
                    brandX.value,
                    brandY.value,
                    brandShowLabel.value,
                    brandOpacity.value,
                    brandFontName.value,
                    sourceColor.value,
                    sourceSize.value,
                    sourceWeight.value,
                    sourceX.value,
                    sourceY.value,
                    sourceShowLabel.value,
                    sourceOpacity.value,
                    sourceFontName.value,
                    backgroundMode.value,
                    solidBackgroundColor.value,
                    gradientStartColor.value,
                    gradientEndColor.value,
                    customBgImageScale.value,
                    coverFontName.value,
                    selectedTemplateIndex.value,
                    textLayersStr,
                    customImages.size
                )
                templateDao.insertTemplate(template)
                Toast.makeText(context, "قالب با موفقیت ذخیره شد!", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Toast.makeText(context, "خطا در ذخیره قالب: " + e.localizedMessage, Toast.LENGTH_LONG).show()
            }
        }
    }

    fun loadTemplate(template: FeaturedImageTemplate, context: Context) {
        // Assignments are not rolled back. An exception partway through keeps the values already
        // set and skips the re-render.
        try {
            titleColor.value = template.titleColor
            titleSize.value = template.titleSize
            titleWeight.value = template.titleWeight
            titleX.value = template.titleX
            titleY.value = template.titleY
            titleOpacity.value = template.titleOpacity
            titleFontName.value = template.titleFont
            brandColor.value = template.brandColor
            brandSize.value = template.brandSize
            brandWeight.value = template.brandWeight
            brandX.value = template.brandX
            brandY.value = template.brandY
            brandShowLabel.value = template.brandShowLabel
            brandOpacity.value = template.brandOpacity
            brandFontName.value = template.brandFont
            sourceColor.value = template.sourceColor
            sourceSize.value = template.sourceSize
            sourceWeight.value = template.sourceWeight
            sourceX.value = template.sourceX
            sourceY.value = template.sourceY
            sourceShowLabel.value = template.sourceShowLabel
            sourceOpacity.value = template.sourceOpacity
            sourceFontName.value = template.sourceFont
            backgroundMode.value = template.backgroundMode
            solidBackgroundColor.value = template.solidBackgroundColor
            gradientStartColor.value = template.gradientStartColor
            gradientEndColor.value = template.gradientEndColor
            customBgImageScale.value = template.customBgImageScale
            coverFontName.value = template.coverFontName
            selectedTemplateIndex.value = template.selectedTemplateIndex

            // Clearing first makes the template's layers replace the current ones instead of being
            // appended to them.
            customTexts.clear()
            // A blank string would split into one empty entry. That entry has too few fields to
            // load, so the check only saves the work.
            if (template.extraTextLayersSerialized.isNotBlank()) {
                val lines = template.extraTextLayersSerialized.split("|||")
                for (line in lines) {
                    val parts = line.split("&&&")
                    // A layer needs at least six fields or it is skipped without notice. Fields 6
                    // and 7 are optional, so a six-field entry loads with opacity 1.0 and the
                    // default font. Unparsable numbers fall back to size 30, x 0.5 and y 0.8.
                    if (parts.size >= 6) {
                        customTexts.add(
                            CustomTextLayer(
                                text = parts[0],
                                color = parts[1],
                                size = parts[2].toFloatOrNull() ?: 30f,
                                weight = parts[3],
                                x = parts[4].toFloatOrNull() ?: 0.5f,
                                y = parts[5].toFloatOrNull() ?: 0.8f,
                                opacity = parts.getOrNull(6)?.toFloatOrNull() ?: 1.0f,
                                fontName = parts.getOrNull(7) ?: "یکان (Yekan)"
                            )
                        )
                    }
                }
            }
            // This runs only after every field and text layer is assigned, so the rendered image
            // reflects the whole template.
            generateFeaturedImage(context)
            Toast.makeText(context, "قالب با موفقیت بازنشانی شد!", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(context, "خطا در لود قالب: " + e.localizedMessage, Toast.LENGTH_LONG).show()
        }
    }

    fun deleteTemplate(id: Int, context: Context) {
        viewModelScope.launch {
            try {
                templateDao.deleteTemplateById(id)
                Toast.makeText(context, "قالب حذف شد", Toast.LENGTH_SHORT).show()
            } catch (e: Exception) {
                Toast.makeText(context, "خطا در حذف قالب: " + e.localizedMessage, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * This uses the same sharing policy as userTemplates, so history also starts as an empty list.
     */
    val articleHistory: StateFlow<List<SeoArticle>> = dao.allArticles.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5000L),
        initialValue = emptyList()
    )

    // --- Selected/Loaded Article Data ---
    var title = mutableStateOf("")
    val keywords: SnapshotStateList<String> = mutableStateListOf()
}
