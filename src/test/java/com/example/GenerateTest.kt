/*
 * Runs article generation end to end from the form: type a title, press generate, and wait for
 * generationState to leave Loading. Replies come from the StandIn server, or from a fixed reply
 * when the call is wrapped in withGeminiReply. The tests check how a reply is split into article,
 * tags and image prompt, what is stored in the database, and which error each failing path shows.
 */
package com.example

import android.content.Context
import android.net.ConnectivityManager
import com.example.ui.GenerationUiState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class GenerateTest : AppTest() {
    private fun launchWithKey(key: String?) {
        launch()
        dismissWelcome()
        // A null key saves nothing, so the app has no custom API key.
        if (key != null) viewModel.saveCustomApiKey(key)
    }

    private fun generate(title: String = "راهنمای خرید قهوه"): GenerationUiState {
        type("عنوان", title)
        click("تولید و ساخت مقاله سئو شده")
        // Returns as soon as the state is no longer Loading, whether it is Success, Error or Idle.
        waitUntil("the end of generation") { viewModel.generationState.value !is GenerationUiState.Loading }
        return viewModel.generationState.value
    }

    @Test
    fun generatedArticleIsParsedStoredAndShown() {
        launchWithKey(StandIn.KEY)
        type("کلمه کلیدی 1", "قهوه عربیکا")
        type("نام برند", "کافه نمونه")
        // The tag count is typed with a Persian digit and still asks for four tags.
        type("تعداد برچسب‌ها", "۴")
        val state = generate() as GenerationUiState.Success

        assertTrue(state.article.startsWith("# راهنمای خرید قهوه"))
        assertTrue(state.article.contains("کافه نمونه"))
        assertFalse(state.article.contains("[TAGS_START]") || state.article.contains("[IMAGE_PROMPT_START]"))
        assertEquals(4, state.tags.size)
        val stored = storedArticles().single()
        assertEquals(stored.id, state.savedArticleId)
        assertEquals("قهوه عربیکا", stored.keywords)
        assertEquals(state.article, stored.generatedContent)
        assertEquals(state.tags.joinToString(","), stored.generatedTags)
        assertEquals(state.imagePrompt, stored.englishImagePrompt)
        assertTrue(shown("مقاله تولید شده"))
        assertTrue(shown("برچسب‌ها: " + state.tags.joinToString("، ")))
        assertTrue(shown("پرامپت تصویر: " + state.imagePrompt))
    }

    @Test
    fun tagsAndImagePromptAreCutOutOfTheReply() {
        launchWithKey(StandIn.KEY)
        val reply = "## متن\nبدنه\n[TAGS_START]\n a, b،c ,, \n[TAGS_END]\n[IMAGE_PROMPT_START] a cup of coffee [IMAGE_PROMPT_END]\nپایان"
        // Tags are split on both the Latin and the Arabic comma, trimmed, and blanks are dropped,
        // so " a, b،c ,, " gives a, b and c.
        val parsed = withGeminiReply(reply) { generate() } as GenerationUiState.Success
        assertEquals(listOf("a", "b", "c"), parsed.tags)
        assertEquals("a cup of coffee", parsed.imagePrompt)
        // Both marker blocks are cut out with their contents, but the newlines around them stay:
        // one before the tags, one between the blocks and one before پایان.
        assertEquals("## متن\nبدنه\n\n\nپایان", parsed.article)

        // An end marker before its start keeps the defaults, and the stray markers are dropped.
        val reversed = withGeminiReply("[TAGS_END] x [TAGS_START] متن") { generate() } as GenerationUiState.Success
        assertEquals(emptyList<String>(), reversed.tags)
        // Dropping both markers from "[TAGS_END] x [TAGS_START] متن" leaves " x  متن", which is
        // trimmed at the front while the two inner spaces stay.
        assertEquals("x  متن", reversed.article)
        assertTrue(reversed.imagePrompt.startsWith("A flat vector background"))
    }

    @Test
    fun blankTitleAndMissingKeyStopBeforeTheRequest() {
        launchWithKey(null)
        // No title has been typed yet, so generation stops before any request and the state stays
        // Idle.
        click("تولید و ساخت مقاله سئو شده")
        assertEquals("لطفاً عنوان دلخواه را وارد کنید!", ShadowToast.getTextOfLatestToast())
        assertEquals(GenerationUiState.Idle, viewModel.generationState.value)

        // generate() types a title, so this time the check that fails is the missing key.
        val state = generate() as GenerationUiState.Error
        assertTrue(state.message.startsWith("کلید API جمنی یافت نشد"))
        assertTrue(shown(state.message))
        assertEquals("کلید API تنظیم نیست!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun refusedKeyEmptyReplyAndOfflineShowTheirErrors() {
        launchWithKey("wrong-key")
        // The test expects a key other than StandIn.KEY to fail with the generic error prefix.
        assertTrue((generate() as GenerationUiState.Error).message.startsWith("خطا در تولید محتوا: "))
        assertEquals("پاسخی از هوش مصنوعی دریافت نشد.", withGeminiReply(null) { (generate() as GenerationUiState.Error).message })
        // Neither failure stores an article.
        assertTrue(storedArticles().isEmpty())

        val manager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val connectivity = shadowOf(manager)
        val network = manager.activeNetwork
        val online = manager.getNetworkCapabilities(network)
        // Removing the active network's capabilities makes the device read as offline; the
        // original capabilities are kept so they can be restored later.
        connectivity.setNetworkCapabilities(network, null)
        assertTrue((generate() as GenerationUiState.Error).message.startsWith("پخش زنده اینترنت شما قطع است"))
        assertEquals("عدم اتصال به اینترنت!", ShadowToast.getTextOfLatestToast())
        // Retrying while still offline keeps isDeviceOnline false; retrying after the capabilities
        // return sets it true and hides the retry button.
        click("🔄 تلاش مجدد برای اتصال")
        assertFalse(viewModel.isDeviceOnline.value)
        connectivity.setNetworkCapabilities(network, online)
        click("🔄 تلاش مجدد برای اتصال")
        assertTrue(viewModel.isDeviceOnline.value)
        assertFalse(shown("🔄 تلاش مجدد برای اتصال"))
    }
}
