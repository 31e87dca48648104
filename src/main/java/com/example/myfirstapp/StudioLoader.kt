/*
 * A suspending function object that fetches the studio from Api when invoked.
 */
package com.example.myfirstapp

internal class StudioLoader : suspend () -> Studio {
    override suspend fun invoke(): Studio = Api.studio()
}
