package com.cybetra.app

import android.content.Context
import androidx.compose.runtime.MutableState

// Keeps the session tokens and the remembered login in the app's private preferences.
class SecureTokenStore(context: Context) {
    private val preferences = context.applicationContext
        .getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    // Null unless all three token fields are stored.
    fun read(): ApiTokens? {
        val accessToken = preferences.getString(KEY_ACCESS, null) ?: return null
        val refreshToken = preferences.getString(KEY_REFRESH, null) ?: return null
        if (!preferences.contains(KEY_EXPIRES)) return null
        return ApiTokens(accessToken, refreshToken, preferences.getInt(KEY_EXPIRES, 0))
    }

    // Written synchronously; false when the preferences could not be written.
    fun save(tokens: ApiTokens): Boolean =
        preferences.edit()
            .putString(KEY_ACCESS, tokens.accessToken)
            .putString(KEY_REFRESH, tokens.refreshToken)
            .putInt(KEY_EXPIRES, tokens.expiresIn)
            .commit()

    // Drops the tokens only; remembered credentials stay.
    fun clear() {
        preferences.edit()
            .remove(KEY_ACCESS)
            .remove(KEY_REFRESH)
            .remove(KEY_EXPIRES)
            .commit()
    }

    fun saveCredentials(login: String, password: String): Boolean =
        preferences.edit()
            .putString(KEY_LOGIN, login)
            .putString(KEY_PASSWORD, password)
            .commit()

    fun readCredentials(): Pair<String, String>? {
        val login = preferences.getString(KEY_LOGIN, null) ?: return null
        val password = preferences.getString(KEY_PASSWORD, null) ?: return null
        return login to password
    }

    fun clearCredentials() {
        preferences.edit()
            .remove(KEY_LOGIN)
            .remove(KEY_PASSWORD)
            .commit()
    }

    // Restores the signed-in session through api.restore, saves the tokens and publishes them to
    // sessionTokens; null when signed out. The stored tokens are preferred, since a service may
    // have rotated them after the session was published. With requireReviewToken the restored
    // tokens must also be persisted, else null. Errors of the restore call reach the caller.
    suspend fun freshSession(
        api: AuthApi,
        sessionTokens: MutableState<ApiTokens?>,
        requireReviewToken: Boolean = false,
    ): ApiTokens? {
        val held = sessionTokens.value ?: return null
        val tokens = api.restore(read() ?: held).second
        if (!save(tokens) && requireReviewToken) return null
        sessionTokens.value = tokens
        return tokens
    }

    private companion object {
        const val PREFERENCES = "secure_tokens"
        const val KEY_ACCESS = "access_token"
        const val KEY_REFRESH = "refresh_token"
        const val KEY_EXPIRES = "expires_in"
        const val KEY_LOGIN = "login"
        const val KEY_PASSWORD = "password"
    }
}
