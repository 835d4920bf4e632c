/*
 * Ends the key test and shows the exception's localized message inside a Persian error text.
 */
package com.example.ui

internal fun SeoViewModel.testApiKeyOnError(e: Exception) {
    isTestingApiKey.value = false
    testApiKeyResult.value = "خطا در تست خطوط ارتباطی: ${e.localizedMessage}"
}
