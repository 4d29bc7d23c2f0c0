/*
 * Loads earning categories for the current language into shared Compose state and sets a flag
 * telling the UI whether the latest attempt failed.
 */
package com.cybetra.app

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

class EarningCategoriesLoader(
    private val api: AuthApi,
    private val languageCode: MutableState<String>,
    private val sessionTokens: MutableState<ApiTokens?>,
    private val earningCategories: MutableState<List<EarningCategory>>,
    private val categoriesLoadError: MutableState<Boolean>
) {
    suspend operator fun CoroutineScope.invoke() {
        try {
            // The access token may be null here, so categories are requested even without a
            // signed-in session.
            val categories = api.earningCategories(
                language = languageCode.value,
                accessToken = sessionTokens.value?.accessToken
            )
            earningCategories.value = categories
            // A success clears any error left by an earlier failed load.
            categoriesLoadError.value = false
        } catch (e: Exception) {
            // Any exception only raises the flag; previously loaded categories are kept.
            categoriesLoadError.value = true
        }
    }
}
