/*
 * Stores articles directly through the Room DAO, opens them from the history screen, and checks
 * the copy, delete, workspace and analysis actions. Results are checked against the database, the
 * clipboard and SeoViewModel's state. The analysis test feeds one known Markdown text whose
 * headings, links and image produce the expected score. The last test calls the analyzer and the
 * quality scoring directly, without any screen.
 */
package com.example

import android.content.ClipboardManager
import android.content.Context
import com.example.data.database.AppDatabase
import com.example.data.database.SeoArticle
import com.example.ui.SeoAnalysisState
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowToast

/** History, the workspace and the analysis of a stored article. */
class ArticleStoreTest : AppTest() {
    /**
     * Markdown with three H2 headings, two links, one image with alt text and an 80-word run,
     * joined by blank lines.
     */
    private val analysed = listOf(
        "## قهوه", "پاراگراف کوتاه درباره دم کردن.", "## دم", "- نکته اول", "## سرو",
        "[لینک](https://a.example) [دوم](https://b.example)", "![فنجان](cup.png)", List(80) { "متن" }.joinToString(" ")
    ).joinToString("\n\n")

    /**
     * Inserts one article with fixed form fields; only the title, timestamp and content vary.
     */
    private fun store(title: String, timestamp: Long, content: String = "متن $title") = runBlocking {
        AppDatabase.getDatabase(activity).seoArticleDao().insertArticle(
            SeoArticle(
                title = title, keywords = "قهوه,دم", sourceUrl = "https://cafe.example", brandName = "کافه",
                wordCount = 800, checklistOptions = "ساخت عنوان,درج جدول", customDescription = "توضیح",
                generatedContent = content, generatedTags = "a,b", englishImagePrompt = "cup", timestamp = timestamp
            )
        )
    }

    /**
     * Only the first title gets the analysed text, and each later title gets a larger timestamp;
     * with two titles, they are stored at 1000 and 2000.
     */
    private fun openHistory(vararg titles: String) {
        launch()
        dismissWelcome()
        titles.forEachIndexed { i, title -> store(title, 1_000L * (i + 1), if (i == 0) analysed else "متن $title") }
        openSection("تاریخچه")
        waitUntil("the history") { texts().containsAll(titles.toList()) }
    }

    @Test
    fun historyListsNewestFirstAndCopiesAndDeletes() {
        openHistory("قدیمی", "جدید")
        val order = texts()
        // Newest first: جدید, stored at 2000, is shown above قدیمی, stored at 1000.
        assertTrue(order.indexOf("جدید") < order.indexOf("قدیمی"))

        // Index 1 is the second row, the older article, which was stored with the analysed text
        // that the clipboard must now hold.
        click("Copy", 1)
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(analysed, clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("متن مقاله کپی شد", ShadowToast.getTextOfLatestToast())

        // Index 0 deletes the newest row, so only the older title stays in the database.
        click("Delete", 0)
        waitUntil("the deletion") { !shown("جدید") }
        assertEquals(listOf("قدیمی"), storedArticles().map { it.title })
    }

    @Test
    fun workspaceEditsSavesLoadsIntoTheFormAndCloses() {
        openHistory("مقاله")
        click("Open in workspace")
        assertEquals(analysed, fieldText("متن مقاله"))
        type("متن مقاله", "متن ویرایش شده")
        click("ذخیره تغییرات و خروجی")
        // Saving writes back to the same stored row; single() also checks that no second row was
        // made.
        waitUntil("the update") { storedArticles().single().generatedContent == "متن ویرایش شده" }

        // Loading splits the stored comma-joined keywords and checklist back into lists and turns
        // the word count into text.
        click("بارگذاری در فرم")
        assertEquals("مقاله", viewModel.title.value)
        assertEquals(listOf("قهوه", "دم"), viewModel.keywords.toList())
        assertEquals("800", viewModel.wordCount.value)
        assertEquals("کافه", viewModel.brandName.value)
        assertEquals(listOf("ساخت عنوان", "درج جدول"), viewModel.selectedChecklistOptions.toList())

        click("خروج")
        assertNull(viewModel.activeArticle.value)
        assertTrue(shown("برای ویرایش، مقاله‌ای را از تاریخچه باز کنید."))
    }

    @Test
    fun analysisShowsTheScoreDensityHeadingsLinksAndQualityScores() {
        openHistory("مقاله")
        click("Open in workspace")
        click("تحلیل سئو")
        val analysis = viewModel.seoAnalyzerState.value
        // 30 base + 20 density in 0.8..2.5 + 15 and 5 for three H2s + 15 for 2..4 links + 5 all alts.
        assertEquals(90, analysis.score)
        assertEquals(3, analysis.h2Count)
        // Three matches: the two links plus the image's bracket-and-parenthesis syntax.
        assertEquals(3, analysis.links)
        assertEquals(1, analysis.images)
        // Keywords are stored as قهوه,دم, so the second one is the only secondary whose density is
        // reported.
        assertEquals(listOf("دم"), analysis.keywordDensitySecondaries.map { it.first })
        assertTrue(shown("امتیاز سئو: 90 از ۱۰۰"))
        assertTrue(shown("بخش‌بندی: 100 | روانی: 100 | تعامل: 30"))
        assertEquals(2, viewModel.detailedTips.value.size)
    }

    @Test
    fun analyzerAndQualityScoresFollowTheirRules() {
        launch()
        // No keyword match, five links and an image without alt text earn nothing past the base.
        viewModel.analyzeSeoInLiveEditor("a [1](x) [2](x) [3](x) [4](x) ![](p.png)", "قهوه")
        assertEquals(30, viewModel.seoAnalyzerState.value.score)
        assertEquals(1, viewModel.seoAnalyzerState.value.imagesWithoutAlt)
        // Blank text keeps the last analysis.
        viewModel.analyzeSeoInLiveEditor("  ", "قهوه")
        assertEquals(30, viewModel.seoAnalyzerState.value.score)
        assertFalse(viewModel.seoAnalyzerState.value == SeoAnalysisState())

        // One paragraph with no headings: 130 repeated words, then a question and a call to get in
        // touch.
        viewModel.calculateScores(List(130) { "واژه" }.joinToString(" ") + "؟ برای مشاوره تماس بگیرید.")
        assertEquals(0, viewModel.sectionScore.value)
        assertEquals(45, viewModel.flowScore.value)
        assertEquals(70, viewModel.commitmentScore.value)
        assertEquals(4, viewModel.detailedTips.value.size)
        // Empty text resets all three scores to zero, whereas the analyzer keeps its last result
        // on blank text.
        viewModel.calculateScores("")
        assertEquals(listOf(0, 0, 0), listOf(viewModel.sectionScore.value, viewModel.flowScore.value, viewModel.commitmentScore.value))
    }
}
