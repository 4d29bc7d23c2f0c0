/*
 * Renders the Referrals tab in two parts: the account's referral code, link and per-level counts
 * from the AccountSummary the caller already holds, and a list of referral contests fetched when
 * the section enters composition. The contest fetch goes through loadReferralContests, which is
 * handed the caller's loading, error, token and list states. This composable only reads those
 * states back, so the spinner, error line, empty notice and cards all follow whatever that loader
 * writes. Nothing here writes the summary, and while it is null the top part shows a loading line
 * instead.
 */
package com.cybetra.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// The Referrals section (code, link, levels, contests); SarApp's MainShell shows it.
@Composable
internal fun ReferralsSection(
    api: AuthApi,
    tokenStore: SecureTokenStore,
    sessionTokens: MutableState<ApiTokens?>,
    summary: AccountSummary?,
    referralContests: MutableState<List<ReferralContest>>,
    referralContestsLoading: MutableState<Boolean>,
    referralContestsError: MutableState<Boolean>,
) {
    // Keyed on Unit, so the load runs once each time the section enters composition. MainShell's
    // content composes only the selected section, so reopening the tab fetches again, but a token
    // change while the tab stays open does not rerun it.
    LaunchedEffect(Unit) {
        // Without a session nothing is fetched, and the loading and error flags keep whatever
        // values they had.
        val tokens = sessionTokens.value ?: return@LaunchedEffect
        loadReferralContests(api, tokens, tokenStore, referralContestsLoading, referralContestsError, sessionTokens, referralContests)
    }

    Text(stringResource(R.string.referrals_mobile_subtitle), color = Color(0xFF64748B), fontSize = 13.sp)
    // The caller passes accountSummary.value, so this branch turns into the card as soon as that
    // state is set.
    if (summary == null) {
        Text(stringResource(R.string.referrals_mobile_loading))
        CircularProgressIndicator()
    } else {
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(summary.referralCode, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                Text(stringResource(R.string.referrals_mobile_link), color = Color(0xFF64748B), fontSize = 13.sp)
                Text(summary.referralLink)
                Text(stringResource(R.string.referrals_mobile_direct, summary.directReferrals))
                Text(stringResource(R.string.referrals_mobile_verified, summary.verifiedReferrals))
                Text(stringResource(R.string.referrals_mobile_active, summary.activeReferrals))
            }
        }
        Text(stringResource(R.string.referrals_mobile_levels), fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        // Each level gets a heading row whose weighted label pushes the total to the right edge,
        // then a row of verified and active counts. An empty list shows the levels heading alone.
        summary.referralLevels.forEach { level ->
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(stringResource(R.string.referrals_mobile_level, level.level), fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                Text(level.total.toString(), fontWeight = FontWeight.SemiBold)
            }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(stringResource(R.string.referrals_mobile_verified, level.verified), color = Color(0xFF64748B), fontSize = 13.sp)
                Text(stringResource(R.string.referrals_mobile_active, level.active), color = Color(0xFF64748B), fontSize = 13.sp)
            }
        }
    }

    // The referral contests this account organizes or takes part in.
    Text(stringResource(R.string.category_referral_contest_hint), color = Color(0xFF64748B), fontSize = 13.sp)
    // The three status lines are independent, so loading and error can show together. The empty
    // notice appears only when neither flag is set and the list is empty.
    if (referralContestsLoading.value) CircularProgressIndicator()
    if (referralContestsError.value) Text(stringResource(R.string.contests_load_error), color = MaterialTheme.colorScheme.error)
    if (!referralContestsLoading.value && !referralContestsError.value && referralContests.value.isEmpty()) {
        Text(stringResource(R.string.contests_empty), color = Color(0xFF64748B))
    }
    // Cards are drawn from whatever list is held, even while loading or after an error, so an
    // earlier result stays visible under those lines.
    referralContests.value.forEach { contest ->
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(contest.title, fontWeight = FontWeight.SemiBold)
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Known role and status codes get localized labels, and any other code is
                    // shown as received. Both finished and completed map to the same completed
                    // label.
                    Text(
                        when (contest.role) {
                            "organizer" -> stringResource(R.string.contest_role_organizer)
                            "participant" -> stringResource(R.string.contest_role_participant)
                            else -> contest.role
                        },
                        fontSize = 13.sp,
                    )
                    Text(
                        when (contest.status) {
                            "active" -> stringResource(R.string.contest_status_active)
                            "finished", "completed" -> stringResource(R.string.contest_status_completed)
                            else -> contest.status
                        },
                        fontSize = 13.sp,
                    )
                }
                Text(stringResource(R.string.contest_ends_at, contest.endsAt), color = Color(0xFF64748B), fontSize = 13.sp)
                Row(modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.contest_prize_title), fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                    Text(formatUsdMicros(contest.prizeTotalCents), fontWeight = FontWeight.SemiBold)
                }
                contest.prizes.forEach { prize ->
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        Text(stringResource(R.string.contest_prize_place, prize.place), fontSize = 13.sp)
                        Text(formatUsdMicros(prize.prizeCents), fontSize = 13.sp)
                        // The winner text appears only for places that carry a winner name.
                        prize.winnerName?.let { Text(stringResource(R.string.contest_prize_winner, it), fontSize = 13.sp) }
                    }
                }
                // The standings heading is skipped when there are no standings, so no bare title
                // appears.
                if (contest.standings.isNotEmpty()) {
                    Text(stringResource(R.string.contest_standings_title), fontWeight = FontWeight.SemiBold)
                    contest.standings.forEach { standing ->
                        Text(
                            stringResource(R.string.contest_standing_line, standing.place, standing.username, standing.approvedTaskCount),
                            fontSize = 13.sp,
                        )
                    }
                }
            }
        }
    }
}
