/*
 * Stand-in for the configuration server (https://config.example/proxybrowserconf.json): over HTTPS
 * it answers that path with FILE, read again on each request, and 404 for other paths or while FILE
 * is missing. Its key comes from -Djavax.net.ssl.keyStore (stubs/standins.p12).
 * Run: java stubs/ConfigServer.java PORT FILE
 */
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.net.ssl.SSLContext;

public class ConfigServer {
    public static void main(String[] args) throws Exception {
        Path file = Path.of(args[1]);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestURI().getPath().equals("/proxybrowserconf.json") && Files.isRegularFile(file)
                    ? Files.readAllBytes(file) : null;
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
    }
}
