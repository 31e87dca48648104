/*
 * Fetches the catalog through Api.catalog, the same call masterPlanCatalog makes.
 */
package com.example.myfirstapp

internal suspend fun clientPlanCatalog() = Api.catalog()
