/*
 * Shows the signed-in user's contests in one Compose screen. It has a tabbed list, a per-contest
 * detail view with a countdown, and a paged leaderboard. A polling effect re-fetches through
 * api.administrationContestData every 30 seconds. It restarts whenever the token, tab, selected
 * id, refresh counter or language changes. The `selected` id decides both which route is polled
 * and which half of the layout is drawn. Every new `detail` object restarts a one-second countdown
 * effect. The standings, cursor and error holders are kept as MutableState objects so the "Load
 * more" coroutine can receive them alongside the local delegates.
 */
package com.cybetra.app

import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.math.BigDecimal
import java.time.Instant
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reads each element with getJSONObject in index order, so an empty array gives an empty list and
 * a non-object element throws JSONException.
 */
internal fun contestRows(array: JSONArray): List<JSONObject> =
    List(array.length()) { index -> array.getJSONObject(index) }

/**
 * Prefers the preformatted text field and falls back to the raw field when the text is blank or
 * the literal "null". For example {"score":12.5,"score_text":""} with keys "score"/"score_text"
 * yields "12.5"; if both are missing, optString yields an empty string.
 */
private fun points(obj: JSONObject, rawKey: String, textKey: String): String =
    obj.optString(textKey).takeIf { it.isNotBlank() && it != "null" } ?: obj.optString(rawKey)

/**
 * Treats the value as cents with scale 2, so 12345 becomes "$123.45" and -5 becomes "$-0.05";
 * toPlainString keeps the result out of exponent notation.
 */
private fun contestMoney(minor: Long): String =
    "\$" + BigDecimal.valueOf(minor, 2).toPlainString()

/**
 * A "Z"-suffixed value is parsed as an ISO instant; anything else must match "yyyy-MM-dd HH:mm:ss"
 * and is read as UTC. Any parse failure, including an empty string, collapses to 0 through
 * runCatching.
 */
private fun contestUtc(value: String): Long = runCatching {
    if (value.endsWith("Z")) Instant.parse(value).toEpochMilli()
    else java.time.LocalDateTime.parse(value, java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))
        .toInstant(java.time.ZoneOffset.UTC).toEpochMilli()
}.getOrDefault(0L)

// Picks the Ukrainian, English or Russian text for the given language code.
private fun localized(languageCode: String, uk: String, en: String, ru: String): String =
    if (languageCode == "en") en else if (languageCode == "ru") ru else uk

