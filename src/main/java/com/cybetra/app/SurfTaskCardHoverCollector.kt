/*
 * Collects a card's interaction flow and turns hover enter and exit events into a hovered flag
 * plus a callback, ignoring every other interaction.
 */
package com.cybetra.app

import android.util.Log
import androidx.compose.foundation.interaction.HoverInteraction
import androidx.compose.foundation.interaction.Interaction
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class SurfTaskCardHoverCollector(
    private val task: EarningTask,
    private val onHoverChange: (Boolean) -> Unit,
    private val pointerHovered: MutableState<Boolean>,
) : FlowCollector<Interaction> {
    override suspend fun emit(value: Interaction) {
        when (value) {
            is HoverInteraction.Enter -> {
                // The flag is set before the callback runs, so the callback sees the new value.
                pointerHovered.value = true
                // Logging runs only in debug builds.
                if (BuildConfig.DEBUG) Log.d("SAR_HOVER", "compose hover card=${task.id} entered=true")
                onHoverChange(true)
            }

            is HoverInteraction.Exit -> {
                pointerHovered.value = false
                if (BuildConfig.DEBUG) Log.d("SAR_HOVER", "compose hover card=${task.id} entered=false")
                onHoverChange(false)
            }
        }
    }
}
