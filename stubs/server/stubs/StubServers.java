// Stand-in servers for tests and the start command: one loopback HTTP proxy answering, through CONNECT and TLS, the weather proxy and the IP lookup.
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * {@link #start()} listens on a free loopback port and points the JVM's http and https proxy
 * settings at it, and its trust store at the certificate it made for both hosts;
 * {@link #stop()} undoes both. The app keeps its own hosts: plain requests arrive here in
 * absolute form, HTTPS requests as CONNECT, after which this server speaks TLS itself.
 */
public final class StubServers {

    static final String PROXY_HOST = "api.weatherproxy.example";
    static final String IP_LOOKUP_HOST = "ipfind.co";

    private static final String[] PROPERTIES = {"http.proxyHost", "http.proxyPort", "https.proxyHost",
            "https.proxyPort", "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword",
            "javax.net.ssl.trustStoreType"};

    private static ServerSocket serverSocket;
    private static ExecutorService workers;
    private static SSLContext serverTls;
    private static SSLSocketFactory previousHttpsFactory;
    private static File tempDir;
    private static Services services;

    private StubServers() {
    }

    /** Starts the stand-in (once) and returns its port. */
    public static synchronized int start() {
        if (serverSocket != null) {
            return serverSocket.getLocalPort();
        }
        try {
            services = new Services(new Places());
            tempDir = Files.createTempDirectory("stub-servers").toFile();
            String password = Long.toHexString(new SecureRandom().nextLong());
            KeyStore keys = makeKeyStore(password);
            File trustFile = writeTrustStore(keys, password);

            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keys, password.toCharArray());
            serverTls = SSLContext.getInstance("TLS", "SunJSSE");
            serverTls.init(kmf.getKeyManagers(), null, null);

            // A default SSL context made before start() keeps its old trust store, so the
            // HTTPS default factory is pointed at this one too.
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            KeyStore trust = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(trustFile)) {
                trust.load(in, password.toCharArray());
            }
            tmf.init(trust);
            SSLContext clientTls = SSLContext.getInstance("TLS", "SunJSSE");
            clientTls.init(null, tmf.getTrustManagers(), null);
            previousHttpsFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
            HttpsURLConnection.setDefaultSSLSocketFactory(clientTls.getSocketFactory());

            serverSocket = new ServerSocket();
            serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
            workers = Executors.newCachedThreadPool(r -> {
                Thread thread = new Thread(r, "stub-servers");
                thread.setDaemon(true);
                return thread;
            });
            final ServerSocket listening = serverSocket;
            workers.execute(() -> accept(listening));

            String port = String.valueOf(serverSocket.getLocalPort());
            String host = InetAddress.getLoopbackAddress().getHostAddress();
            System.setProperty("http.proxyHost", host);
            System.setProperty("http.proxyPort", port);
            System.setProperty("https.proxyHost", host);
            System.setProperty("https.proxyPort", port);
            System.setProperty("javax.net.ssl.trustStore", trustFile.getAbsolutePath());
            System.setProperty("javax.net.ssl.trustStorePassword", password);
            System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
            return serverSocket.getLocalPort();
        } catch (Exception e) {
            stop();
            throw new IllegalStateException("stand-in servers did not start", e);
        }
    }

    /** Stops the stand-in and clears the settings start() made. */
    public static synchronized void stop() {
        for (String property : PROPERTIES) {
            System.clearProperty(property);
        }
        if (previousHttpsFactory != null) {
            HttpsURLConnection.setDefaultSSLSocketFactory(previousHttpsFactory);
            previousHttpsFactory = null;
        }
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException ignored) {
            }
            serverSocket = null;
        }
        if (workers != null) {
            workers.shutdownNow();
            try {
                workers.awaitTermination(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            workers = null;
        }
        if (tempDir != null) {
            File[] files = tempDir.listFiles();
            if (files != null) {
                for (File file : files) {
                    file.delete();
                }
            }
            tempDir.delete();
            tempDir = null;
        }
        serverTls = null;
        services = null;
    }

    /** A key pair and self-signed certificate for the weather proxy's and the IP lookup's hosts, made by the JDK's keytool. */
    private static KeyStore makeKeyStore(String password) throws Exception {
        File file = new File(tempDir, "server.p12");
        String keytool = new File(new File(System.getProperty("java.home"), "bin"), "keytool").getPath();
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "stub", "-keyalg", "EC",
                "-groupname", "secp256r1", "-sigalg", "SHA256withECDSA", "-dname", "CN=" + IP_LOOKUP_HOST,
                "-ext", "SAN=dns:" + IP_LOOKUP_HOST + ",dns:" + PROXY_HOST, "-validity", "2", "-storetype", "PKCS12",
                "-keystore", file.getPath(), "-storepass", password, "-keypass", password)
                .redirectErrorStream(true).start();
        String output = new String(readAll(process.getInputStream()), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed: " + output);
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            keys.load(in, password.toCharArray());
        }
        return keys;
    }

    /** A trust store holding only the stand-in's certificate. */
    private static File writeTrustStore(KeyStore keys, String password) throws Exception {
        Certificate certificate = keys.getCertificate("stub");
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("stub", certificate);
        File file = new File(tempDir, "trust.p12");
        try (OutputStream out = new FileOutputStream(file)) {
            trust.store(out, password.toCharArray());
        }
        return file;
    }

    private static void accept(ServerSocket listening) {
        while (!listening.isClosed()) {
            try {
                final Socket socket = listening.accept();
                workers.execute(() -> serve(socket));
            } catch (Exception e) {
                // Closed by stop(), or the pool is shutting down.
                return;
            }
        }
    }

    /** One connection: one request, or a CONNECT tunnel that carries one request over TLS. */
    private static void serve(Socket socket) {
        try (Socket client = socket) {
            client.setSoTimeout(10000);
            InetAddress caller = client.getInetAddress();
            Request request = Request.read(client.getInputStream());
            if (request == null) {
                return;
            }
            if (request.method.equals("CONNECT")) {
                String target = request.target.toLowerCase(Locale.ROOT);
                String host = target.endsWith(":443") ? target.substring(0, target.length() - 4) : target;
                if (!host.equals(IP_LOOKUP_HOST) && !host.equals(PROXY_HOST)) {
                    respond(client.getOutputStream(), 502, "text/plain", "No tunnel to " + request.target);
                    return;
                }
                client.getOutputStream().write("HTTP/1.1 200 Connection Established\r\n\r\n"
                        .getBytes(StandardCharsets.US_ASCII));
                client.getOutputStream().flush();
                SSLSocket tls = (SSLSocket) serverTls.getSocketFactory().createSocket(client, host, 443, true);
                tls.setUseClientMode(false);
                tls.startHandshake();
                Request inner = Request.read(tls.getInputStream());
                if (inner != null) {
                    URI uri = parse(inner.target);
                    if (uri == null) {
                        respond(tls.getOutputStream(), 400, "text/plain", "Not a URL: " + inner.target);
                    } else {
                        answer(tls.getOutputStream(), host, uri, caller);
                    }
                }
                tls.close();
                return;
            }
            URI uri = parse(request.target);
            if (uri == null || uri.getHost() == null) {
                respond(client.getOutputStream(), 400, "text/plain", "A proxy request needs an absolute URL");
                return;
            }
            answer(client.getOutputStream(), uri.getHost().toLowerCase(Locale.ROOT), uri, caller);
        } catch (Exception e) {
            // The client went away or spoke no HTTP; its connection is closed.
        }
    }

    private static URI parse(String target) {
        try {
            return new URI(target);
        } catch (URISyntaxException e) {
            return null;
        }
    }

    private static void answer(OutputStream out, String host, URI uri, InetAddress caller) throws IOException {
        Services.Answer answer = services == null ? null : services.answer(host, uri, caller);
        if (answer == null) {
            respond(out, 404, "text/plain", "Nothing here: " + host + uri.getRawPath());
        } else {
            respond(out, answer.status, answer.contentType, answer.body);
        }
    }

    private static void respond(OutputStream out, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        String reason = status == 200 ? "OK" : status == 400 ? "Bad Request" : status == 401 ? "Unauthorized"
                : status == 404 ? "Not Found" : "Bad Gateway";
        String head = "HTTP/1.1 " + status + " " + reason + "\r\n"
                + "Content-Type: " + contentType + "; charset=utf-8\r\n"
                + "Content-Length: " + bytes.length + "\r\n"
                + "Connection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.US_ASCII));
        out.write(bytes);
        out.flush();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** The request line and headers of one HTTP request; a body is read and dropped. */
    private static final class Request {
        final String method;
        final String target;

        private Request(String method, String target) {
            this.method = method;
            this.target = target;
        }

        static Request read(InputStream in) throws IOException {
            String line = readLine(in);
            if (line == null || line.isEmpty()) {
                return null;
            }
            String[] parts = line.split(" ");
            if (parts.length != 3) {
                return null;
            }
            Map<String, String> headers = new HashMap<>();
            String header;
            while ((header = readLine(in)) != null && !header.isEmpty()) {
                int colon = header.indexOf(':');
                if (colon > 0) {
                    headers.put(header.substring(0, colon).trim().toLowerCase(Locale.ROOT), header.substring(colon + 1).trim());
                }
            }
            String length = headers.get("content-length");
            if (length != null) {
                long left = Long.parseLong(length);
                while (left > 0 && in.read() >= 0) {
                    left--;
                }
            }
            return new Request(parts[0].toUpperCase(Locale.ROOT), parts[1]);
        }

        /** Reads byte by byte, so nothing past the headers is taken from a stream TLS still needs. */
        private static String readLine(InputStream in) throws IOException {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) >= 0) {
                if (b == '\n') {
                    break;
                }
                if (b != '\r') {
                    line.write(b);
                }
            }
            if (b < 0 && line.size() == 0) {
                return null;
            }
            return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
        }
    }
}
