/*
 * Root composable of the app, holding every piece of account, task, update and sign-in state in
 * remembered MutableStates and passing those same objects to the flow functions (TaskWork,
 * AccountRootReceiver, loginAccount, registerAndOpenSession, restoreSession and others). Those
 * functions write the states, and this composable reads them to choose one screen in priority
 * order: forced update dialog, startup spinner, sign-in form, interstitial ad, then the main shell
 * with bottom navigation. Startup runs in a fixed order. The version check comes first, a saved
 * session is restored only when no update is required, and startupDone is set last. A broadcast
 * receiver registered while composed carries background service events into the same states.
 */
package com.cybetra.app

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Colours shared by the startup screen, the forced-update backdrop, the sign-in form and the
 * interstitial screen.
 */
private val AuthBackground = Color(0xFF0B1622)
private val AuthText = Color(0xFFE8F1F8)
private val AuthMuted = Color(0xFF9FB3C8)
/**
 * AuthError and AuthInfo are chosen by messageError when the sign-in message is drawn, so one
 * message slot serves both errors and notices.
 */
private val AuthError = Color(0xFFFF8A80)
private val AuthInfo = Color(0xFF86EFAC)

// The actions AccountRootReceiver handles; the app's services send them with setPackage.
private val AccountRootActions = listOf(
    "com.cybetra.app.youtube.POLL_TICK",
    "com.cybetra.app.surf.AUTO_POLL_TICK",
    "com.cybetra.app.surf.OPEN_AUTO_SECTION",
    "com.cybetra.app.youtube.OPEN_SECTION",
    "com.cybetra.app.youtube.ERROR",
    "com.cybetra.app.youtube.action.ERROR",
    "com.cybetra.app.youtube.CANCELLED",
    "com.cybetra.app.surf.CANCELLED",
    "com.cybetra.app.youtube.QUEUE_FINISHED",
    "com.cybetra.app.youtube.COMPLETED",
    "com.cybetra.app.youtube.TIMER_FINISHED",
    "com.cybetra.app.youtube.SESSION_STARTED",
    "com.cybetra.app.youtube.action.VERIFIED",
    "com.cybetra.app.surf.SESSION_STARTED",
    "com.cybetra.app.surf.COMPLETED",
    "com.cybetra.app.surf.AUTO_FINISHED",
    "com.cybetra.app.surf.ERROR",
)

// A non-null view of a nullable state, for flow functions that take a non-null state and only
// write it.
internal class NonNullStateView<T : Any>(private val target: MutableState<T?>) : MutableState<T> {
    // Reading throws IllegalStateException through checkNotNull while the target holds null, so a
    // flow may read this view only after the nullable state has been filled. Writes pass straight
    // through.
    override var value: T
        get() = checkNotNull(target.value)
        set(value) {
            // Writes go to the wrapped nullable state, so the composable that owns it sees the
            // change and recomposes.
            target.value = value
        }

    // The component functions let the view be destructured like an ordinary state, as in val
    // (value, setValue). component1 reads value, so it throws in the same null case.
    override fun component1(): T = value
    override fun component2(): (T) -> Unit = { value = it }
}

/**
 * Walks the ContextWrapper chain through baseContext until it reaches an Activity. Returns null
 * when the chain ends at a context that is not a wrapper, and then chooseLanguage skips the
 * activity recreate.
 */
private fun Context.findActivity(): Activity? {
    var current: Context? = this
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}

/**
 * The when is exhaustive over MainSection, so a new entry fails to compile until it is mapped
 * here, in titleRes and in icon.
 */
private fun MainSection.labelRes(): Int = when (this) {
    MainSection.HOME -> R.string.nav_home
    MainSection.EARN -> R.string.nav_earn
    MainSection.TASKS -> R.string.nav_tasks
    MainSection.HISTORY -> R.string.nav_history
    MainSection.WALLET -> R.string.nav_wallet
    MainSection.PROFILE -> R.string.nav_profile
    MainSection.REFERRALS -> R.string.nav_referrals
    MainSection.CONTESTS -> R.string.nav_contests
}

/**
 * Gives the heading shown above the content in MainShell. REFERRALS and CONTESTS reuse strings
 * whose names belong to other screens.
 */
private fun MainSection.titleRes(): Int = when (this) {
    MainSection.HOME -> R.string.home_title
    MainSection.EARN -> R.string.earn_title
    MainSection.TASKS -> R.string.tasks_title
    MainSection.HISTORY -> R.string.history_title
    MainSection.WALLET -> R.string.wallet_title
    MainSection.PROFILE -> R.string.profile_title
    MainSection.REFERRALS -> R.string.referrals_mobile_title
    MainSection.CONTESTS -> R.string.administration_contests_title
}

/**
 * Gives the bottom-bar icon. It is drawn with a null contentDescription, so the label from
 * labelRes is what describes the item.
 */
private fun MainSection.icon(): ImageVector = when (this) {
    MainSection.HOME -> Icons.Filled.Home
    MainSection.EARN -> Icons.Filled.Star
    MainSection.TASKS -> Icons.Filled.CheckCircle
    MainSection.HISTORY -> Icons.Filled.DateRange
    MainSection.WALLET -> Icons.Filled.ShoppingCart
    MainSection.PROFILE -> Icons.Filled.Person
    MainSection.REFERRALS -> Icons.Filled.Share
    MainSection.CONTESTS -> Icons.Filled.Favorite
}

/**
 * remember keeps each object for the life of this composition, so api, tokenStore, TaskWork and
 * the receiver are built once and are not rebuilt on recomposition.
 */
