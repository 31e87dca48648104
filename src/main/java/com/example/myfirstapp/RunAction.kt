/*
 * Runs the given suspend block once, adding no error handling or context.
 */
package com.example.myfirstapp

suspend fun runAction(block: suspend () -> Unit) {
    block()
}
