package com.example.myfirstapp

import android.content.Context
import androidx.compose.runtime.MutableState

// Suspend loader that fetches the client home data in order and writes each result
// into its state.
suspend fun loadClientHome(
    onUnauthorized: () -> Unit,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    clientState: MutableState<Client?>,
    context: Context,
    studioState: MutableState<Studio?>,
    entriesState: MutableState<List<Entry>>,
    progressState: MutableState<Progress?>,
    catalogState: MutableState<Catalog?>,
    planState: MutableState<Plan?>
) {
    setLoading(loadingState, true)

    // Without the client there is nothing else to load.
    val client = safe(onUnauthorized, { error -> onClientError(errorState, error) }) { Api.myClient() }
    if (client == null) {
        // Every exit must clear loading, or the indicator stays on after a failed client fetch.
        setLoading(loadingState, false)
        return
    }
    setClient(clientState, client)
    // The error is cleared only once the client loads; the later error handlers also receive
    // errorState.
    setError(errorState, null)

    // Studio profile is optional; a failure leaves its state untouched.
    val studio = safe(onUnauthorized, { error -> onStudioError(error) }) { Api.studio() }
    if (studio != null) {
        setStudio(studioState, studio)
        // Keep the master's name in preferences.
        context.getSharedPreferences("studio", Context.MODE_PRIVATE).edit()
            .putString("master_name", studio.masterName)
            .apply()
    }

    val entries = safe(onUnauthorized, { error -> onEntriesError(errorState, error) }) { Api.myEntries() }
    if (entries != null) {
        setEntries(entriesState, entries)
    }

    val progress = safe(onUnauthorized, { error -> onProgressError(errorState, error) }) { Api.progress("/me") }
    if (progress != null) {
        // The server value is stored first, so it stays shown when the scale sync returns null.
        setProgress(progressState, progress)
        // Sync with a connected scale; a non-null result replaces the progress.
        val synced = Scales.syncIfConnected(context, progress)
        if (synced != null) setProgress(progressState, synced)
    }

    // Only the plan is reset here; any catalog already in its state is left as it was.
    if (!client.nutritionEnabled) {
        // Nutrition disabled: no catalog or plan is loaded.
        setPlan(planState, null)
        setLoading(loadingState, false)
        return
    }

    val catalog = safe(onUnauthorized, { error -> onCatalogError(errorState, error) }) { Api.catalog() }
    // Unlike entries and progress, a null catalog from a failed fetch is still written.
    setCatalog(catalogState, catalog)

    val plan = safe(onUnauthorized, { error -> onPlanError(errorState, error) }) { Api.myPlan() }
    setPlan(planState, plan)

    setLoading(loadingState, false)
}
