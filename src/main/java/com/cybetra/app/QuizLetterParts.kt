/*
 * Renders the quiz and letter steps of a task attempt and sends their answers. Both parts read
 * tokens and the busy flag from the shared TaskWork and disable their controls while a request
 * runs. To conclude the attempt, they pass many shared states to submitQuizAttempt or
 * submitLetterAnswer. The quiz saves its answers through saveQuizProgress after every change,
 * while the letter holds its answer locally until a button is pressed. Both parts render nothing
 * when the task has no interaction.
 */
package com.cybetra.app

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * A selected choice is a filled button and an unselected one is outlined, so one control shows
 * both the option and whether it is picked.
 */
@Composable
private fun Choice(label: String, selected: Boolean, enabled: Boolean, onClick: () -> Unit) {
    if (selected) {
        Button(onClick = onClick, enabled = enabled, modifier = Modifier.fillMaxWidth()) { Text(label) }
    } else {
        OutlinedButton(onClick = onClick, enabled = enabled, modifier = Modifier.fillMaxWidth()) { Text(label) }
    }
}

// A quiz: the material, one answer per question (saved as it is given), then the submit.
@Composable
internal fun QuizPart(work: TaskWork, task: EarningTask, attempt: TaskAttempt) {
    val interaction = task.interaction ?: return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val busy = work.taskBusy.value
    val questions = interaction.questions
    // Unanswered questions hold JSON null; saved answers come back with the reopened attempt.
    val answers = remember(attempt.id) {
        val saved = attempt.interactionProgress?.quizAnswers.orEmpty()
        // One slot per question holds the saved answer at that position or else JSON null, e.g.
        // three questions with two saved answers give [a, b, null]. The list resets only when the
        // attempt id changes.
        mutableStateOf(List<Any>(questions.size) { saved.getOrNull(it) ?: JSONObject.NULL })
    }
    // Replaces the list with a copy so the state change is seen, and takes the snapshot before the
    // launch so each save sends the answers as of that tap. Without tokens the answer is still
    // shown but not saved.
    fun answer(index: Int, value: Any) {
        answers.value = answers.value.toMutableList().also { it[index] = value }
        val tokens = work.sessionTokens.value ?: return
        val snapshot = answers.value
        scope.launch { saveQuizProgress(work.api, tokens, attempt.id, snapshot) }
    }

    if (interaction.educationalText.isNotBlank()) Text(interaction.educationalText)
    interaction.additionalUrls.forEach { Text(it, color = Color(0xFF2563EB), fontSize = 13.sp) }
    Text(stringResource(R.string.quiz_pass_threshold, interaction.minimumCorrectPercent), fontSize = 13.sp)
    (attempt.quizAttemptsRemaining ?: attempt.interactionProgress?.quizAttemptsRemaining)?.let {
        // The attempt's own remaining count is used first and the saved progress supplies it
        // otherwise; without either, the line is hidden.
        Text(stringResource(R.string.quiz_attempts_remaining, it), fontSize = 13.sp)
    }
    questions.forEachIndexed { index, question ->
        Text(stringResource(R.string.quiz_question_number, index + 1), fontWeight = FontWeight.SemiBold)
        Text(question.question)
        if (question.hint.isNotBlank()) Text(question.hint, fontSize = 13.sp, color = Color(0xFF64748B))
        val given = answers.value[index]
        // "multiple_choice" keeps a list of picked strings, any other question with choices keeps
        // one string, and a question without choices takes free text.
        when {
            question.type == "multiple_choice" -> question.choices.forEach { choice ->
                val picked = (given as? List<*>).orEmpty().filterIsInstance<String>()
                // A tap toggles the choice: with [A] picked, tapping B gives [A, B] and tapping A
                // gives []. A saved value that is not a list reads as nothing picked.
                Choice(choice, choice in picked, !busy) { answer(index, if (choice in picked) picked - choice else picked + choice) }
            }
            question.choices.isNotEmpty() -> question.choices.forEach { choice ->
                Choice(choice, given == choice, !busy) { answer(index, choice) }
            }
            else -> OutlinedTextField(
                value = given as? String ?: "",
                onValueChange = { answer(index, it) },
                label = { Text(stringResource(R.string.quiz_question_title)) },
                enabled = !busy,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
    // Sends the answers as held, unanswered slots included, and does nothing without tokens.
    Button(
        onClick = {
            val tokens = work.sessionTokens.value ?: return@Button
            scope.launch {
                submitQuizAttempt(
                    work.api, tokens, work.tokenStore, attempt, answers.value, context, work.taskBusy, work.taskMessage,
                    work.sessionTokens, work.activeAttempt, work.languageCode, work.taskHistory, work.wallet,
                    work.accountSummary, work.selectedTask, work.taskDetailVisible, work.tasks, work.taskCatalogItems,
                    work.taskCatalogHasMore
                )
            }
        },
        enabled = !busy,
        modifier = Modifier.fillMaxWidth(),
    ) { Text(stringResource(R.string.quiz_submit)) }
}

// A letter: its text and question, the answer, the captcha when the check asks for one, and the
// site visit after that.
@Composable
internal fun LetterPart(work: TaskWork, task: EarningTask, attempt: TaskAttempt) {
    // The answer resets for a new attempt.
    val interaction = task.interaction ?: return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val busy = work.taskBusy.value
    val answer = remember(attempt.id) { mutableStateOf("") }
    // The captcha field also empties whenever the status changes.
    val captcha = remember(attempt.id, attempt.status) { mutableStateOf("") }
    // Both the answer and the captcha go through this one call, which does nothing without tokens.
    fun send(value: String) {
        val tokens = work.sessionTokens.value ?: return
        scope.launch {
            submitLetterAnswer(
                work.api, tokens, work.tokenStore, attempt, value, context, context, work.taskBusy, work.taskMessage,
                work.sessionTokens, work.activeAttempt, work.languageCode, work.taskHistory, work.accountSummary,
                work.selectedTask, work.taskDetailVisible, work.wallet, work.letterCompletionEvent, work.tasks,
                work.taskCatalogItems, work.taskCatalogHasMore, work.autoSurfing
            )
        }
    }

    Text(stringResource(R.string.letter_preview_title), fontWeight = FontWeight.SemiBold)
    Text(interaction.content)
    // The status picks the step: captcha entry, the site visit, or the check question for any
    // other status.
    when (attempt.status) {
        "captcha_required" -> {
            Text(stringResource(R.string.captcha_prompt))
            attempt.interactionProgress?.captchaQuestion?.let { Text(it, fontWeight = FontWeight.SemiBold) }
            OutlinedTextField(
                value = captcha.value,
                onValueChange = { captcha.value = it },
                label = { Text(stringResource(R.string.letter_captcha_label)) },
                singleLine = true,
                enabled = !busy,
                modifier = Modifier.fillMaxWidth(),
            )
            // The captcha is trimmed before sending, while the check answer below is sent as
            // typed.
            Button(onClick = { send(captcha.value.trim()) }, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.letter_captcha_confirm))
            }
        }
        "site_visit" -> {
            Text(stringResource(R.string.letter_site_visit_hint))
            // A failure to start the visit shows its own message, or the network error text when
            // it has none.
            Button(onClick = {
                runCatching { SurfPermissions.startManual(context, task, attempt) }
                    .onFailure { work.taskMessage.value = it.message ?: context.getString(R.string.network_error) }
            }, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.surf_visit_host, interaction.host))
            }
        }
        else -> {
            Text(interaction.question, fontWeight = FontWeight.SemiBold)
            // With choices, the answer is the one picked choice; without them, it is free text.
            if (interaction.choices.isNotEmpty()) {
                interaction.choices.forEach { choice ->
                    Choice(choice, answer.value == choice, !busy) { answer.value = choice }
                }
            } else {
                OutlinedTextField(
                    value = answer.value,
                    onValueChange = { answer.value = it },
                    label = { Text(stringResource(R.string.letter_check_answer)) },
                    enabled = !busy,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
            Button(onClick = { send(answer.value) }, enabled = !busy, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.letter_check_answer))
            }
        }
    }
}
