package com.cybetra.app

import android.content.Context
import kotlinx.coroutines.CancellationException

// The next app interstitial to show after signing in; null when the server has none or the call
// fails, so a failed ad never blocks the login.
@Suppress("UNUSED_PARAMETER")
suspend fun loadLaunchInterstitial(context: Context, api: AuthApi, accessToken: String): AppInterstitialAd? =
    try {
        api.nextAppInterstitial(accessToken)
    } catch (cancelled: CancellationException) {
        throw cancelled
    } catch (_: Exception) {
        null
    }
