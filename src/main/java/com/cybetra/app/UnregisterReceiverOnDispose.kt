/*
 * Compose disposal result that unregisters a broadcast receiver when the effect leaves
 * composition; runCatching swallows any exception from unregistering.
 */
package com.cybetra.app

import android.content.BroadcastReceiver
import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

class UnregisterReceiverOnDispose(
    private val scope: DisposableEffectScope,
    private val context: Context,
    private val receiver: BroadcastReceiver
) : DisposableEffectResult {
    override fun dispose() {
        runCatching { context.unregisterReceiver(receiver) }
    }
}
