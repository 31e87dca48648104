/*
 * Fetches the plan of the client with the given id from Api.
 */
package com.example.myfirstapp

internal suspend fun clientPlan(id: Int) = Api.clientPlan(id)
