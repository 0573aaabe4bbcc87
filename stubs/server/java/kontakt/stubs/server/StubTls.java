// Stand-in for the real servers' TLS certificates: a self-signed certificate for 127.0.0.1 made
// with the JDK's keytool once per JVM, in a temporary directory.
package kontakt.stubs.server;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class StubTls {
    static final String PASSWORD = "stubpass";
    private static StubTls instance;

    final Path keyStore;
    final Path trustStore;
    private SSLContext serverContext;

    private StubTls(Path dir) throws Exception {
        keyStore = dir.resolve("server.p12");
        trustStore = dir.resolve("trust.p12");
        Path cert = dir.resolve("server.crt");
        if (Files.exists(trustStore)) return; // made by this JVM's other class loader (a test's sandbox or the code outside it)
        // Unlike the real servers, whose certificates clients trust by default, this one is
        // self-signed, so a client accepts it only through trust.p12 or clientContext.
        keytool("-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1,dns:localhost",
                "-keystore", keyStore.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD);
        keytool("-exportcert", "-alias", "stub", "-keystore", keyStore.toString(), "-storepass", PASSWORD,
                "-rfc", "-file", cert.toString());
        keytool("-importcert", "-noprompt", "-alias", "stub", "-file", cert.toString(),
                "-keystore", trustStore.toString(), "-storetype", "PKCS12", "-storepass", PASSWORD);
    }

    static synchronized StubTls get() {
        if (instance == null) {
            try {
                // One certificate a JVM, so that every class loader's copy of this class serves and trusts the same
                Path dir = Paths.get(System.getProperty("java.io.tmpdir"), "kontakt-stub-tls-" + ProcessHandle.current().pid());
                instance = new StubTls(Files.createDirectories(dir));
            } catch (Exception e) {
                throw new IllegalStateException("stub TLS certificate: " + e, e);
            }
        }
        return instance;
    }

    private static void keytool(String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        System.arraycopy(args, 0, cmd, 1, args.length);
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0)
            throw new IllegalStateException("keytool " + Arrays.toString(args) + ": " + out);
    }

    private KeyStore load(Path path) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(path)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        return ks;
    }

    /** The server side is pinned to the JDK's own provider, whatever providers a test installed. */
    synchronized SSLContext serverContext() {
        if (serverContext == null) {
            try {
                KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
                kmf.init(load(keyStore), PASSWORD.toCharArray());
                serverContext = SSLContext.getInstance("TLS", "SunJSSE");
                serverContext.init(kmf.getKeyManagers(), null, null);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        return serverContext;
    }

    X509TrustManager trustManager() {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(load(trustStore));
            return (X509TrustManager) tmf.getTrustManagers()[0];
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    SSLContext clientContext() {
        try {
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, new javax.net.ssl.TrustManager[]{trustManager()}, null);
            return ctx;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** An HttpsServer on 127.0.0.1 and a free port, with daemon worker threads. */
    static HttpsServer newServer() {
        try {
            HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            s.setHttpsConfigurator(new HttpsConfigurator(get().serverContext()));
            ExecutorService pool = Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "stub-server");
                t.setDaemon(true);
                return t;
            });
            s.setExecutor(pool);
            return s;
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
