/*
 * Sends the gender, then replaces the client state with the API's result.
 */
package com.example.myfirstapp

import androidx.compose.runtime.MutableState

/** Указать пол клиента. */
suspend fun setClientGender(id: Int, gender: String, client: MutableState<Client?>) {
    client.value = Api.setGender(id, gender)
}
