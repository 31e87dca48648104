/*
 * Fetches the preferences of the client with the given id from Api.
 */
package com.example.myfirstapp

internal suspend fun clientPreferences(id: Int) = Api.clientPreferences(id)
