/*
 * Undoes a visit through the API and stores the returned client.
 */
package com.example.myfirstapp

import androidx.compose.runtime.MutableState

/** Отменить посещение клиента. */
suspend fun undoClientVisit(id: Int, client: MutableState<Client?>) {
    client.value = Api.undoVisit(id)
}
