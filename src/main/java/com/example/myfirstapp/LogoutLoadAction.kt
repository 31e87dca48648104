/*
 * Holds the arguments for loadClientHome as one object, which runs that function when it is
 * invoked with a CoroutineScope.
 */
package com.example.myfirstapp

import android.content.Context

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope

class LogoutLoadAction(
    private val onLogout: () -> Unit,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val client: MutableState<Client?>,
    private val context: Context,
    private val studio: MutableState<Studio?>,
    private val entries: MutableState<List<Entry>>,
    private val progress: MutableState<Progress?>,
    private val catalog: MutableState<Catalog?>,
    private val plan: MutableState<Plan?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // The scope argument is not used. The arguments are passed in loadClientHome's parameter
        // order, and that function fills the shared states.
        loadClientHome(onLogout, loading, error, client, context, studio, entries, progress, catalog, plan)
    }
}
