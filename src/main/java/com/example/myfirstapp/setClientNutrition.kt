/*
 * Turns nutrition calculation on or off and stores the API's returned client.
 */
package com.example.myfirstapp

import androidx.compose.runtime.MutableState

/** Расчёт питания: включить / выключить. */
suspend fun setClientNutrition(id: Int, on: Boolean, client: MutableState<Client?>) {
    client.value = Api.setNutrition(id, on)
}
