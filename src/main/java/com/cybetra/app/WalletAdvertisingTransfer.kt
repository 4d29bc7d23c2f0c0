/*
 * Runs one advertising transfer with the busy flag set, then shows the success or failure text.
 * Only a successful call clears the amount and replaces the stored id with a fresh 32-character
 * hex UUID; after a failure the same id is kept.
 */
package com.cybetra.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import java.util.UUID

suspend fun CoroutineScope.runAdvertisingTransfer(
    micros: Long?,
    id: String,
    transferSuccessText: String,
    transferFailedText: String,
    onTransferAdvertising: suspend (Long?, String) -> Unit,
    advertisingTransferBusy: MutableState<Boolean>,
    advertisingTransferMessage: MutableState<String?>,
    advertisingTransferAmount: MutableState<String>,
    advertisingTransferId: MutableState<String>,
) {
    advertisingTransferBusy.value = true
    // Clears the previous result so no old message shows while the transfer runs.
    advertisingTransferMessage.value = null
    val message = runCatching {
        onTransferAdvertising(micros, id)
        advertisingTransferAmount.value = ""
        advertisingTransferId.value = UUID.randomUUID().toString().replace("-", "")
    }.fold(
        onSuccess = { transferSuccessText },
        onFailure = { transferFailedText },
    )
    advertisingTransferMessage.value = message
    // Busy is cleared only after the message is set, so the result and the idle state appear
    // together.
    advertisingTransferBusy.value = false
}
