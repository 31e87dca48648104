package com.example.myfirstapp

import androidx.compose.runtime.MutableState

/**
 * Shop search for the food picker.
 *
 * A query that looks like a barcode goes to the barcode endpoint, anything else is a free-text OpenFoodFacts search.
 */
suspend fun shopSearch(
    q: String,
    onLogout: () -> Unit,
    shopBusy: MutableState<Boolean>,
    message: MutableState<String?>,
    shopResults: MutableState<List<Food>?>,
) {
    shopBusy.value = true
    // Clears the previous error first, so only a failure from this search is shown.
    message.value = null
    // A barcode match yields a one-item list; anything else goes to free-text search.
    shopResults.value = if (BARCODE.matches(q))
        safe(onLogout, { message.value = it }) { listOf(Api.foodByBarcode(q)) }
    else
        safe(onLogout, { message.value = it }) { Api.searchOpenFoodFacts(q) }
    shopBusy.value = false
}
