/*
 * Fetches the client's brief from Api and copies it through copyText with a confirmation message.
 */
package com.example.myfirstapp

import android.content.Context

internal suspend fun copyBrief(context: Context, clientId: Int) =
    copyText(context, "Анкета", Api.clientBrief(clientId), "Анкета скопирована")
