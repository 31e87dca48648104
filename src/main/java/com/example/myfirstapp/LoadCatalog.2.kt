package com.example.myfirstapp

/**
 * Fetches the catalog; any exception from the call reaches the caller.
 */
suspend fun loadCatalog(): Catalog = Api.catalog()