@Composable
fun SarApp() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Created once, and the same instance is handed to every flow, section and helper below.
    val api = remember { appAuthApi(context) }
    val tokenStore = remember { SecureTokenStore(context) }

    // The language attachBaseContext applied: the stored choice, else the system's.
    val languageCode = remember {
        // The stored code is used only if it is one of uk, ru or en. For example, a stored "de" or
        // a missing key falls through to detectSupportedLanguage. chooseLanguage writes the same
        // preferences file and key.
        mutableStateOf(
            context.getSharedPreferences("sar-cent-24", Context.MODE_PRIVATE)
                .getString("app_language", null)
                ?.takeIf { it in setOf("uk", "ru", "en") }
                ?: detectSupportedLanguage(context.resources.configuration)
        )
    }

    // Account state shared by the flow functions.
    val sessionTokens = remember { mutableStateOf<ApiTokens?>(null) }
    // Stays null after a session restore until the effect keyed on the access token reads the
    // account. ProfileSection shows a spinner meanwhile.
    val account = remember { mutableStateOf<Account?>(null) }
    val wallet = remember { mutableStateOf<WalletBalances?>(null) }
    val accountSummary = remember { mutableStateOf<AccountSummary?>(null) }
    val accountSummaryError = remember { mutableStateOf(false) }
    val accountBusy = remember { mutableStateOf(false) }
    val notifications = remember { mutableStateOf<List<UserNotification>>(emptyList()) }
    // Count of unread notifications, filled by loadNotificationsFlow together with the
    // notification list.
    val unreadNotifications = remember { mutableStateOf(0) }
    val notificationsLoading = remember { mutableStateOf(false) }
    val notificationsError = remember { mutableStateOf(false) }
    val walletHistory = remember { mutableStateOf<List<LedgerMovement>>(emptyList()) }
    val historyVisible = remember { mutableStateOf(false) }
    val historyLoaded = remember { mutableStateOf(false) }
    val historyLoadError = remember { mutableStateOf(false) }
    val earningCategories = remember { mutableStateOf<List<EarningCategory>>(emptyList()) }
    val categoriesLoadError = remember { mutableStateOf(false) }
    val taskTypeCategories = remember { mutableStateOf<List<TaskTypeCategory>>(emptyList()) }
    val tasks = remember { mutableStateOf<List<EarningTask>>(emptyList()) }
    val taskCatalogItems = remember { mutableStateOf<List<EarningTask>>(emptyList()) }
    val taskCatalogHasMore = remember { mutableStateOf(false) }
    val tasksLoading = remember { mutableStateOf(false) }
    val tasksLoadError = remember { mutableStateOf(false) }
    val taskHistory = remember { mutableStateOf<List<ReviewedTaskAttempt>>(emptyList()) }
    val taskHistoryLoading = remember { mutableStateOf(false) }
    val taskHistoryError = remember { mutableStateOf(false) }
    val selectedTask = remember { mutableStateOf<EarningTask?>(null) }
    val activeAttempt = remember { mutableStateOf<TaskAttempt?>(null) }
    val taskDetailVisible = remember { mutableStateOf(false) }
    val attachmentAttemptId = remember { mutableStateOf<Long?>(null) }
    val attachmentIds = remember { mutableStateOf<List<Long>>(emptyList()) }
    val taskMessage = remember { mutableStateOf<String?>(null) }
    val youtubePollSeconds = remember { mutableStateOf(-1) }
    // Counter, not a flag. The receiver changes it, and the LaunchedEffect keyed on its value
    // reacts to each new value other than the initial 0.
    val youtubeSectionRequest = remember { mutableStateOf(0) }
    val youtubeProfileUrl = remember { mutableStateOf("") }
    val youtubeProfileReady = remember { mutableStateOf(false) }
    val youtubeActionReturn = remember { mutableStateOf<String?>(null) }
    val autoSurfPollSeconds = remember { mutableStateOf(-1) }
    val autoSurfing = remember { mutableStateOf(false) }
    val autoSurfSectionRequest = remember { mutableStateOf(0) }
    // These event counters are passed to SurfEarnPart as plain values, so each change recomposes
    // that part with the new number.
    val autoSurfFinishedEvent = remember { mutableStateOf(0) }
    val letterCompletionEvent = remember { mutableStateOf(0) }
    val surfCompletionEvent = remember { mutableStateOf(0) }
    val referralContests = remember { mutableStateOf<List<ReferralContest>>(emptyList()) }
    val referralContestsLoading = remember { mutableStateOf(false) }
    val referralContestsError = remember { mutableStateOf(false) }
    // While this is non-null, the ad screen replaces the main shell. Its onClose clears it again.
    val appInterstitialAd = remember { mutableStateOf<AppInterstitialAd?>(null) }

    // Start and update state.
    val startupDone = remember { mutableStateOf(false) }
    // True only while restoreSession runs, and it switches the startup text to the session-restore
    // title.
    val sessionRestoring = remember { mutableStateOf(false) }
    val versionCheckBusy = remember { mutableStateOf(false) }
    val versionChecked = remember { mutableStateOf(false) }
    val versionCheckError = remember { mutableStateOf(false) }
    val appUpdate = remember { mutableStateOf<AppVersionInfo?>(null) }
    // Null hides the progress block in UpdateDialog. Otherwise it chooses the download, verify or
    // install wording.
    val updatePhase = remember { mutableStateOf<AppUpdatePhase?>(null) }
    val updateAwaitingInstallResult = remember { mutableStateOf(false) }
    val updateInstallError = remember { mutableStateOf(false) }
    val updateInstallInProgress = remember { mutableStateOf(false) }
    // Holds the downloaded APK while the user is away granting install permission. The permission
    // launcher's callback reads it on return.
    val pendingUpdateApkFile = remember { mutableStateOf<File?>(null) }
    // Bytes written so far and the expected total. A total of 0 makes UpdateDialog show 0 percent
    // and an indeterminate bar.
    val updateBytes = remember { mutableStateOf(0L) }
    val updateTotal = remember { mutableStateOf(0L) }

    // Sign-in state.
    val rememberedCredentials = remember { mutableStateOf(runCatching { tokenStore.readCredentials() }.getOrNull()) }
    val registerMode = remember { mutableStateOf(false) }
    val authBusy = remember { mutableStateOf(false) }
    val message = remember { mutableStateOf<String?>(null) }
    val messageError = remember { mutableStateOf(false) }
    val captchaChallenge = remember { mutableStateOf<CaptchaChallenge?>(null) }
    // A new challenge starts with nothing picked.
    val captchaSelected = remember(captchaChallenge.value?.token) { mutableStateOf<List<String>>(emptyList()) }
    val totpChallenge = remember { mutableStateOf<String?>(null) }
    val totpCode = remember { mutableStateOf("") }
    val loginField = remember { mutableStateOf(rememberedCredentials.value?.first ?: "") }
    val passwordField = remember { mutableStateOf(rememberedCredentials.value?.second ?: "") }
    // The checkbox starts ticked exactly when saved credentials were found.
    val rememberCredentials = remember { mutableStateOf(rememberedCredentials.value != null) }
    val usernameField = remember { mutableStateOf("") }
    val emailField = remember { mutableStateOf("") }
    val passwordRepeatField = remember { mutableStateOf("") }
    // A delegated var, so the bottom bar, the notification effects, logout and the section
    // callbacks all assign it directly.
    var section by remember { mutableStateOf(MainSection.HOME) }
    // The code of the earning category picked in the Earn section (EarningCategory.code), or null.
    val earnCategory = remember { mutableStateOf<String?>(null) }
    // The task catalog's filters and its last loaded page (0: not loaded by the Tasks section yet).
    val taskFilters = remember { mutableStateOf(TaskCatalogFilters()) }
    // 0 marks a catalog that the Tasks section has not paged yet. It is shared with TaskWork,
    // which advances it.
    val taskCatalogPage = remember { mutableStateOf(0) }
    // TaskWork receives the same state objects as this composable, so its writes show up directly
    // in the screens here and the reverse. It is remembered once, so it keeps the api and token
    // store from the first composition.
    val taskWork = remember {
        TaskWork(
            api, tokenStore, sessionTokens, languageCode, earningCategories, categoriesLoadError, taskTypeCategories,
            taskFilters, taskCatalogPage, tasks, taskCatalogItems, taskCatalogHasMore, tasksLoading, tasksLoadError,
            taskHistory, selectedTask, activeAttempt, taskDetailVisible, attachmentAttemptId, attachmentIds, taskMessage,
            wallet, accountSummary, letterCompletionEvent, autoSurfing
        )
    }

    // The receiver gets the composition's context and also the application context, plus the
    // states it updates when service broadcasts arrive, such as the poll counters, the completion
    // events and the section requests.
    val receiver = remember {
        AccountRootReceiver(
            context, scope, context.applicationContext, taskMessage, youtubePollSeconds, tokenStore, api,
            sessionTokens, languageCode, tasks, taskCatalogItems, taskCatalogHasMore, wallet, accountSummary,
            activeAttempt, selectedTask, taskDetailVisible, attachmentAttemptId, attachmentIds,
            youtubeSectionRequest, autoSurfPollSeconds, autoSurfing, taskHistory, letterCompletionEvent,
            surfCompletionEvent, autoSurfFinishedEvent, autoSurfSectionRequest, youtubeActionReturn
        )
    }
    // Registered only while composed; not exported, so only this app's broadcasts reach it.
    DisposableEffect(receiver) {
        // One filter holds every action in AccountRootActions. A new broadcast action must be
        // added to that list, or the receiver never sees it.
        val filter = IntentFilter().apply { AccountRootActions.forEach { addAction(it) } }
        ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)
        // DisposableEffect must end in a DisposableEffectResult, and this one is built from the
        // effect scope, the context and the receiver. The comment above states that the receiver
        // stays registered only while composed.
        UnregisterReceiverOnDispose(this, context, receiver)
    }

    // A notification's section request (MainActivity.onNewIntent, through the receiver) opens that Earn part.
    LaunchedEffect(youtubeSectionRequest.value) {
        // The first launch sees the initial 0 and does nothing. A later value such as 1 switches
        // to Earn and opens the youtube category. Writing a value equal to the current one does
        // not relaunch the effect.
        if (youtubeSectionRequest.value == 0) return@LaunchedEffect
        section = MainSection.EARN
        earnCategory.value = "youtube"
    }
    LaunchedEffect(autoSurfSectionRequest.value) {
        // Same pattern as the youtube request, here opening the auto_surfing category from its own
        // counter.
        if (autoSurfSectionRequest.value == 0) return@LaunchedEffect
        section = MainSection.EARN
        earnCategory.value = "auto_surfing"
    }

    // Does nothing while signed out. Otherwise it captures the tokens held at call time and runs
    // the load on the main dispatcher. The non-null view lets the flow write refreshed tokens back
    // into sessionTokens.
    val loadNotifications: () -> Unit = {
        sessionTokens.value?.let { tokens ->
            scope.launch(Dispatchers.Main) {
                loadNotificationsFlow(
                    api, tokens, tokenStore, notificationsLoading, notificationsError,
                    NonNullStateView(sessionTokens), languageCode, notifications, unreadNotifications
                )
            }
        }
    }

    // The install step streams the APK into PackageInstaller; AppUpdateReceiver gets the result.
    val openUpdateInstaller: suspend (File) -> Unit = { apk ->
        AppUpdateInstaller.install(context, apk) { written, total ->
            reportUpdateProgress(written, total, updatePhase, updateBytes, updateTotal)
        }
        updateAwaitingInstallResult.value = true
    }
    // Back from the unknown-sources settings: install the downloaded file once the grant is there.
    val updateInstallPermissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) {
        // Runs on any return from the settings screen, whatever the result code. It installs only
        // if a file is pending and the grant now holds, and otherwise nothing changes and the
        // dialog stays as it was.
        val apk = pendingUpdateApkFile.value
        if (apk != null && context.packageManager.canRequestPackageInstalls()) {
            scope.launch {
                // Installs through openUpdateInstaller, which streams the file and then marks the
                // install result as awaited.
                installUpdateAfterPermission(openUpdateInstaller, apk, updateInstallError, updatePhase, updateAwaitingInstallResult)
            }
        }
    }

    // Start: the version check first; a forced update stops here, otherwise a saved session is
    // restored.
    LaunchedEffect(Unit) {
        // Fills appUpdate when the server requires an update, and marks the busy, checked and
        // error flags on the way.
        checkAppVersion(api, versionCheckBusy, versionChecked, versionCheckError, updatePhase, updateAwaitingInstallResult, appUpdate)
        // A failed check only sets a message for the sign-in screen. Startup goes on, because only
        // a non-null appUpdate skips the restore.
        if (versionCheckError.value) {
            message.value = context.getString(R.string.update_check_failed)
            messageError.value = true
        }
        // A required update skips the restore, and the update dialog branch takes over the screen
        // because it is tested first.
        if (appUpdate.value == null) {
            // The flag is raised only around the restore, so the startup screen says the session
            // is being restored rather than just loading.
            sessionRestoring.value = true
            restoreSession(
                tokenStore, api, false, sessionTokens, NonNullStateView(wallet), languageCode, accountSummary,
                tasks, taskCatalogItems, taskCatalogHasMore, taskHistory
            )
            sessionRestoring.value = false
            // Notifications load only when the restore left tokens in place. A failed or absent
            // restore leaves the sign-in screen with nothing loaded.
            if (sessionTokens.value != null) loadNotifications()
        }
        // Set in both branches and only after the restore returns, so StartupScreen covers the
        // whole restore instead of the sign-in form flashing first.
        startupDone.value = true
    }

    // A restored session carries no account; it is read with the held tokens.
    LaunchedEffect(sessionTokens.value?.accessToken) {
        // The key is the access token, so this reruns on each token change (restore, refresh,
        // sign-in). It returns early when signed out or when the account is already known.
        val tokens = sessionTokens.value ?: return@LaunchedEffect
        if (account.value != null) return@LaunchedEffect
        // A failure is ignored and leaves account null, so the profile keeps its spinner until the
        // next token change retries.
        runCatching { api.restore(tokens) }.onSuccess { (restoredAccount, restoredTokens) ->
            if (restoredTokens != tokens && tokenStore.save(restoredTokens)) sessionTokens.value = restoredTokens
            account.value = restoredAccount
        }
    }

    // Once a session is in (start or sign-in), an unfinished attempt is reopened.
    LaunchedEffect(sessionTokens.value != null) {
        // Keyed on a Boolean, so it reruns only when the session appears or disappears. A token
        // refresh does not reload the attempt.
        if (sessionTokens.value == null) return@LaunchedEffect
        loadActiveAttempt(
            tokenStore, api, sessionTokens, languageCode, activeAttempt, selectedTask, taskDetailVisible,
            attachmentAttemptId, attachmentIds
        )
    }

    // Register mode always works with a challenge; login gets one when the server asks for it.
    LaunchedEffect(registerMode.value) {
        // Switching into register mode with no challenge held fetches a coins challenge. Leaving
        // register mode does nothing here, because switchMode clears the challenge itself.
        if (registerMode.value && captchaChallenge.value == null) {
            requestCoinsCaptcha(api, context, authBusy, languageCode, captchaChallenge, messageError, message)
        }
    }

    fun chooseLanguage(code: String) {
        // Picking the current language does nothing, so tapping the highlighted button causes no
        // recreate.
        if (code == languageCode.value) return
        // apply writes the preference without waiting. The recreated activity reads it through
        // attachBaseContext.
        context.getSharedPreferences("sar-cent-24", Context.MODE_PRIVATE)
            .edit()
            .putString("app_language", code)
            .apply()
        // The state is updated before the recreate, so this composition shows the new code even
        // when findActivity finds no Activity and nothing is recreated.
        languageCode.value = code
        // attachBaseContext applies the stored language to the recreated activity.
        context.findActivity()?.recreate()
    }

    fun refreshCaptcha(presentation: String) {
        scope.launch {
            // A coins challenge in register mode has its own request. Every other presentation,
            // and any refresh in login mode, goes through requestCaptcha, which is also told the
            // mode.
            if (registerMode.value && presentation == "coins") {
                requestCoinsCaptcha(api, context, authBusy, languageCode, captchaChallenge, messageError, message)
            } else {
                requestCaptcha(api, presentation, context, authBusy, registerMode, languageCode, captchaChallenge, messageError, message)
            }
        }
    }

    fun switchMode(register: Boolean) {
        // Each caller passes the opposite of the current mode, so the value changes and the
        // register-mode effect reruns.
        registerMode.value = register
        // Dropping the challenge and the TOTP step means the new mode starts without the old
        // mode's prompts. The typed fields are kept.
        captchaChallenge.value = null
        totpChallenge.value = null
        totpCode.value = ""
        message.value = null
        messageError.value = false
    }

    fun submit() {
        // When a challenge is shown, at least one item must be picked before anything is sent.
        // With no challenge, the answer may be empty.
        if (captchaChallenge.value != null && captchaSelected.value.isEmpty()) {
            message.value = context.getString(R.string.captcha_empty)
            messageError.value = true
            return
        }
        // With no challenge, an empty token is sent. The token and answer are read before
        // launching, so taps after submitting do not change what goes out.
        val captchaToken = captchaChallenge.value?.token ?: ""
        val captchaAnswer = captchaSelected.value
        scope.launch {
            if (registerMode.value) {
                // Username and email are trimmed, but passwords are passed as typed so spaces
                // inside them still count.
                registerAndOpenSession(
                    api = api,
                    username = usernameField.value.trim(),
                    email = emailField.value.trim(),
                    createPassword = passwordField.value,
                    confirmPassword = passwordRepeatField.value,
                    captchaToken = captchaToken,
                    captchaAnswer = captchaAnswer,
                    tokenStore = tokenStore,
                    scope = scope,
                    context = context,
                    isAuthBusy = authBusy,
                    setMessage = { message.value = it },
                    languageCode = languageCode,
                    captchaChallenge = captchaChallenge,
                    setRegisterMode = { registerMode.value = it },
                    setAccount = { account.value = it },
                    setSessionTokens = { sessionTokens.value = it },
                    setAppInterstitialAd = { appInterstitialAd.value = it },
                    accountSummary = accountSummary,
                    accountSummaryError = accountSummaryError,
                    loadNotifications = loadNotifications,
                    tasksLoading = tasksLoading,
                    setIsError = { messageError.value = it },
                    walletBalances = wallet,
                    earningCategories = earningCategories,
                    categoriesLoadError = categoriesLoadError,
                    taskTypeCategories = taskTypeCategories,
                    tasks = tasks,
                    taskCatalogItems = taskCatalogItems,
                    taskCatalogHasMore = taskCatalogHasMore,
                    tasksLoadError = tasksLoadError,
                )
            } else {
                // The login field is passed untrimmed and the TOTP code trimmed. The challenge
                // getters are lambdas, so the flow reads the current challenge at the moment it
                // asks, not the one held at submit time.
                loginAccount(
                    api = api,
                    login = loginField.value,
                    password = passwordField.value,
                    captchaToken = captchaToken,
                    captchaAnswer = captchaAnswer,
                    activeTotpChallenge = { totpChallenge.value },
                    totpCode = totpCode.value.trim(),
                    rememberCredentials = rememberCredentials.value,
                    captchaChallenge = { captchaChallenge.value },
                    onCaptchaChallenge = { captchaChallenge.value = it },
                    onTotpChallenge = {
                        totpChallenge.value = it
                        totpCode.value = ""
                    },
                    onRememberedCredentials = { rememberedCredentials.value = it },
                    languageCode = { languageCode.value },
                    tokenStore = tokenStore,
                    scope = scope,
                    launchContext = context,
                    setAuthBusy = { authBusy.value = it },
                    setMessage = { message.value = it },
                    setWallet = { wallet.value = it },
                    setAccount = { account.value = it },
                    setTokens = { sessionTokens.value = it },
                    setInterstitial = { appInterstitialAd.value = it },
                    onAccountSummary = { accountSummary.value = it },
                    onAccountSummaryError = { accountSummaryError.value = it },
                    onLoadNotifications = loadNotifications,
                    setLoading = { tasksLoading.value = it },
                    setMessageError = { messageError.value = it },
                    onCategories = { earningCategories.value = it },
                    onCategoriesError = { categoriesLoadError.value = it },
                    onTaskTypeCategories = { taskTypeCategories.value = it },
                    onTasks = { tasks.value = it },
                    onCatalogTasks = { taskCatalogItems.value = it },
                    onCatalogHasMore = { taskCatalogHasMore.value = it },
                    onTasksError = { tasksLoadError.value = it },
                    onTaskHistoryLoading = { taskHistoryLoading.value = it },
                    onTaskHistory = { taskHistory.value = it },
                    onTaskHistoryError = { taskHistoryError.value = it },
                    onSelectedTask = { selectedTask.value = it },
                    onAttempt = { activeAttempt.value = it },
                    onAttachmentAttemptId = { attachmentAttemptId.value = it },
                    onAttachmentIds = { attachmentIds.value = it },
                )
            }
        }
    }

    fun logout() {
        scope.launch {
            // The current tokens are passed as a value before they are cleared below, so the reset
            // can still use them.
            resetAccountState(
                sessionTokens.value, api, tokenStore, accountBusy, account, wallet, accountSummary,
                accountSummaryError, notifications, unreadNotifications, walletHistory, taskHistory,
                historyVisible, historyLoaded, historyLoadError, tasks, taskCatalogItems, youtubeProfileUrl,
                youtubeProfileReady, youtubeActionReturn, tasksLoading, tasksLoadError, taskCatalogHasMore,
                taskHistoryLoading, taskHistoryError, earningCategories, referralContests,
                referralContestsLoading, referralContestsError, categoriesLoadError
            )
            // Clearing the tokens switches the screen to the sign-in form. This happens only after
            // the reset returns, so the main shell stays up while accountBusy is shown.
            sessionTokens.value = null
            appInterstitialAd.value = null
            // The next sign-in opens on Home, not on the section left at logout.
            section = MainSection.HOME
            message.value = null
            messageError.value = false
        }
    }

    MaterialTheme {
        // Copied into a local so the onUpdate lambda uses the version info of this composition.
        val forcedUpdate = appUpdate.value
        // Branch order sets priority: update, then startup, then sign-in, then ad, then main
        // shell. For example, a required update hides everything even while signed in.
        when {
            forcedUpdate != null -> {
                // Fills the window behind the dialog so no other screen shows around it.
                Box(Modifier.fillMaxSize().background(AuthBackground))
                UpdateDialog(
                    info = forcedUpdate,
                    phase = updatePhase.value,
                    bytes = updateBytes.value,
                    total = updateTotal.value,
                    inProgress = updateInstallInProgress.value,
                    awaitingInstallResult = updateAwaitingInstallResult.value,
                    installError = updateInstallError.value,
                    onUpdate = {
                        scope.launch {
                            // Launched on each tap. The dialog disables its button while
                            // updateInstallInProgress is true, which keeps a second run from
                            // starting alongside the first.
                            installAppUpdateFlow(
                                context, openUpdateInstaller, updateInstallPermissionLauncher, forcedUpdate, api,
                                updateInstallError, updateAwaitingInstallResult, pendingUpdateApkFile, updatePhase,
                                updateInstallInProgress, updateBytes, updateTotal
                            )
                        }
                    },
                )
            }
            // Shown until the startup effect sets startupDone, with the text picked by
            // sessionRestoring.
            !startupDone.value -> StartupScreen(
                if (sessionRestoring.value) R.string.session_restore_title else R.string.loading
            )
            // The sign-in form gets a nested dark colour scheme, so its Material controls match
            // AuthBackground instead of the default theme.
            sessionTokens.value == null -> MaterialTheme(colorScheme = darkColorScheme()) {
                SignInScreen(
                    registerMode = registerMode.value,
                    busy = authBusy.value,
                    languageCode = languageCode.value,
                    loginField = loginField,
                    passwordField = passwordField,
                    rememberCredentials = rememberCredentials,
                    usernameField = usernameField,
                    emailField = emailField,
                    passwordRepeatField = passwordRepeatField,
                    totpActive = totpChallenge.value != null,
                    totpCode = totpCode,
                    captchaChallenge = captchaChallenge.value,
                    captchaSelected = captchaSelected,
                    message = message.value,
                    messageError = messageError.value,
                    onLanguage = ::chooseLanguage,
                    onCaptchaRefresh = ::refreshCaptcha,
                    onSwitchMode = ::switchMode,
                    onSubmit = ::submit,
                )
            }
            // The branch condition has just checked the ad for non-null in this composition, and
            // onClose clears it so the next composition shows the main shell.
            appInterstitialAd.value != null -> LaunchInterstitial(
                ad = appInterstitialAd.value!!,
                api = api,
                accessToken = sessionTokens.value?.accessToken,
                onClose = { appInterstitialAd.value = null },
            )
            else -> MainShell(section = section, onSection = { section = it }) { current ->
                when (current) {
                    // The trailing lambda is Home's refresh action, which reloads wallet, summary
                    // and the first task page.
                    MainSection.HOME -> HomeSection(
                        api, tokenStore, sessionTokens, languageCode, accountSummary, accountSummaryError.value, wallet,
                        notifications, unreadNotifications, notificationsLoading, notificationsError, loadNotifications,
                    ) {
                        refreshAccount(
                            tokenStore, api, sessionTokens, NonNullStateView(wallet), languageCode,
                            NonNullStateView(accountSummary), tasks, taskCatalogItems, taskCatalogHasMore
                        )
                    }

                    // Earn shows a surf part when the selected code is in SurfEarnCodes.
                    // Otherwise, including a null selection, it shows the category list.
                    MainSection.EARN -> when (earnCategory.value) {
                        in SurfEarnCodes -> {
                            // Back to the category list.
                            OutlinedButton(onClick = { earnCategory.value = null }) {
                                Text(stringResource(R.string.contests_back_to_earn))
                            }
                            // The bang is reached only after the code was found in SurfEarnCodes,
                            // so it is non-null here.
                            SurfEarnPart(
                                earnCategory.value!!, taskWork, autoSurfPollSeconds.value, surfCompletionEvent.value,
                                autoSurfFinishedEvent.value, youtubeProfileUrl, youtubeProfileReady, youtubeActionReturn
                            )
                        }
                        else -> EarnSection(
                            taskWork,
                            onCategory = { earnCategory.value = it },
                            onCatalog = { section = MainSection.TASKS },
                        )
                    }

                    // The category is set before the section changes, so Earn opens straight on
                    // that part.
                    MainSection.TASKS -> TasksSection(
                        taskWork,
                        onEarnPart = { code ->
                            earnCategory.value = code
                            section = MainSection.EARN
                        },
                    )

                    // History gets the task history states that loadAccountState and loginAccount
                    // also fill.
                    MainSection.HISTORY -> HistorySection(
                        api, tokenStore, sessionTokens, languageCode, taskHistory, taskHistoryLoading, taskHistoryError
                    )

                    // Wallet gets the current balances as a value plus two transfer helpers that
                    // write refreshed balances through the non-null view.
                    MainSection.WALLET -> WalletSection(
                        api, tokenStore, sessionTokens, wallet.value, walletHistory, historyVisible, historyLoaded,
                        historyLoadError, ReferralTransferAndRefresh(api, sessionTokens, NonNullStateView(wallet)),
                        AdvertisingTransferAndRefresh(api, sessionTokens, NonNullStateView(wallet))
                    )

                    // Profile reuses chooseLanguage and logout, so a language change here also
                    // recreates the activity.
                    MainSection.PROFILE -> ProfileSection(
                        account.value, accountBusy.value, languageCode.value, ::chooseLanguage, ::logout
                    )

                    MainSection.REFERRALS -> ReferralsSection(
                        api, tokenStore, sessionTokens, accountSummary.value, referralContests, referralContestsLoading,
                        referralContestsError
                    )

                    // Back from contests returns to the Earn section.
                    MainSection.CONTESTS -> ContestsSection(
                        api, sessionTokens.value?.accessToken, languageCode.value, onBack = { section = MainSection.EARN }
                    )
                }
            }
        }
    }
}

