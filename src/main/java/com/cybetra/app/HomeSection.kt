/*
 * Builds the Home screen from shared account states: an online counter with refresh and
 * notification controls, the notification list when opened, the account and wallet summary, the
 * daily career bonus and streak cards, and an ad banner. The caller passes in the shared states.
 * The claim, notification and refresh functions update them, and this section calls those
 * functions in coroutines on its main-thread scope. The online count, banner URL and open and
 * refreshing flags are local. Each claim and the mark-read action need session tokens and do
 * nothing without them, and each claim's busy state disables its button while it runs.
 */
package com.cybetra.app

import android.net.Uri
import android.webkit.WebView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.PlainTooltip
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TooltipBox
import androidx.compose.material3.TooltipDefaults
import androidx.compose.material3.rememberTooltipState
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import java.math.BigDecimal
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Muted grey for secondary text and green for finished items, reused by the cards below.
 */
private val HomeMuted = Color(0xFF64748B)
private val HomeDone = Color(0xFF009F70)

// The Home section (summary, bonuses, notifications, banner); SarApp's MainShell shows it.
@Composable
internal fun HomeSection(
    api: AuthApi,
    tokenStore: SecureTokenStore,
    sessionTokens: MutableState<ApiTokens?>,
    languageCode: MutableState<String>,
    accountSummary: MutableState<AccountSummary?>,
    accountSummaryError: Boolean,
    wallet: MutableState<WalletBalances?>,
    notifications: MutableState<List<UserNotification>>,
    unreadNotifications: MutableState<Int>,
    notificationsLoading: MutableState<Boolean>,
    notificationsError: MutableState<Boolean>,
    loadNotifications: () -> Unit,
    onRefresh: suspend () -> Unit,
) {
    val context = LocalContext.current
    // Flow work runs on the main thread, where its states and toasts belong.
    val scope = rememberCoroutineScope { Dispatchers.Main }
    // Held as MutableState objects rather than delegated properties because the claim functions
    // take the state objects themselves.
    val dailyCareerBonusBusy = remember { mutableStateOf(false) }
    val dailyStreakBusy = remember { mutableStateOf(false) }
    // Local view state: refreshing disables the refresh button, notificationsOpen shows the card,
    // onlineCount stays null until a count arrives, and an empty bannerUrl hides the banner.
    var refreshing by remember { mutableStateOf(false) }
    var notificationsOpen by remember { mutableStateOf(false) }
    var onlineCount by remember { mutableStateOf<Int?>(null) }
    var bannerUrl by remember { mutableStateOf("") }

    // Re-runs whenever the access token changes and returns at once when signed out. A failed call
    // keeps the previous count instead of clearing it.
    LaunchedEffect(sessionTokens.value?.accessToken) {
        val token = sessionTokens.value?.accessToken ?: return@LaunchedEffect
        withContext(Dispatchers.Main) { onlineCount = runCatching { api.onlineCount(token) }.getOrNull() ?: onlineCount }
    }
    LaunchedEffect(Unit) {
        // A failed lookup gives an empty URL, which hides the banner at the end of the section.
        withContext(Dispatchers.Main) { bannerUrl = runCatching { api.adsPageUrl() }.getOrDefault("") }
    }

    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
        // Empty until a count is known; the weight still pushes the two icons to the row's end.
        Text(
            onlineCount?.let { stringResource(R.string.online_users, it) }.orEmpty(),
            color = HomeMuted,
            fontSize = 13.sp,
            modifier = Modifier.weight(1f),
        )
        // The flag is raised before the launch so a second tap cannot start another refresh. It
        // drops only after the account refresh and then the notification reload have both
        // finished.
        IconButton(
            onClick = {
                refreshing = true
                scope.launch {
                    onRefresh()
                    runLoadNotifications(loadNotifications)
                    refreshing = false
                }
            },
            enabled = !refreshing,
        ) {
            Icon(Icons.Filled.Refresh, contentDescription = stringResource(R.string.history_refresh))
        }
        // Toggles the card, and loads notifications only when it opens, not when it closes.
        IconButton(onClick = {
            notificationsOpen = !notificationsOpen
            if (notificationsOpen) invokeLoadNotifications(loadNotifications)
        }) {
            // The badge appears only for a positive unread count.
            BadgedBox(badge = { if (unreadNotifications.value > 0) Badge { Text(unreadNotifications.value.toString()) } }) {
                Icon(painterResource(R.drawable.header_notifications), contentDescription = stringResource(R.string.notifications_title))
            }
        }
    }

    if (notificationsOpen) {
        NotificationsCard(
            notifications = notifications.value,
            unread = unreadNotifications.value,
            loading = notificationsLoading.value,
            error = notificationsError.value,
            onMarkRead = {
                sessionTokens.value?.let { tokens ->
                    scope.launch {
                        // Uses the tokens read at tap time; without a session the tap is ignored.
                        markNotificationsRead(
                            api, tokens, tokenStore, notificationsLoading, notificationsError, sessionTokens,
                            notifications, unreadNotifications
                        )
                    }
                }
            },
        )
    }

    // Read into a local so the null check below smart-casts it for the bonus and streak cards.
    val summary = accountSummary.value
    SummaryCard(summary, accountSummaryError, wallet.value)

    // The bonus and streak cards wait for a summary, while the summary card handles its own
    // loading and error.
    if (summary != null) {
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                if (summary.dailyBonusEnabled) {
                    // A cash amount that parses and is above zero picks the cash label. For
                    // example, "0.25" gives the cash label, while "0.00", blank or unparsable text
                    // gives the points-only label.
                    val cash = summary.dailyCareerBonusCashUsd.toBigDecimalOrNull()?.let { it > BigDecimal.ZERO } == true
                    Button(
                        onClick = {
                            sessionTokens.value?.let { tokens ->
                                scope.launch {
                                    claimDailyCareerBonus(
                                        api, tokens, context, context, dailyCareerBonusBusy, accountSummary, languageCode, wallet
                                    )
                                }
                            }
                        },
                        enabled = !dailyCareerBonusBusy.value,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(
                            stringResource(
                                when {
                                    // The busy label wins over both claim labels while the claim
                                    // runs.
                                    dailyCareerBonusBusy.value -> R.string.daily_bonus_claiming
                                    cash -> R.string.daily_career_bonus_claim
                                    else -> R.string.daily_career_bonus_claim_points_only
                                }
                            )
                        )
                    }
                } else {
                    Text(stringResource(R.string.daily_bonus_disabled), color = HomeMuted)
                }
            }
        }
        // The streak card appears only when the summary carries a streak.
        summary.dailyStreak?.let { streak ->
            StreakCard(streak, dailyStreakBusy.value) {
                sessionTokens.value?.let { tokens ->
                    scope.launch {
                        claimDailyStreak(api, tokens, context, context, dailyStreakBusy, languageCode, accountSummary, wallet)
                    }
                }
            }
        }
    }

    if (bannerUrl.isNotBlank()) AadsBanner(bannerUrl)
}