/**
 * Renders a contest list for the active, upcoming, history or rewards tab, or the detail of one
 * contest when `selected` is non-null. Data arrives only from the polling effect and the "Load
 * more" action. Without an access token nothing is fetched, and the list shows its empty message.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AdministrationContestsScreen(api: AuthApi, accessToken: String?, languageCode: String, onBack: () -> Unit) {
    // Fixed palette: accent for actions and amounts, ink for headings, muted for secondary text.
    val accent = Color(0xFF11996C)
    val ink = Color(0xFF172C40)
    val muted = Color(0xFF5F7488)
    // Holds one of the chip values; it is also interpolated into the contest query for tabs other
    // than history and rewards.
    var tab by remember { mutableStateOf("active") }
    // Null shows the list; a contest id shows its detail. As a key of the polling effect, changing
    // it cancels the current loop and fetches at once.
    var selected by remember { mutableStateOf<Long?>(null) }
    var rows by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var detail by remember { mutableStateOf<JSONObject?>(null) }
    var statistics by remember { mutableStateOf<JSONObject?>(null) }
    // Both the delegate and the holder are kept so the holder can be passed to loadMoreStandings
    // while the composable reads the plain value.
    val standingsState = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var standings by standingsState
    val cursorState = remember { mutableStateOf<String?>(null) }
    var cursor by cursorState
    var loading by remember { mutableStateOf(false) }
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    // Its value is never read; incrementing it only changes a key of the polling effect, which
    // forces an immediate reload.
    var refresh by remember { mutableIntStateOf(0) }
    // Seconds left until the contest ends, recomputed every second by the countdown effect.
    var remaining by remember { mutableLongStateOf(0L) }
    val scope = rememberCoroutineScope()
    // The system back gesture only clears `selected`, while the on-screen back button also clears
    // `detail`.
    BackHandler { if (selected != null) selected = null else onBack() }
    // Any key change cancels the running loop, including a pending delay, and starts over with a
    // fresh fetch.
    LaunchedEffect(accessToken, tab, selected, refresh, languageCode) {
        val token = accessToken ?: return@LaunchedEffect
        // Fetches, then waits 30 seconds; the delay is cancellable, so key changes take effect
        // immediately.
        while (isActive) {
            loading = true
            try {
                // With a contest selected, only its detail and first leaderboard page are polled;
                // the list branch below runs only when nothing is selected.
                selected?.let { selectedId ->
                    val data = api.administrationContestData(route = "contests/$selectedId?locale=$languageCode", accessToken = token)
                    detail = data
                    val board = data.optJSONObject("leaderboard") ?: JSONObject()
                    standings = contestRows(board.optJSONArray("items") ?: JSONArray())
                    // A blank or "null" cursor means there are no further pages, which hides the
                    // "Load more" button.
                    cursor = board.optString("next_cursor").takeIf { it.isNotBlank() && it != "null" }
                } ?: run {
                    // For example, tab "active" with language "en" gives
                    // "contests?tab=active&locale=en", while the rewards route carries no locale.
                    val endpoint = when (tab) {
                        "history" -> "contests/history?locale=$languageCode"
                        "rewards" -> "contests/my-rewards"
                        else -> "contests?tab=$tab&locale=$languageCode"
                    }
                    val data = api.administrationContestData(route = endpoint, accessToken = token)
                    rows = contestRows(data.optJSONArray("items") ?: JSONArray())
                    // Fetched after the rows on every list poll; if the rows request throws,
                    // statistics keep their previous value.
                    statistics = api.administrationContestData(route = "contests/my-statistics", accessToken = token)
                }
                error = null
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Exception) {
                // Earlier rows, detail and standings are left in place, which is why the message
                // warns that saved data may be outdated.
                error = localized(languageCode,
                    "Не вдалося оновити. Збережені дані можуть бути застарілими.",
                    "Could not refresh. Saved data may be outdated.",
                    "Не удалось обновить. Сохранённые данные могут быть устаревшими.")
            } finally {
                // Runs on success, failure and cancellation alike, so the progress bar never stays
                // on after a restart.
                loading = false
            }
            delay(30_000)
        }
    }
    // Each poll stores a new JSONObject, so this effect restarts and rebases the countdown on the
    // latest server_time.
    LaunchedEffect(detail) {
        val current = detail ?: return@LaunchedEffect
        val server = contestUtc(current.optString("server_time"))
        val end = contestUtc(current.optString("end_at"))
        val startTick = SystemClock.elapsedRealtime()
        while (isActive) {
            // Uses the server's clock plus monotonic elapsed time, so the device clock does not
            // affect it. For example, end minus server is 90_500 ms; after 1_200 ms it shows
            // 89_300 / 1000 = 89 seconds, and it never goes below zero.
            remaining = ((end - server - (SystemClock.elapsedRealtime() - startTick)) / 1000).coerceAtLeast(0)
            delay(1_000)
        }
    }

    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.CenterVertically) {
            // Clearing `detail` as well keeps a later selection from briefly showing the previous
            // contest.
            TextButton({ if (selected != null) { selected = null; detail = null } else onBack() }) {
                Text(localized(languageCode, "← Назад", "← Back", "← Назад"), color = accent)
            }
            // Disabled while a fetch is running, so taps cannot stack restarts of the polling
            // effect.
            TextButton({ refresh++ }, enabled = !loading) {
                Text(localized(languageCode, "Оновити", "Refresh", "Обновить"), color = accent)
            }
        }
        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth(), color = accent)
        error?.let { Text(it, color = Color(0xFFA44B31), fontSize = 12.sp) }
        // List mode: tab chips, summary statistics and one card per row.
        if (selected == null) {
            Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), Arrangement.spacedBy(8.dp), Alignment.Top) {
                // Switching a tab empties the rows at once, so cards from the old tab are not
                // shown under the new tab's chip.
                listOf(
                    "active" to localized(languageCode, "Активні", "Active", "Активные"),
                    "upcoming" to localized(languageCode, "Майбутні", "Upcoming", "Будущие"),
                    "history" to localized(languageCode, "Завершені", "Completed", "Завершённые"),
                    "rewards" to localized(languageCode, "Мої нагороди", "My rewards", "Мои награды"),
                ).forEach { (value, label) -> FilterChip(tab == value, { tab = value; rows = emptyList() }, { Text(label) }) }
            }
            statistics?.let {
                Text(
                    localized(languageCode, "Участей", "Entries", "Участий") + ": ${it.optLong("participations")} · " +
                        localized(languageCode, "Нагород", "Awards", "Наград") + ": ${it.optLong("awards")}",
                    color = muted, fontSize = 12.sp,
                )
            }
            // Hidden while loading, so the empty message does not flash during a tab switch.
            if (rows.isEmpty() && !loading) Text(localized(languageCode, "Поки немає конкурсів у цій вкладці.", "No contests in this tab yet.", "В этой вкладке пока нет конкурсов."), color = muted)
            rows.forEach { item ->
                Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), color = Color.White, tonalElevation = 1.dp) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("🏆 ${item.optString("name")}", color = ink, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                        // Reward rows have a different shape from contest rows: place, reward,
                        // payout status and transaction instead of fund and participants.
                        if (tab == "rewards") {
                            val rewardType = item.optString("reward_type")
                            // VIP rewards are shown in days; every other reward type is shown as
                            // an amount credited to a balance.
                            val rewardValue = if (rewardType == "vip") {
                                "VIP ${item.optInt("vip_days")} " +
                                    localized(languageCode, "днів", "days", "дней")
                            } else {
                                // Only "advertising" maps to the advertising balance; any other or
                                // missing type is labelled as the main balance.
                                val target = when (rewardType) {
                                    "advertising" -> localized(languageCode, "Рекламний баланс", "Advertising balance", "Рекламный баланс")
                                    else -> localized(languageCode, "Основний баланс", "Main balance", "Основной баланс")
                                }
                                "${contestMoney(item.optLong("amount_minor"))} · $target"
                            }
                            Text("#${item.optInt("place")} · $rewardValue",
                                color = accent, fontWeight = FontWeight.Bold)
                            Text("${item.optString("end_at")} UTC · ${item.optString("status")}", color = muted, fontSize = 12.sp)
                            // isNull is true for both a missing key and JSON null, so the
                            // transaction line appears only when an id is present.
                            if (!item.isNull("wallet_transaction_id")) {
                                Text(
                                    localized(languageCode, "Операція", "Transaction", "Операция") +
                                        " #${item.optString("wallet_transaction_id")}",
                                    color = muted, fontSize = 12.sp,
                                )
                            }
                            Text(
                                localized(languageCode, "Результат", "Score", "Результат") +
                                    ": ${item.optString("final_score")}",
                                color = muted, fontSize = 12.sp,
                            )
                            // Reward rows identify their contest by contest_id, whereas contest
                            // rows use id. Clearing detail leaves the detail pane empty until the
                            // first fetch for the new id completes.
                            TextButton({ selected = item.optLong("contest_id"); detail = null }) { Text(localized(languageCode, "Результати", "Results", "Результаты"), color = accent) }
                        } else {
                            Text(item.optString("description"), color = muted, fontSize = 13.sp)
                            Text("${contestMoney(item.optLong("prize_fund_minor"))} · ${contestStatus(languageCode, item.optString("status"))}", color = accent, fontWeight = FontWeight.Bold)
                            Text(localized(languageCode, "Завершення", "Ends", "Завершение") + ": ${item.optString("end_at")} UTC", color = muted, fontSize = 12.sp)
                            Text(localized(languageCode, "Учасників", "Participants", "Участников") + ": ${item.optInt("participants")}", color = muted, fontSize = 12.sp)
                            // A missing "me" object becomes an empty one, so the position shows
                            // "—" instead of failing.
                            val me = item.optJSONObject("me") ?: JSONObject()
                            Text(localized(languageCode, "Призових місць", "Prize places", "Призовых мест") + ": ${item.optInt("prize_places")} · " + localized(languageCode, "Моє місце", "My position", "Моё место") + ": ${if (me.isNull("position")) "—" else me.optString("position")}", color = muted, fontSize = 12.sp)
                            Button({ selected = item.optLong("id"); detail = null }, colors = ButtonDefaults.buttonColors(containerColor = accent)) { Text(localized(languageCode, "Детальніше", "Details", "Подробнее")) }
                        }
                    }
                }
            }
        } else detail?.let { value ->
            Text(value.optString("name"), color = ink, fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text(value.optString("description"), color = muted)
            // A missing rules_text array renders no bullet lines.
            val rules = value.optJSONArray("rules_text") ?: JSONArray()
            for (index in 0 until rules.length()) Text("• ${rules.optString(index)}", color = muted, fontSize = 12.sp)
            Text("${contestMoney(value.optLong("prize_fund_minor"))} · ${contestStatus(languageCode, value.optString("status"))}", color = accent, fontWeight = FontWeight.Bold)
            // Breaks the seconds into parts; for example, 93_784 seconds shows as 1 day 2h 3m 4s.
            val contestDays = remaining / 86400
            val contestHours = remaining / 3600 % 24
            val contestMinutes = remaining / 60 % 60
            val contestSeconds = remaining % 60
            Text("${contestDays} ${localized(languageCode, "дн.", "days", "дн.")} ${contestHours}h ${contestMinutes}m ${contestSeconds}s", color = muted)
            Text(localized(languageCode, "Участь автоматична після підтвердженої оплаченої дії. Рейтинг попередній до завершення перевірки.", "Entry is automatic after a verified paid action. Rankings remain provisional until review is complete.", "Участие автоматическое после подтверждённого оплаченного действия. Рейтинг предварительный до завершения проверки."), color = muted, fontSize = 12.sp)
            // Contest types whose "minimum" is a cents amount, formatted with contestMoney; for
            // other types the minimum is printed as the raw string.
            val numericContests = setOf(
                "earning_leader", "advertiser_leader", "ad_surf", "ad_autosurf",
                "ad_youtube", "ad_tasks", "ad_mail", "ad_tests", "ad_video",
                "ad_app", "ad_broad", "ad_steady",
            )
            val criteria = value.optJSONObject("rules") ?: JSONObject()
            val contestType = value.optString("contest_type")
            // The label depends on the type independently of the money set. "earning_leader" gets
            // the generic "Minimum result" label but is still formatted as money.
            Text("${when (contestType) {
                "referral_magnet" -> localized(languageCode, "Мінімум активних рефералів", "Minimum active referrals", "Минимум активных рефералов")
                "ad_app", "ad_broad", "ad_tasks", "ad_tests", "ad_video", "ad_mail", "ad_surf", "ad_youtube", "advertiser_leader", "ad_steady", "ad_autosurf" -> localized(languageCode, "Мінімальні витрати", "Minimum spend", "Минимальные расходы")
                else -> localized(languageCode, "Мінімальний результат", "Minimum result", "Минимальный результат")
            }}: ${if (contestType in numericContests) contestMoney(criteria.optLong("minimum")) else criteria.optString("minimum")}", color = ink)
            // Missing criteria read as 0 through optInt, so each extra requirement line appears
            // only when it is positive.
            if (criteria.optInt("formats_minimum") > 0) Text(localized(languageCode, "Мінімум форматів", "Minimum formats", "Минимум форматов") + ": ${criteria.optInt("formats_minimum")}", color = muted)
            if (criteria.optInt("days_minimum") > 0) Text(localized(languageCode, "Мінімум днів", "Minimum days", "Минимум дней") + ": ${criteria.optInt("days_minimum")}", color = muted)
            if (criteria.optInt("categories_minimum") > 0) Text(localized(languageCode, "Мінімум категорій", "Minimum categories", "Минимум категорий") + ": ${criteria.optInt("categories_minimum")}", color = muted)
            val me = value.optJSONObject("me") ?: JSONObject()
            Text(localized(languageCode, "Мій результат", "My result", "Мой результат") + ": ${points(me, "score", "score_text")} · #${if (me.isNull("position")) "—" else me.optString("position")}", color = ink, fontWeight = FontWeight.Bold)
            // Absent qualification data is treated as not qualified, which shows the warning text
            // and colour.
            val qualified = me.optBoolean("qualified", false)
            Text(if (qualified) localized(languageCode, "Мінімальний поріг виконано — ви допущені до призу.", "Minimum threshold met — you qualify for a prize.", "Минимальный порог выполнен — вы допущены к призу.") else localized(languageCode, "Мінімальний поріг ще не виконано — приз поки недоступний.", "Minimum threshold not met yet — no prize eligibility for now.", "Минимальный порог пока не выполнен — приз пока недоступен."), color = if (qualified) Color(0xFF15803D) else Color(0xFF9A6700), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            // A null or missing gap shows "—"; otherwise the text form is preferred over the raw
            // number.
            Text(localized(languageCode, "Відставання від наступного місця", "Gap to next position", "Отставание от следующего места") + ": ${if (me.isNull("gap_to_next")) "—" else points(me, "gap_to_next", "gap_to_next_text")}", color = muted, fontSize = 12.sp)
            for (prize in contestRows(me.optJSONArray("potential_prizes") ?: JSONArray())) Text(localized(languageCode, "Потенційний приз", "Potential prize", "Потенциальный приз") + ": ${contestMoney(prize.optLong("amount_minor"))}", color = accent)
            Text(localized(languageCode, "Призові місця", "Prizes", "Призовые места"), color = ink, fontWeight = FontWeight.Bold)
            // Each prize row uses the same VIP-or-balance formatting as the reward cards in list
            // mode.
            for (prize in contestRows(value.optJSONArray("prizes") ?: JSONArray())) Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
                Text("#${prize.optInt("place")}", color = ink)
                val rewardType = prize.optString("reward_type")
                val rewardValue = if (rewardType == "vip") {
                    "VIP ${prize.optInt("vip_days")} " +
                        localized(languageCode, "днів", "days", "дней")
                } else {
                    val target = when (rewardType) {
                        "advertising" -> localized(languageCode, "Рекламний баланс", "Advertising balance", "Рекламный баланс")
                        else -> localized(languageCode, "Основний баланс", "Main balance", "Основной баланс")
                    }
                    "${contestMoney(prize.optLong("amount_minor"))} · $target"
                }
                Text(rewardValue, color = accent)
            }
            HorizontalDivider()
            Text(localized(languageCode, "Рейтинг ТОП-100", "Top 100", "Рейтинг ТОП-100"), color = ink, fontWeight = FontWeight.Bold)
            // Renders the first page from the poll plus any pages added by "Load more". The next
            // poll replaces this list with the first page again.
            standings.forEach { row -> Row(Modifier.fillMaxWidth().background(Color.White).padding(10.dp), Arrangement.SpaceBetween, Alignment.Top) { Text("#${row.optInt("position")} ${row.optString("username")}", Modifier.weight(1f), color = ink); Text(points(row, "score", "score_text"), color = accent, fontWeight = FontWeight.Bold) } }
            // The button needs both a cursor and a token; if either is null, the leaderboard shows
            // no paging control.
            cursor?.let { token -> accessToken?.let { validToken ->
                TextButton({
                    // Runs in the screen's scope, apart from the polling loop, so it is neither
                    // restarted nor cancelled by a poll; appends the next leaderboard page.
                    scope.launch { loadMoreStandings(api, validToken, value, token, standingsState, cursorState, languageCode, errorState) }
                }) { Text(localized(languageCode, "Показати ще", "Load more", "Показать ещё"), color = accent) }
            } }
        }
    }
}

/**
 * Maps known status codes to localized labels and shows any unknown code as it was received.
 */
private fun contestStatus(languageCode: String, code: String): String = when (code) {
    "active" -> localized(languageCode, "Активний", "Active", "Активный")
    "scheduled" -> localized(languageCode, "Майбутній", "Upcoming", "Будущий")
    "completed" -> localized(languageCode, "Завершений", "Completed", "Завершён")
    "cancelled" -> localized(languageCode, "Скасований", "Cancelled", "Отменён")
    "calculating" -> localized(languageCode, "Очікуємо пізні підтвердження", "Waiting for late approvals", "Ожидаем поздние подтверждения")
    "review" -> localized(languageCode, "Перевірка результатів", "Results under review", "Проверка результатов")
    "payout_pending" -> localized(languageCode, "Очікується виплата", "Payout pending", "Ожидается выплата")
    "payout_failed" -> localized(languageCode, "Виплата очікує повторної обробки", "Payout retry pending", "Ожидается повтор выплаты")
    else -> code
}
