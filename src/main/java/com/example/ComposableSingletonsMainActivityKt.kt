/*
 * Holds the app's root screen and its fixed labels and icons as composable lambdas stored in
 * fields of a single object. Each lambda is created once, when the object is first used, so
 * callers that pass these fields as slot content get the same instance on every recomposition.
 * mainScreen is the entry point: it gets the SeoViewModel, turns its theme mode into a dark/light
 * flag, forces right-to-left layout and hosts MainAppContent inside a Scaffold. The other fields
 * are static texts and icons that hold no state, and the ones typed with a RowScope receiver can
 * only be placed inside a row-scoped slot.
 */
package com.example

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.CompositionLocalProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.ui.FontFamily
import com.example.ui.SeoViewModel
import com.example.ui.theme.SeoBaranTheme

internal object ComposableSingletonsMainActivityKt {
    /**
     * viewModel() returns the instance held by the nearest ViewModelStoreOwner, so recompositions
     * reuse one SeoViewModel. Reading themeMode through the by delegate subscribes this lambda to
     * it, so a mode change recomposes the whole theme.
     */
    val mainScreen: @Composable () -> Unit = {
        val viewModel: SeoViewModel = viewModel()
        val themeMode by viewModel.themeMode
        val isSystemDark = isSystemInDarkTheme()
        val isDarkActive = when (themeMode) {
            // AUTO follows the system setting. For example, AUTO on a device in dark mode gives
            // isDarkActive = true. Because when is used as an expression, it must cover every
            // case, so a new theme mode value will not compile until a branch is added for it.
            com.example.ui.CustomThemeMode.AUTO -> isSystemDark
            com.example.ui.CustomThemeMode.DARK -> true
            com.example.ui.CustomThemeMode.LIGHT -> false
        }

        SeoBaranTheme(darkTheme = isDarkActive) {
            // Makes every descendant lay out right to left whatever the device locale, so Rows and
            // start/end padding are mirrored for the Persian text below.
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Rtl) {
                // The navigation-bar inset is applied to the Scaffold itself. The innerPadding
                // that the Scaffold passes to its content must still reach MainAppContent's
                // modifier, or content can sit under the areas the Scaffold reserves.
                Scaffold(
                    modifier = Modifier
                        .fillMaxSize()
                        .windowInsetsPadding(WindowInsets.navigationBars)
                ) { innerPadding ->
                    MainAppContent(
                        viewModel = viewModel,
                        isDarkMode = isDarkActive,
                        modifier = Modifier.padding(innerPadding)
                    )
                }
            }
        }
    }

    /**
     * Fixed 14sp text with no parameters, so every use looks the same.
     */
    val errorMark: @Composable () -> Unit = {
        Text(text = "❌", fontSize = 14.sp)
    }

    /**
     * The RowScope receiver means this can only be passed where a RowScope is provided, such as a
     * button's content slot.
     */
    val retryConnectionLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "🔄 تلاش مجدد برای اتصال",
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.sansSerif
        )
    }

    /**
     * A 16dp white icon with a content description, so screen readers can still announce the
     * remove action.
     */
    val removeImageIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "delete",
            modifier = Modifier.size(16.dp),
            tint = Color.White
        )
    }

    /**
     * Uses a red tint and a larger 20dp size than the layer delete icons.
     */
    val deleteRecordingIcon: @Composable () -> Unit = {
        Icon(
            Icons.Default.Delete,
            contentDescription = "Delete recording",
            modifier = Modifier.size(20.dp),
            tint = Color.Red,
        )
    }

    val imagePromptNotesLabel: @Composable () -> Unit = {
        Text(text = "توضیحات مرتبط با بنر یا تصویر", fontFamily = FontFamily.sansSerif)
    }

    /**
     * Placeholder text, shown only while the field is empty.
     */
    val templateNamePlaceholder: @Composable () -> Unit = {
        Text(text = "نام قالب جدید...", fontSize = 12.sp)
    }

    /**
     * Black text, so it needs a light container color to stay readable.
     */
    val saveTemplateLabel: @Composable RowScope.() -> Unit = {
        Text(text = "💾 ذخیره قالب", color = Color.Black, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }

    val loadTemplateIcon: @Composable () -> Unit = {
        Text("📥", fontSize = 12.sp)
    }

    val deleteTemplateIcon: @Composable () -> Unit = {
        Text("❌", fontSize = 12.sp)
    }

    /**
     * An 8sp label, small enough for compact layer-editing fields.
     */
    val layerTextLabel: @Composable () -> Unit = {
        Text("متن", fontSize = 8.sp, fontFamily = FontFamily.sansSerif)
    }

    val layerColorLabel: @Composable () -> Unit = {
        Text("رنگ هکس", fontSize = 8.sp, fontFamily = FontFamily.sansSerif)
    }

    /**
     * Has the same body as deleteImageLayerIcon but is a separate field, so changing one leaves
     * the other as it is.
     */
    val deleteTextLayerIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Delete, contentDescription = "Delete layer", tint = Color.Red, modifier = Modifier.size(16.dp))
    }

    val deleteImageLayerIcon: @Composable () -> Unit = {
        Icon(Icons.Default.Delete, contentDescription = "Delete layer", tint = Color.Red, modifier = Modifier.size(16.dp))
    }

    val drawFeaturedImageLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "🎨 رسم تصویر شاخص",
            color = Color.Black,
            fontSize = 11.sp,
            fontFamily = FontFamily.sansSerif
        )
    }

    val downloadImageLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "💾 دانلود عکس",
            color = Color.White,
            fontSize = 11.sp,
            fontFamily = FontFamily.sansSerif
        )
    }

    /**
     * Icon, then an 8dp spacer, then text. Inside a Row under mainScreen's RTL provider, the icon
     * sits at the right edge, with the text to its left.
     */
    val generateArticleLabel: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Star,
            contentDescription = "AI Generate",
            modifier = Modifier.size(22.dp),
            tint = Color.Black
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = "تولید و ساخت مقاله سئو شده",
            color = Color.Black,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.sansSerif
        )
    }

    /**
     * Icons.Filled is the same icon set as Icons.Default. Here the red is drawn at 80% alpha, so
     * it is softer than the other delete icons.
     */
    val deleteArticleIcon: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Delete,
            contentDescription = "Delete",
            modifier = Modifier.size(18.dp),
            tint = Color.Red.copy(alpha = 0.8f)
        )
    }

    val saveEditsLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "ذخیره تغییرات و خروجی",
            color = Color.Black,
            fontSize = 12.sp,
            fontFamily = FontFamily.sansSerif
        )
    }

    val apiKeyLabel: @Composable () -> Unit = {
        Text("کلید API جیمنی شما", fontFamily = FontFamily.sansSerif)
    }

    /**
     * Example key prefix shown as a hint only. It is not a usable value.
     */
    val apiKeyPlaceholder: @Composable () -> Unit = {
        Text("AIzaSy...", fontFamily = FontFamily.sansSerif)
    }

    val saveApiKeyLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "💾 ثبت و ذخیره نهایی",
            color = Color.Black,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.sansSerif
        )
    }

    /**
     * White text, unlike the black labels, so it suits a dark container.
     */
    val cancelLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "انصراف",
            color = Color.White,
            fontSize = 11.sp,
            fontFamily = FontFamily.sansSerif
        )
    }

    val exitLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "خروج",
            color = Color.White,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.sansSerif
        )
    }

    /**
     * Bold black 12sp text, matching the style of saveApiKeyLabel apart from its size.
     */
    val welcomeConfirmLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "فهمیدم، وارد برنامه بشویم! 🚀",
            color = Color.Black,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.sansSerif
        )
    }
}
