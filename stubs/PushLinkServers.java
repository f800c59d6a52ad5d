/*
 * Stand-in for the PushLink servers, which can't be had here: the push server (a TLS socket of
 * JSON lines) and the HTTPS server (GET /download, POST /exception). It serves one APK file and
 * prints what the library sends.
 *
 *   java stubs/PushLinkServers.java <apk> [tcpPort=8443] [httpPort=8444] [keystore=target/stubs.p12]
 *
 * The keystore holds a self-signed certificate for localhost, made with keytool when missing; the
 * app's JVM trusts it with -Djavax.net.ssl.trustStore=<keystore> -Djavax.net.ssl.trustStorePassword=changeit.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class PushLinkServers {

    private static final Pattern HASH = Pattern.compile("[{,]\"hash\":\"([^\"]*)\"");
    private static File apk;

    public static void main(String[] args) throws Exception {
        apk = new File(args[0]);
        int tcpPort = args.length > 1 ? Integer.parseInt(args[1]) : 8443;
        int httpPort = args.length > 2 ? Integer.parseInt(args[2]) : 8444;
        File keystore = new File(args.length > 3 ? args[3] : "target/stubs.p12");
        char[] password = "changeit".toCharArray();
        if (!keystore.exists()) {
            keystore.getAbsoluteFile().getParentFile().mkdirs();
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "localhost", "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=localhost",
                    "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", keystore.getPath(), "-storepass", "changeit").inheritIO().start();
            if (keytool.waitFor() != 0) {
                throw new IllegalStateException("keytool failed");
            }
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        HttpsServer https = HttpsServer.create(new InetSocketAddress("localhost", httpPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/download", PushLinkServers::download);
        https.createContext("/exception", PushLinkServers::exception);
        https.start();

        ServerSocket push = ssl.getServerSocketFactory().createServerSocket(tcpPort, 50, java.net.InetAddress.getByName("localhost"));
        System.out.println("ready push=" + tcpPort + " https=" + httpPort + " md5=" + md5());
        while (true) {
            Socket socket = push.accept();
            new Thread(() -> subscriber(socket)).start();
        }
    }

    private static String md5() throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(apk.toPath())));
    }

    /** Prints each line; answers a subscribe line whose hash differs from the APK's MD5. */
    private static void subscriber(Socket socket) {
        try (socket) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = socket.getOutputStream();
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty()) {
                    System.out.println("push heartbeat");
                    continue;
                }
                System.out.println("push subscribe " + line);
                Matcher matcher = HASH.matcher(line);
                String md5 = md5();
                if (matcher.find() && !matcher.group(1).equals(md5)) {
                    out.write(("{\"mt\":\"0\",\"msg\":\"" + md5 + "\"}\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
            }
            System.out.println("push closed");
        } catch (Exception e) {
            System.out.println("push closed: " + e);
        }
    }

    /** Serves the APK; a Range "bytes=N-" gets 206 and the rest of the file. */
    private static void download(HttpExchange exchange) {
        try (exchange; RandomAccessFile file = new RandomAccessFile(apk, "r")) {
            String range = exchange.getRequestHeaders().getFirst("Range");
            System.out.println("download " + exchange.getRequestURI().getQuery() + " range=" + range);
            long length = file.length();
            long from = 0;
            exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
            if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
                from = Math.min(Long.parseLong(range.substring(6, range.length() - 1)), length);
                exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (length - 1) + "/" + length);
                exchange.sendResponseHeaders(HttpURLConnection.HTTP_PARTIAL, length - from == 0 ? -1 : length - from);
            } else {
                exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, length == 0 ? -1 : length);
            }
            byte[] body = new byte[(int) (length - from)];
            file.seek(from);
            file.readFully(body);
            exchange.getResponseBody().write(body);
        } catch (Exception e) {
            System.out.println("download failed: " + e);
        }
    }

    /** Prints the form fields of an exception report and answers with one line of text. */
    private static void exception(HttpExchange exchange) {
        try (exchange) {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            StringBuilder fields = new StringBuilder("exception");
            for (String pair : form.split("&")) {
                String[] kv = pair.split("=", 2);
                String value = kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "";
                String name = URLDecoder.decode(kv[0], StandardCharsets.UTF_8);
                fields.append(" | ").append(name).append('=')
                        .append(name.equals("screen") ? value.length() + " base64 chars" : value);
            }
            System.out.println(fields);
            byte[] answer = "Exception received by the stand-in.".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, answer.length);
            exchange.getResponseBody().write(answer);
        } catch (Exception e) {
            System.out.println("exception failed: " + e);
        }
    }
}
