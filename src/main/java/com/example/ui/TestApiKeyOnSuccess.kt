/*
 * Ends the key test and reports a valid key only when the reply text is non-blank, otherwise an
 * unclear-reply message.
 */
package com.example.ui

internal fun SeoViewModel.testApiKeyOnSuccess(testText: String?) {
    isTestingApiKey.value = false
    if (testText.isNullOrBlank()) {
        testApiKeyResult.value = "پاسخ نامشخص از سرور جمینی دریافت شد."
    } else {
        testApiKeyResult.value = "اتصال با موفقیت برقرار شد! کلید API معتبر است."
    }
}
