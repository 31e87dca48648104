// Stand-in for the phone (stubs/, not part of the app): starts the app as a user would and shows what it shows.
// Run: mvn -q test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false  → target/screen.png, target/screen.txt.
// Optional: -Dapp.server=http://127.0.0.1:8080 with -Dapp.password=… (master) or -Dapp.code=… (client) logs in first.
package stubs

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppHost {
    @Test
    fun start() {
        val device = Device().launch()
        System.getProperty("app.server")?.let { device.type("Адрес сервера", it) }
        System.getProperty("app.password")?.let { device.tap("Я мастер"); device.type("Пароль", it); device.tap("Войти") }
        System.getProperty("app.code")?.let { device.type("Код", it); device.tap("Войти") }
        if (device.has("Войти") && (System.getProperty("app.password") ?: System.getProperty("app.code")) != null) {
            runCatching { device.gone("Войти", timeoutMs = 15_000) }; repeat(50) { device.idle() }   // let the home load
        }
        device.screenshot(File("target/screen.png"))
        File("target/screen.txt").writeText(device.screenTexts().joinToString("\n", postfix = "\n"))
        device.close()
    }
}
