/*
 * Watches pointer events until its coroutine is cancelled, setting the shared flag true after
 * Enter or Move and false after Exit.
 */
package com.cybetra.app

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventType

suspend fun AwaitPointerEventScope.trackTaskCardHover(hovered: MutableState<Boolean>) {
    while (true) {
        when (awaitPointerEvent().type) {
            // Move sets true as well, so the flag turns on even when no Enter event was seen
            // first.
            PointerEventType.Enter, PointerEventType.Move -> hovered.value = true
            PointerEventType.Exit -> hovered.value = false
        }
    }
}
