/*
 * Marks a visit through the API; state changes only if the call returns.
 */
package com.example.myfirstapp

import androidx.compose.runtime.MutableState

/** Отметить посещение клиента. */
suspend fun visitClient(id: Int, client: MutableState<Client?>) {
    client.value = Api.visit(id)
}
