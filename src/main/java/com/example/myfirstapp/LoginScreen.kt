/*
 * Renders the sign-in form and runs the login request, switching between a client mode that sends
 * a login code and a master mode that sends a password. The form lives in remembered Compose
 * state, and login() reads it. It requires a non-blank secret, points Api at the typed server,
 * then launches the login call in the screen's coroutine scope. On a non-null token it hands the
 * role, the token and the normalized server URL to onLogin, while failures only surface as error
 * text.
 */
package com.example.myfirstapp

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.myfirstapp.ui.theme.DisplayFont
import kotlinx.coroutines.launch

/** Sign-in: a client by the master's code, the master by password, against the typed server address. */
@Composable
fun LoginScreen(server: String, onLogin: (role: String, token: String, server: String) -> Unit) {
    val scope = rememberCoroutineScope()
    // Selects both the visible field and the secret that login() sends; code and password are kept
    // in separate states, so switching modes keeps whatever was typed in each.
    var master by remember { mutableStateOf(false) }
    var code by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // Seeded once from the server parameter and not keyed on it, so a later change to that
    // parameter does not overwrite what the user typed.
    var address by remember { mutableStateOf(server) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // Returns early on a blank secret or while a request is marked busy; busy is set only inside
    // the launched coroutine.
    fun login() {
        val secret = if (master) password else code
        if (secret.isBlank() || busy) return
        // The normalized URL is what both Api.baseUrl and onLogin receive, never the raw field
        // text.
        val url = Api.normalizeServer(address)
        // Must happen before launching, because loginMaster and loginClient run against
        // Api.baseUrl.
        Api.baseUrl = url
        scope.launch {
            busy = true; error = null
            // The unauthorized callback is a no-op here, and failure text goes to error. The
            // client code is trimmed, while the password is sent exactly as typed.
            val token = safe({}, { error = it }) { if (master) Api.loginMaster(secret) else Api.loginClient(secret.trim()) }
            busy = false
            // A null token just ends the attempt with busy cleared; role is the literal "master"
            // or "client".
            if (token != null) onLogin(if (master) "master" else "client", token, url)
        }
    }

    Column(
        modifier = Modifier.fillMaxSize().systemBarsPadding().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(if (master) "Вход для мастера" else "Вход", fontSize = 28.sp, fontFamily = DisplayFont)
        if (master) {
            OutlinedTextField(
                value = password, onValueChange = { password = it },
                label = { Text("Пароль") }, singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth(),
            )
        } else {
            Text("Введите код, который дала вам мастер.", color = MaterialTheme.colorScheme.onSurfaceVariant)
            OutlinedTextField(
                value = code, onValueChange = { code = it },
                label = { Text("Код") }, singleLine = true,
                modifier = Modifier.fillMaxWidth(),
            )
        }
        if (busy) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Button(onClick = ::login, modifier = Modifier.fillMaxWidth()) { Text("Войти") }
        if (master) {
            // Switching modes also clears any error left by the previous mode.
            TextButton(onClick = { master = false; error = null }) { LoginByCodeButtonLabel() }
        } else {
            TextButton(onClick = { master = true; error = null }) { Text("Я мастер") }
        }
        OutlinedTextField(
            value = address, onValueChange = { address = it },
            label = { ServerAddressLabel() }, singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
