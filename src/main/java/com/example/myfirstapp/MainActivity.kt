/*
 * Starts the Compose app and records any "open" extra from the launching or a later intent into
 * AppActions.pending.
 */
package com.example.myfirstapp

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // A launch without "open" still sets pending, to null.
        AppActions.pending = intent?.getStringExtra("open")
        setContent { App() }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // A later intent without the extra leaves the current pending value unchanged, unlike a
        // fresh launch.
        intent.getStringExtra("open")?.let { AppActions.pending = it }
    }
}
