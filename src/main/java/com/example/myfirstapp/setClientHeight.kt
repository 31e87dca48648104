package com.example.myfirstapp

/** Задать рост клиента. */
suspend fun setClientHeight(id: Int, h: Double): Progress =
    Api.setHeight("/clients/$id", h)
