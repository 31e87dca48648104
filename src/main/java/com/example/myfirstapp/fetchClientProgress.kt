package com.example.myfirstapp

/** Прогресс клиента. */
suspend fun fetchClientProgress(id: Int): Progress =
    Api.progress("/clients/$id")
