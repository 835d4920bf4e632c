/*
 * Renders one saved article as a history card and wires up its three action buttons.
 * HistoryCardContent is itself a composable function taking a ColumnScope, so an instance can be
 * passed wherever a card's content slot expects one. Its invoke lays out the title, keywords,
 * brand and formatted timestamp. Each button's click handler comes from a top-level factory
 * (openWorkspace, copyArticle or deleteArticle) that returns a lambda, and remember keeps that
 * lambda until one of its keys changes. Each handler updates the view model or the clipboard, then
 * shows a short Toast.
 */
package com.example

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.database.SeoArticle
import com.example.ui.FontFamily
import com.example.ui.SeoViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * All inputs are fixed at construction, so showing a different article or different colors needs a
 * new instance.
 */
internal class HistoryCardContent(
    private val article: SeoArticle,
    private val primaryColor: Color,
    private val textBaseColor: Color,
    private val viewModel: SeoViewModel,
    private val context: Context,
    private val onNavigateToWorkspace: () -> Unit,
    private val clipboardManager: ClipboardManager
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(card: ColumnScope) {
        Column(modifier = Modifier.padding(14.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // weight(1f) gives the text column all the width the icon row leaves free, so long
                // text is ellipsized instead of pushing the buttons off the card.
                Column(modifier = Modifier.weight(1f)) {
                    Text(
                        text = article.title,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        color = primaryColor,
                        fontFamily = FontFamily.sansSerif,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis
                    )
                    Spacer(modifier = Modifier.height(4.dp))
                    // The keywords string is shown as stored, after a fixed label, and is clipped
                    // to a single line.
                    Text(
                        text = "کلمات کلیدی: ${article.keywords}",
                        fontSize = 11.sp,
                        color = textBaseColor.copy(alpha = 0.7f),
                        fontFamily = FontFamily.sansSerif,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
                Row {
                    IconButton(
                        onClick = remember(viewModel, article, context, onNavigateToWorkspace) {
                            // The remember block returns the lambda built by openWorkspace, and
                            // that lambda becomes onClick, so the view model is only touched when
                            // the button is clicked.
                            openWorkspace(viewModel, article, context, onNavigateToWorkspace)
                        },
                        modifier = Modifier.size(32.dp)
                    ) {
                        editIcon(primaryColor)
                    }
                    IconButton(
                        onClick = remember(article, clipboardManager, context) {
                            copyArticle(article, clipboardManager, context)
                        },
                        modifier = Modifier.size(32.dp)
                    ) {
                        copyIcon(textBaseColor)
                    }
                    IconButton(
                        onClick = remember(viewModel, article, context) {
                            deleteArticle(viewModel, article, context)
                        },
                        modifier = Modifier.size(32.dp)
                    ) {
                        deleteIcon()
                    }
                }
            }
            Spacer(modifier = Modifier.height(8.dp))
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // A brandName that is empty or only whitespace is replaced by a fixed fallback
                // name, so the label never shows a blank brand.
                Text(
                    text = "برند: ${if (article.brandName.isNotBlank()) article.brandName else "آوای وب"}",
                    fontSize = 11.sp,
                    fontFamily = FontFamily.sansSerif,
                    color = textBaseColor.copy(alpha = 0.6f)
                )
                // The timestamp is read as milliseconds since the epoch and formatted in the
                // device's default locale and time zone. For example, 0 in a UTC zone shows
                // 1970/01/01 00:00. The formatter is built again on each composition.
                val dateFormatted = SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.getDefault()).format(Date(article.timestamp))
                Text(
                    text = dateFormatted,
                    fontSize = 10.sp,
                    fontFamily = FontFamily.monospace,
                    color = textBaseColor.copy(alpha = 0.5f)
                )
            }
        }
    }
}

/**
 * Opens the article in the workspace with its text ready to edit.
 */
internal fun openWorkspace(viewModel: SeoViewModel, article: SeoArticle, context: Context, onNavigateToWorkspace: () -> Unit): () -> Unit = {
    viewModel.activeArticle.value = article
    viewModel.activeArticleEditText.value = article.generatedContent
    onNavigateToWorkspace()
    Toast.makeText(context, "مقاله در کارگاه باز شد", Toast.LENGTH_SHORT).show()
}

/**
 * The clip label is the article title and the clip text is generatedContent. Setting it replaces
 * any primary clip already on the clipboard.
 */
internal fun copyArticle(article: SeoArticle, clipboardManager: ClipboardManager, context: Context): () -> Unit = {
    clipboardManager.setPrimaryClip(ClipData.newPlainText(article.title, article.generatedContent))
    Toast.makeText(context, "متن مقاله کپی شد", Toast.LENGTH_SHORT).show()
}

/**
 * The view model receives only the article id. The Toast appears once that call returns.
 */
internal fun deleteArticle(viewModel: SeoViewModel, article: SeoArticle, context: Context): () -> Unit = {
    viewModel.deleteArticle(article.id)
    Toast.makeText(context, "مقاله حذف شد", Toast.LENGTH_SHORT).show()
}

@Composable
internal fun editIcon(color: Color) {
    Icon(Icons.Default.Edit, contentDescription = "Open in workspace", modifier = Modifier.size(18.dp), tint = color)
}

/**
 * The copy action uses the Share glyph. Its contentDescription still says Copy for accessibility
 * services.
 */
@Composable
internal fun copyIcon(color: Color) {
    Icon(Icons.Default.Share, contentDescription = "Copy", modifier = Modifier.size(18.dp), tint = color)
}

@Composable
internal fun deleteIcon() {
    // Unlike the other two icons, this one takes no tint, so its look is whatever
    // deleteArticleIcon defines.
    ComposableSingletonsMainActivityKt.deleteArticleIcon()
}