@Composable
private fun StartupScreen(textRes: Int) {
    // Centred spinner and label on the sign-in background.
    Column(
        modifier = Modifier.fillMaxSize().background(AuthBackground).padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        CircularProgressIndicator()
        Text(stringResource(textRes), color = AuthText, modifier = Modifier.padding(top = 16.dp))
    }
}

/**
 * Has no cancel path: the only button starts or retries the update. Progress comes from the phase
 * and the byte counts.
 */
@Composable
private fun UpdateDialog(
    info: AppVersionInfo,
    phase: AppUpdatePhase?,
    bytes: Long,
    total: Long,
    inProgress: Boolean,
    awaitingInstallResult: Boolean,
    installError: Boolean,
    onUpdate: () -> Unit,
) {
    // A forced update cannot be dismissed.
    AlertDialog(
        onDismissRequest = {},
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
        title = { Text(stringResource(R.string.update_title)) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(R.string.update_description))
                Text(info.latestVersionName, fontWeight = FontWeight.Bold)
                if (info.releaseNotes.isNotBlank()) Text(info.releaseNotes, fontSize = 13.sp)
                // A missing link or checksum shows a warning, but the button stays enabled while
                // no install is in progress.
                if (info.downloadUrl.isBlank() || info.downloadSha256.isBlank()) {
                    Text(stringResource(R.string.update_file_unavailable), color = MaterialTheme.colorScheme.error)
                }
                if (phase != null) {
                    // Integer percent from Long values. For example, 2_500_000 of 10_000_000 bytes
                    // gives 25. coerceIn keeps a count above the total at 100, and a zero total
                    // gives 0.
                    val percent = if (total > 0L) (bytes * 100 / total).toInt().coerceIn(0, 100) else 0
                    Text(
                        when (phase) {
                            AppUpdatePhase.DOWNLOAD -> stringResource(R.string.update_progress_download, percent)
                            AppUpdatePhase.VERIFY -> stringResource(R.string.update_progress_verify)
                            AppUpdatePhase.INSTALL -> stringResource(R.string.update_progress_install, percent)
                        }
                    )
                    // With a known total the bar is determinate, and otherwise it animates without
                    // a value.
                    if (total > 0L) {
                        LinearProgressIndicator(progress = { percent / 100f }, modifier = Modifier.fillMaxWidth())
                    } else {
                        LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
                    }
                }
                // Shown once the file has been handed to the installer and the system result is
                // awaited.
                if (awaitingInstallResult) Text(stringResource(R.string.update_progress_install_ready))
                if (installError) Text(stringResource(R.string.update_install_error), color = MaterialTheme.colorScheme.error)
            }
        },
        confirmButton = {
            Button(onClick = onUpdate, enabled = !inProgress) {
                Text(
                    stringResource(
                        when {
                            // In-progress wins over the error label, so a retry shows the
                            // downloading label while it runs.
                            inProgress -> R.string.update_downloading
                            installError -> R.string.update_retry
                            else -> R.string.update_download
                        }
                    )
                )
            }
        },
    )
}

