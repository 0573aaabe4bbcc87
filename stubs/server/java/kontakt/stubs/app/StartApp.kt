// The start command (README): `mvn test -Dtest=StartApp`. Starts both stub servers, launches the
// app from its launcher activity under Robolectric, signs in with the seeded account, prints the
// screen it lands on (activity, fragments, visible texts) and writes target/screen.png.
package kontakt.stubs.app

import kontakt.stubs.server.StubServers
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
// The stub servers run in this JVM on the JDK's TLS, which Conscrypt as first provider breaks
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    companion object {
        // Before the app starts: App.onCreate reads the settings and builds its HTTP clients
        private lateinit var servers: StubServers

        @JvmStatic @BeforeClass
        fun startServers() { servers = AppDriver.startServers() }
    }

    @Test
    fun start() {
        val screen = AppStart.launchAndSignIn(servers)
        AppDriver.waitUntil(5_000) { false }
        println("activity: ${screen.javaClass.name}")
        println("fragments: ${AppDriver.visibleFragments(screen)}")
        println("texts: ${AppDriver.visibleTexts(screen)}")
        val png = File("target/screen.png")
        AppDriver.screenshot(screen, png)
        println("screen: ${png.absolutePath}")
    }
}
