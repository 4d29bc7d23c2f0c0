package com.cybetra.app

import android.content.res.Configuration

// The system language when the app has strings for it (uk, ru or en); any other gives the
// app's default, Ukrainian.
internal fun detectSupportedLanguage(configuration: Configuration): String =
    configuration.locales.get(0)?.language?.takeIf { it in setOf("uk", "ru", "en") } ?: "uk"
