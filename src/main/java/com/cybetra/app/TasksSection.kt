/*
 * Holds the task state shared with the Earn section (TaskWork) and draws the Tasks section. When
 * an attempt, its task and the detail flag are all set, the section is just TaskAttemptCard;
 * otherwise it shows a notice for any running attempt above a filterable, paged catalog. Each
 * search, filter or sort choice replaces work.filters and reloads page 1 through loadCatalog,
 * which queues every load behind the previous one, and load more asks for the page after
 * catalogPage. Tasks whose category is in SurfEarnCodes are not started here but handed to
 * onEarnPart, while the rest go through work.start. Each resume of the lifecycle owner reads the
 * active attempt from the server again.
 */
package com.cybetra.app

import android.content.Context
import android.icu.text.MeasureFormat
import android.icu.util.Measure
import android.icu.util.MeasureUnit
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// The Earn section's surfing, autosurf, YouTube, YouTube actions and video parts (SurfEarnPart).
internal val SurfEarnCodes = setOf("surfing", "auto_surfing", "youtube", "youtube_actions", "video")

// The task states SarApp holds, handed to the Earn and Tasks sections together.
internal class TaskWork(
    val api: AuthApi,
    val tokenStore: SecureTokenStore,
    val sessionTokens: MutableState<ApiTokens?>,
    val languageCode: MutableState<String>,
    val earningCategories: MutableState<List<EarningCategory>>,
    val categoriesLoadError: MutableState<Boolean>,
    val taskTypeCategories: MutableState<List<TaskTypeCategory>>,
    val filters: MutableState<TaskCatalogFilters>,
    val catalogPage: MutableState<Int>,
    val tasks: MutableState<List<EarningTask>>,
    val taskCatalogItems: MutableState<List<EarningTask>>,
    val taskCatalogHasMore: MutableState<Boolean>,
    val tasksLoading: MutableState<Boolean>,
    val tasksLoadError: MutableState<Boolean>,
    val taskHistory: MutableState<List<ReviewedTaskAttempt>>,
    val selectedTask: MutableState<EarningTask?>,
    val activeAttempt: MutableState<TaskAttempt?>,
    val taskDetailVisible: MutableState<Boolean>,
    val attachmentAttemptId: MutableState<Long?>,
    val attachmentIds: MutableState<List<Long>>,
    val taskMessage: MutableState<String?>,
    val wallet: MutableState<WalletBalances?>,
    val accountSummary: MutableState<AccountSummary?>,
    val letterCompletionEvent: MutableState<Int>,
    val autoSurfing: MutableState<Boolean>,
) {
    // Created here rather than passed in; TaskAttemptCard and the catalog cards read it to disable
    // their buttons.
    val taskBusy = mutableStateOf(false)
    // The newest catalog load job, which the next load waits on.
    private var catalogLoad: Job? = null

    // Loads a catalog page with the current filters; the page counts once it has loaded. Loads run
    // one after another, so the last filter asked for is the one shown.
    fun loadCatalog(scope: CoroutineScope, page: Int) {
        // The previous job is captured before it is replaced and joined inside the new one: if
        // sort A and then sort B are tapped quickly, B starts only after A ends, so B's items are
        // the ones left shown.
        val previous = catalogLoad
        catalogLoad = scope.launch {
            previous?.join()
            // A session that ended while the load was queued drops it without a message.
            val tokens = sessionTokens.value ?: return@launch
            loadTaskCatalog(
                page, api, tokens, tokenStore, filters.value, tasksLoading, tasksLoadError, sessionTokens, languageCode,
                taskCatalogItems, taskCatalogHasMore
            )
            // catalogPage only counts pages that loaded: if page 3 fails it stays at 2, and load
            // more asks for page 3 again.
            if (!tasksLoadError.value) catalogPage.value = page
        }
    }

    // Task types, where the session's load did not bring them (Earn and Tasks both show them).
    suspend fun loadTaskTypes() {
        // Skips the request when types are already there; an empty answer leaves the list empty,
        // so a later call asks again.
        if (taskTypeCategories.value.isNotEmpty()) return
        // A failed request is swallowed, and the type row then offers only the "all" choice.
        runCatching { api.taskTypeCategories(languageCode.value) }.onSuccess { taskTypeCategories.value = it }
    }
}

