/*
 * Fetches one client's preferences from Api; any exception reaches the caller.
 */
package com.example.myfirstapp

suspend fun loadClientPreferences(clientId: Int): Preferences = Api.clientPreferences(clientId)
