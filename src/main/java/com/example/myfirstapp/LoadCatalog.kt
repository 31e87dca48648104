/*
 * Returns the catalog straight from Api.catalog without changing it.
 */
package com.example.myfirstapp

suspend fun loadCatalog(): Catalog = Api.catalog()
