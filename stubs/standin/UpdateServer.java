// Stand-in for the app's update server, which can't be had here: a small HTTPS server on
// loopback. A run publishes an APK file; release.json describes it with the SHA-256 computed from
// its bytes, and downloads/<file> serves it. Its certificate is made by the JDK's keytool for the
// update host, and sslContext() trusts it. The run routes the host to loopback inside the JVM.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HexFormat;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public final class UpdateServer implements AutoCloseable {
    private final HttpsServer server;
    private final SSLContext context;
    private volatile String release = "{}";
    private volatile String fileName;
    private volatile byte[] apk;

    public UpdateServer(String host, int port) throws IOException, GeneralSecurityException, InterruptedException {
        File store = File.createTempFile("update-server", ".p12");
        store.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "update", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-dname", "CN=" + host,
                "-ext", "SAN=dns:" + host, "-storetype", "PKCS12", "-storepass", "standin", "-keystore", store.getPath())
                .redirectErrorStream(true).start();
        keytool.getInputStream().readAllBytes();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, "standin".toCharArray());
        }
        store.delete();
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "standin".toCharArray());
        TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagers.init(keys);
        context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", this::handle);
        server.start();
    }

    /** A TLS context that trusts this server's certificate. */
    public SSLContext sslContext() {
        return context;
    }

    public void publish(String version, String packageId, String file, byte[] bytes) throws GeneralSecurityException {
        String sha256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        apk = bytes;
        fileName = file;
        release = "{\"version\":\"" + version + "\",\"android\":{\"packageId\":\"" + packageId + "\",\"file\":\"" + file
                + "\",\"sha256\":\"" + sha256 + "\"}}";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        if (path.equals("/release.json")) body = release.getBytes(StandardCharsets.UTF_8);
        else if (apk != null && path.equals("/downloads/" + fileName)) body = apk;
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
