package com.example.myfirstapp

/** Добавить замер по клиенту. */
suspend fun addClientBody(
    id: Int, w: Double?, m: Map<String, Double>
): Progress =
    Api.addBody("/clients/$id", w, m)
