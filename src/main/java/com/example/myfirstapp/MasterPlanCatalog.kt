/*
 * Fetches the catalog through Api.catalog, the same call clientPlanCatalog makes.
 */
package com.example.myfirstapp

internal suspend fun masterPlanCatalog() = Api.catalog()
