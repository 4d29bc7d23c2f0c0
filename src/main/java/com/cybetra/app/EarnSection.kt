/*
 * Shows the earning categories as cards and sends each tap either to a category's own part through
 * onCategory or to the task catalog through onCatalog. It also loads the categories and task types
 * when the section opens. The category list, load error, task types, filters and catalog page all
 * live in the shared TaskWork. A list already loaded is therefore reused when the section is shown
 * again, and the filters and page written here are what the catalog reads next.
 */
package com.cybetra.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Unknown codes, including "tasks", fall back to the work icon; "video" shares the surfing icon
 * and "youtube_actions" the YouTube one.
 */
private fun EarningCategory.iconRes(): Int = when (code) {
    "surfing", "video" -> R.drawable.earning_surfing
    "auto_surfing" -> R.drawable.earning_autosurf
    "youtube", "youtube_actions" -> R.drawable.earning_youtube
    "letters" -> R.drawable.earning_letters
    else -> R.drawable.earning_work
}

// The Earn section (earning categories and their parts); SarApp's MainShell shows it. A category
// of work tasks opens the catalog with it as filter; the others open their part (SurfEarnPart).
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun EarnSection(work: TaskWork, onCategory: (String) -> Unit, onCatalog: () -> Unit) {
    // Keyed on Unit, so it runs once each time the section enters composition. Categories are
    // fetched only while the shared list is empty, but task types are loaded every time.
    LaunchedEffect(Unit) {
        if (work.earningCategories.value.isEmpty()) {
            // The loader is built from the API, language, tokens and the category and error
            // states, then invoked in place.
            with(
                EarningCategoriesLoader(
                    work.api, work.languageCode, work.sessionTokens, work.earningCategories, work.categoriesLoadError
                )
            ) { invoke() }
        }
        work.loadTaskTypes()
    }
    // Writes the filters and resets the page before switching, so the catalog opens on this filter
    // from its first page.
    fun openCatalog(filters: TaskCatalogFilters) {
        work.filters.value = filters
        // The Tasks section loads page 1 with these filters.
        work.catalogPage.value = 0
        onCatalog()
    }

    Text(stringResource(R.string.earn_description), color = Color(0xFF64748B))
    val categories = work.earningCategories.value
    if (work.categoriesLoadError.value) Text(stringResource(R.string.categories_load_error), color = MaterialTheme.colorScheme.error)
    // The spinner shows only while no category is in hand and no load error is set.
    if (categories.isEmpty() && !work.categoriesLoadError.value) CircularProgressIndicator()
    categories.sortedBy { it.sortOrder }.forEach { category ->
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .clickable {
                    // Codes in SurfEarnCodes open their own part by code; any other category opens
                    // the catalog filtered by its id alone.
                    if (category.code in SurfEarnCodes) onCategory(category.code) else openCatalog(TaskCatalogFilters(categoryId = category.id))
                },
        ) {
            Row(
                modifier = Modifier.padding(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Image(painterResource(category.iconRes()), contentDescription = null, modifier = Modifier.size(36.dp))
                Text(category.name, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            }
        }
    }
    // Task types: the catalog of work tasks of one type.
    val workCategory = categories.firstOrNull { it.code == "tasks" }
    // The type buttons appear only when a category coded "tasks" exists and the task types have
    // loaded. Each button filters by that category's id plus the type's code.
    if (workCategory != null && work.taskTypeCategories.value.isNotEmpty()) {
        Text(workCategory.name, fontWeight = FontWeight.SemiBold)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            work.taskTypeCategories.value.forEach { type ->
                OutlinedButton(onClick = {
                    openCatalog(TaskCatalogFilters(categoryId = workCategory.id, taskType = type.code))
                }) { Text(type.name, fontSize = 12.sp) }
            }
        }
    }
}