/**
 * The summary block has three states: summary, error or spinner. The wallet rows show whenever a
 * wallet is present, whichever of those states applies.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SummaryCard(summary: AccountSummary?, error: Boolean, wallet: WalletBalances?) {
    val scope = rememberCoroutineScope()
    val hintState = rememberTooltipState()
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(stringResource(R.string.account_summary_title), fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            if (summary != null) {
                Text(stringResource(R.string.earned_today, formatUsdMicros(summary.earnedTodayCents)), fontWeight = FontWeight.Bold)
                Text(stringResource(R.string.approved_today, summary.approvedTasksToday))
                // The level row falls back to a level-unavailable label but still shows the
                // points, e.g. 7.5 gives "7.5" and 12.0 gives "12".
                LabelValueRow(
                    summary.levelName?.let { stringResource(R.string.career_level, it) }
                        ?: stringResource(R.string.level_unavailable),
                    formatCareerPoints(summary.careerPoints),
                )
                // The next-level row needs a next level name; a missing point gap leaves its value
                // empty.
                summary.nextLevelName?.let { next ->
                    LabelValueRow(stringResource(R.string.next_level, next), summary.pointsToNextLevel?.let(::formatCareerPoints).orEmpty())
                }
                // The limit arrives as a dollar string and is moved six places to micros for
                // formatUsdMicros, e.g. "25.5" becomes 25 500 000 and shows "$25.50". Text that
                // does not parse is shown as it came.
                summary.dailyWithdrawalLimitUsd?.let { limit ->
                    val shown = limit.toBigDecimalOrNull()?.let { formatUsdMicros(it.movePointRight(6).toLong()) } ?: limit
                    Text(stringResource(R.string.daily_withdrawal_limit, shown), fontSize = 13.sp)
                }
                if (summary.vipActive) Text(stringResource(R.string.contest_vip_active), color = HomeDone, fontWeight = FontWeight.SemiBold)
            } else if (error) {
                Text(stringResource(R.string.account_summary_error), color = MaterialTheme.colorScheme.error)
            } else {
                CircularProgressIndicator()
            }
            if (wallet != null) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.wallet_available), fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    // The info icon beside the available balance opens the hint from a coroutine
                    // on this card's scope, using the tooltip state remembered with the card.
                    TooltipBox(
                        positionProvider = TooltipDefaults.rememberPlainTooltipPositionProvider(),
                        tooltip = { PlainTooltip { Text(stringResource(R.string.wallet_main_balance_hint)) } },
                        state = hintState,
                    ) {
                        IconButton(onClick = { scope.launch { showBalanceHintTooltip(hintState) } }) {
                            Icon(Icons.Filled.Info, contentDescription = stringResource(R.string.balance_hint_accessibility))
                        }
                    }
                    Text(formatUsdMicros(wallet.availableCents), fontWeight = FontWeight.Bold)
                }
                LabelValueRow(stringResource(R.string.wallet_advertising), formatUsdMicros(wallet.advertisingCents))
                LabelValueRow(stringResource(R.string.wallet_reserved), formatUsdMicros(wallet.reservedCents))
                LabelValueRow(stringResource(R.string.referral_wallet_title), formatUsdMicros(wallet.referralCents))
            }
        }
    }
}

/**
 * The label takes all the width the value leaves, so the value sits at the row's end.
 */
