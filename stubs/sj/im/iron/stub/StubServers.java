// Stand-in servers' starter (the real backend, IM server and Qiniu can't be had here): starts the REST
// stand-in (RestServer), the Qiniu file store (QiniuStore) and the IM stand-in on loopback ephemeral
// ports, once per process, and points the app at them through the Java system properties it reads.
// Holds the backend's RSA key pair (made once per process); the app gets its public half.
package sj.im.iron.stub;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import sj.im.iron.utils.RSAUtils;

public final class StubServers {

    /** The REST base URL (ApiModule, FeRetrofitClient, CleanRetrofit). */
    public static final String API_BASE_URL = "iron.api.baseUrl";
    /** Qiniu's up host, host:port (QiNiuManager's UploadManager zone). */
    public static final String QINIU_UPLOAD_HOST = "iron.qiniu.uploadHost";
    /** Base64 of the backend's X.509 RSA public key (RSAUtils.RSA_PUBLIC). */
    public static final String RSA_PUBLIC_KEY = "iron.rsa.publicKey";
    /** The IM server (AppConfig). */
    public static final String IM_HOST = "iron.im.host";
    public static final String IM_PORT = "iron.im.port";

    private static boolean started;

    private StubServers() {
    }

    /** Starts every stand-in once (later calls do nothing) and sets the properties above. */
    public static synchronized void start() {
        if (started) {
            return;
        }
        System.setProperty(RSA_PUBLIC_KEY, Base64.getEncoder().encodeToString(Keys.PAIR.getPublic().getEncoded()));
        QiniuStore.start();
        System.setProperty(QINIU_UPLOAD_HOST, QiniuStore.uploadHost());
        int restPort = RestServer.start();
        System.setProperty(API_BASE_URL, "http://127.0.0.1:" + restPort + "/");
        int imPort = ImServer.start();
        System.setProperty(IM_HOST, "127.0.0.1");
        System.setProperty(IM_PORT, String.valueOf(imPort));
        started = true;
    }

    /** The backend's RSA key pair (1024 bits, as RSAUtils expects), made once per process. */
    public static KeyPair keyPair() {
        return Keys.PAIR;
    }

    /**
     * Undoes RSAUtils.encrypt with the backend's private key (RSAUtils.decrypt: PKCS#1 v1.5, one
     * block, BouncyCastle installed); throws on a wrong key or altered input.
     */
    public static byte[] rsaDecrypt(byte[] data) throws Exception {
        return RSAUtils.decrypt(Keys.PAIR.getPrivate(), data);
    }

    /**
     * A JDK HTTP server on a loopback ephemeral port serving everything with handler. It is made
     * from a daemon thread, so its dispatcher thread is a daemon too and never holds the JVM open.
     */
    static HttpServer startHttp(final HttpHandler handler) {
        final HttpServer[] server = new HttpServer[1];
        final IOException[] error = new IOException[1];
        Thread starter = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
                    s.setExecutor(daemonPool());
                    s.createContext("/", handler);
                    s.start();
                    server[0] = s;
                } catch (IOException e) {
                    error[0] = e;
                }
            }
        }, "stub-http-starter");
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (server[0] == null) {
            throw new IllegalStateException("stub HTTP server did not start", error[0]);
        }
        return server[0];
    }

    static ExecutorService daemonPool() {
        return Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "stub-http");
                t.setDaemon(true);
                return t;
            }
        });
    }

    private static final class Keys {
        static final KeyPair PAIR;

        static {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(1024);
                PAIR = generator.generateKeyPair();
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
