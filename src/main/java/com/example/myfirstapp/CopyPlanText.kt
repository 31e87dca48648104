/*
 * Fetches a client's plan as text and passes it to copyText.
 */
package com.example.myfirstapp

import android.content.Context

suspend fun copyPlanText(context: Context, clientId: Int) {
    val text = Api.planText(clientId)
    copyText(context, "План", text, "План скопирован текстом")
}
