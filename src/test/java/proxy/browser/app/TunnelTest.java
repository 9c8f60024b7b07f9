package proxy.browser.app;

import android.content.Intent;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import proxy.browser.app.configuration.error.ErrorMessage;
import proxy.browser.app.networks.services.ProxyService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 3: the local tunnel that ProxyService runs. */
@RunWith(RobolectricTestRunner.class)
public class TunnelTest {

    @BeforeClass
    public static void startStandIns() throws Exception {
        StandIns.start("stubs/proxybrowserconf.json");
    }

    private static ServiceController<ProxyService> startTunnel(int proxyPort) throws InterruptedException {
        // The port must be free first, so a tunnel left over from an earlier test fails here
        // instead of being mistaken for the new one.
        assertTrue(StandIns.await(BuildConfig.LOCAL_PROXY_PORT, false));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProxyService.class)
                .putExtra("proxyHost", "proxy.example").putExtra("proxyPort", proxyPort);
        ServiceController<ProxyService> service = Robolectric.buildService(ProxyService.class, intent).create().startCommand(0, 1);
        assertTrue(StandIns.await(BuildConfig.LOCAL_PROXY_PORT, true));
        return service;
    }

    @Test
    public void tunnelCarriesATargetsAnswerBackAndStopsWithTheService() throws Exception {
        ServiceController<ProxyService> service = startTunnel(StandIns.PROXY_PORT);
        try {
            Proxy tunnel = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", BuildConfig.LOCAL_PROXY_PORT));
            HttpsURLConnection connection = (HttpsURLConnection) new URL("https://ping.example:8443/").openConnection(tunnel);
            assertEquals(200, connection.getResponseCode());
            try (InputStream body = connection.getInputStream()) {
                assertEquals("pong", new String(body.readAllBytes(), "UTF-8"));
            }
        } finally {
            service.destroy();
        }
        // Destroying the service must also release the local port, or a later startTunnel call
        // would fail its first check.
        assertTrue(StandIns.await(BuildConfig.LOCAL_PROXY_PORT, false));
    }

    @Test
    public void clientIsClosedAndAnErrorLoggedWhenTheProxyIsDown() throws Exception {
        List<ErrorMessage> errors = ProxyBrowserApplication.getInstance().getErrorHandler().getSystemExceptions();
        ServiceController<ProxyService> service = startTunnel(StandIns.DEAD_PROXY_PORT);
        try (Socket client = new Socket(InetAddress.getLoopbackAddress(), BuildConfig.LOCAL_PROXY_PORT)) {
            // Without the 10 s timeout, a tunnel that neither answers nor closes would block the
            // test forever instead of failing it.
            client.setSoTimeout(10000);
            client.getOutputStream().write("CONNECT ping.example:8443 HTTP/1.1\r\n\r\n".getBytes("US-ASCII"));
            // A read of -1 means the tunnel closed the client without sending any answer.
            assertEquals(-1, client.getInputStream().read());
        } finally {
            service.destroy();
        }
        // The newest logged error is expected to come from the failed secure connection to the
        // dead proxy port.
        assertTrue(errors.get(errors.size() - 1).getMessage().startsWith("Can't create a secure connection"));
    }
}
