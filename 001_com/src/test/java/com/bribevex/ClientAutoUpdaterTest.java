/*
 * Runs ClientAutoUpdater.launchNewerClient against a local HTTPS server, with a freshly generated
 * key that is installed as the default socket factory, and a user.home inside a JUnit temporary
 * folder where the updater log lands. Each test serves a manifest holding version, url and the
 * SHA-256 of a small compiled jar. The first test checks that a newer build is downloaded and
 * started once with the skip property, and that a client started with skip set makes no second
 * manifest request. The second checks that a jar outside the manifest's folder, and an http
 * manifest URL, are both refused. The server, socket factory and properties are restored after
 * each test.
 */
package com.bribevex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.GraphicsEnvironment;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/** ClientAutoUpdater against an https manifest on 127.0.0.1 (-updateurl), with a temporary user.home. */
@Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class ClientAutoUpdaterTest {
    /**
     * JUnit creates this folder for each test and removes it afterwards.
     */
    @TempDir
    Path dir;
    private String oldHome, oldSkip;
    private SSLSocketFactory oldFactory;
    private HttpsServer server;
    /**
     * The handler counts only paths ending in .properties, so this is the number of manifest
     * fetches.
     */
    private final AtomicInteger manifestRequests = new AtomicInteger();
    private String base;

    @BeforeEach
    void startServer() throws Exception {
        oldHome = System.setProperty("user.home", dir.resolve("home").toString());
        // clearProperty returns the old value. With the property cleared, the updater performs its
        // check unless a test sets it again.
        oldSkip = System.clearProperty("dravatra.update.skip");
        Path keys = dir.resolve("keys.p12");
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keystore", keys.toString(), "-storetype", "PKCS12", "-storepass", "secret",
                "-alias", "local", "-keyalg", "EC", "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1")
                .redirectErrorStream(true).start();
        // Output is drained before waitFor so the process cannot stall on a full pipe; an exit
        // code of 0 is required.
        keytool.getInputStream().readAllBytes();
        assertEquals(0, keytool.waitFor());
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keys.toFile())) {
            store.load(in, "secret".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(store, "secret".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // The same store serves as key material for the server and as trust material for the
        // client, so the self-signed certificate is accepted.
        trust.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
        oldFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        // This default applies to every HttpsURLConnection in the JVM, which is why stopServer
        // puts the old factory back.
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        // Port 0 picks a free port; base reads the real port after start.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.start();
        base = "https://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterEach
    void stopServer() {
        server.stop(0);
        HttpsURLConnection.setDefaultSSLSocketFactory(oldFactory);
        System.setProperty("user.home", oldHome);
        if (oldSkip != null) System.setProperty("dravatra.update.skip", oldSkip);
        else System.clearProperty("dravatra.update.skip");
    }

    private void serve(String path, byte[] body) {
        // Each context answers every request with status 200 and the whole body, with the length
        // declared up front.
        server.createContext(path, exchange -> {
            if (path.endsWith(".properties")) manifestRequests.incrementAndGet();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
    }

    /** A client jar (Main-Class com.bribevex.GameWindow) whose main records the skip property it was started with. */
    private byte[] clientJar(Path marker) throws Exception {
        Path source = dir.resolve("src/com/bribevex/GameWindow.java");
        Files.createDirectories(source.getParent());
        // The generated main writes "skip=" plus the skip property into the marker file.
        // Backslashes are doubled so a Windows path stays valid inside the Java string literal.
        Files.writeString(source, "package com.bribevex; public class GameWindow { public static void main(String[] a) throws Exception {"
                + " java.nio.file.Files.writeString(java.nio.file.Path.of(\"" + marker.toString().replace("\\", "\\\\")
                + "\"), \"skip=\" + System.getProperty(\"dravatra.update.skip\")); } }");
        // Needs a JDK compiler; run returns 0 on success.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "17", "-d", dir.resolve("classes").toString(), source.toString()));
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, "com.bribevex.GameWindow");
        Path jar = dir.resolve("client.jar");
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar), manifest)) {
            out.putNextEntry(new JarEntry("com/bribevex/GameWindow.class"));
            out.write(Files.readAllBytes(dir.resolve("classes/com/bribevex/GameWindow.class")));
        }
        return Files.readAllBytes(jar);
    }

    private String manifest(int version, String url, byte[] jar) throws Exception {
        // The hex digest of exactly the bytes served, so the updater's checksum of the download
        // matches.
        String sha = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(jar));
        serve("/updates/client.properties", ("version=" + version + "\nurl=" + url + "\nsha256=" + sha + "\n").getBytes());
        return base + "/updates/client.properties";
    }

    private List<String> log() throws Exception {
        return Files.readAllLines(dir.resolve("home/.planet-progress/client-updates/online/updater.log"));
    }

    @Test
    void aNewerBuildIsVerifiedAndStartedOnceAndTheStartedClientDoesNotCheckAgain() throws Exception {
        Path marker = dir.resolve("started.txt");
        byte[] jar = clientJar(marker);
        serve("/updates/Planet-Progress-v284.jar", jar);
        String manifestUrl = manifest(284, base + "/updates/Planet-Progress-v284.jar", jar);

        // Current build 283 against manifest version 284, so an update is due. true means the new
        // client was handed off.
        assertTrue(ClientAutoUpdater.launchNewerClient(283, false, manifestUrl));
        // The started client is a separate process, so this polls for its marker up to 100 times
        // at 100 ms, about ten seconds.
        for (int i = 0; i < 100 && !Files.exists(marker); i++) Thread.sleep(100);
        assertEquals("skip=true", Files.readString(marker));
        assertEquals(1, log().stream().filter(line -> line.contains("DOWNLOADED version=284")).count());
        assertEquals(1, log().stream().filter(line -> line.contains("HANDOFF version=284")).count());

        // The started client runs with -Ddravatra.update.skip=true: no second check, no second start.
        System.setProperty("dravatra.update.skip", "true");
        assertFalse(ClientAutoUpdater.launchNewerClient(284, false, manifestUrl));
        // Still one fetch: with skip set, the second call returned without reading the manifest.
        assertEquals(1, manifestRequests.get());
        assertTrue(log().get(log().size() - 1).contains("(verified updater handoff)"));
    }

    @Test
    void aDownloadOutsideTheManifestFolderIsNotStarted() throws Exception {
        // With a display, a failed check would wait on a dialog instead of returning.
        assumeTrue(GraphicsEnvironment.isHeadless(), "with a display a failed check asks Retry/Start/Exit");
        byte[] jar = clientJar(dir.resolve("started.txt"));
        serve("/other/Planet-Progress-v284.jar", jar);
        String manifestUrl = manifest(284, base + "/other/Planet-Progress-v284.jar", jar);

        // The jar sits under /other/ while the manifest is under /updates/, so the download is
        // refused and no handoff is logged.
        assertFalse(ClientAutoUpdater.launchNewerClient(283, false, manifestUrl));
        assertTrue(log().stream().anyMatch(line -> line.contains("Unexpected client download URL")));
        assertFalse(log().stream().anyMatch(line -> line.contains("HANDOFF")));
        // The same manifest over http; the log has to show that the manifest URL itself was
        // refused.
        assertFalse(ClientAutoUpdater.launchNewerClient(283, false, manifestUrl.replace("https:", "http:")));
        assertTrue(log().stream().anyMatch(line -> line.contains("Unexpected update manifest URL")));
    }
}
