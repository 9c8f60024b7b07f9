/*
 * Handles one accepted local client connection on its own thread. It opens a TLS socket to the
 * configured proxy host and port and completes the handshake. It then starts two ProxyHandler
 * copiers, client to proxy and proxy to client, and waits for both before closing both sockets. A
 * connect or handshake failure is logged, reported to the application's exception list, and closes
 * both sockets without starting any copier.
 */
package proxy.browser.app.networks.handlers;

import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import proxy.browser.app.ProxyBrowserApplication;
import proxy.browser.app.networks.listeners.ProxyListener;

/**
 * This is the core class which originates the thread which does the handshake with the proxy for an
 * accepted client socket. It also starts the workers copying data between the client socket and the
 * server.
 */

public class ConnectionWrapper extends Thread {

    private static final String LOG_TAG = "ConnectionWrapper";

    private SSLSocketFactory sslFactory;

    private Socket clientSocket;

    private String proxyHost;

    private int proxyPort;

    /**
     * Socket creation timeout
     */
    private int timeout;

    /**
     * @param factory factory for the secure socket to the proxy
     * @param socket  accepted client socket
     * @param host    proxy host
     * @param port    proxy port
     * @param timeout connect timeout
     * @param name    thread name
     */
    public ConnectionWrapper(final SSLSocketFactory factory, final Socket socket, final String host, final int port,
                      final int timeout, final String name) {
        this.sslFactory = factory;
        this.clientSocket = socket;
        this.proxyHost = host;
        this.proxyPort = port;
        this.timeout = timeout;
        // The thread name also prefixes the worker names, so "Thread3" gives "Thread3Upstream" and
        // "Thread3Downstream".
        this.setName(name);
    }

    @Override
    public void run() {
        Socket sslSocket = null;
        try {
            // The no-argument createSocket returns an unconnected socket, so the connect timeout
            // can be applied on the next steps; a timeout of 0 waits without limit.
            sslSocket = sslFactory.createSocket();
            final SocketAddress proxySocketAddress = new InetSocketAddress(proxyHost, proxyPort);
            sslSocket.connect(proxySocketAddress, timeout);
            sslSocket.setKeepAlive(true);
            ((SSLSocket) sslSocket).startHandshake();
        } catch (IOException e) {
            final String message = "Can't create a secure connection : " + e.toString();
            final String stackTrace = ProxyBrowserApplication.getInstance().createStackString(e);
            ProxyBrowserApplication.getInstance().addSystemException(message, ProxyListener.class.getName(),
                    stackTrace);
            Log.d(LOG_TAG, message, e);
            // Both sockets are closed here so the local client is not left waiting on a connection
            // that will never carry data.
            try {
                if (sslSocket != null) {
                    sslSocket.close();
                }
            } catch (IOException ignored) {
            }
            try {
                clientSocket.close();
            } catch (IOException ignored) {
            }
            // Returning ends this thread before any copier is started.
            return;
        }
        if (clientSocket == null) {
            final String message = "One of the socket is null. Stopping Execution";
            ProxyBrowserApplication.getInstance().addSystemException(message, ProxyListener.class.getName(), null);
            Log.d(LOG_TAG, message);
            return;
        }

        // A socket that connected successfully is bound, so this holds after a normal handshake.
        if (sslSocket.isBound()) {
            // Each handler copies one direction until its sender reaches end of stream or fails,
            // so two are needed for a full duplex connection.
            final Thread upStream = new ProxyHandler(clientSocket, sslSocket, this.getName() + "Upstream");
            upStream.start();
            final Thread downStream = new ProxyHandler(sslSocket, clientSocket, this.getName() + "Downstream");
            downStream.start();
            try {
                // Joining both workers ensures the sockets are closed only after both directions
                // have finished.
                upStream.join();
                downStream.join();
            } catch (InterruptedException e) {
                final String message = "Connection thread was interrupted error : " + e.toString();
                final String stackTrace = ProxyBrowserApplication.getInstance().createStackString(e);
                ProxyBrowserApplication.getInstance().addSystemException(message, ProxyListener.class.getName(),
                        stackTrace);
                Log.d(LOG_TAG, message, e);
            } finally {
                // Each close has its own try so a failure closing the TLS socket still lets the
                // client socket close.
                try {
                    sslSocket.close();
                } catch (IOException ignored) {
                }
                try {
                    clientSocket.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
