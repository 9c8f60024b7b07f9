/*
 * Stand-in for a proxy of the configuration's proxiesList: it accepts TLS connections, reads an
 * HTTP CONNECT request, opens the host and port that it names, answers 200 and relays bytes both
 * ways until either side closes. It asks for no credentials. Its key comes from
 * -Djavax.net.ssl.keyStore (stubs/standins.p12).
 * Run: java stubs/ProxyServer.java PORT
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLServerSocketFactory;

public class ProxyServer {
    public static void main(String[] args) throws IOException {
        ServerSocket server = SSLServerSocketFactory.getDefault()
                .createServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        while (true) {
            Socket client = server.accept();
            new Thread(() -> serve(client)).start();
        }
    }

    private static void serve(Socket client) {
        try (client) {
            String[] request = readHead(client.getInputStream()).split(" ");
            if (request.length < 2 || !request[0].equals("CONNECT")) {
                client.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                return;
            }
            int colon = request[1].lastIndexOf(':');
            try (Socket target = new Socket(request[1].substring(0, colon), Integer.parseInt(request[1].substring(colon + 1)))) {
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                Thread down = new Thread(() -> relay(target, client));
                down.start();
                relay(client, target);
                down.join();
            }
        } catch (Exception e) {
            // A connection that fails is closed; the app logs its own side of it.
        }
    }

    /** Reads the request line and headers, up to the blank line, and not a byte more. */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            head.write(b);
            if (head.toString(StandardCharsets.US_ASCII).endsWith("\r\n\r\n")) {
                break;
            }
        }
        return head.toString(StandardCharsets.US_ASCII);
    }

    /** Copies until from ends, then closes both sockets so that the other direction ends too. */
    private static void relay(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException ignored) {
        }
        try {
            from.close();
            to.close();
        } catch (IOException ignored) {
        }
    }
}
