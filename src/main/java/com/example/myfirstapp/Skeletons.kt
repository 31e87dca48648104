package com.example.myfirstapp

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// TEMPORARY skeletons: each is replaced by its real file.
@Composable fun LoginScreen(server: String, onLogin: (role: String, token: String, server: String) -> Unit) { TODO() }
@Composable fun MasterHome(onLogout: () -> Unit) { TODO() }
