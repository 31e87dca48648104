/*
 * Wraps a suspend lambda in a class; invoking it simply runs that block.
 */
package com.example.myfirstapp

class ActionBlock(
    private val block: suspend () -> Unit,
) : suspend () -> Unit {
    override suspend fun invoke() {
        block()
    }
}
