/*
 * Sends the course total, then puts the API's returned client into state.
 */
package com.example.myfirstapp

import androidx.compose.runtime.MutableState

/** Задать курс занятий. */
suspend fun setClientCourse(id: Int, total: Int, client: MutableState<Client?>) {
    client.value = Api.setCourse(id, total)
}
