/*
 * Forwards the logout callback, the context and every home-screen state holder, in unchanged
 * order, to loadClientHome and adds no behaviour of its own.
 */
package com.example.myfirstapp

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * Passes every state holder straight to loadClientHome; retry and reload share one load path.
 */
internal suspend fun clientHomeRetry(
    onLoggedOut: () -> Unit,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    client: MutableState<Client?>,
    context: Context,
    studio: MutableState<Studio?>,
    entries: MutableState<List<Entry>>,
    progress: MutableState<Progress?>,
    catalog: MutableState<Catalog?>,
    plan: MutableState<Plan?>
) {
    // Awaited inside this suspend function, so the caller resumes only after loadClientHome
    // returns.
    loadClientHome(
        onLoggedOut,
        loading,
        error,
        client,
        context,
        studio,
        entries,
        progress,
        catalog,
        plan
    )
}
