// Surefire's JUnit listener (pom.xml): before the first test of the run, points the JDK's trust
// store at the stub servers' certificate. The app's HTTP clients read the trust store once, when
// the first App of the JVM starts, which is before any test's @Before.
package kontakt.stubs.app

import kontakt.stubs.server.StubServers
import org.junit.runner.Description
import org.junit.runner.notification.RunListener

class TrustStubServers : RunListener() {
    override fun testRunStarted(description: Description?) = StubServers.trustStubCertificate()
}
