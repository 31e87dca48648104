/*
 * Fetches the plan from Api.myPlan, which, unlike clientPlan, takes no id.
 */
package com.example.myfirstapp

internal suspend fun myPlan() = Api.myPlan()
