/*
 * Holds energy and three macronutrients as an immutable value; plus adds them field by field and
 * times scales all four.
 */
package com.example.myfirstapp

data class Nutrition(val kcal: Double, val protein: Double, val fat: Double, val carbs: Double) {
    operator fun plus(o: Nutrition) = Nutrition(kcal + o.kcal, protein + o.protein, fat + o.fat, carbs + o.carbs)
    operator fun times(k: Double) = Nutrition(kcal * k, protein * k, fat * k, carbs * k)
    companion object { val ZERO = Nutrition(0.0, 0.0, 0.0, 0.0) }
}
