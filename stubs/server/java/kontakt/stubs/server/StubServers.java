// Stand-in for the servers the app talks to over the network: starts the social network's API
// server (ApiServer) and the app's own backend (BackendServer) on 127.0.0.1, each on a free port,
// over HTTPS with a self-signed certificate made at start (StubTls).
package kontakt.stubs.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Usage: {@code StubServers.trustStubCertificate(); StubServers s = StubServers.start(); ... s.stop();}
 * apiHost() goes to the SDK's API host setting, backendBase() replaces https://api.backend.example/v1.
 */
public final class StubServers {
    private final ApiServer api;
    private final BackendServer backend;
    private final Path seed;

    private StubServers(ApiServer api, BackendServer backend, Path seed) {
        this.api = api;
        this.backend = backend;
        this.seed = seed;
    }

    /** Starts both servers with the data of stubs/server/seed.json (see seedPath()). */
    public static StubServers start() {
        return start(seedPath());
    }

    public static StubServers start(Path seed) {
        ApiServer api = new ApiServer();
        BackendServer backend = null;
        try {
            JsonObject data = read(seed, api);
            api.start(data);
            backend = new BackendServer(data.getAsJsonObject("backend"));
            return new StubServers(api, backend, seed);
        } catch (RuntimeException e) {
            api.stop();
            if (backend != null) backend.stop();
            throw e;
        }
    }

    /** Puts both servers back to the seed's data, as a fresh start would, on the same ports. */
    public void reset() {
        JsonObject data = read(seed, api);
        api.load(data);
        backend.load(data.getAsJsonObject("backend"));
    }

    /** Whether no method call has reached the API server for quietMs. */
    public boolean quietFor(long quietMs) { return api.quietFor(quietMs); }

    /** Waits, at most timeoutMs, until no method call has reached the API server for quietMs. */
    public void awaitQuiet(long quietMs, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!api.quietFor(quietMs) && System.currentTimeMillis() < end) Thread.sleep(20);
    }

    private static JsonObject read(Path seed, ApiServer api) {
        try {
            String text = new String(Files.readAllBytes(seed), StandardCharsets.UTF_8);
            // The API address is known only once its port is bound, so image links in the
            // seed are written as https://stub.host/... and filled in here.
            return JsonParser.parseString(text.replace("https://stub.host", "https://" + api.host())).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException("stub servers: " + e, e);
        }
    }

    /** "127.0.0.1:PORT": the host the SDK puts between https:// and /method/. */
    public String apiHost() { return api.host(); }

    /** "https://127.0.0.1:PORT/v1": stands for https://api.backend.example/v1. */
    public String backendBase() { return "https://" + backend.host() + "/v1"; }

    /** The signed-in account's access token (seed.json account.access_token). */
    public String token() { return api.data().token; }

    /** The signed-in account's user id. */
    public int userId() { return api.data().me; }

    /** Sign-in credentials accepted by GET /oauth/token on the API server. */
    public String username() { return api.data().username; }
    public String password() { return api.data().password; }

    /** The backend's auth_token, as POST /v1/users hands it out. */
    public String backendToken() { return backend.token(); }

    /** The in-memory data, for tests that look at what the app wrote. */
    public ApiData apiData() { return api.data(); }

    public void stop() {
        api.stop();
        backend.stop();
    }

    /**
     * Points the JDK's default trust store at the stub certificate (javax.net.ssl.trustStore and
     * trustStorePassword). Call before OkHttp is first used in the JVM.
     */
    public static void trustStubCertificate() {
        StubTls tls = StubTls.get();
        System.setProperty("javax.net.ssl.trustStore", tls.trustStore.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", StubTls.PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    public static Path trustStorePath() { return StubTls.get().trustStore; }
    public static String trustStorePassword() { return StubTls.PASSWORD; }
    /** An SSLContext that trusts the stub certificate, for clients built by hand. */
    public static javax.net.ssl.SSLContext clientSslContext() { return StubTls.get().clientContext(); }
    public static javax.net.ssl.X509TrustManager trustManager() { return StubTls.get().trustManager(); }

    /** -Dkontakt.stubs.seed=PATH, else stubs/server/seed.json in the working directory or a parent. */
    public static Path seedPath() {
        String p = System.getProperty("kontakt.stubs.seed");
        if (p != null) return Paths.get(p);
        for (Path d = Paths.get("").toAbsolutePath(); d != null; d = d.getParent()) {
            Path f = d.resolve("stubs/server/seed.json");
            if (Files.isRegularFile(f)) return f;
        }
        throw new IllegalStateException("stubs/server/seed.json not found from " + Paths.get("").toAbsolutePath());
    }

    /** Runs the servers until killed, printing where they are. */
    public static void main(String[] args) throws Exception {
        StubServers s = start();
        System.out.println("api " + s.apiHost() + " backend " + s.backendBase() + " token " + s.token()
                + " truststore " + trustStorePath() + " password " + trustStorePassword());
        Thread.currentThread().join();
    }
}