@Composable
private fun LabelValueRow(label: String, value: String) {
    Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
        Text(label, modifier = Modifier.weight(1f))
        Text(value)
    }
}

/**
 * Shows the streak's progress, day strip and rules. onClaim is its only action, and busy plus the
 * streak's flags decide whether that action is available.
 */
@Composable
private fun StreakCard(streak: DailyStreak, busy: Boolean, onClaim: () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            Text(stringResource(R.string.streak_title), fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            Text(stringResource(R.string.streak_subtitle), color = HomeMuted, fontSize = 13.sp)
            Text(stringResource(R.string.streak_days, streak.streakCount))
            Text(stringResource(R.string.streak_actions, "${streak.actionsDone}/${streak.actionsRequired}"))
            // Shown only while today is unclaimed and short of the target, e.g. 3 of 5 done shows
            // 2 remaining.
            if (!streak.claimedToday && streak.actionsDone < streak.actionsRequired) {
                Text(stringResource(R.string.streak_unlock, streak.actionsRequired - streak.actionsDone), color = HomeMuted, fontSize = 13.sp)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.fillMaxWidth()) {
                // Each day gets an equal share of the row; done days are green, and the current
                // one is bold and marked as today.
                streak.days.forEach { day ->
                    Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(day.day.toString(), fontWeight = if (day.current) FontWeight.Bold else FontWeight.Normal, color = if (day.done) HomeDone else Color.Unspecified)
                        Text(formatUsdMicros(day.rewardMicros), fontSize = 10.sp, color = if (day.done) HomeDone else HomeMuted)
                        if (day.current) Text(stringResource(R.string.streak_today), fontSize = 10.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
            // Once today is claimed, a claimed note replaces the button. Before that, the button
            // is enabled only when the streak is claimable and no claim is running.
            if (streak.claimedToday) {
                Text(stringResource(R.string.streak_claimed), color = HomeDone, fontWeight = FontWeight.SemiBold)
            } else {
                Button(onClick = onClaim, enabled = streak.claimable && !busy, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.streak_claim))
                }
            }
            Text(stringResource(R.string.streak_how), fontWeight = FontWeight.SemiBold)
            // The five rule lines are fixed texts shown in this order.
            listOf(
                R.string.streak_rule_actions,
                R.string.streak_rule_kinds,
                R.string.streak_rule_claim,
                R.string.streak_rule_reset,
                R.string.streak_rule_last,
            ).forEach { Text(stringResource(it), color = HomeMuted, fontSize = 13.sp) }
        }
    }
}

/**
 * Shows the notifications passed in; its only action is the mark-read callback.
 */
@Composable
private fun NotificationsCard(
    notifications: List<UserNotification>,
    unread: Int,
    loading: Boolean,
    error: Boolean,
    onMarkRead: () -> Unit,
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.notifications_title), fontSize = 18.sp, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                // Mark read is offered only with unread items and is disabled while a load runs.
                if (unread > 0) TextButton(onClick = onMarkRead, enabled = !loading) { Text(stringResource(R.string.notifications_mark_read)) }
            }
            if (loading) CircularProgressIndicator()
            if (error) Text(stringResource(R.string.notifications_error), color = MaterialTheme.colorScheme.error)
            // The empty note needs no items, no load running and no error; the items themselves
            // are listed in every state.
            if (notifications.isEmpty() && !loading && !error) Text(stringResource(R.string.notifications_empty), color = HomeMuted)
            notifications.forEach { note ->
                Column {
                    // Titles are bold while readAt is null; createdAt is shown as the raw string.
                    Text(note.title, fontWeight = if (note.readAt == null) FontWeight.Bold else FontWeight.Normal)
                    Text(note.body, fontSize = 14.sp)
                    Text(note.createdAt, color = HomeMuted, fontSize = 12.sp)
                }
            }
        }
    }
}

// The banner page in a WebView: the slot page is loaded once the view has its height, and only the
// ad page itself stays inside it.
@Composable
private fun AadsBanner(url: String) {
    // The client gets the lower-cased scheme and host, and the layout listener gets the URL
    // without its fragment along with the full URL.
    val page = Uri.parse(url)
    // The view spans the full width at a fixed 60 dp height.
    AndroidView(
        factory = { viewContext ->
            WebView(viewContext).apply {
                settings.javaScriptEnabled = true
                webViewClient = AadsWebViewClient(page.scheme.orEmpty().lowercase(), page.host.orEmpty().lowercase())
                viewTreeObserver.addOnGlobalLayoutListener(
                    AadsLayoutListener(this, page.buildUpon().fragment(null).build().toString(), url)
                )
            }
        },
        modifier = Modifier.fillMaxWidth().height(60.dp),
    )
}
