package com.example.myfirstapp

/** Искать еду на сервере по запросу и категории. */
internal suspend fun searchFoodsRequest(q: String, category: String): List<Food> =
    Api.searchFoods(q, category)
