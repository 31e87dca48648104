package com.example.myfirstapp

import android.content.Context
import androidx.compose.runtime.MutableState

/**
 * Delegates unchanged to loadClientHome, the same path as clientHomeRetry, so loading behaviour is
 * changed only there.
 */
internal suspend fun clientHomeReload(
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
