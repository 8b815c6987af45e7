/*
 * Stand-in for com.google.firebase.storage.FirebaseStorage (Firebase Cloud Storage), which no registry
 * serves in a form that joins this support-library code. The bucket is a local folder,
 * <java.io.tmpdir>/firebase-storage (on Android java.io.tmpdir is the app's cache folder). Its download
 * side is a small HTTPS server on the loopback: a stored object is fetched at a download URL of the
 * shape Firebase hands out, https://<host>/v0/b/<bucket>/o/<object path, "/" as %2F>?alt=media&token=..,
 * which the app's code expects (it tells uploaded media by "https://" and reads the name after "%2F")
 * and Glide loads. The server stands for Google's, so it outlives the app's process (one per JVM,
 * started with the first upload). Its certificate (a self-signed one for 127.0.0.1, below) is made
 * the one that the device's HTTPS connections trust, as a device trusts Google's.
 */
package com.google.firebase.storage;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Base64;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class FirebaseStorage {

    private static final String BUCKET = "cyvetix.appspot.com";
    private static final char[] KEY_PASSWORD = "cyvetix".toCharArray();
    /** PKCS12: a self-signed EC certificate for IP 127.0.0.1 and its key (keytool -genkeypair). */
    private static final String KEY_STORE = "MIIEAgIBAzCCA6wGCSqGSIb3DQEHAaCCA50EggOZMIIDlTCCASwGCSqGSIb3DQEHAaCCAR0EggEZMIIBFTCCAREGCyqGSIb3" +
            "DQEMCgECoIG9MIG6MGYGCSqGSIb3DQEFDTBZMDgGCSqGSIb3DQEFDDArBBQ/ZMniE2r7GXR4SVnyzGZyA+jWOAICJxACASAw" +
            "DAYIKoZIhvcNAgkFADAdBglghkgBZQMEASoEENeKXAUzEydMbobHOtKZe7EEUPTcE7a5LYYS1YDBaub5b7R0L210lOyu57W2" +
            "LTM4h8YDpQ1XN811MFdxqvn5Q+wK0mlFhx5wGW4Cp2W0lZggdr7ciS3xptZwqYIU3aIPODOsMUIwHQYJKoZIhvcNAQkUMRAe" +
            "DgBzAHQAbwByAGEAZwBlMCEGCSqGSIb3DQEJFTEUBBJUaW1lIDE3OTc1OTQ1MDIyNTgwggJhBgkqhkiG9w0BBwagggJSMIIC" +
            "TgIBADCCAkcGCSqGSIb3DQEHATBmBgkqhkiG9w0BBQ0wWTA4BgkqhkiG9w0BBQwwKwQUXVDIIjuEQCg0lOpazX6FVws6yiIC" +
            "AicQAgEgMAwGCCqGSIb3DQIJBQAwHQYJYIZIAWUDBAEqBBC6f2tvk0XVRP1LTDdGT6LrgIIB0DgGypZHiHVz/kyA/tAuHH4D" +
            "s/Kwt/26hzEnhi+mHCpULJZuga3C6u2MAzVBvOR6CpZM8ZEGyMWNoA+xyC+AryLUc11ZO3HteQvSOhHykjrZZeL9T2fIQwLJ" +
            "0hUOAZNRCc9D8W4+yzgHR41gApinkVf5tytlfl54uWPUr/OGASpGzgDYW8K5+BjAvbtE93vdPSwise+2MXipGGfyNjWuroDF" +
            "jsvDMP6fVty/0XCVaPhvGo8T8Np8HwPF2y6MxqhbvS9jjbQbJWMNzqI4fjTM38as/N8HBmeZE7fUFhp1gdotSTCDxubWwCWz" +
            "9UCIUvoTs0qgd2mWA/7rw3HssczIyiXhjfJCOPOJsoQPdXephmp151fbIqbpxW8Nl2ktriBL/2jbC761er3ObKgyLwJRUoki" +
            "QqWC2vx56LrGHxXg9gqUjuNGmmrxCKWm93sR3dSz1CoxZ/K0ZmYalNNkuZjdrUYB3aWYZwOEdRFOUbHKByXCV7dSd6yOCT7j" +
            "MbdVcQjMFtXjnpQl+iK4Kq569Nml/xmq6Ths56XPEhZRcQIh4GNbKdu+QcQyehbZEBbXkXNvbhQ2XoiBxdLBR4dOpkrEy92E" +
            "vySdKL98elUgB8GA8rTxME0wMTANBglghkgBZQMEAgEFAAQgJQxKV+Of4qNT3XGKghXbaShPOWg8N/UNG2y1QIRFc3kEFA9A" +
            "bd9uXeXGEQvEKLZw4lplZUOuAgInEA==";

    private static FirebaseStorage sInstance;

    private static final File ROOT = new File(System.getProperty("java.io.tmpdir"), "firebase-storage");
    private static HttpsServer sServer;

    private FirebaseStorage() {
    }

    public static synchronized FirebaseStorage getInstance() {
        if (sInstance == null) {
            sInstance = new FirebaseStorage();
        }
        return sInstance;
    }

    public StorageReference getReference(String location) {
        return new StorageReference(new File(ROOT, location));
    }

    /** The download URL of a stored object; the download server starts with the first one. */
    static synchronized String downloadUrl(File object) throws IOException {
        if (sServer == null) {
            startServer();
        }
        String path = ROOT.toURI().relativize(object.toURI()).getPath();
        return "https://127.0.0.1:" + sServer.getAddress().getPort() + "/v0/b/" + BUCKET + "/o/"
                + URLEncoder.encode(path, "UTF-8").replace("+", "%20") + "?alt=media&token=" + UUID.randomUUID();
    }

    private static void startServer() throws IOException {
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(new ByteArrayInputStream(Base64.getDecoder().decode(KEY_STORE)), KEY_PASSWORD);
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, KEY_PASSWORD);
            TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trust.init(keyStore);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
            sServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            sServer.setHttpsConfigurator(new HttpsConfigurator(context));
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        sServer.createContext("/v0/b/" + BUCKET + "/o/", FirebaseStorage::serve);
        sServer.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "firebase-storage");
            t.setDaemon(true);
            return t;
        }));
        // The dispatcher thread takes the daemon flag of the thread that starts the server.
        Thread starter = new Thread(sServer::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** GET of an object's download URL: its bytes, or 404 when it is not (or no longer) stored. */
    private static void serve(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getRawPath().substring(exchange.getHttpContext().getPath().length());
        File file = new File(ROOT, URLDecoder.decode(name, "UTF-8"));
        byte[] body = file.getCanonicalPath().startsWith(ROOT.getCanonicalPath() + File.separator) && file.isFile()
                ? Files.readAllBytes(file.toPath()) : null;
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
