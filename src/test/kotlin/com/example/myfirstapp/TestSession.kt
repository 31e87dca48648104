package com.example.myfirstapp

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import stubs.Device
import stubs.StubServer

/** A fresh stub server for one test, with helpers that prepare data through the app's own Api. */
class TestSession {
    val server = StubServer().start()
    val masterToken: String = runBlocking { Api.baseUrl = server.url; Api.loginMaster(server.masterPassword) }

    /** Runs [block] as the master (Api.token set for the call, then restored). */
    fun <T> asMaster(block: suspend () -> T): T = runBlocking {
        val saved = Api.token
        Api.baseUrl = server.url; Api.token = masterToken
        try { block() } finally { Api.token = saved }
    }

    /** A client created by the master: its record and login code. */
    fun newClient(name: String = "Мария Иванова", gender: String = "f", nutrition: Boolean = true): Pair<Client, String> =
        asMaster {
            val (c, code) = Api.createClient(name, gender)
            (if (nutrition) Api.setNutrition(c.id, true) else c) to code
        }

    fun clientToken(code: String): String = runBlocking { Api.baseUrl = server.url; Api.loginClient(code) }

    /** Saves a session as the login screen does, so the next launch opens straight into that role. */
    fun signIn(role: String, token: String) {
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("session", Context.MODE_PRIVATE).edit()
            .putString("token", token).putString("role", role).putString("server", server.url).commit()
    }

    fun launchAsMaster(): Device { signIn("master", masterToken); return Device().launch() }

    fun launchAsClient(code: String): Device { signIn("client", clientToken(code)); return Device().launch() }

    fun close() { Api.token = null; server.stop() }
}
