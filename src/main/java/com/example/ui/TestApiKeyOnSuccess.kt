package com.example.ui

internal fun SeoViewModel.testApiKeyOnSuccess(testText: String?) {
    this.isTestingApiKey.value = false
    // A null or blank reply counts as an unclear response, not success.
    if (testText.isNullOrBlank()) {
        this.testApiKeyResult.value = "پاسخ نامشخص از سرور جمینی دریافت شد."
    } else {
        this.testApiKeyResult.value = "اتصال با موفقیت برقرار شد! کلید API معتبر است."
    }
}
