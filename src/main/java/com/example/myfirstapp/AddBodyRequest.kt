package com.example.myfirstapp

// Додати вагу та/або виміри на сервер
internal suspend fun addBodyRequest(base: String, w: Double?, m: Map<String, Double>): Progress = Api.addBody(base, w, m)
