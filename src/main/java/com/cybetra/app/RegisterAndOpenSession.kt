/*
 * Registers a new account and, on success, opens a session by writing the returned account and
 * tokens into caller-owned Compose state. The busy flag is raised first and lowered in the finally
 * block, so it clears on every outcome. After the tokens are saved, the launch interstitial is
 * loaded inline. The account summary, notifications and root data are then started as separate
 * coroutines on the given scope, so the function returns before they finish. Failures are mapped
 * to a message and an error flag by exception type, with captcha errors checked first.
 */
package com.cybetra.app

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun registerAndOpenSession(
    api: AuthApi,
    username: String,
    email: String,
    createPassword: String,
    confirmPassword: String,
    captchaToken: String,
    captchaAnswer: List<String>,
    tokenStore: SecureTokenStore,
    scope: CoroutineScope,
    context: Context,
    isAuthBusy: MutableState<Boolean>,
    setMessage: (String?) -> Unit,
    languageCode: MutableState<String>,
    captchaChallenge: MutableState<CaptchaChallenge?>,
    setRegisterMode: (Boolean) -> Unit,
    setAccount: (Account?) -> Unit,
    setSessionTokens: (ApiTokens?) -> Unit,
    setAppInterstitialAd: (AppInterstitialAd?) -> Unit,
    accountSummary: MutableState<AccountSummary?>,
    accountSummaryError: MutableState<Boolean>,
    loadNotifications: () -> Unit,
    tasksLoading: MutableState<Boolean>,
    setIsError: (Boolean) -> Unit,
    walletBalances: MutableState<WalletBalances?>,
    earningCategories: MutableState<List<EarningCategory>>,
    categoriesLoadError: MutableState<Boolean>,
    taskTypeCategories: MutableState<List<TaskTypeCategory>>,
    tasks: MutableState<List<EarningTask>>,
    taskCatalogItems: MutableState<List<EarningTask>>,
    taskCatalogHasMore: MutableState<Boolean>,
    tasksLoadError: MutableState<Boolean>,
) {
    isAuthBusy.value = true
    setMessage(null)
    try {
        val (account, tokens) = api.register(
            username = username,
            email = email,
            password = createPassword,
            passwordConfirmation = confirmPassword,
            captchaToken = captchaToken,
            captchaAnswer = captchaAnswer,
            locale = languageCode.value,
        )
        captchaChallenge.value = null
        setRegisterMode(false)
        // A failed save makes error() throw an IllegalStateException, which the generic Exception
        // branch shows as a network error. By then the challenge is already cleared and register
        // mode is off, but no account or tokens have been set.
        if (!tokenStore.save(tokens)) {
            error("Secure token persistence failed")
        }
        setAccount(account)
        setSessionTokens(tokens)
        // This is called directly rather than launched, so its duration extends how long the busy
        // flag stays set.
        setAppInterstitialAd(loadLaunchInterstitial(context, api, tokens.accessToken))
        scope.launch {
            loadAccountSummaryInto(api, tokens, languageCode, accountSummary, accountSummaryError)
        }
        scope.launch {
            loadNotifications()
        }
        // This is set before the launch, and the loader receives tasksLoading so it can clear
        // it.
        tasksLoading.value = true
        setMessage(context.getString(R.string.login_success))
        setIsError(false)
        scope.launch {
            accountRootLoad(
                api,
                tokens,
                walletBalances,
                languageCode,
                earningCategories,
                categoriesLoadError,
                taskTypeCategories,
                tasks,
                taskCatalogItems,
                taskCatalogHasMore,
                tasksLoadError,
                tasksLoading
            )
        }
    } catch (error: CaptchaRequired) {
        // Keep the current challenge when the server sends no new one.
        captchaChallenge.value = error.challenge ?: captchaChallenge.value
        setMessage(error.message ?: context.getString(R.string.captcha_prompt))
        // Only the exact code CAPTCHA_REQUIRED is shown as a neutral prompt; any other code,
        // including null, is flagged as an error.
        setIsError(error.errorCode != "CAPTCHA_REQUIRED")
    } catch (error: ApiFailure) {
        val message = when {
            // Status 500 and above hides any server text. For example, a 422 with a message shows
            // that message, while a 422 without one shows register_invalid.
            error.status >= 500 -> context.getString(R.string.network_error)
            error.message != null -> error.message
            else -> context.getString(R.string.register_invalid)
        }
        setMessage(message)
        setIsError(true)
    } catch (error: Exception) {
        setMessage(context.getString(R.string.network_error))
        setIsError(true)
    } finally {
        // The launched loaders may still be running here; tasksLoading, not this flag, tracks
        // their progress.
        isAuthBusy.value = false
    }
}
