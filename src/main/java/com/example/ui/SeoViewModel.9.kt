package com.example.ui

import android.app.Application
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.data.database.SeoArticle
import com.example.data.database.SeoArticleDao
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class SeoViewModel(application: Application) : AndroidViewModel(application) {

    // Database Operations
    fun deleteArticle(articleId: Int) {
        // Runs on the IO dispatcher to keep the DAO call off the main thread; it is cancelled if
        // the ViewModel is cleared.
        viewModelScope.launch(Dispatchers.IO) {
            dao.deleteArticleById(articleId)
        }
    }

    fun updateArticleInDatabase(article: SeoArticle) {
        viewModelScope.launch(Dispatchers.IO) {
            dao.updateArticle(article)
        }
    }

    // Form Loaders
    fun loadArticleIntoForm(article: SeoArticle) {
        title.value = article.title
        keywords.clear()
        // Stored keywords are comma-separated; keep at least one (empty) input row
        val loadedKeywords = article.keywords.split(",").map { it.trim() }.filter { it.isNotEmpty() }
        keywords.addAll(loadedKeywords.ifEmpty { listOf("") })

        sourceUrl.value = article.sourceUrl
        brandName.value = article.brandName
        // Word count is held as text for the form field.
        wordCount.value = article.wordCount.toString()
        customDescription.value = article.customDescription

        // Cleared before refilling so options from a previously loaded article never carry over;
        // unlike keywords, this list may end up empty.
        selectedChecklistOptions.clear()
        if (article.checklistOptions.isNotBlank()) {
            selectedChecklistOptions.addAll(article.checklistOptions.split(",").map { it.trim() }.filter { it.isNotEmpty() })
        }
    }

}