/**
 * Sort codes sent in the filters, paired with their labels, in the order the chips appear.
 */
private val TaskSorts = listOf(
    "newest" to R.string.task_sort_newest,
    "reward" to R.string.task_sort_reward,
    "reward_asc" to R.string.task_sort_reward_low,
    "time" to R.string.task_sort_time,
)

// A time limit in minutes, in the app's language.
@Composable
internal fun minutesText(minutes: Int): String =
    MeasureFormat.getInstance(LocalConfiguration.current.locales[0], MeasureFormat.FormatWidth.SHORT)
        .format(Measure(minutes, MeasureUnit.MINUTE))

// The Tasks section (task catalog and the task at work); SarApp's MainShell shows it.
@Composable
internal fun TasksSection(work: TaskWork, onEarnPart: (String) -> Unit) {
    // The same scope runs catalog loads and task starts, so their jobs are cancelled when this
    // section leaves the composition.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current

    LaunchedEffect(Unit) {
        // Page 1 is loaded only when no page has loaded yet, so coming back to the section keeps
        // the catalog and its filters; loadCatalog only launches, so the type load starts at once.
        if (work.catalogPage.value == 0) work.loadCatalog(scope, 1)
        work.loadTaskTypes()
    }
    // Back in the app (or in this section): the active attempt is read again.
    DisposableEffect(lifecycleOwner) {
        // Called for every lifecycle event, but only ON_RESUME with a session refreshes the
        // attempt.
        val observer = LifecycleEventObserver { _, event ->
            val tokens = work.sessionTokens.value
            if (event == Lifecycle.Event.ON_RESUME && tokens != null) {
                scope.launch {
                    refreshActiveAttempt(
                        work.api, tokens, work.tokenStore, context, work.taskBusy, work.sessionTokens, work.languageCode,
                        work.activeAttempt, work.selectedTask, work.taskDetailVisible, work.attachmentAttemptId,
                        work.attachmentIds, work.taskMessage
                    )
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // The observer is removed when the effect is disposed or the owner changes, so an old
        // owner no longer triggers refreshes.
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    val attempt = work.activeAttempt.value
    val task = work.selectedTask.value
    // All three must hold for the full card; with the detail flag off, a running attempt only gets
    // the notice card above the catalog.
    if (attempt != null && task != null && work.taskDetailVisible.value) {
        TaskAttemptCard(work, task, attempt)
        return
    }
    work.taskMessage.value?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
    if (attempt != null && task != null) {
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(stringResource(R.string.attempt_active_notice))
                Text(task.title, fontWeight = FontWeight.SemiBold)
                // Continue sends surf-type tasks to the Earn section and reopens the card for the
                // others by setting the detail flag.
                Button(onClick = {
                    if (task.categoryCode in SurfEarnCodes) onEarnPart(task.categoryCode) else work.taskDetailVisible.value = true
                }) { Text(stringResource(R.string.attempt_continue)) }
            }
        }
    }
    TaskCatalog(work, scope, onEarnPart)
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun TaskCatalog(work: TaskWork, scope: CoroutineScope, onEarnPart: (String) -> Unit) {
    val context = LocalContext.current
    val filters = work.filters.value
    // Remembered without a key, so typing changes only this local text and the catalog stays as it
    // is until the search button applies it.
    val query = remember { mutableStateOf(filters.query) }
    val busy = work.tasksLoading.value
    // Any filter change resets the catalog to page 1.
    fun apply(next: TaskCatalogFilters) {
        work.filters.value = next
        work.loadCatalog(scope, 1)
    }

    OutlinedTextField(
        value = query.value,
        onValueChange = { query.value = it },
        label = { Text(stringResource(R.string.task_catalog_search)) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
    )
    Button(onClick = { apply(work.filters.value.copy(query = query.value)) }) {
        Text(stringResource(R.string.task_catalog_search_button))
    }
    // Work categories: the earning categories whose tasks the catalog shows.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        FilterChoice(stringResource(R.string.category_all), filters.categoryId == null) {
            // Builds on work.filters.value instead of the captured filters, so the newest other
            // choices are kept.
            apply(work.filters.value.copy(categoryId = null))
        }
        // Surf-type categories are left out of the catalog filter, since their tasks are started
        // from the Earn section.
        work.earningCategories.value.filter { it.code !in SurfEarnCodes }.forEach { category ->
            FilterChoice(category.name, filters.categoryId == category.id) {
                apply(work.filters.value.copy(categoryId = category.id))
            }
        }
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        FilterChoice(stringResource(R.string.task_type_all), filters.taskType == null) {
            apply(work.filters.value.copy(taskType = null))
        }
        work.taskTypeCategories.value.forEach { type ->
            FilterChoice(type.name, filters.taskType == type.code) { apply(work.filters.value.copy(taskType = type.code)) }
        }
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        TaskSorts.forEach { (sort, label) ->
            FilterChoice(stringResource(label), filters.sort == sort) { apply(work.filters.value.copy(sort = sort)) }
        }
    }
    if (work.tasksLoadError.value) Text(stringResource(R.string.tasks_load_error), color = MaterialTheme.colorScheme.error)
    val items = work.taskCatalogItems.value
    // The empty text needs a finished load without error; with a category chosen it names the
    // category case instead of the plain empty text.
    if (items.isEmpty() && !busy && !work.tasksLoadError.value) {
        Text(stringResource(if (filters.categoryId != null) R.string.category_no_tasks else R.string.tasks_empty))
    }
    items.forEach { task ->
        TaskCatalogCard(task, enabled = !work.taskBusy.value && work.activeAttempt.value == null) {
            if (task.categoryCode in SurfEarnCodes) onEarnPart(task.categoryCode) else scope.launch { work.start(context, task) }
        }
    }
    if (busy) {
        CircularProgressIndicator()
        // The loading-more line appears once any page has loaded, which includes reloading page 1
        // after a filter change.
        if (work.catalogPage.value > 0) Text(stringResource(R.string.task_catalog_loading_more))
    } else if (work.taskCatalogHasMore.value) {
        // Asks for the page after the last loaded one: catalogPage 2 requests page 3.
        OutlinedButton(onClick = { work.loadCatalog(scope, work.catalogPage.value.coerceAtLeast(1) + 1) }) {
            Text(stringResource(R.string.task_catalog_load_more))
        }
    }
}

@Composable
private fun FilterChoice(label: String, selected: Boolean, onClick: () -> Unit) {
    // The chosen option is drawn as a filled button and the others as outlined ones.
    if (selected) {
        Button(onClick = onClick) { Text(label, fontSize = 12.sp) }
    } else {
        OutlinedButton(onClick = onClick) { Text(label, fontSize = 12.sp) }
    }
}

@Composable
private fun TaskCatalogCard(task: EarningTask, enabled: Boolean, onStart: () -> Unit) {
    // A mouse over the card lifts it.
    val hovered = remember(task.id) { mutableStateOf(false) }
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .pointerInput(task.id) { awaitPointerEventScope { trackTaskCardHover(hovered) } },
        elevation = CardDefaults.cardElevation(defaultElevation = if (hovered.value) 6.dp else 1.dp),
    ) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(task.title, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                if (task.isTest) Text(stringResource(R.string.test_task_badge), color = Color(0xFFB45309), fontSize = 12.sp)
            }
            Text(task.categoryName, color = Color(0xFF64748B), fontSize = 12.sp)
            Text(stringResource(R.string.task_reward, formatUsdMicros(task.rewardCents)))
            Text(stringResource(R.string.task_duration, minutesText(task.timeLimitMinutes)), fontSize = 13.sp)
            task.availableSlots?.let { Text(stringResource(R.string.task_slots_remaining, it), fontSize = 13.sp) }
            // Any execution mode other than "repeatable" is labeled single use.
            Text(
                stringResource(if (task.executionMode == "repeatable") R.string.task_repeatable else R.string.task_single_use),
                fontSize = 13.sp,
            )
            // Each quiz line appears only when the task carries that value.
            task.testQuestionCount?.let { Text(stringResource(R.string.quiz_catalog_questions, it), fontSize = 13.sp) }
            task.testPassingScore?.let { Text(stringResource(R.string.quiz_catalog_pass_score, it), fontSize = 13.sp) }
            task.testMaxAttempts?.let { Text(stringResource(R.string.quiz_catalog_attempts, it), fontSize = 13.sp) }
            Button(onClick = onStart, enabled = enabled) { Text(stringResource(R.string.task_start)) }
        }
    }
}

