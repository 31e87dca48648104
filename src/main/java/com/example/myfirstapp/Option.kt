package com.example.myfirstapp

/** A keyed choice from the catalog or a fixed list: key for the server, name for the screen. */
data class Option(val key: String, val name: String)
