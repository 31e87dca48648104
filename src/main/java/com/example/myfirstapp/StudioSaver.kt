/*
 * Builds a Studio from the three form states' values at invoke time and returns what
 * Api.saveStudio gives back.
 */
package com.example.myfirstapp

import androidx.compose.runtime.MutableState

internal class StudioSaver(
    private val name: MutableState<String>,
    private val phone: MutableState<String>,
    private val telegram: MutableState<String>,
) : suspend () -> Studio {
    override suspend fun invoke(): Studio =
        Api.saveStudio(Studio(name.value, phone.value, telegram.value))
}
