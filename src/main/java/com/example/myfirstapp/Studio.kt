/*
 * Holds a master's name and contact handles, with a fixed default instance.
 */
package com.example.myfirstapp

data class Studio(
    val masterName: String,
    val phone: String,
    val telegram: String,
) {
    companion object {
        val DEFAULT = Studio("Елена", "+70000000000", "")
    }
}
