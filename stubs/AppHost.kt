// Stand-in for the phone (stubs/, not part of the app): starts the app as a user would and shows what it shows.
// Run: mvn -q test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false  → target/screen.png + the texts on screen.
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
        device.screenshot(File("target/screen.png"))
        println("== on screen (target/screen.png) ==")
        device.screenTexts().forEach { println(it) }
        device.close()
    }
}
