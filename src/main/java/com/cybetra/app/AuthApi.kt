package com.cybetra.app

import android.content.Context
import android.net.Uri
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import org.json.JSONArray
import org.json.JSONObject

class AuthApi(
    context: Context,
    private val baseUrl: String = "https://app.example/api/v1/",
    private val installationId: String = ""
) {
    private val integrityAttestor = PlayIntegrityAttestor(context)

    suspend fun appVersion(): AppVersionInfo = withContext(Dispatchers.IO) {
        // These values are reported to the server as the installed build.
        val verifiedVersionCode = 2003048
        val verifiedVersionName = "V0.4.7"
        val encodedVersionName = Uri.encode(verifiedVersionName)
        val path = "app/version?version_code=$verifiedVersionCode" +
            "&version_name=$encodedVersionName"
        val data = request("GET", path).getJSONObject("data")
        val rawDownloadUrl = data.optString("download_url")
        // Relative download paths are resolved against the API host.
        val downloadUrl = rawDownloadUrl.takeIf {
            it.startsWith("/")
        }?.let { relativePath ->
            val configuredBaseUri = Uri.parse(baseUrl)
            // encodedPath replaces the whole path of baseUrl, so "/files/app.apk" lands at the
            // host root and "/api/v1/" is dropped.
            configuredBaseUri.buildUpon()
                .encodedPath(relativePath)
                .clearQuery()
                .build()
                .toString()
        } ?: rawDownloadUrl
        // Only HTTPS links are accepted; plain HTTP only in debug builds.
        val safeDownloadUrl = downloadUrl.takeIf { url ->
            url.startsWith("https://") || (BuildConfig.DEBUG && url.startsWith("http://"))
        } ?: ""
        // Missing version fields fall back to this build's own code and name. A digest that is not
        // exactly 64 hex characters becomes empty.
        AppVersionInfo(
            latestVersionCode = data.optInt(
                "latest_version_code",
                verifiedVersionCode
            ),
            latestVersionName = data.optString(
                "latest_version_name",
                verifiedVersionName
            ),
            isUpdateAvailable = data.optBoolean("update_available"),
            isForceUpdate = data.optBoolean("force_update"),
            downloadUrl = safeDownloadUrl,
            downloadSha256 = data.optString("download_sha256")
                .takeIf { it.matches(Regex("[a-fA-F0-9]{64}")) }.orEmpty(),
            changelog = data.optString("release_notes")
        )
    }

    suspend fun adsPageUrl(): String = withContext(Dispatchers.IO) {
        val data = request("GET", "ads/banner").getJSONObject("data")
        val unitId = data.optString("unit_id")
        // The unit id must be 4 to 12 digits with no leading zero, e.g. "1234". Any other id or
        // page path yields an empty string rather than an error.
        if (!unitId.matches(Regex("[1-9][0-9]{3,11}")) ||
            data.optString("page_path") != "/aads"
        ) {
            return@withContext ""
        }
        val configuredBaseUri = Uri.parse(baseUrl)
        val pageUri = configuredBaseUri.buildUpon()
            .encodedPath("/aads")
            .clearQuery()
            .fragment(null)
            .build()
        val scheme = pageUri.scheme.orEmpty().lowercase(Locale.ROOT)
        val host = pageUri.host.orEmpty().lowercase(Locale.ROOT)
        // baseUrl is a constructor argument, so the rebuilt URI is checked again. It needs a host,
        // exactly the "/aads" path, and HTTPS, with HTTP allowed only in debug builds.
        if (host.isEmpty() ||
            pageUri.path != "/aads" ||
            (scheme != "https" && !(BuildConfig.DEBUG && scheme == "http"))
        ) {
            return@withContext ""
        }
        // The unit id travels in the fragment, which is not sent to the server when the page is
        // requested.
        pageUri.buildUpon()
            .fragment(unitId)
            .build()
            .toString()
    }

    /**
     * A missing count reads as 0, and a negative count is clamped to 0.
     */
    suspend fun onlineCount(accessToken: String): Int = withContext(Dispatchers.IO) {
        request("GET", "presence/online", accessToken = accessToken)
            .getJSONObject("data")
            .optInt("count")
            .coerceAtLeast(0)
    }

    suspend fun downloadLatestApk(
        cacheDirectory: File,
        expectedSha256: String,
        onProgress: suspend (
            phase: AppUpdatePhase,
            downloadedBytes: Long,
            totalBytes: Long
        ) -> Unit = { _, _, _ -> }
    ): File? = withContext(Dispatchers.IO) {
        downloadLatestApkStep(
            expectedSha256 = expectedSha256,
            api = this@AuthApi,
            cacheDirectory = cacheDirectory,
            onProgress = onProgress
        )
    }

    suspend fun login(
        login: String,
        password: String,
        captchaToken: String? = null,
        captchaAnswer: List<String> = emptyList(),
        locale: String = "uk"
    ): Pair<Account, ApiTokens> = withContext(Dispatchers.IO) {
        loginStep(
            identity = login,
            password = password,
            api = this@AuthApi,
            locale = locale,
            captchaToken = captchaToken,
            captchaAnswer = captchaAnswer
        )
    }

    suspend fun issueCaptcha(
        action: String,
        presentation: String,
        locale: String,
        account: String = ""
    ): CaptchaChallenge = withContext(Dispatchers.IO) {
        val body = JSONObject()
            .put("action", action)
            .put("presentation", presentation)
            .put("locale", locale)
            .put("account", account)
        request("POST", "auth/captcha", body).getJSONObject("data").toCaptcha()
    }

    suspend fun register(
        username: String,
        email: String,
        password: String,
        passwordConfirmation: String,
        captchaToken: String,
        captchaAnswer: List<String>,
        locale: String
    ): Pair<Account, ApiTokens> = withContext(Dispatchers.IO) {
        // "rules" is always sent as true, and the captcha answer is sent as a JSON array.
        val body = JSONObject()
            .put("username", username)
            .put("email", email)
            .put("password", password)
            .put("password_confirmation", passwordConfirmation)
            .put("rules", true)
            .put("locale", locale)
            .put("device_name", "Android app")
            .put("captcha_token", captchaToken)
            .put("captcha_answer", JSONArray(captchaAnswer))
        val data = request("POST", "auth/register", body).getJSONObject("data")
        val tokens = data.toTokens()
        // Falls back to fetching the account when the response omits it.
        val account = data.optJSONObject("account")?.toAccount()
            ?: getAccount(tokens.accessToken)
        account to tokens
    }

    /**
     * These live in the companion object, so the gate and the token map are shared by every
     * AuthApi instance.
     */
    private companion object {
        val refreshGate = Mutex()
        /**
         * LinkedHashMap keeps its entries in insertion order.
         */
        val rotatedByRefresh: MutableMap<String, ApiTokens> = LinkedHashMap()
    }
}
