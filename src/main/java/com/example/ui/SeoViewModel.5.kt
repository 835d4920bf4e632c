package com.example.ui

import android.app.Application
import android.content.ContentValues
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.os.Environment
import android.provider.MediaStore
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class SeoViewModel(application: Application) : AndroidViewModel(application) {

    // Live Preview State for Image Generation
    val imageKeyword = mutableStateOf("عکس های تولید سئوباران")
    val imageStyleType = mutableStateOf("واقع گرایانه")
    val imageLighting = mutableStateOf("طبیعی")
    val imageMood = mutableStateOf("امیدوارکننده")
    val imageColorPalette = mutableStateOf("خودکار")
    val imageComposition = mutableStateOf("استاندارد")
    val imageAspectRatio = mutableStateOf("1:1 (اینستاگرام)")
    
    // AI drafted state
    val imgDraftPrompt = mutableStateOf<String?>(null)
    val imgDraftNegativePrompt = mutableStateOf<String?>(null)
    val imgDraftAlt = mutableStateOf<String?>(null)
    val imgDraftTitle = mutableStateOf<String?>(null)
    val imgDraftFileName = mutableStateOf<String?>(null)
    val imgDraftTags = mutableStateOf<List<String>>(emptyList())
    
    val isDraftingImgPrompt = mutableStateOf(false)

    // Builds the preview image URL from the keyword, ratio and style options
    fun getGeneratedImageUrl(keyword: String, aspectRatio: String): String {
        // A blank keyword falls back to a fixed keyword. If encoding throws, the raw text is used
        // unencoded.
        val cleanKey = if (keyword.isBlank()) "سئوباران" else keyword
        val encodedKey = try {
            java.net.URLEncoder.encode(cleanKey, "UTF-8")
        } catch (e: Exception) {
            cleanKey
        }

        // Ratios sizes
        val widthHeight = when (aspectRatio) {
            "16:9 (عریض یوتیوب)" -> "width=1280&height=720"
            "9:16 (استوری موبایل)" -> "width=720&height=1280"
            "4:3 (کلاسیک بلاگی)" -> "width=1024&height=768"
            else -> "width=1024&height=1024"
        }

        // Style options
        val styleStr = imageStyleType.value
        val lightStr = imageLighting.value
        val moodStr = imageMood.value

        val promptBuilder = buildString {
            append(cleanKey)
            // Options left at their default labels are skipped. With all defaults the prompt is
            // just the keyword plus the fixed suffix.
            if (styleStr.isNotBlank() && styleStr != "واقع گرایانه") append(", style: $styleStr photography,")
            if (lightStr.isNotBlank() && lightStr != "طبیعی") append(", $lightStr lighting,")
            if (moodStr.isNotBlank() && moodStr != "امیدوارکننده") append(", mood: $moodStr,")
            append(" ultra-high quality in Iran context minimalist cover featured beautiful typography brand shape")
        }

        val encodedPrompt = try {
            java.net.URLEncoder.encode(promptBuilder, "UTF-8")
        } catch (e: Exception) {
            promptBuilder
        }

        // The encoded prompt goes in the URL path, while size, logo and model options go in the
        // query string.
        return "https://image.pollinations.ai/prompt/$encodedPrompt?$widthHeight&nologo=true&model=flux"
    }

    /**
     * The arguments are used as given and the style state is not read. isDraftingImgPrompt stays
     * true for the whole delay.
     */
    fun draftImageOptimizations(promptText: String, style: String, lightStr: String, mood: String, aspectRatio: String) {
        isDraftingImgPrompt.value = true
        // Simulated drafting: fills the draft fields locally after a fixed delay
        kotlinx.coroutines.GlobalScope.launch(kotlinx.coroutines.Dispatchers.Main) {
            delay(2200)
            
            val topicPart = if (promptText.isBlank()) "یک کسب و کار دیجیتال لوکس و مدرن" else promptText
            // The last tag is the topic with spaces turned into underscores, cut to its first 12
            // characters.
            val tagsList = listOf("سئو_تهران", "طراحی_سایت_سئوباران", "مزرعه_دیجیتال", "گرافیک_دیجیتال", topicPart.replace(" ", "_").take(12))

            // The modulo keeps the suffix in 0..8999, so two drafts can get the same name.
            imgDraftFileName.value = "seo-image-optimized-${System.currentTimeMillis() % 9000}"
            imgDraftTitle.value = "طراحی عکس شاخص حرفه‌ای: $topicPart"
            imgDraftAlt.value = "این عکس حرفه‌ای با مشخصات نور $lightStr و استایل $style گرفته شده است."
            imgDraftPrompt.value = "A ultra starkly profession photo in $style with lighting: $lightStr and mood: $mood of $topicPart. Elegant Tehran corporate building environment, 8k resolution, clean modern architecture design, golden ratio focus. Ratio: $aspectRatio"
            imgDraftNegativePrompt.value = "blurry, deformed body parts, weird eyes, OCR text marks, distracting elements at corners, CGI watermarks, low-quality vector graph."
            imgDraftTags.value = tagsList
            
            isDraftingImgPrompt.value = false
        }
    }
    // Custom typeface loading helper
    fun getCoverTypeface(fontName: String): Typeface {
        val context = getApplication<Application>()
        return try {
            when (fontName) {
                "IRANSans" -> {
                    try {
                        Typeface.createFromAsset(context.assets, "fonts/IRANSans.ttf")
                    } catch (e: Exception) {
                        try {
                            Typeface.createFromAsset(context.assets, "fonts/IRANSans.otf")
                        } catch (e2: Exception) {
                            Typeface.createFromAsset(context.assets, "fonts/default.otf")
                        }
                    }
                }
                "IRANYekan" -> {
                    try {
                        Typeface.createFromAsset(context.assets, "fonts/IRANYekan.ttf")
                    } catch (e: Exception) {
                        try {
                            Typeface.createFromAsset(context.assets, "fonts/IRANYekan.otf")
                        } catch (e2: Exception) {
                            Typeface.createFromAsset(context.assets, "fonts/default.otf")
                        }
                    }
                }
                else -> {
                    try {
                        Typeface.createFromAsset(context.assets, "fonts/default.otf")
                    } catch (e: Exception) {
                        Typeface.DEFAULT
                    }
                }
            }
        } catch (e: Exception) {
            Typeface.DEFAULT
        }
    }

    fun addCustomTextLayer() {
        // IDs are one above the current maximum, starting at 1 on an empty list. The id of a
        // removed top layer can be handed out again.
        val nextId = (customTexts.maxOfOrNull { it.id } ?: 0) + 1
        customTexts.add(
            CustomTextLayer(
                id = nextId,
                text = "متن جدید اضافی",
                x = 0.5f,
                y = 0.5f,
                color = "#FFFFFF",
                size = 64f,
                fontName = "IRANSans",
                weight = "Bold",
                opacity = 1.0f
            )
        )
    }

    /**
     * New image layers start centered at 20% of the canvas width and fully opaque.
     */
    fun addCustomImageLayer(bitmap: Bitmap) {
        val nextId = (customImages.maxOfOrNull { it.id } ?: 0) + 1
        customImages.add(
            CustomImageLayer(
                id = nextId,
                bitmap = bitmap,
                x = 0.5f,
                y = 0.5f,
                sizePercent = 20f,
                opacity = 1.0f
            )
        )
    }

    fun generateFeaturedImage(context: Context) {
        val width: Int
        val height: Int
        // Any label other than the two listed renders at 1920x1080.
        when (featuredImageSize.value) {
            "عمودی (9:16)" -> { width = 1080; height = 1920 }
            "مربعی (1:1)" -> { width = 1080; height = 1080 }
            else -> { width = 1920; height = 1080 } // 16:9
        }

        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        // 1. Draw background based on Background Mode
        when (backgroundMode.value) {
            "Transparent" -> {
                // Clear with alpha (transparent)
                canvas.drawColor(android.graphics.Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
            }
            "Solid" -> {
                // An unparseable color string falls back to black rather than failing the render.
                val solidBgColor = try {
                    Color.parseColor(solidBackgroundColor.value)
                } catch (e: Exception) {
                    Color.BLACK
                }
                canvas.drawColor(solidBgColor)
            }
            "Image" -> {
                val customBmp = customBgImageBitmap.value
                if (customBmp != null) {
                    val paint = Paint().apply { isAntiAlias = true }
                    val srcRect = Rect(0, 0, customBmp.width, customBmp.height)
                    val dstRect = RectF(0f, 0f, width.toFloat(), height.toFloat())

                    when (customBgImageScale.value) {
                        "Stretch" -> {
                            canvas.drawBitmap(customBmp, srcRect, dstRect, paint)
                        }
                        "Fit" -> {
                            // fit with black margins
                            val scale = min(width.toFloat() / customBmp.width, height.toFloat() / customBmp.height)
                            val bitmapScaledWidth = customBmp.width * scale
                            val bitmapScaledHeight = customBmp.height * scale
                            val fitRect = RectF(
                                (width - bitmapScaledWidth) / 2f,
                                (height - bitmapScaledHeight) / 2f,
                                ((width - bitmapScaledWidth) / 2f) + bitmapScaledWidth,
                                ((height - bitmapScaledHeight) / 2f) + bitmapScaledHeight
                            )
                            canvas.drawColor(android.graphics.Color.BLACK)
                            canvas.drawBitmap(customBmp, srcRect, fitRect, paint)
                        }
                        else -> {
                            // smart crop fill to keep aspect ratio
                            val scale = max(width.toFloat() / customBmp.width, height.toFloat() / customBmp.height)
                            val bitmapScaledWidth = customBmp.width * scale
                            val bitmapScaledHeight = customBmp.height * scale
                            val croppedRect = RectF(
                                (width - bitmapScaledWidth) / 2f,
                                (height - bitmapScaledHeight) / 2f,
                                ((width - bitmapScaledWidth) / 2f) + bitmapScaledWidth,
                                ((height - bitmapScaledHeight) / 2f) + bitmapScaledHeight
                            )
                            canvas.drawBitmap(customBmp, srcRect, croppedRect, paint)
                        }
                    }
                } else {
                    // Default solid placeholder color when no custom image is loaded
                    canvas.drawColor(android.graphics.Color.DKGRAY)
                }
            }
            else -> { // Gradient + Elements
                // selectedTemplateIndex must be a valid index into imageTemplates. The template
                // also supplies the fallback colors below.
                val t = imageTemplates[selectedTemplateIndex.value]
                // Unparseable gradient colors fall back to the selected template's colors.
                val bgStart = try {
                    Color.parseColor(gradientStartColor.value)
                } catch (e: Exception) {
                    t.bgStartColor
                }
                val bgEnd = try {
                    Color.parseColor(gradientEndColor.value)
                } catch (e: Exception) {
                    t.bgEndColor
                }

                // High quality gradient shader
                val gradientPaint = Paint().apply {
                    isAntiAlias = true
                    shader = LinearGradient(
                        0f, 0f, width.toFloat(), height.toFloat(),
                        intArrayOf(bgStart, bgEnd),
                        null,
                        Shader.TileMode.CLAMP
                    )
                }
                canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), gradientPaint)

                // draw elements in that background
                val circlePaint = Paint().apply {
                    isAntiAlias = true
                    style = Paint.Style.FILL
                    color = t.elementColor
                    // Alpha must be set after color, because assigning color also replaces the
                    // alpha. This is why each later color change is followed by a new alpha.
                    alpha = 80 // Subtly translucent layer
                }

                when (t.styleType) {
                    0 -> { // Circles overlap
                        canvas.drawCircle(width * 0.2f, height * 0.25f, width * 0.25f, circlePaint)
                        // Reassigning the color resets alpha to the color's own value, so the next
                        // line sets it again.
                        circlePaint.color = t.elementColor
                        circlePaint.alpha = 40
                        canvas.drawCircle(width * 0.8f, height * 0.75f, width * 0.35f, circlePaint)
                    }
                    1 -> { // Circles and grid
                        canvas.drawCircle(width * 0.15f, height * 0.2f, width * 0.3f, circlePaint)

                        circlePaint.color = t.strokeColor
                        circlePaint.alpha = 30
                        canvas.drawCircle(width * 0.85f, height * 0.8f, width * 0.4f, circlePaint)

                        // grid lines
                        val linePaint = Paint().apply {
                            isAntiAlias = true
                            color = t.strokeColor
                            strokeWidth = 3f
                            style = Paint.Style.STROKE
                        }
                        // Horizontal lines reuse the width-based spacing, which keeps the cells
                        // square. On 1920x1080 the spacing is 160, so horizontal lines past y=1080
                        // fall off the canvas.
                        val spacing = width / 12f
                        // 0..12 is inclusive, giving 13 lines per direction, with the last
                        // vertical line on the right edge.
                        for (i in 0..12) {
                            canvas.drawLine(spacing * i, 0f, spacing * i, height.toFloat(), linePaint)
                            canvas.drawLine(0f, spacing * i, width.toFloat(), spacing * i, linePaint)
                        }
                    }
                    2 -> { // Concentric rings
                        // From here the shared paint strokes instead of fills, so the rings are
                        // outlines.
                        circlePaint.style = Paint.Style.STROKE
                        circlePaint.strokeWidth = 5f
                        circlePaint.alpha = 90
                        canvas.drawCircle(width / 2f, height / 2f, width * 0.15f, circlePaint)
                        canvas.drawCircle(width / 2f, height / 2f, width * 0.3f, circlePaint)
                        canvas.drawCircle(width / 2f, height / 2f, width * 0.45f, circlePaint)
                    }
                    3 -> { // Curved flowing waves
                        // The path is closed along the bottom edge so the fill covers everything
                        // below the curve.
                        val wavePath = Path().apply {
                            moveTo(0f, height * 0.7f)
                            quadTo(width * 0.25f, height * 0.6f, width * 0.5f, height * 0.75f)
                            quadTo(width * 0.75f, height * 0.9f, width.toFloat(), height * 0.8f)
                            lineTo(width.toFloat(), height.toFloat())
                            lineTo(0f, height.toFloat())
                            close()
                        }
                        circlePaint.alpha = 60
                        canvas.drawPath(wavePath, circlePaint)
                    }
                }
            }
        }

        // 2. Draw Main Title Text
        val activeTitleFont = getCoverTypeface(titleFontName.value)
        val drawTitle = if (title.value.isNotBlank()) title.value else "عنوان محتوا"
        val titlePaint = Paint().apply {
            isAntiAlias = true
            try {
                color = Color.parseColor(titleColor.value)
            } catch (e: Exception) {
                color = Color.WHITE
            }
            // Opacity is expected in 0..1. It is scaled to 0..255 and clamped, so out-of-range
            // values saturate instead of wrapping.
            alpha = (titleOpacity.value * 255).toInt().coerceIn(0, 255)
            textSize = titleSize.value
            textAlign = Paint.Align.CENTER
            typeface = getWeightTypeface(activeTitleFont, titleWeight.value)
        }
        // Positions are fractions of the canvas size. With CENTER alignment x is the line's
        // center, and y is the baseline of the first line.
        val tXPos = titleX.value * width
        val tYPos = titleY.value * height
        // handle line split on width overflow
        val titleLines = wrapText(drawTitle, titlePaint, width * 0.85f)
        var tLineY = tYPos
        for (line in titleLines) {
            canvas.drawText(line, tXPos, tLineY, titlePaint)
            tLineY += titlePaint.textSize * 1.2f
        }

        // 3. Draw Brand Name below
        val activeBrandFont = getCoverTypeface(brandFontName.value)
        val drawBrand = if (brandName.value.isNotBlank()) brandName.value else "نام برند"
        val brandFinalText = if (brandShowLabel.value) "برند: $drawBrand" else drawBrand
        val brandPaint = Paint().apply {
            isAntiAlias = true
            try {
                color = Color.parseColor(brandColor.value)
            } catch (e: Exception) {
                // An unparseable brand color falls back to orange.
                color = Color.parseColor("#FFA500")
            }
            alpha = (brandOpacity.value * 255).toInt().coerceIn(0, 255)
            textSize = brandSize.value
            textAlign = Paint.Align.CENTER
            typeface = getWeightTypeface(activeBrandFont, brandWeight.value)
        }
        val bXPos = brandX.value * width
        val bYPos = brandY.value * height
        canvas.drawText(brandFinalText, bXPos, bYPos, brandPaint)

        // 4. Draw Source / URL below
        val rawSource = if (sourceUrl.value.isNotBlank() && sourceUrl.value != "https://") sourceUrl.value else ""
        if (rawSource.isNotBlank()) {
            val activeSrcFont = getCoverTypeface(sourceFontName.value)
            val sourceFinalText = if (sourceShowLabel.value) "منبع: $rawSource" else rawSource
            val srcPaint = Paint().apply {
                isAntiAlias = true
                try {
                    color = Color.parseColor(sourceColor.value)
                } catch (e: Exception) {
                    color = Color.parseColor("#CCCCCC")
                }
                alpha = (sourceOpacity.value * 255).toInt().coerceIn(0, 255)
                textSize = sourceSize.value
                textAlign = Paint.Align.CENTER
                typeface = getWeightTypeface(activeSrcFont, sourceWeight.value)
            }
            val sXPos = width * sourceX.value
            val sYPos = height * sourceY.value
            canvas.drawText(sourceFinalText, sXPos, sYPos, srcPaint)
        }

        // 5. Draw additional Custom Text layers
        customTexts.forEach { layer ->
            val textTypeface = getCoverTypeface(layer.fontName)
            val customPaint = Paint().apply {
                isAntiAlias = true
                try {
                    color = Color.parseColor(layer.color)
                } catch (e: Exception) {
                    color = Color.WHITE
                }
                alpha = (layer.opacity * 255).toInt().coerceIn(0, 255)
                textSize = layer.size
                textAlign = Paint.Align.CENTER
                typeface = getWeightTypeface(textTypeface, layer.weight)
            }
            canvas.drawText(
                layer.text,
                width * layer.x,
                height * layer.y,
                customPaint
            )
        }

        // 6. Draw additional Custom Image layers
        customImages.forEach { imgLayer ->
            val imgToDraw = imgLayer.bitmap
            // Layer width is sizePercent of the canvas width, and height follows the bitmap's
            // aspect. For example, on 1920 wide at 20%, a 200x100 bitmap becomes 384x192. The rect
            // is centered on (x, y).
            val targetWidth = width * (imgLayer.sizePercent / 100f)
            val scaleRatio = imgToDraw.height.toFloat() / imgToDraw.width.toFloat()
            val targetHeight = targetWidth * scaleRatio

            val dstLeft = (width * imgLayer.x) - (targetWidth / 2f)
            val dstTop = (height * imgLayer.y) - (targetHeight / 2f)
            val dstRect = RectF(dstLeft, dstTop, dstLeft + targetWidth, dstTop + targetHeight)

            val imgPaint = Paint().apply {
                isAntiAlias = true
                alpha = (imgLayer.opacity * 255).toInt().coerceIn(0, 255)
            }
            // A null source rect draws the whole bitmap.
            canvas.drawBitmap(imgToDraw, null, dstRect, imgPaint)
        }

        // downloadFeaturedImage reads this value, so nothing can be saved until this has run once.
        createdFeaturedImage.value = bitmap
    }

    /**
     * Only the exact string "Bold" gives bold, and every other value gives normal.
     */
    private fun getWeightTypeface(tf: Typeface, weight: String): Typeface {
        return if (weight == "Bold") {
            Typeface.create(tf, Typeface.BOLD)
        } else {
            Typeface.create(tf, Typeface.NORMAL)
        }
    }

    // Helper: Text wrap helper to ensure lines do not go out of visible area
    private fun wrapText(text: String, paint: Paint, maxWidth: Float): List<String> {
        // Splitting on one space means repeated spaces produce empty words, which still add
        // separators.
        val words = text.split(" ")
        val result = mutableListOf<String>()
        var currentLine = StringBuilder()

        for (word in words) {
            val combinedText = if (currentLine.isEmpty()) word else "${currentLine} $word"
            // The check is strictly less-than, so a line exactly maxWidth wide wraps. A single
            // word wider than maxWidth is never split and sits on its own line.
            if (paint.measureText(combinedText) < maxWidth) {
                currentLine.append(if (currentLine.isEmpty()) "" else " ").append(word)
            } else {
                if (currentLine.isNotEmpty()) {
                    result.add(currentLine.toString())
                }
                currentLine = StringBuilder(word)
            }
        }
        if (currentLine.isNotEmpty()) {
            result.add(currentLine.toString())
        }
        // Input that yields no lines, such as an empty title, is returned unchanged as one line.
        return if (result.isEmpty()) listOf(text) else result
    }

    // Download Featured Image as File/MediaStore
    fun downloadFeaturedImage(context: Context) {
        // Nothing is saved until generateFeaturedImage has produced a bitmap.
        val bmp = createdFeaturedImage.value ?: return
        val format = featuredImageFormat.value
        
        // Map compression types
        val compressFormat = when (format) {
            "PNG" -> Bitmap.CompressFormat.PNG
            "JPG", "JPEG" -> Bitmap.CompressFormat.JPEG
            "WEBP" -> if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
                // On Android R and later the plain WEBP constant is deprecated in favor of the
                // explicit lossy variant.
                Bitmap.CompressFormat.WEBP_LOSSY
            } else {
                Bitmap.CompressFormat.WEBP
            }
            else -> Bitmap.CompressFormat.PNG
        }
        
        val mime = when (format) {
            "PNG" -> "image/png"
            "JPG", "JPEG" -> "image/jpeg"
            "WEBP" -> "image/webp"
            else -> "image/png"
        }

        // The extension is the format text lowercased, so "JPEG" gives ".jpeg".
        val ext = format.lowercase()
        val fileName = "SeoBaran_${System.currentTimeMillis()}.$ext"

        // Writing runs on the IO dispatcher. Failures are only printed, and no result is reported
        // back.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // RELATIVE_PATH is available from Android Q. There the file goes through
                // MediaStore into Pictures/SeoBaranCovers.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                    val values = ContentValues().apply {
                        put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
                        put(MediaStore.Images.Media.MIME_TYPE, mime)
                        put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/SeoBaranCovers")
                    }
                    val resolver = context.contentResolver
                    val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)
                    if (uri != null) {
                        // openOutputStream can return null, and in that case the inserted entry is
                        // left without data.
                        resolver.openOutputStream(uri).use { out ->
                            if (out != null) {
                                // Quality 100 is the highest JPEG and WEBP setting, and PNG
                                // ignores it.
                                bmp.compress(compressFormat, 100, out)
                            }
                        }
                    }
                } else {
                    // Before Android Q the file is written directly into the public Pictures
                    // folder.
                    val picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                    val seoFolder = File(picturesDir, "SeoBaranCovers")
                    if (!seoFolder.exists()) seoFolder.mkdirs()
                    val file = File(seoFolder, fileName)
                    file.outputStream().use { out ->
                        bmp.compress(compressFormat, 100, out)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
