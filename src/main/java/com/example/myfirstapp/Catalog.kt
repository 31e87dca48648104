/*
 * Groups food, cooking and meal options with analysis definitions; analysis sets default to empty.
 */
package com.example.myfirstapp

data class Catalog(
    val foodGroups: List<Option>,
    val cooking: List<Option>,
    val meals: List<Option>,
    val analyses: List<AnalysisDef>,
    val analysisSets: List<AnalysisSet> = emptyList(),
) {
    /**
     * Falls back to the key itself when no food group has that key.
     */
    fun groupName(key: String): String =
        foodGroups.firstOrNull { it.key == key }?.name ?: key
}
