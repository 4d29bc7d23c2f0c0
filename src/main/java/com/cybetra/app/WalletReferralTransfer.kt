/*
 * Runs one referral transfer with the amount, optional destination and the passed transfer id
 * while the busy flag is set. On success it clears the amount and stores a new 32-character hex id
 * for the next request; on failure both are kept and the failure text is shown.
 */
package com.cybetra.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import java.util.UUID

suspend fun CoroutineScope.runReferralTransfer(
    micros: Long?,
    requestDestination: String?,
    requestTransferId: String,
    transferSuccessText: String,
    transferFailedText: String,
    onTransferReferral: suspend (Long?, String?, String) -> Unit,
    referralTransferBusy: MutableState<Boolean>,
    referralTransferMessage: MutableState<String?>,
    referralAmount: MutableState<String>,
    referralTransferId: MutableState<String>,
) {
    referralTransferBusy.value = true
    // Removes the previous result before the new call starts.
    referralTransferMessage.value = null
    val message = runCatching {
        onTransferReferral(micros, requestDestination, requestTransferId)
        referralAmount.value = ""
        // Only the stored state changes here; this call already used requestTransferId.
        referralTransferId.value = UUID.randomUUID().toString().replace("-", "")
    }.fold(
        onSuccess = { transferSuccessText },
        onFailure = { transferFailedText },
    )
    referralTransferMessage.value = message
    referralTransferBusy.value = false
}
