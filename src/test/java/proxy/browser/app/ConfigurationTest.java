/*
 * Runs SplashActivity against a configuration file written to target/, using the servers that
 * StandIns starts once for the class. It checks what the activity stores in preferences, which
 * service it starts and how the JVM proxy properties route requests. runSplash writes or deletes
 * the file before each start and then waits for the configuration work to end. The proxy
 * properties are cleared after each test.
 */
package proxy.browser.app;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;

import proxy.browser.app.activities.MainActivity;
import proxy.browser.app.activities.SplashActivity;
import proxy.browser.app.networks.services.ProxyService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1, 2 and 4: the start screen against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ConfigurationTest {

    /**
     * This is the path given to StandIns.start; each run overwrites or deletes it.
     */
    private static final Path CONFIG = Paths.get("target/test-proxybrowserconf.json");
    private static final String PING = "https://ping.example:8443/";

    @BeforeClass
    public static void startStandIns() throws Exception {
        StandIns.start(CONFIG.toString());
    }

    /**
     * ProxyUtils.setProxy leaves these five system properties set, and clearing them keeps one
     * test's tunnel routing out of the next.
     */
    @After
    public void clearWebViewProxy() {
        for (String property : new String[]{"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort", "http.nonProxyHosts"}) {
            System.clearProperty(property);
        }
    }

    /**
     * Builds the configuration JSON with one proxy.example entry per port: config(PING, a, b)
     * gives two entries joined by a comma, and a null pingUrl leaves that key out. The doubled
     * escapes in the Java literal put home\\.example into the JSON, which parses to home\.example.
     */
    private static String config(String pingUrl, int... proxyPorts) {
        StringBuilder proxies = new StringBuilder();
        for (int port : proxyPorts) {
            proxies.append(proxies.length() > 0 ? "," : "").append("{\"host\":\"proxy.example\",\"port\":").append(port).append("}");
        }
        return "{" + (pingUrl != null ? "\"pingUrl\":\"" + pingUrl + "\"," : "")
                + "\"supportEmail\":\"help@home.example\",\"homeUrl\":\"https://home.example/\","
                + "\"proxiesList\":[" + proxies + "],\"whitelist\":[\"home\\\\.example\"],\"exclusionList\":[\"cdn.example\"]}";
    }

    /**
     * A null json deletes the file, so a missing configuration can be tested.
     */
    private static SplashActivity runSplash(String json) throws Exception {
        if (json == null) {
            Files.deleteIfExists(CONFIG);
        } else {
            Files.write(CONFIG, json.getBytes("UTF-8"));
        }
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        StandIns.awaitConfiguration(splash);
        return splash;
    }

    private static SharedPreferences preferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("proxyConfiguration", Context.MODE_PRIVATE);
    }

    @Test
    public void firstLiveProxyIsSavedAndTheBrowserOpens() throws Exception {
        // Four proxy entries are listed: one with the live port but no host, one with a host but
        // no port, then the dead port, then the live one. The saved proxy must be the last,
        // complete entry, so the incomplete and dead entries are passed over.
        SplashActivity splash = runSplash(config(PING, StandIns.DEAD_PROXY_PORT, StandIns.PROXY_PORT)
                .replace("\"proxiesList\":[", "\"proxiesList\":[{\"port\":" + StandIns.PROXY_PORT + "},{\"host\":\"proxy.example\"},"));

        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        SharedPreferences preferences = preferences();
        assertTrue(preferences.getBoolean("proxyEnable", false));
        assertEquals("proxy.example", preferences.getString("proxyHost", null));
        assertEquals(StandIns.PROXY_PORT, preferences.getInt("proxyPort", 0));
        assertEquals("https://home.example/", preferences.getString("homePage", null));
        assertEquals(Collections.singleton("home\\.example"), preferences.getStringSet("whitelistSet", null));
        assertEquals(Collections.singleton("cdn.example"), preferences.getStringSet("exclusionSet", null));
        assertEquals("help@home.example", preferences.getString("supportEmail", null));
        assertFalse(ProxyBrowserApplication.getInstance().getWhitelistValidator().validateHost("other.example"));
        assertTrue(ProxyBrowserApplication.getInstance().getWhitelistValidator().validateHost("home.example"));
        // The started ProxyService receives the chosen host and port as extras.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ProxyService.class.getName(), service.getComponent().getClassName());
        assertEquals("proxy.example", service.getStringExtra("proxyHost"));
        assertEquals(StandIns.PROXY_PORT, service.getIntExtra("proxyPort", 0));
    }

    @Test
    public void withoutConfigurationPingUrlOrLiveProxyTheProxyStaysDisabled() throws Exception {
        // Covers three failures: no file, a file without pingUrl, and a list whose only proxy is
        // dead. Each must keep the splash open with a toast, leave the proxy disabled and add at
        // least one system error.
        for (String json : Arrays.asList(null, config(null, StandIns.PROXY_PORT), config(PING, StandIns.DEAD_PROXY_PORT))) {
            ShadowToast.reset();
            int errors = ProxyBrowserApplication.getInstance().getErrorHandler().getSystemExceptions().size();
            SplashActivity splash = runSplash(json);

            assertFalse(json, splash.isFinishing());
            assertEquals("Sorry, but we can't establish connection. Try again later.", ShadowToast.getTextOfLatestToast());
            // The default is true, so this passes only if false was actually stored.
            assertFalse(preferences().getBoolean("proxyEnable", true));
            assertTrue(json, ProxyBrowserApplication.getInstance().getErrorHandler().getSystemExceptions().size() > errors);
        }
    }

    @Test
    public void webViewTrafficGoesThroughTheTunnelButForExcludedHosts() throws Exception {
        runSplash(config(PING, StandIns.PROXY_PORT));

        ProxySelector selector = ProxySelector.getDefault();
        InetSocketAddress tunnel = (InetSocketAddress) selector.select(new URI("https://home.example/")).get(0).address();
        assertEquals("127.0.0.1", tunnel.getHostString());
        assertEquals((int) BuildConfig.LOCAL_PROXY_PORT, tunnel.getPort());
        assertEquals(Proxy.NO_PROXY, selector.select(new URI("https://cdn.example/")).get(0));
    }
}
