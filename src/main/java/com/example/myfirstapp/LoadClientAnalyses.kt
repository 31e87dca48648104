/*
 * Fetches one client's analyses from Api; any exception reaches the caller.
 */
package com.example.myfirstapp

suspend fun loadClientAnalyses(clientId: Int): Analyses = Api.clientAnalyses(clientId)
