/*
 * Checks the settings section's API key field, its cancel and save buttons, the public key switch,
 * and the messages from both key test buttons. Each test opens the section through launch,
 * dismissWelcome and openSection. testResult waits for the key test flag to clear before it reads
 * the message.
 */
package com.example

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class SettingsTest : AppTest() {
    private fun openSettings() {
        launch()
        dismissWelcome()
        openSection("تنظیمات")
    }

    /**
     * The !! needs a result message once testing ends, and the message must also be shown on
     * screen.
     */
    private fun testResult(button: String): String {
        click(button)
        waitUntil("the key test") { !viewModel.isTestingApiKey.value }
        return viewModel.testApiKeyResult.value!!.also { assertTrue(shown(it)) }
    }

    @Test
    fun savedKeyAndPublicKeyChoiceComeBackAtTheNextStart() {
        openSettings()
        type("کلید API جیمنی شما", "AIza-my-key")
        // Cancel empties the field without saving what was typed.
        click("انصراف")
        assertEquals("", fieldText("کلید API جیمنی شما"))
        type("کلید API جیمنی شما", "AIza-my-key")
        click("💾 ثبت و ذخیره نهایی")
        click("استفاده از کلید عمومی")

        // The activity is launched again, so the key and the switch can only come back from what
        // was stored.
        openSettings()
        assertEquals("AIza-my-key", viewModel.customApiKey.value)
        assertEquals("AIza-my-key", fieldText("کلید API جیمنی شما"))
        assertTrue(viewModel.usePublicApiKey.value)
    }

    @Test
    fun keyTestsGiveTheirMessages() {
        openSettings()
        // With the field empty, this message is set directly.
        click("تست کلید")
        assertEquals("لطفاً برای تست، ابتدا کلید را وارد کنید.", viewModel.testApiKeyResult.value)

        type("کلید API جیمنی شما", StandIn.KEY)
        assertTrue(testResult("تست کلید").startsWith("✅"))
        assertEquals("اتصال با موفقیت برقرار شد! کلید API معتبر است.", testResult("تست اتصال جمینای"))

        // A wrong key turns both buttons' messages into failures, and the testing flag still
        // clears afterwards.
        type("کلید API جیمنی شما", "not-the-key")
        assertTrue(testResult("تست کلید").startsWith("❌ کلید نامعتبر است"))
        assertTrue(testResult("تست اتصال جمینای").startsWith("خطا در تست خطوط ارتباطی"))
        assertFalse(viewModel.isTestingApiKey.value)
    }
}
