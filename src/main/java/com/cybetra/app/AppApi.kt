package com.cybetra.app

import android.content.Context
import java.util.UUID

// The app's API client: base URL from the api.base.url system property (tests point it at a local
// server), else the build's; the installation id is created once and kept in the app's prefs.
internal fun appAuthApi(context: Context): AuthApi {
    val preferences = context.getSharedPreferences("sar-cent-24", Context.MODE_PRIVATE)
    val installationId = preferences.getString("installation_id", null)
        ?: UUID.randomUUID().toString().also { preferences.edit().putString("installation_id", it).commit() }
    return AuthApi(
        context.applicationContext,
        System.getProperty("api.base.url") ?: BuildConfig.API_BASE_URL,
        installationId,
    )
}
