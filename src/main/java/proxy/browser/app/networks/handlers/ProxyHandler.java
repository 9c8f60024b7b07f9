/*
 * Copies bytes in one direction, from the sender socket's input stream to the receiver socket's
 * output stream, on its own thread. It reads into a 16 KiB buffer until end of stream, writes out
 * any bytes still held, then closes both channels. ConnectionWrapper runs two of these, one per
 * direction.
 */
package proxy.browser.app.networks.handlers;

import android.util.Log;

import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

import proxy.browser.app.ProxyBrowserApplication;

/**
 * The worker thread which copies data from one socket to another. It works with
 * {@link ConnectionWrapper} to communicate data.
 */

public class ProxyHandler extends Thread {

    private static String LOG_TAG = "ProxyHandler";

    private Socket sender;

    private Socket receiver;

    public ProxyHandler(final Socket incoming, final Socket outgoing, final String name) {
        this.sender = incoming;
        this.receiver = outgoing;
        this.setName(name);
    }

    @Override
    public void run() {
        ReadableByteChannel socketReader = null;
        WritableByteChannel socketWriter = null;
        try {
            // 16384 bytes is 16 KiB, allocated once and reused for every read.
            final ByteBuffer buffer = ByteBuffer.allocateDirect(16384);

            socketReader = Channels.newChannel(sender.getInputStream());
            socketWriter = Channels.newChannel(receiver.getOutputStream());

            // write may not take every byte, so compact moves leftovers to the front; for example
            // 1000 read and 600 written leaves 400 at positions 0 to 399, and the next read
            // appends after them.
            while (socketReader.read(buffer) != -1) {
                ((Buffer) buffer).flip();
                socketWriter.write(buffer);
                buffer.compact();
            }

            // keep sending until we're finished
            ((Buffer) buffer).flip();
            // Drains bytes still held after the sender reached end of stream.
            while (buffer.hasRemaining()) {
                socketWriter.write(buffer);
            }
        } catch (SocketException e) {
            // Socket errors are expected when the opposite direction closes the socket, so they
            // are only logged, not added to the application's exception list.
            Log.d(LOG_TAG, "Socket Exception: " + e.toString(), e);//Log socket close spam
        } catch (Exception e) {
            final String message = "Exception:: " + e.toString();
            final String stackTrace = ProxyBrowserApplication.getInstance().createStackString(e);
            ProxyBrowserApplication.getInstance().addSystemException(message, ProxyHandler.class.getName(), stackTrace);
            Log.e(LOG_TAG, message, e);
        } finally {
            // Closing a channel made by Channels.newChannel closes its stream, and closing a
            // socket stream closes the socket, which can make the opposite handler's blocked read
            // fail.
            if (socketReader != null) {
                try {
                    socketReader.close();
                } catch (IOException ignored) {
                }
            }
            if (socketWriter != null) {
                try {
                    socketWriter.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
