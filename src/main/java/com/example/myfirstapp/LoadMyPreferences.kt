/*
 * Fetches preferences from Api with no client id; any exception reaches the caller.
 */
package com.example.myfirstapp

suspend fun loadMyPreferences(): Preferences = Api.myPreferences()
