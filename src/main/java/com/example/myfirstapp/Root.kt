/*
 * Chooses the home screen from a saved session role and keeps Api's token and server in step with
 * private shared preferences. On first composition the stored server and token are loaded into
 * Api. Login writes all three values and sets the role state, which switches the screen; logout
 * clears them.
 */
package com.example.myfirstapp

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

@Composable
fun Root() {
    val context = LocalContext.current
    val prefs = remember { context.getSharedPreferences("session", Context.MODE_PRIVATE) }
    val roleState = remember {
        val savedServer = prefs.getString("server", null)
        if (savedServer != null) Api.baseUrl = savedServer
        Api.token = prefs.getString("token", null)
        // A role saved without a token gives null, so the login screen is shown.
        mutableStateOf(if (Api.token != null) prefs.getString("role", null) else null)
    }
    val role = roleState.value

    when (role) {
        "master" -> MasterHome { logout(prefs, context, roleState) }
        "client" -> ClientHome { logout(prefs, context, roleState) }
        else -> LoginScreen(Api.baseUrl) { newRole, token, server ->
            Api.token = token
            prefs.edit()
                .putString("token", token)
                .putString("role", newRole)
                .putString("server", server)
                .apply()
            roleState.value = newRole
        }
    }
}

private fun logout(
    prefs: SharedPreferences,
    context: Context,
    roleState: MutableState<String?>,
) {
    // The token is kept here because Api.token is set to null before the remote call needs it.
    val token = Api.token
    prefs.edit().remove("token").remove("role").apply()
    Api.token = null
    roleState.value = null
    Reminders.cancelAll(context)
    if (token != null) {
        // The remote logout runs after local state is cleared, so the screen changes at once and
        // any failure is swallowed by runCatching.
        CoroutineScope(Dispatchers.Main).launch { runCatching { Api.logout(token) } }
    }
}
