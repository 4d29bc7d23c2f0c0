/*
 * Signs a user in, either with a password or by completing a pending two-factor challenge, and
 * then fills the app state through the caller's setters. The sign-in path runs in the caller's
 * coroutine: it calls the API, stores the remembered credentials and session tokens, publishes the
 * account and then returns. Loading the account summary, notifications and task data runs
 * afterwards in coroutines launched on the given scope. Failures are turned into user-facing
 * messages by exception type and error code, and the busy flag is cleared on every exit.
 */
package com.cybetra.app

import android.content.Context
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Has no return value; all results reach the caller through the callbacks. The lambda parameters
 * are read at the moment they are needed, so a challenge or language change made during the call
 * is seen by later reads.
 */
internal suspend fun loginAccount(
    api: AuthApi,
    login: String,
    password: String,
    captchaToken: String,
    captchaAnswer: List<String>,
    activeTotpChallenge: () -> String?,
    totpCode: String,
    rememberCredentials: Boolean,
    captchaChallenge: () -> CaptchaChallenge?,
    onCaptchaChallenge: (CaptchaChallenge?) -> Unit,
    onTotpChallenge: (String?) -> Unit,
    onRememberedCredentials: (Pair<String, String>?) -> Unit,
    languageCode: () -> String,
    tokenStore: SecureTokenStore,
    scope: CoroutineScope,
    launchContext: Context,
    setAuthBusy: (Boolean) -> Unit,
    setMessage: (String?) -> Unit,
    setWallet: (WalletBalances?) -> Unit,
    setAccount: (Account?) -> Unit,
    setTokens: (ApiTokens?) -> Unit,
    setInterstitial: (AppInterstitialAd?) -> Unit,
    onAccountSummary: (AccountSummary?) -> Unit,
    onAccountSummaryError: (Boolean) -> Unit,
    onLoadNotifications: () -> Unit,
    setLoading: (Boolean) -> Unit,
    setMessageError: (Boolean) -> Unit,
    onCategories: (List<EarningCategory>) -> Unit,
    onCategoriesError: (Boolean) -> Unit,
    onTaskTypeCategories: (List<TaskTypeCategory>) -> Unit,
    onTasks: (List<EarningTask>) -> Unit,
    onCatalogTasks: (List<EarningTask>) -> Unit,
    onCatalogHasMore: (Boolean) -> Unit,
    onTasksError: (Boolean) -> Unit,
    onTaskHistoryLoading: (Boolean) -> Unit,
    onTaskHistory: (List<ReviewedTaskAttempt>) -> Unit,
    onTaskHistoryError: (Boolean) -> Unit,
    onSelectedTask: (EarningTask?) -> Unit,
    onAttempt: (TaskAttempt?) -> Unit,
    onAttachmentAttemptId: (Long?) -> Unit,
    onAttachmentIds: (List<Long>) -> Unit,
) {
    // Clears the message and wallet left over from an earlier attempt before any network call, so
    // a failed login never shows the previous wallet.
    setAuthBusy(true)
    setMessage(null)
    setWallet(null)
    try {
        // Finish a pending two-factor challenge, otherwise start a password login.
        val response = if (activeTotpChallenge() != null) {
            // Reads the challenge again here; if it became null since the check, the !! throws and
            // the generic handler shows a network error.
            api.verifyLoginChallenge(activeTotpChallenge()!!, totpCode)
        } else {
            api.login(login.trim(), password, captchaToken, captchaAnswer, languageCode())
        }
        val userAccount = response.first
        val sessionTokens = response.second
        // Runs only after a successful call, so a pending TOTP or captcha challenge is cleared
        // only when sign-in succeeded.
        onTotpChallenge(null)
        onCaptchaChallenge(null)
        if (rememberCredentials) {
            // Reports the remembered pair only when saving worked, and reads it back from the
            // store rather than echoing the inputs.
            if (tokenStore.saveCredentials(login.trim(), password)) {
                onRememberedCredentials(tokenStore.readCredentials())
            }
        } else {
            tokenStore.clearCredentials()
            onRememberedCredentials(null)
        }
        // The exception thrown here is caught by the IllegalStateException handler below, which
        // shows the token storage error instead of a network error.
        if (!tokenStore.save(sessionTokens)) {
            throw IllegalStateException("Secure token persistence failed")
        }
        setAccount(userAccount)
        setTokens(sessionTokens)
        setInterstitial(loadLaunchInterstitial(launchContext, api, sessionTokens.accessToken))
        // Runs alongside the task loading below; a failure only sets the summary error flag and
        // does not affect the sign-in.
        scope.launch {
            try {
                onAccountSummary(api.accountSummary(sessionTokens.accessToken, languageCode()))
                onAccountSummaryError(false)
            } catch (_: Exception) {
                onAccountSummaryError(true)
            }
        }
        scope.launch { onLoadNotifications() }
        // Set to true before the loading job starts; the completion handler at its end sets it
        // back to false.
        setLoading(true)
        setMessage(launchContext.getString(R.string.login_success))
        setMessageError(false)
        scope.launch {
            val primaryResponses = try {
                // coroutineScope fails as a whole if any of the four calls throws, cancelling the
                // rest, so no results are applied unless all four succeed.
                coroutineScope {
                    listOf(
                        async { api.earningCategories(languageCode(), sessionTokens.accessToken) },
                        async { api.taskTypeCategories(languageCode()) },
                        async { api.tasksPage(sessionTokens.accessToken, languageCode(), 1) },
                        async { api.walletBalances(sessionTokens.accessToken) },
                    ).awaitAll()
                }
            } catch (_: Exception) {
                // Returning here still completes the job normally, so the completion handler still
                // clears the loading flag.
                onCategoriesError(true)
                onTasksError(true)
                return@launch
            }
            // These casts rely on the order of the async list above; reordering that list breaks
            // them. If any of the four calls fails, none of these results is applied and the
            // categories and tasks are flagged as failed instead.
            val categories = primaryResponses[0] as List<EarningCategory>
            val taskTypes = primaryResponses[1] as List<TaskTypeCategory>
            val taskPage = primaryResponses[2] as TaskCatalogPage
            val walletResponse = primaryResponses[3] as WalletBalances

            onCategories(categories)
            onCategoriesError(false)
            onTaskTypeCategories(taskTypes)
            onTasks(taskPage.items)
            setWallet(walletResponse)
            onTaskHistoryLoading(true)
            onTasksError(false)
            onTaskHistoryError(false)

            try {
                onTaskHistory(api.taskHistory(
                    sessionTokens.accessToken,
                    languageCode(),
                ))
            } catch (_: Exception) {
                // Clears any earlier history so stale entries are not shown next to the error
                // flag.
                onTaskHistory(emptyList())
                onTaskHistoryError(true)
            } finally {
                onTaskHistoryLoading(false)
            }

            try {
                // Page 1 already went to onTasks, so the catalog continues from page 2
                // with the same page size.
                val catalog = api.tasksPage(
                    sessionTokens.accessToken,
                    languageCode(),
                    2,
                )
                onCatalogTasks(catalog.items)
                onCatalogHasMore(catalog.hasMore)
            } catch (_: Exception) {
                // On failure only hasMore is reset; onCatalogTasks is not called, so the catalog
                // list keeps whatever it held before.
                onCatalogHasMore(false)
            }
        }.invokeOnCompletion { exception ->
            if (exception !is CancellationException) {
                // A cancelled job leaves loading true; only normal completion or a failure clears
                // it.
                setLoading(false)
            }
        }
    } catch (challenge: LoginChallengeRequired) {
        // The caller keeps this token, so the next call with a TOTP code takes the
        // verifyLoginChallenge branch.
        onTotpChallenge(challenge.challengeToken)
        onCaptchaChallenge(null)
        setMessage(launchContext.getString(R.string.totp_prompt))
        setMessageError(false)
    } catch (error: CaptchaRequired) {
        // Keeps the challenge already shown when the error carries none.
        onCaptchaChallenge(error.challenge ?: captchaChallenge())
        setMessage(
            if (error.errorCode == "CAPTCHA_REQUIRED") {
                launchContext.getString(R.string.captcha_prompt)
            } else {
                error.message
            },
        )
        // The plain CAPTCHA_REQUIRED prompt is not marked as an error; any other code shows the
        // server message as an error.
        setMessageError(error.errorCode != "CAPTCHA_REQUIRED")
    } catch (_: IllegalStateException) {
        setMessage(launchContext.getString(R.string.token_storage_error))
        setMessageError(true)
    } catch (error: ApiFailure) {
        // A wrong password drops the current captcha, so the next attempt starts without one.
        if (error.errorCode == "INVALID_CREDENTIALS") onCaptchaChallenge(null)
        val rawMessage = error.message
        val serverMessage = when (error.errorCode) {
            "ANDROID_DEVICE_BINDING_CONFLICT" -> launchContext.getString(R.string.device_binding_conflict)
            "ANDROID_ACCOUNT_BOUND_TO_OTHER_DEVICE" -> launchContext.getString(R.string.device_account_bound_other_device)
            "ANDROID_DEVICE_BOUND_TO_OTHER_ACCOUNT" -> launchContext.getString(R.string.device_installation_bound_other_account)
            "ANDROID_DEVICE_RETIRED" -> launchContext.getString(R.string.device_installation_bound_other_account)
            "INVALID_CREDENTIALS" -> launchContext.getString(R.string.invalid_credentials)
            "INVALID_TOTP_CODE" -> {
                onTotpChallenge(null)
                launchContext.getString(R.string.totp_invalid)
            }
            else -> when {
                // An unmapped 401 while a TOTP challenge is active counts as a wrong code and
                // drops the challenge, so the user must sign in again.
                error.status == 401 && activeTotpChallenge() != null -> {
                    onTotpChallenge(null)
                    launchContext.getString(R.string.totp_invalid)
                }
                else -> rawMessage?.takeUnless { value ->
                    value.isBlank() || value == "Server returned an invalid response"
                } ?: launchContext.getString(R.string.network_error)
            }
        }
        setMessage(serverMessage)
        setMessageError(true)
    } catch (_: Exception) {
        setMessage(launchContext.getString(R.string.network_error))
        setMessageError(true)
    } finally {
        // Clears only the sign-in busy flag; the launched loading jobs may still be running.
        setAuthBusy(false)
    }
}
