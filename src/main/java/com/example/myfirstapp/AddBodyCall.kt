/*
 * Calls Api.addBody for the "/me" path with the held values and returns its Progress.
 */
package com.example.myfirstapp

class AddBodyCall(
    private val w: Double?,
    private val m: Map<String, Double>,
) : suspend () -> Progress {
    override suspend fun invoke(): Progress {
        return Api.addBody("/me", w, m)
    }
}