@Composable
private fun LanguageChoice(current: String, enabled: Boolean, onLanguage: (String) -> Unit) {
    // The current language gets a filled button and the others outlined ones. Every button calls
    // onLanguage, so the caller must ignore the current code.
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        listOf(
            "uk" to R.string.language_uk,
            "ru" to R.string.language_ru,
            "en" to R.string.language_en,
        ).forEach { (code, label) ->
            if (code == current) {
                Button(onClick = { onLanguage(code) }, enabled = enabled) { Text(stringResource(label), fontSize = 12.sp) }
            } else {
                OutlinedButton(onClick = { onLanguage(code) }, enabled = enabled) { Text(stringResource(label), fontSize = 12.sp) }
            }
        }
    }
}

@Composable
private fun SignInScreen(
    registerMode: Boolean,
    busy: Boolean,
    languageCode: String,
    loginField: MutableState<String>,
    passwordField: MutableState<String>,
    rememberCredentials: MutableState<Boolean>,
    usernameField: MutableState<String>,
    emailField: MutableState<String>,
    passwordRepeatField: MutableState<String>,
    totpActive: Boolean,
    totpCode: MutableState<String>,
    captchaChallenge: CaptchaChallenge?,
    captchaSelected: MutableState<List<String>>,
    message: String?,
    messageError: Boolean,
    onLanguage: (String) -> Unit,
    onCaptchaRefresh: (String) -> Unit,
    onSwitchMode: (Boolean) -> Unit,
    onSubmit: () -> Unit,
) {
    // Reads and writes the field states passed in directly. Submitting, switching and language
    // changes go back to SarApp through the callbacks.
    Surface(modifier = Modifier.fillMaxSize(), color = AuthBackground, contentColor = AuthText) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Language is locked while a request runs, like every other control in the form.
            LanguageChoice(languageCode, !busy, onLanguage)
            Text(
                stringResource(if (registerMode) R.string.register_title else R.string.login_title),
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.semantics { heading() },
            )
            // Login mode shows a description, and register mode shows the rules text further down
            // instead.
            if (!registerMode) Text(stringResource(R.string.login_description), color = AuthMuted, fontSize = 14.sp)
            if (registerMode) {
                // Register asks for username and email. Login asks for one login field instead.
                OutlinedTextField(
                    value = usernameField.value,
                    onValueChange = { usernameField.value = it },
                    label = { Text(stringResource(R.string.username_field)) },
                    singleLine = true,
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = emailField.value,
                    onValueChange = { emailField.value = it },
                    label = { Text(stringResource(R.string.email_field)) },
                    singleLine = true,
                    enabled = !busy,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                    modifier = Modifier.fillMaxWidth(),
                )
            } else {
                OutlinedTextField(
                    value = loginField.value,
                    onValueChange = { loginField.value = it },
                    label = { Text(stringResource(R.string.login_field)) },
                    singleLine = true,
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            // The password field is shared by both modes, so switching mode keeps what was typed.
            OutlinedTextField(
                value = passwordField.value,
                onValueChange = { passwordField.value = it },
                label = { Text(stringResource(R.string.password_field)) },
                singleLine = true,
                enabled = !busy,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                modifier = Modifier.fillMaxWidth(),
            )
            if (registerMode) {
                OutlinedTextField(
                    value = passwordRepeatField.value,
                    onValueChange = { passwordRepeatField.value = it },
                    label = { Text(stringResource(R.string.password_repeat_field)) },
                    singleLine = true,
                    enabled = !busy,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    modifier = Modifier.fillMaxWidth(),
                )
                Text(stringResource(R.string.register_rules), color = AuthMuted, fontSize = 13.sp)
            } else {
                // The whole row toggles the setting. The Checkbox's onCheckedChange is null so it
                // does not handle the click as well, which would flip the value twice.
                Row(
                    modifier = Modifier.toggleable(
                        value = rememberCredentials.value,
                        enabled = !busy,
                        role = Role.Checkbox,
                        onValueChange = { rememberCredentials.value = it },
                    ),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Checkbox(checked = rememberCredentials.value, onCheckedChange = null, enabled = !busy)
                    Text(stringResource(R.string.login_remember), modifier = Modifier.padding(start = 8.dp))
                }
                // The TOTP field appears only in login mode and only after the server asked for a
                // code.
                if (totpActive) {
                    OutlinedTextField(
                        value = totpCode.value,
                        onValueChange = { totpCode.value = it },
                        label = { Text(stringResource(R.string.totp_code_field)) },
                        singleLine = true,
                        enabled = !busy,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
            // Shown in either mode whenever a challenge is held. Refresh passes the wanted
            // presentation back to refreshCaptcha.
            if (captchaChallenge != null) {
                // Each tap adds the item to the answer, a second tap takes it out again.
                AuthCaptchaPanel(
                    challenge = captchaChallenge,
                    selected = captchaSelected.value,
                    busy = busy,
                    resetLabel = stringResource(R.string.captcha_reset),
                    refreshLabel = stringResource(R.string.captcha_refresh),
                    textLabel = stringResource(R.string.captcha_text),
                    visualLabel = stringResource(R.string.captcha_visual),
                    selectedLabel = stringResource(R.string.captcha_selected),
                    onToggle = { id ->
                        captchaSelected.value =
                            if (id in captchaSelected.value) captchaSelected.value - id else captchaSelected.value + id
                    },
                    onReset = { captchaSelected.value = emptyList() },
                    onRefresh = onCaptchaRefresh,
                )
            }
            // The colour follows messageError, so the same slot shows errors and notices.
            message?.let {
                Text(it, color = if (messageError) AuthError else AuthInfo, fontSize = 14.sp)
            }
            Button(
                onClick = onSubmit,
                enabled = !busy,
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            ) {
                Text(stringResource(if (registerMode) R.string.register_button else R.string.login_button))
            }
            // The spinner sits below the disabled submit button while busy.
            if (busy) CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally))
            // Passes the opposite mode, which clears challenges and messages in switchMode.
            TextButton(onClick = { onSwitchMode(!registerMode) }, enabled = !busy) {
                Text(stringResource(if (registerMode) R.string.login_switch else R.string.register_switch))
            }
            Text(stringResource(R.string.security_note), color = AuthMuted, fontSize = 12.sp)
        }
    }
}

@Composable
private fun LaunchInterstitial(
    ad: AppInterstitialAd,
    api: AuthApi,
    accessToken: String?,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // State keyed on sessionId starts fresh for a new ad: no image, the full countdown, round 0
    // and no failure.
    var image by remember(ad.sessionId) { mutableStateOf<Bitmap?>(null) }
    var secondsLeft by remember(ad.sessionId) { mutableStateOf(ad.durationSeconds) }
    var impressionRound by remember(ad.sessionId) { mutableStateOf(0) }
    var impressionFailed by remember(ad.sessionId) { mutableStateOf(false) }

    LaunchedEffect(ad.sessionId) {
        // A blank URL or a failed load leaves image null, and the ad is then shown without a
        // picture.
        if (ad.imageUrl.isNotBlank()) image = runCatching { api.loadAppInterstitialImage(ad.imageUrl) }.getOrNull()
    }
    // The view is recorded once per round; a failed record can be retried.
    LaunchedEffect(ad.sessionId, impressionRound) {
        // Without an access token, nothing is recorded and no failure is shown.
        val token = accessToken ?: return@LaunchedEffect
        // impressionFailed is true only when the call throws. The retry button raises
        // impressionRound, which relaunches this effect.
        impressionFailed = runCatching { api.recordAppInterstitialImpression(token, ad.sessionId) }.isFailure
    }
    LaunchedEffect(ad.sessionId) {
        // Counts down about once a second. For example, durationSeconds 5 enables continue after
        // roughly 5 s, and 0 or less enables it at once.
        while (secondsLeft > 0) {
            delay(1_000L)
            secondsLeft -= 1
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(AuthBackground)
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(stringResource(R.string.app_ad_label), color = AuthMuted, fontSize = 12.sp)
        Text(ad.title, color = AuthText, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        image?.let {
            Image(
                bitmap = it.asImageBitmap(),
                contentDescription = null,
                contentScale = ContentScale.FillWidth,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        Text(ad.body, color = AuthText, fontSize = 15.sp)
        if (ad.url.isNotBlank()) {
            Button(
                onClick = {
                    scope.launch {
                        // The click record runs in the background and its failure is ignored, so
                        // opening the link does not wait on it.
                        accessToken?.let { token -> runCatching { api.recordAppInterstitialClick(token, ad.sessionId) } }
                    }
                    runCatching {
                        // Wrapped in runCatching so a missing browser does not crash.
                        // FLAG_ACTIVITY_NEW_TASK lets the start work when the context is not an
                        // Activity.
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(ad.url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                // A blank label from the server falls back to the default visit text.
                Text(ad.buttonLabel.ifBlank { stringResource(R.string.app_ad_visit_site) })
            }
        }
        if (impressionFailed) {
            Text(stringResource(R.string.app_ad_impression_failed), color = AuthError, fontSize = 13.sp)
            TextButton(onClick = { impressionRound += 1 }) { Text(stringResource(R.string.app_ad_retry_impression)) }
        }
        // Closing is disabled until the countdown reaches 0. Until then the button shows the
        // seconds left.
        OutlinedButton(onClick = onClose, enabled = secondsLeft <= 0, modifier = Modifier.fillMaxWidth()) {
            Text(
                if (secondsLeft > 0) stringResource(R.string.app_ad_wait_seconds, secondsLeft)
                else stringResource(R.string.app_ad_continue),
                color = AuthText,
            )
        }
    }
}

/**
 * Draws the bottom bar and the scrolling page. The caller keeps the selected section and receives
 * taps through onSection.
 */
@Composable
private fun MainShell(
    section: MainSection,
    onSection: (MainSection) -> Unit,
    content: @Composable (MainSection) -> Unit,
) {
    Scaffold(
        bottomBar = {
            NavigationBar {
                // The bar lists the enum entries in declaration order, so reordering MainSection
                // reorders the bar.
                MainSection.entries.forEach { item ->
                    NavigationBarItem(
                        selected = item == section,
                        onClick = { onSection(item) },
                        icon = { Icon(item.icon(), contentDescription = null) },
                        label = {
                            Text(stringResource(item.labelRes()), fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Clip)
                        },
                    )
                }
            }
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Heading semantics mark the section title for screen readers.
            Text(
                stringResource(section.titleRes()),
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.semantics { heading() },
            )
            // The content lambda receives the section shown, and SarApp picks the matching screen
            // from it.
            content(section)
        }
    }
}

@Composable
private fun ProfileSection(
    account: Account?,
    busy: Boolean,
    languageCode: String,
    onLanguage: (String) -> Unit,
    onLogout: () -> Unit,
) {
    // Account details appear once the account is known, and a spinner stands in until then.
    if (account != null) {
        Text(account.username, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        Text(account.email, color = Color(0xFF64748B))
        Text(
            stringResource(if (account.emailVerified) R.string.email_verified else R.string.email_unverified),
            color = if (account.emailVerified) Color(0xFF009F70) else Color(0xFFB91C1C),
            fontSize = 13.sp,
        )
    } else {
        CircularProgressIndicator()
    }
    // Language and logout stay usable while the account loads. Both are disabled only while busy.
    Text(stringResource(R.string.profile_language_hint), color = Color(0xFF64748B), fontSize = 13.sp)
    LanguageChoice(languageCode, !busy, onLanguage)
    Button(onClick = onLogout, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
        Text(stringResource(R.string.logout_button))
    }
}
