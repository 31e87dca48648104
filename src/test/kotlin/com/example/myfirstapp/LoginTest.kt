/*
 * Robolectric tests of sign-in and session persistence: typing a server address, logging in as
 * master or by client code, restoring the session on relaunch, and logging out. launch starts a
 * Device with no session set up by the test, so the app decides from what it has stored. press
 * draws the whole window before tapping, so it hits a button where it now is.
 */
package com.example.myfirstapp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.test.core.app.ApplicationProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stubs.Device

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LoginTest {
    private val session = TestSession()
    private var device: Device? = null

    /**
     * The device closes before the session it talks to.
     */
    @After fun tearDown() { device?.close(); session.close() }

    private fun launch() = Device().launch().also { device = it }

    /** Draws a frame first, so a button that has just moved is hit where it now is. */
    private fun Device.press(text: String) {
        // The target bitmap matches the decor view's size, so the whole window is laid out by the
        // draw.
        activity.window.decorView.let { it.draw(Canvas(Bitmap.createBitmap(it.width, it.height, Bitmap.Config.ARGB_8888))) }
        tap(text)
    }

    /**
     * Master login: choose the master role, type the password, then submit.
     */
    private fun Device.masterLogin(password: String) { press("Я мастер"); type("Пароль", password); press("Войти") }

    @Test fun noSessionShowsLoginAndMasterLogsInAtTypedServer() {
        // baseUrl starts at the default, so only the typed address can move it to the test server.
        Api.baseUrl = Api.DEFAULT_SERVER
        val d = launch()
        d.node("Адрес сервера"); d.node("Код")
        // The address is typed with a trailing slash, yet baseUrl must end up equal to the server
        // url without it.
        d.type("Адрес сервера", session.server.url + "/")
        d.masterLogin("wrong")
        d.node("Неверный пароль")
        d.type("Пароль", session.server.masterPassword); d.press("Войти")
        d.node("Клиенты")
        assertEquals(session.server.url, Api.baseUrl)
    }

    /**
     * An empty submit shows no error, "000000" is refused, and the real code opens the client's
     * home.
     */
    @Test fun clientLogsInByCode() {
        val (_, code) = session.newClient("Мария Иванова")
        val d = launch()
        d.press("Войти")
        assertFalse(d.has("Неверный код"))
        d.type("Код", "000000"); d.press("Войти")
        d.node("Неверный код")
        d.type("Код", code); d.press("Войти")
        d.node("Мария Иванова")
    }

    /**
     * A second launch restores the master session. Once the "token" key is removed from the
     * "session" preferences, launch shows the login screen.
     */
    @Test fun sessionRestoredOnRelaunchButNotWithoutToken() {
        launch().apply { masterLogin(session.server.masterPassword); node("Клиенты"); close() }
        launch().node("Клиенты")
        device!!.close()
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("session", Context.MODE_PRIVATE)
            .edit().remove("token").commit()
        launch().node("Адрес сервера")
    }

    /**
     * Logging out returns to the login screen, and the server then refuses master calls with 401.
     */
    @Test fun logoutClearsSessionAndRevokesToken() {
        val d = session.launchAsMaster().also { device = it }
        d.press("Выйти")
        d.node("Адрес сервера")
        val end = System.currentTimeMillis() + 8000
        // status starts at 0, so the loop runs at least once.
        var status = 0
        while (status != 401 && System.currentTimeMillis() < end) {
            d.idle()
            // A success, or a failure other than ApiException, counts as 200, so only a 401 ends
            // the loop before the deadline.
            status = (runCatching { session.asMaster { Api.clients() } }.exceptionOrNull() as? ApiException)?.status ?: 200
        }
        assertEquals(401, status)
        // A relaunch after logout must still show the login screen.
        d.close(); launch().node("Адрес сервера")
    }
}
