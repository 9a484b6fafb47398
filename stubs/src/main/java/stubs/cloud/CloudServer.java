// Stand-in for the vendor's cloud servers: one HTTPS server (device management "/aae/" and cloud
// storage) and one plain HTTP server (downloads) on 127.0.0.1, over the in-memory CloudState.
package stubs.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CloudServer {

    private static CloudServer running;

    public final CloudState state;
    private final HttpsServer https;
    private final HttpServer http;

    /** Starts the stand-in once (later calls return the running one). */
    public static synchronized CloudServer start() throws IOException {
        if (running == null) {
            running = new CloudServer(CloudState.get());
        }
        return running;
    }

    /** The HTTPS port in use. */
    public int httpsPort() {
        return https.getAddress().getPort();
    }

    /** The plain HTTP port in use. */
    public int httpPort() {
        return http.getAddress().getPort();
    }

    private CloudServer(CloudState state) throws IOException {
        this.state = state;
        // Binds to loopback only, so unlike the vendor's servers, which phones reach over the
        // network, only clients on this machine can connect.
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        int httpsPort = Integer.getInteger("stubs.https.port", 443);
        int httpPort = Integer.getInteger("stubs.http.port", 80);

        https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 50);

        final DmService dm = new DmService(state);
        https.createContext("/aae/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                dm.handle(exchange);
            }
        });
        HttpHandler storage = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                new StorageService(CloudServer.this.state).handle(exchange);
            }
        };
        https.createContext("/", storage);
        http.createContext("/", storage);

        https.setExecutor(Executors.newCachedThreadPool(daemonThreads("cloud-https")));
        http.setExecutor(Executors.newCachedThreadPool(daemonThreads("cloud-http")));
        https.start();
        http.start();
    }

    private static SSLContext sslContext() throws IOException {
        String path = System.getProperty("stubs.keystore", "stubs/tls/standin.p12");
        char[] password = "standin".toCharArray();
        try (InputStream in = new FileInputStream(path)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, password);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, password);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("key store " + path + ": " + e, e);
        }
    }

    private static java.util.concurrent.ThreadFactory daemonThreads(final String name) {
        return new java.util.concurrent.ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, name);
                t.setDaemon(true);
                return t;
            }
        };
    }
}
