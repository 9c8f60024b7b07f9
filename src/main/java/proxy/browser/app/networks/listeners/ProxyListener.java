/*
 * Runs a local proxy entry point on its own thread. It binds a server socket on the loopback
 * address at BuildConfig.LOCAL_PROXY_PORT and accepts connections in a loop, handing each to a new
 * ConnectionWrapper that tunnels it over TLS to the configured proxy host and port. Another thread
 * stops it through stopProxyListener, which clears the running flag, closes the server socket and
 * interrupts this thread. The accept timeout makes the loop wake up and recheck those flags even
 * when no client connects.
 */
package proxy.browser.app.networks.listeners;

import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import proxy.browser.app.BuildConfig;
import proxy.browser.app.ProxyBrowserApplication;
import proxy.browser.app.networks.handlers.ConnectionWrapper;

/**
 * This is the driver class which creates the proxy server socket and sits in a
 * loop to accept incoming requests until it is stopped.
 *
 */

public class ProxyListener extends Thread {
    private static String LOG_TAG = "ProxyListener";
    private String proxyHost;
    private int proxyPort;
    /**
     * Connect and accept timeout
     */
    private int timeout;
    /**
     * Created on first use and shared by every connection this listener accepts.
     */
    private SSLSocketFactory sslSocketFactory;
    /**
     * Volatile so the thread calling stopProxyListener sees the socket that run created.
     */
    public volatile ServerSocket server = null;
    private volatile boolean running = true;

    public ProxyListener(final String host, final int port, final int timeout) {
        this.proxyHost = host;
        this.proxyPort = port;
        this.timeout = timeout;
    }

    /**
     * Returns null if TLS setup fails; the field stays null, so the next call tries again.
     */
    public final SSLSocketFactory getSocketFactory() {
        if (sslSocketFactory == null) {
            try {
                final SSLContext sslContext = SSLContext.getInstance("TLS");
                // default trust managers validate the proxy's certificate
                sslContext.init(null, null, new SecureRandom());
                // Passing null key and trust managers to init selects the platform defaults.
                sslSocketFactory = sslContext.getSocketFactory();
            } catch (KeyManagementException kme) {
                Log.d(LOG_TAG, "No SSL algorithm support: " + kme.toString());
            } catch (NoSuchAlgorithmException nsae) {
                Log.d(LOG_TAG, "No common SSL algorithm found: " + nsae.toString());
            }
        }
        return sslSocketFactory;
    }

    /**
     * The flag is cleared before the socket is closed, so the accept that fails on the closed
     * socket is followed by a loop check that sees running as false and exits.
     */
    public synchronized void stopProxyListener() {
        running = false;
        if (server != null) {
            try {
                // Closing the socket makes a blocked accept throw a SocketException, which the
                // loop catches at its accept.
                server.close();
            } catch (IOException e) {
            }
        }
        this.interrupt();
        Log.d(LOG_TAG, "Stopped listener " + this.getName());
    }

    @Override
    public void run() {
        try {
            // A backlog of 50 pending connections; binding to loopback means only processes on
            // this device can connect.
            server = new ServerSocket(BuildConfig.LOCAL_PROXY_PORT, 50, InetAddress.getLoopbackAddress());
            // accept throws SocketTimeoutException, an IOException, after timeout milliseconds; it
            // is caught inside the loop, which keeps running.
            server.setSoTimeout(timeout);
            // Numbers the worker threads in accept order, starting at "Thread1".
            int threadNumber = 1;
            while (true) {
                // Checked at the top of every pass, so a stop request takes effect after the
                // current accept returns or times out.
                if (!running) {
                    server.close();
                    break;
                }
                if (isInterrupted()) {
                    Log.d(LOG_TAG, "Interrupted server thread, closing sockets.");
                    if (server != null) {
                        server.close();
                    }
                    break;
                }
                Log.d(LOG_TAG, "Waiting for a connection. " + this.getName() + "-----Host:" + proxyHost);
                try {
                    final Socket socket = server.accept();
                    Log.d(LOG_TAG, "Client connection accepted");
                    if (socket != null && socket.isConnected()) {
                        // The factory is created lazily on the first accepted connection, not when
                        // the listener starts.
                        final Thread thread = new ConnectionWrapper(getSocketFactory(),
                                socket, proxyHost, proxyPort, timeout, "Thread" + threadNumber);
                        thread.start();
                        threadNumber++;
                    }
                } catch (SocketException e) {
                    Log.d(LOG_TAG, "Accept failure: " + e.toString(), e);
                } catch (IOException e) {
                    Log.d(LOG_TAG, "IOException: " + e.toString(), e);
                }
            }
        } catch (IOException e) {
            // Reached when the server socket cannot be created or configured, for example when the
            // port is already in use; the listener thread then ends.
            final String message = "IOException: " + e.getMessage();
            final String stackTrace = ProxyBrowserApplication.getInstance().createStackString(e);
            ProxyBrowserApplication.getInstance().addSystemException(message, ProxyListener.class.getName(),
                    stackTrace);
            Log.e(LOG_TAG, message, e);
        }
    }
}
