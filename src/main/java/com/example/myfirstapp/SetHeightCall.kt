/*
 * Calls Api.setHeight for the "/me" path with h and returns its Progress.
 */
package com.example.myfirstapp

class SetHeightCall(
    private val h: Double,
) : suspend () -> Progress {
    override suspend fun invoke(): Progress {
        return Api.setHeight("/me", h)
    }
}
