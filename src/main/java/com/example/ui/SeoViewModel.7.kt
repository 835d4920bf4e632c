package com.example.ui

import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.util.Base64
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SeoViewModel(application: Application) : AndroidViewModel(application) {
    var isTestingApiKey: MutableState<Boolean> = mutableStateOf(false)
    var testApiKeyResult: MutableState<String?> = mutableStateOf<String?>(null)
    private val isDeviceOnline: MutableState<Boolean> = mutableStateOf(true)

    // Helper: Convert bitmap to Base64 JPEG String
    private fun bitmapToBase64(bitmap: Bitmap): String {
        val os = ByteArrayOutputStream()
        bitmap.compress(Bitmap.CompressFormat.JPEG, 80, os)
        // NO_WRAP keeps the encoded string on one line with no inserted newlines.
        return Base64.encodeToString(os.toByteArray(), Base64.NO_WRAP)
    }

    // Treats the device as online whenever the connectivity state cannot be determined
    fun updateOnlineStatus(context: Context) {
        try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            if (cm == null) {
                isDeviceOnline.value = true
                return
            }
            val activeNetwork = cm.activeNetwork
            val capabilities = cm.getNetworkCapabilities(activeNetwork)
            // A null capabilities object means there is no active network, which reads as offline.
            isDeviceOnline.value = capabilities != null &&
                    (capabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_WIFI) ||
                     capabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_CELLULAR) ||
                     capabilities.hasTransport(android.net.NetworkCapabilities.TRANSPORT_ETHERNET))
        } catch (e: Exception) {
            Log.e("SEO_BARAN", "Error checking online status, defaulting to true", e)
            isDeviceOnline.value = true
        }
    }

    fun testApiKey(context: Context, key: String) {
        if (key.isBlank()) {
            testApiKeyResult.value = "لطفاً برای تست، ابتدا کلید را وارد کنید."
            return
        }
        isTestingApiKey.value = true
        testApiKeyResult.value = null

        viewModelScope.launch(Dispatchers.IO) {
            try {
                val url = java.net.URL("https://openrouter.ai/api/v1/models")
                val connection = url.openConnection() as java.net.HttpURLConnection
                connection.apply {
                    requestMethod = "GET"
                    // Either timeout expiring throws, which lands in the generic catch below.
                    connectTimeout = 10_000
                    readTimeout = 10_000
                    setRequestProperty("Authorization", "Bearer $key")
                }
                val code = connection.responseCode
                // Only the status code is needed, so the body is never read and the connection is
                // released right away.
                connection.disconnect()

                // 401 and 403 both mean the key was refused. Any 5xx is treated as a server-side
                // outage, not a key problem.
                val result = when {
                    code == 200 -> "✅ کلید معتبر است و به درستی کار می‌کند."
                    code == 401 || code == 403 -> "❌ کلید نامعتبر است. لطفاً از صحت آن مطمئن شوید."
                    code in 500..599 -> "⚠️ سرورهای OpenRouter موقتاً در دسترس نیستند. بعداً تلاش کنید."
                    else -> "کلید امتحان شد، اما پاسخی با خطای ناشناخته ($code) بازگشت."
                }
                // Compose state is written on the main thread. Every path clears isTestingApiKey
                // so the progress state cannot stick.
                withContext(Dispatchers.Main) {
                    testApiKeyResult.value = result
                    isTestingApiKey.value = false
                }
            } catch (e: java.net.UnknownHostException) {
                withContext(Dispatchers.Main) {
                    testApiKeyResult.value = "❌ اتصال اینترنت شما پایداری مناسبی ندارد. از سالم بودن کلید مطمئن نیستیم. در صورت رفع مشکل، مجدداً تست کنید."
                    isTestingApiKey.value = false
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    testApiKeyResult.value = "⚠️ خطا در ارتباط: ${e.localizedMessage}"
                    isTestingApiKey.value = false
                }
            }
        }
    }
}
