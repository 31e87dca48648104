/*
 * Reports a plan item as eaten by sending only its id to Api.markEaten.
 */
package com.example.myfirstapp

internal suspend fun markEatenEntry(item: PlanItem) = Api.markEaten(item.id)
